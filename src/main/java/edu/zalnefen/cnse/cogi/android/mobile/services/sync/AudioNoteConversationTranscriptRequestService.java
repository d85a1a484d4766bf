/*
 * Requests a server transcription for one recorded conversation, handling one intent at a time on
 * the IntentService worker thread. onHandleIntent reads the conversation and account from the
 * intent extras. It goes on only if the conversation has a highlight id, still wants a transcript
 * and has not had one requested yet, and then calls requestTranscription. That method gets an auth
 * token through the account manager and asks the cloud proxy to transcribe the highlight. It saves
 * the result on the conversation, starts a sync for the owning audio note and records on the
 * account whether the card worked, posting a notification that opens the payment screen when
 * payment fails.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.CogiAuthenticator;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UserNotAuthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UserPaymentFailedException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AudioNoteConversationTranscriptRequestService extends IntentService {

    /**
     * Both extras are required, and an intent missing either one is logged and dropped. The
     * conversation id is read as a long and the account as a Parcelable Account.
     */
    public static final String EXTRA_CONVERSATION_ID = "com.cogi.android.mobile.service.extras.conversation";
    public static final String EXTRA_ACCOUNT = "com.cogi.android.mobile.service.extras.account";

    public static final long DELAY_NEXT_SYNC = 10L * 60L * 1000L;  // 10 minutes

    public static final int DELAY_NEXT_SYNC_REQUEST_CODE = 793;

    public static final String THREAD_NAME = "TranscriptRequest";
    public static final String LOG_TAG = "TranscriptRequest";

    /**
     * IntentService gives its worker thread the name THREAD_NAME and handles queued intents one
     * after another on it, so the blocking calls below never run on the main thread.
     */
    public AudioNoteConversationTranscriptRequestService() {
        super(THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Log levels: 2 verbose, 3 debug, 4 info, 5 warn
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) Log.v(LOG_TAG, "onHandleIntent");
        if (intent == null
                || !intent.hasExtra(EXTRA_ACCOUNT)
                || !intent.hasExtra(EXTRA_CONVERSATION_ID)) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "missing required extras");
            return;
        }

        AudioNoteConversation conversation = AudioNoteConversation.get(
                this,
                intent.getLongExtra(EXTRA_CONVERSATION_ID, -1L));
        Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        // All three conditions must hold. A null conversation, a sync status other than
        // HAS_HIGHLIGHT_ID, or an order flag that is already cleared all fall through to the
        // warning in the else branch.
        if (conversation != null
                && conversation.getSyncStatus() == AudioNoteConversation.SyncStatus.HAS_HIGHLIGHT_ID
                && conversation.shouldOrderTranscript()) {

            // Only states in which no transcript has been requested lead to a request. Any other
            // state is only logged, which stops a repeated intent from ordering the same
            // transcript twice.
            switch (conversation.getTranscriptionState()) {
                case UNKNOWN:
                case MERGED_NOT_REQUESTED:
                case NOT_REQUESTED:
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Will attempt to highlight conversation " + conversation.getId() + ", " + conversation.getConversationId());
                    try
                    {
                        requestTranscription(account, conversation);
                    }
                    catch(UserNotAuthorizedException e)
                    {
                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG, "User is not authorized to request transcription.");
                        }
                        // Invalidating the rejected token for the "com.cogi" account type makes
                        // the next getAuthToken call fetch a fresh one. This service does not
                        // retry, so the order flag stays set and a later intent can try again.
                        AccountManager am = AccountManager.get(this);
                        if (am != null) {
                            am.invalidateAuthToken("com.cogi", e.getFailedUserSessionToken());
                        }
                    }
                    break;
                default:
                {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Transcription state for conversation " + conversation.getConversationId() + " is " + conversation.getTranscriptionState() + " so transcription will note be requested.");
                }
            }

        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "There is no conversation with id, " + intent.getLongExtra(EXTRA_CONVERSATION_ID, -1L) + ", or the conversation does not have the correct sync status.");
        }
    }

    private void requestTranscription(Account account, AudioNoteConversation conversation) throws UserNotAuthorizedException
    {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Will attempt to highlight conversation " + conversation.getId() + ", " + conversation.getConversationId());
            // getResult below waits up to 10 seconds for the account manager. A cancel, an
            // authenticator failure or an I/O failure is caught at the end of the method and
            // logged, and the conversation is left unchanged.
            AccountManagerFuture<Bundle> future = CogiAuthenticatorService.getAuthToken(this, account, null);
        try {
            Bundle accountManagerAuthResults = future.getResult(10, TimeUnit.SECONDS);
            if (!accountManagerAuthResults.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                // No auth token available, so ask the user to authenticate.
                CogiAuthenticatorService.notifyToAuthenticate(this, accountManagerAuthResults);

            } else {
                String userAuthToken = accountManagerAuthResults.getString(AccountManager.KEY_AUTHTOKEN);

                try
                {
                    // A UserNotAuthorizedException from the proxy is not caught in this method and
                    // passes up to onHandleIntent, which invalidates the token.
                    boolean done = CloudServiceProxyRetrofit.getInstance().transcribeHighlight(conversation.getHighlightId(), userAuthToken);
                    if (done) {
                        // Clearing the order flag and saving it makes the shouldOrderTranscript
                        // check in onHandleIntent reject later intents for this conversation.
                        conversation.setShouldOrderTranscript(false);
                        conversation.update(this);
                        if (Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "Requested transcription for highlight " + conversation.getHighlightId() + " on conversation " + conversation.getConversationId());

                        Bundle syncExtras = new Bundle();
                        syncExtras.putInt("com.cogi.mobile.sync.extra.audionoteid", (int) conversation.getAudioNoteId());
                        CogiSyncService.requestSync(account, syncExtras);

                        // A successful order shows the card was accepted, so any earlier
                        // invalid-card mark on the account is cleared.
                        CogiAuthenticator.setHasInvalidCreditCard(account, AccountManager.get(this), false);
                    } else {
                        // When the proxy returns false nothing is saved, so the flag stays true
                        // and the conversation can be ordered on the next intent.
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Failed to transcribe highlight for conversation " + conversation.getConversationId());
                    }

                }
                catch(UserPaymentFailedException e)
                {
                    // TODO: record that the payment failed via a broadcast/card
                    conversation.setShouldOrderTranscript(true);
                    // The flag is saved as true so the transcript can be ordered again after
                    // payment succeeds. The note is then synced, the user is notified and the
                    // account is marked as having an invalid card.
                    conversation.update(this);
                    if (Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "Payment failed for highlight " + conversation.getHighlightId() + " on conversation " + conversation.getConversationId());

                    Bundle syncExtras = new Bundle();
                    syncExtras.putInt("com.cogi.mobile.sync.extra.audionoteid", (int) conversation.getAudioNoteId());
                    CogiSyncService.requestSync(account, syncExtras);

                    showPaymentFailedNotification(this);

                    CogiAuthenticator.setHasInvalidCreditCard(account, AccountManager.get(this), true);

                }
            }
        } catch (OperationCanceledException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Canceled getting auth token", e);
        } catch (AuthenticatorException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Failed getting auth token", e);
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Failed reading auth token", e);
        }
    }

    private void showPaymentFailedNotification(Context context)
    {
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);
        Resources resources = context.getResources();

        notBuilder.setSmallIcon(R.drawable.ic_small_notification);
        notBuilder.setContentTitle(resources.getString(R.string.payment_unsuccessful));
        notBuilder.setContentText(resources.getString(R.string.unable_to_get_transcript_card_bad));

        // Set an expanded style message.
        notBuilder.setStyle(new NotificationCompat.BigTextStyle()
            .bigText(resources.getString(R.string.unable_to_get_transcript_card_bad)));
        notBuilder.setTicker(resources.getString(R.string.unable_to_get_transcript_card_bad));
        notBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Clicking on the notification should take the user to a place where the card
        // can be added/updated.
        Intent resultIntent = new Intent(context, PaymentInfoActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        notBuilder.setContentIntent(resultPendingIntent);

        // Add an id to this notification. Repeats should update this single notification.
        NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id comes from an integer resource, so every payment failure reuses the
        // same id. Tapping the notification opens PaymentInfoActivity.
        notManager.notify(resources.getInteger(R.integer.bad_card_no_transcript), notBuilder.build());
    }
}

/*
 * Orders a cloud transcript for one audio note conversation's highlight. onHandleWork reads the
 * account and conversation id from the intent. It then checks that the conversation has a
 * highlight id, is flagged for ordering and has not been requested yet, and hands off to
 * requestTranscription. requestTranscription gets an auth token and calls transcribeHighlight. On
 * success or on payment failure it persists the order flag, requests a sync for the note and
 * updates the account's invalid-card flag; payment failure also posts a notification that opens
 * the payment screen. Only UserNotAuthorizedException returns to onHandleWork, which invalidates
 * the rejected token.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.CogiAuthenticator;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.NotificationHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserNotAuthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserPaymentFailedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AudioNoteConversationTranscriptRequestService extends JobIntentService {
    public static final String LOG_TAG = "TranscriptRequest";
    public static final String THREAD_NAME = LOG_TAG;
    /**
     * JobIntentService job id for this class, kept distinct from the 1006 used by
     * AudioNoteTranscriptionUpdaterService.
     */
    public static final int JOB_ID = 1007;
    public static final int DELAY_NEXT_SYNC_REQUEST_CODE = 793;

    /**
     * Both extras are required: the account is read as a Parcelable Account and the conversation
     * id as a long row id for AudioNoteConversation.get.
     */
    public static final String EXTRA_ACCOUNT = "com.cogi.android.mobile.service.extras.account";
    public static final String EXTRA_CONVERSATION_ID = "com.cogi.android.mobile.service.extras.conversation";

    /**
     * 10 * 60 * 1000 = 600,000 ms, i.e. ten minutes.
     */
    public static final long DELAY_NEXT_SYNC = 10*60*1000;


    @Override
    protected void onHandleWork(Intent intent) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
            Log.v(LOG_TAG, "onHandleIntent");

        // A null intent or a missing extra ends the job with only a warning, so no cloud call or
        // state change happens.
        if (intent == null
                || !intent.hasExtra(EXTRA_ACCOUNT)
                || !intent.hasExtra(EXTRA_CONVERSATION_ID)) {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
                Log.w(LOG_TAG, "missing required extras");
            return;
        }

        // The -1 default is never reached because both extras were checked above; the lookup can
        // still return null, which is handled next.
        AudioNoteConversation conversation
            = AudioNoteConversation.get(
                    this
                    , intent.getLongExtra(EXTRA_CONVERSATION_ID, -1)
                );

        Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);

        // Three gates apply: the conversation must exist, must already hold a highlight id to
        // order against, and must still be flagged for ordering.
        if (conversation == null
                || conversation.getSyncStatus() != AudioNoteConversation.SyncStatus.HAS_HIGHLIGHT_ID
                || !conversation.shouldOrderTranscript()) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG
                    , "There is no conversation with id, "
                      + intent.getLongExtra(EXTRA_CONVERSATION_ID, -1)
                      + ", or the conversation does not have the correct sync status."
                );
            }
            return;
        }

        // Only conversations whose transcript has not been requested yet are ordered
        switch( conversation.getTranscriptionState() ) {
            case UNKNOWN:
            case MERGED_NOT_REQUESTED:
            case NOT_REQUESTED:
                break;
            // Any other state, such as a transcript already requested, ends the job without
            // contacting the cloud.
            default:
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG
                            , "Transcription state for conversation "
                              + conversation.getConversationId()
                              + " is " + conversation.getTranscriptionState()
                              + " so transcription will note be requested."
                    );

                return;
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG
                , "Will attempt to highlight conversation "
                  + conversation.getId() + ", "
                  + conversation.getConversationId()
            );

        // Other auth and network failures are caught inside requestTranscription, so only an
        // authorization rejection reaches here.
        try {
            requestTranscription(account, conversation);
        } catch (UserNotAuthorizedException ex) {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
                Log.w(LOG_TAG, "User is not authorized to request transcription.");

            // Invalidating the rejected token drops it from AccountManager's cache, so the next
            // token request must fetch a new one; this service does not retry itself.
            AccountManager accountManager = AccountManager.get(AudioNoteConversationTranscriptRequestService.this);
            if (accountManager != null)
                accountManager.invalidateAuthToken("com.cogi", ex.getFailedUserSessionToken());
        }
    }

    /**
     * Performs the cloud order for a conversation that already passed the gates in onHandleWork,
     * and lets UserNotAuthorizedException propagate to the caller.
     */
    private void requestTranscription(
          Account account
        , AudioNoteConversation conversation)
    throws UserNotAuthorizedException {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG
                    , "Will attempt to highlight conversation "
                      + conversation.getId() + ", "
                      + conversation.getConversationId()
            );

        AccountManagerFuture<Bundle> amfAuthToken
                = CogiAuthenticatorService.getAuthToken(this, account, null);
        try {
            // Blocks this worker thread for up to 10 seconds; a timeout surfaces as
            // OperationCanceledException, which is caught below.
            Bundle authTokenResult = amfAuthToken.getResult(10, TimeUnit.SECONDS);
            // A result without a token carries what is needed to prompt a sign-in, and is passed
            // to notifyToAuthenticate in the else branch.
            if (authTokenResult.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                String authToken = authTokenResult.getString(AccountManager.KEY_AUTHTOKEN);
                try {

                    boolean bSuccess
                            = CloudServiceProxyRetrofit
                                .getInstance(AudioNoteConversationTranscriptRequestService.this)
                              .transcribeHighlight(conversation.getHighlightId(), authToken);

                    // A false result leaves the order flag set and changes nothing else, so a
                    // later run can order again.
                    if (bSuccess) {
                        // Clearing the flag and persisting it makes a repeated job stop at the
                        // shouldOrderTranscript gate in onHandleWork.
                        conversation.setShouldOrderTranscript(false);
                        conversation.update(AudioNoteConversationTranscriptRequestService.this);

                        if (Log.isLoggable(LOG_TAG, Log.INFO))
                            Log.i(LOG_TAG
                                    , "Requested transcription for highlight " + conversation.getHighlightId()
                                        + " on conversation " + conversation.getConversationId()
                            );

                        Bundle bundle = new Bundle();
                        // The audio note id is narrowed to int for the sync extras.
                        bundle.putInt("com.cogi.mobile.sync.extra.audionoteid", (int) conversation.getAudioNoteId());
                        CogiSyncService.requestSync(account, bundle);

                        // A successful order means the card was accepted, so the invalid-card flag
                        // is cleared.
                        CogiAuthenticator.setHasInvalidCreditCard(
                                account
                                , AccountManager.get(AudioNoteConversationTranscriptRequestService.this)
                                , false);
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                            Log.d(LOG_TAG, "Failed to transcribe highlight for conversation " + conversation.getConversationId());
                    }
                } catch (UserPaymentFailedException ex) {
                    // The flag stays true so the transcript is ordered again once payment
                    // succeeds.
                    conversation.setShouldOrderTranscript(true);
                    conversation.update(AudioNoteConversationTranscriptRequestService.this);

                    if (Log.isLoggable(LOG_TAG, Log.INFO))
                        Log.i(LOG_TAG
                            , "Payment failed for highlight " + conversation.getHighlightId()
                              + " on conversation " + conversation.getConversationId()
                        );

                    Bundle bundle = new Bundle();
                    bundle.putInt("com.cogi.mobile.sync.extra.audionoteid", (int) conversation.getAudioNoteId());
                    CogiSyncService.requestSync(account, bundle);
                    showPaymentFailedNotification(AudioNoteConversationTranscriptRequestService.this);

                    // Marks the account as having a bad card, the opposite of the success path.
                    CogiAuthenticator.setHasInvalidCreditCard(
                        account
                      , AccountManager.get(AudioNoteConversationTranscriptRequestService.this)
                      , true);
                }
            } else {
                CogiAuthenticatorService.notifyToAuthenticate(this, authTokenResult);
            }
        } catch (OperationCanceledException ex) {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
                Log.w(LOG_TAG, "Canceled getting auth token", ex);
        } catch (AuthenticatorException ex) {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
                Log.w(LOG_TAG, "Failed getting auth token",  ex);
        } catch (IOException ex) {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
                Log.w(LOG_TAG, "Failed reading auth token",  ex);
        }
    }

    /**
     * Builds and posts a warning notification whose tap opens PaymentInfoActivity.
     */
    private void showPaymentFailedNotification(Context context) {
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context);

        Resources res = context.getResources();

        builder.setSmallIcon(R.drawable.ic_notification_warn);

        builder.setContentTitle(res.getString(R.string.payment_unsuccessful));
        builder.setContentText(res.getString(R.string.unable_to_get_transcript_card_bad));
        builder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(res.getString(R.string.unable_to_get_transcript_card_bad))
        );
        builder.setTicker(res.getString(R.string.unable_to_get_transcript_card_bad));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Intent viewIntent = new Intent(context, PaymentInfoActivity.class);

        // Request code 0 with FLAG_IMMUTABLE; the intent carries no extras, so nothing needs to be
        // mutable.
        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(viewPendingIntent);

        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from an integer resource, so each repeated payment failure replaces the
        // earlier notification instead of adding another.
        notificationManager.notify(
                context.getResources().getInteger(R.integer.bad_card_no_transcript)
                , builder.build());
    }
}

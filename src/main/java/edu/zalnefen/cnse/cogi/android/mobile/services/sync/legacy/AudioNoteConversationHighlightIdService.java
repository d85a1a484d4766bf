/*
 * Runs as a background job that looks up the id of the highlight created on the backend for a
 * conversation and stores it locally. onHandleWork pulls the account and local id from the intent
 * and calls getHighlightId, which acts only on a row in HAS_HIGHLIGHT status. It fetches an auth
 * token and reads the conversation's highlight list; when the list is non-empty it records the
 * first highlight's id and transcription state and moves the row to HAS_HIGHLIGHT_ID. A null or
 * empty list schedules another sync 30 minutes later, and an authorization failure invalidates the
 * token and repeats the work once.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.core.app.JobIntentService;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.Highlight;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.HighlightList;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserNotAuthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AudioNoteConversationHighlightIdService extends JobIntentService {

    public static final String LOG_TAG = "LocalConvHighliteId";
    public static final String THREAD_NAME = "LocalConvHighliteId";

    public static final String EXTRA_CONVERSATION_ID = "com.cogi.android.mobile.service.extras.conversation";
    public static final String EXTRA_ACCOUNT = "com.cogi.android.mobile.service.extras.account";
    /**
     * Job id 1008, distinct from the duration (1002) and highlighter (1001) services.
     */
    public static final int JOB_ID = 1008;
    /**
     * Differs from the 701 used by the duration service for its delayed sync.
     */
    public static final int DELAY_NEXT_SYNC_REQUEST_CODE = 702;
    /**
     * 30 minutes: 1000 × 60 × 30 = 1,800,000 ms.
     */
    public static final long DELAY_NEXT_SYNC = 1000 * 60 * 30;


    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onHandleIntent");
        }
        // Without both extras the job ends after a warning and nothing is rescheduled.
        if (intent != null && intent.hasExtra(EXTRA_ACCOUNT) && intent.hasExtra(EXTRA_CONVERSATION_ID)) {
            long localConversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1);
            Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);

            getHighlightId(account, localConversationId, true);
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "missing required extras");
            }
        }
    }

    /**
     * There is no 20-second throttle and no give-up deadline here: every call with a HAS_HIGHLIGHT
     * row contacts the backend. The token wait and network call block, so this must run off the
     * main thread.
     */
    @WorkerThread
    private void getHighlightId(Account account, long localId, boolean retry) {

        // check to see if the conversation in our local db has a highlight
        AudioNoteConversation conversation = AudioNoteConversation.get(this, localId);

        // HAS_HIGHLIGHT is the status the highlighter service writes after a successful add, so
        // this step follows that one; any other status ends at the warning below.
        if (conversation != null && conversation.getSyncStatus() == AudioNoteConversation.SyncStatus.HAS_HIGHLIGHT) {

            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Will attempt to get highlightId for conversation " + conversation.getConversationId());
            }

            // get an auth token
            AccountManagerFuture<Bundle> future = CogiAuthenticatorService.getAuthToken(this, account, null);
            try {
                // Waits at most 10 s; a timeout arrives as OperationCanceledException and is only
                // logged, with no reschedule.
                Bundle result = future.getResult(10, TimeUnit.SECONDS);

                // No token in the result means sign-in is needed; the bundle goes to the
                // authentication notice and the backend is not called.
                if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);

                    CloudServiceProxyRetrofit proxy = CloudServiceProxyRetrofit.getInstance(this);

                    HighlightList highlightList = proxy.getHighlights(conversation.getConversationId(), authToken);

                    // if there was a non-empty list...
                    if (highlightList != null && highlightList.size() > 0) {

                        // get the highlight
                        Highlight highlight = highlightList.get(0);

                        // update the conversation locally
                        conversation.setHighlightId(Integer.toString(highlight.getId()));
                        // Only the first highlight in the list is used; its integer id is stored
                        // as a string just above, and any further highlights are ignored.
                        conversation.setTranscriptionState(highlight.getTranscriptionState());
                        conversation.setSyncStatus(AudioNoteConversation.SyncStatus.HAS_HIGHLIGHT_ID, System.currentTimeMillis());
                        // Clearing the attempt timestamp to 0 once the id is recorded.
                        conversation.setLastSyncStateTime(0);
                        // One update persists id, transcription state, status and timestamps
                        // together.
                        conversation.update(this);

                        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                            Log.i(LOG_TAG, "Updated conversation, " + conversation.getConversationId() + ", with highlight ID, " + conversation.getHighlightId());
                        }

                        // request a normal sync
                        CogiSyncService.requestSync(account, new Bundle());
                    } else {

                        // A null list and an empty list are handled alike: no local change, and a
                        // delayed sync is requested each time with no cap on attempts.
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Failed to get highlightlist or there were no highlights for conversation " + conversation.getConversationId());
                        }

                        // request another sync in a little bit
                        CogiSyncService.requestDelayedSync(this, account, new Bundle(), DELAY_NEXT_SYNC, DELAY_NEXT_SYNC_REQUEST_CODE, false);
                    }
                } else {  // no auth token...
                    CogiAuthenticatorService.notifyToAuthenticate(this, result);
                }
            } catch (OperationCanceledException e) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Canceled getting auth token", e);
                }
            } catch (AuthenticatorException e) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Failed getting auth token", e);
                }
            } catch (IOException e) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Failed reading auth token", e);
                }
            } catch (UserNotAuthorizedException e) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "User not authorized to get highlight list.");
                }
                // The rejected token is invalidated so it is not handed out again; with a null
                // AccountManager neither the invalidation nor the retry runs.
                AccountManager am = AccountManager.get(this);
                if (am != null) {
                    // Invalidate auth token.
                    am.invalidateAuthToken("com.cogi", e.getFailedUserSessionToken());

                    // Retry once with a fresh token.
                    if (retry) {
                        // retry is false here, so at most two attempts run per job.
                        getHighlightId(account, localId, false);
                    }
                }
            }
        } else {  // the conversation isn't locally here... no matching ID or the conversation has the wrong sync status.
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "There is no conversation with id, " + localId + ", or the conversation does not have the correct sync status.");
            }
        }
    }
}

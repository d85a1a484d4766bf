/*
 * Runs as a background job that creates a highlight on the backend for a conversation whose
 * duration is already known. onHandleWork reads the account and local conversation id from the
 * intent and calls addHighlights, which acts only on a row in HAS_DURATION status. It obtains an
 * auth token and sends a one-item highlight list built from the recorded duration; on success it
 * moves the row to HAS_HIGHLIGHT and requests a normal sync. An authorization failure invalidates
 * the token and repeats the work once; other failures are only logged.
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

public class AudioNoteConversationHighlighterService extends JobIntentService {

    public static final String LOG_TAG = "LocalConvHighliter";
    public static final String THREAD_NAME = "LocalConvHighliter";

    public static final String EXTRA_CONVERSATION_ID = "com.cogi.android.mobile.service.extras.conversation";
    public static final String EXTRA_ACCOUNT = "com.cogi.android.mobile.service.extras.account";
    /**
     * Job id 1001; the duration and highlight-id services use 1002 and 1008. No delayed-sync
     * constants are declared because this service never schedules a delayed retry.
     */
    public static final int JOB_ID = 1001;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onHandleIntent");
        }
        // Both extras are required; without them the job logs a warning and ends.
        if (intent != null && intent.hasExtra(EXTRA_ACCOUNT) && intent.hasExtra(EXTRA_CONVERSATION_ID)) {
            long localId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1);
            Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);

            addHighlights(account, localId, true);
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "missing required extras");
            }
        }
    }

    /**
     * There is no throttle, deadline or delayed retry: a failed add leaves the row in HAS_DURATION
     * until this job is enqueued again. The token wait and network call block, so this runs on a
     * worker thread.
     */
    @WorkerThread
    private void addHighlights(Account account, long localId, boolean retry) {

        // check to see if the conversation in our local db does not have a highlight
        AudioNoteConversation conversation = AudioNoteConversation.get(this, localId);

        // HAS_DURATION is what the duration service writes after storing a positive duration; no
        // row, or a row in any other status, ends at the warning below.
        if (conversation != null && conversation.getSyncStatus() == AudioNoteConversation.SyncStatus.HAS_DURATION) {

            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Will attempt to highlight conversation " + conversation.getId() + ", " + conversation.getConversationId());
            }

            // get an auth token
            AccountManagerFuture<Bundle> future = CogiAuthenticatorService.getAuthToken(this, account, null);
            try {
                // Blocks up to 10 seconds; a timeout arrives as OperationCanceledException and is
                // only logged.
                Bundle result = future.getResult(10, TimeUnit.SECONDS);

                // Without a token the bundle goes to the sign-in notice and no highlight is sent.
                if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);

                    CloudServiceProxyRetrofit proxy = CloudServiceProxyRetrofit.getInstance(this);

                    // create a new highlightlist and add a single highlight to it
                    HighlightList highlightList = new HighlightList();
                    // The single highlight is built from 0 and the recorded duration, e.g. a
                    // stored duration of 90000 yields Highlight(0, 90000).
                    Highlight highlight = new Highlight(0, conversation.getRecordedDuration());
                    highlightList.add(highlight);

                    // if we were able to add the highlight...
                    if (proxy.addHighlights(conversation.getConversationId(), highlightList, authToken)) {

                        // update the conversation locally
                        conversation.setSyncStatus(AudioNoteConversation.SyncStatus.HAS_HIGHLIGHT, System.currentTimeMillis());
                        // Moving to HAS_HIGHLIGHT lets the highlight-id service, which accepts
                        // only that status, fetch the new highlight's id.
                        conversation.update(this);

                        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                            Log.i(LOG_TAG, "Created highlight for conversation " + conversation.getConversationId());
                        }
                        // request a normal sync
                        CogiSyncService.requestSync(account, new Bundle());
                    } else {

                        // A false result changes nothing locally and requests no sync, so the
                        // status stays HAS_DURATION.
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Failed to add highlights to conversation " + conversation.getConversationId());
                        }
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
                    Log.w(LOG_TAG, "User not authorized to add highlights to conversation " + localId);
                }
                // The rejected token is invalidated so a fresh one is fetched on retry; with a
                // null AccountManager neither step runs.
                AccountManager am = AccountManager.get(this);
                if (am != null) {
                    // Invalidate auth token.
                    am.invalidateAuthToken("com.cogi", e.getFailedUserSessionToken());

                    // Retry once with a fresh token.
                    if (retry) {
                        // The second pass runs with retry false, capping each job at two attempts.
                        addHighlights(account, localId, false);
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

/*
 * Runs as a background job that fetches a finished conversation's recorded duration from the cloud
 * backend and stores it locally. onHandleWork reads the account and local conversation id from the
 * intent and passes them to updateConversationDuration. That method acts only on a row in
 * CONVERSATION_COMPLETED status: it gets an auth token, queries the backend, and moves the row to
 * HAS_DURATION, or to UNSYNCABLE_DURATION after a day without a duration. While no duration is
 * available it asks for another sync 30 minutes later instead of looping, and a rejected token is
 * invalidated and the work repeated once.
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
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.Conversation;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserNotAuthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AudioNoteConversationDurationService extends JobIntentService {

    public static final String LOG_TAG = "LocalConvDuration";
    public static final String THREAD_NAME = "LocalConvDuration";
    /**
     * Job id for JobIntentService work, which expects one fixed id per service class; the three
     * legacy conversation services here use 1002, 1008 and 1001.
     */
    public static final int JOB_ID = 1002;
    /**
     * Request code passed with the delayed sync; the highlight-id service uses 702 instead.
     */
    public static final int DELAY_NEXT_SYNC_REQUEST_CODE = 701;
    /**
     * 30 minutes: 1000 ms × 60 × 30 = 1,800,000 ms before the follow-up sync.
     */
    public static final long DELAY_NEXT_SYNC = 1000 * 60 * 30;

    /**
     * These extra keys are the same strings in all three services, so one intent layout fits any
     * of them; the id extra is read as a long and the account as a Parcelable Account.
     */
    public static final String EXTRA_CONVERSATION_ID = "com.cogi.android.mobile.service.extras.conversation";
    public static final String EXTRA_ACCOUNT = "com.cogi.android.mobile.service.extras.account";

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onHandleIntent");
        }
        // Both extras must be present; otherwise the work is dropped with only a warning and
        // nothing is rescheduled.
        if (intent != null && intent.hasExtra(EXTRA_ACCOUNT) && intent.hasExtra(EXTRA_CONVERSATION_ID)) {
            long localConversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1);
            Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);

            updateConversationDuration(account, localConversationId, true);
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "missing required extras");
            }
        }
    }

    /**
     * Each call either returns early, writes the new duration, records another failed attempt, or
     * gives up. lastSyncStateTime throttles attempts and lastSyncTime bounds them overall. The
     * token wait of up to 10 s and the network request block, so this must run off the main
     * thread.
     */
    @WorkerThread
    private void updateConversationDuration(Account account, long localId, boolean retry) {

        // check to see if the conversation in our local db does not have a duration
        AudioNoteConversation conversation = AudioNoteConversation.get(this, localId);

        // Only CONVERSATION_COMPLETED rows are handled; a missing row or any other status,
        // including one an earlier job already moved to HAS_DURATION, falls to the warning at the
        // end.
        if (conversation != null && conversation.getSyncStatus() == AudioNoteConversation.SyncStatus.CONVERSATION_COMPLETED) {

            // check to see if enough time has passed since the last time we asked for a duration
            long timeSinceLastDurationResponse = System.currentTimeMillis() - conversation.getLastSyncStateTime();

            // Skip if the previous attempt was under 20 s (1000 × 20 ms) ago; e.g. a job arriving
            // 5,000 ms after the last recorded attempt is logged and dropped without rescheduling.
            if (timeSinceLastDurationResponse >= (1000 * 20)) {

                if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Will attempt to get duration for conversation " + conversation.getId() + ", " + conversation.getConversationId());
                }

                // get an auth token
                AccountManagerFuture<Bundle> future = CogiAuthenticatorService.getAuthToken(this, account, null);
                try {
                    // Blocks up to 10 seconds; a timeout surfaces as OperationCanceledException
                    // and is only logged.
                    Bundle result = future.getResult(10, TimeUnit.SECONDS);

                    // A result without a token means sign-in is needed, so the bundle goes to the
                    // authentication notice and the backend is never called.
                    if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                        String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);

                        CloudServiceProxyRetrofit proxy = CloudServiceProxyRetrofit.getInstance(this);

                        Conversation convBackEnd = proxy.getConversation(conversation.getConversationId(), authToken);

                        if (convBackEnd != null) {

                            // Both conditions are required: a complete conversation reporting 0
                            // duration is treated like an incomplete one.
                            if (convBackEnd.isComplete() && convBackEnd.getRecordedDuration() > 0) {

                                // update the conversation locally
                                conversation.setRecordedDuration(convBackEnd.getRecordedDuration());
                                // Moving to HAS_DURATION makes the row eligible for the
                                // highlighter service, which accepts only that status.
                                conversation.setSyncStatus(AudioNoteConversation.SyncStatus.HAS_DURATION, System.currentTimeMillis());
                                conversation.update(this);

                                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                    Log.i(LOG_TAG, "Updated conversationn, " + conversation.getConversationId() + ", with duration, " + conversation.getRecordedDuration());
                                }

                                // request a normal sync
                                CogiSyncService.requestSync(account, new Bundle());
                            } else {  // no duration yet...

                                // initialize the sync time, if necessary
                                if (conversation.getLastSyncTime() <= 0) {
                                    // Set only on the first failed attempt, so lastSyncTime marks
                                    // the start of the 24-hour give-up window and later misses do
                                    // not push it forward.
                                    conversation.setLastSyncTime(System.currentTimeMillis());
                                }

                                // Refreshed on every failed attempt so the 20-second throttle
                                // counts from this attempt.
                                conversation.setLastSyncStateTime(System.currentTimeMillis());

                                // if sufficient time hasn't passed for giving up...
                                long timeSinceLastSync = System.currentTimeMillis() - conversation.getLastSyncTime();
                                // 24 h = 86,400,000 ms. Example: a first miss at time T sets
                                // lastSyncTime to T; misses before T + 24 h schedule a delayed
                                // sync, and the first miss at or after T + 24 h marks the row
                                // unsyncable.
                                if (timeSinceLastSync < (1000 * 60 * 60 * 24)) { // 24 hours

                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG, "Conversation, " + conversation.getId() + ", " + conversation.getConversationId() + ", does not yet have a duration, isComplete: " + convBackEnd.isComplete() + ", time since last sync: " + (System.currentTimeMillis() - conversation.getLastSyncTime()) / 1000 / 60 + " mins.");
                                    }

                                    // request another sync in a little bit
                                    CogiSyncService.requestDelayedSync(this, account, new Bundle(), DELAY_NEXT_SYNC, DELAY_NEXT_SYNC_REQUEST_CODE, false);
                                } else {

                                    // give up (for now...) and mark the conversation as unsyncable
                                    Log.w(LOG_TAG, "Conversation, "  + conversation.getId() + ":" + conversation.getConversationId()  + ", has timed out getting a duration.  It will be marked unsyncable.");
                                    // UNSYNCABLE_DURATION takes the row out of this service's
                                    // status filter, and the 0 overrides the lastSyncStateTime
                                    // just written above.
                                    conversation.setSyncStatus(AudioNoteConversation.SyncStatus.UNSYNCABLE_DURATION, System.currentTimeMillis());
                                    conversation.setLastSyncStateTime(0);
                                }

                                // One write persists either branch: the new timestamps, plus the
                                // new status when giving up.
                                conversation.update(this);
                            }
                        } else { // the conversation isn't really there...
                            // A null backend conversation changes nothing locally and schedules no
                            // retry.
                            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                Log.w(LOG_TAG, "Conversation, " + conversation.getConversationId() + ", could not be found on the backend.");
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
                        Log.w(LOG_TAG, "User not authorized to get conversation details.");
                    }
                    // The rejected token is invalidated so the next getAuthToken cannot return it
                    // again; with a null AccountManager neither the invalidation nor the retry
                    // happens.
                    AccountManager am = AccountManager.get(this);
                    if (am != null) {
                        // Invalidate auth token.
                        am.invalidateAuthToken("com.cogi", e.getFailedUserSessionToken());

                        // Retry once with a fresh token.
                        if (retry) {
                            // Runs with retry false, so at most two attempts happen per job; a
                            // second authorization failure is only logged.
                            updateConversationDuration(account, localId, false);
                        }
                    }
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Conversation with id, " + localId + " doesn't have a duration, but it's only been " + timeSinceLastDurationResponse + " ms since the last attempt to get the duration.");
                }
            }
        } else {  // the conversation isn't locally here... no matching ID or the conversation has the wrong sync status.
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "There is no conversation with id, " + localId + ", or the conversation does not have the correct sync status.");
            }
        }
    }
}

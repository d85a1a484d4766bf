/*
 * Finishes the upload of a local audio conversation that is already marked UPLOADED. It fetches a
 * session token for the account and checks that every stored chunk is UPLOADED. If so, it tells
 * the cloud how many chunks make up the conversation, deletes the local chunks, advances the sync
 * status and requests a sync. onHandleWork only validates the intent and loads the conversation;
 * completeConversation does the work. A missing chunk or an empty chunk list rolls the status back
 * so a later sync retries. A rejected token is invalidated and the step is retried once.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserNotAuthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * For a given {@link AudioNoteConversation}/Account pair, check which chunks are uploaded,
 * and call the completeConversationUpload() CLOUD API method to tell the cloud that
 * all chunks for the conversation have been uploaded.
 */
public class ConversationCompletionService extends JobIntentService {

    /**
     * Job ID for this service's work; it differs from the 1000 and 1009 used by the sibling
     * services shown here.
     */
    public static final int JOB_ID = 1010;
    public static final String THREAD_NAME = "ConversationCompleter";
    public static final String LOG_TAG = "ConversationCompleter";

    /**
     * Same key string as ConversationCreatorService.EXTRA_ACCOUNT.
     */
    public static final String EXTRA_ACCOUNT
            = "com.cogi.android.mobile.service.extras.account";
    /**
     * Carries the local long row ID of the conversation, not the cloud conversation ID; same key
     * string as ConversationCreatorService.EXTRA_CONVERSATION_ID.
     */
    public static final String EXTRA_CONVERSATION_ID
            = "com.cogi.android.mobile.service.extras.conversation";


    @Override
    protected void onHandleWork(Intent intent) {

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onHandleIntent");
        }

        // Both extras are required; without either one the work item is dropped with only a
        // warning.
        if ((null == intent) || !intent.hasExtra(EXTRA_ACCOUNT)
                || !intent.hasExtra(EXTRA_CONVERSATION_ID)) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Missing extras");
            }
            return;
        }

        Account a = intent.getParcelableExtra(EXTRA_ACCOUNT);

        // The -1 default is never used, since the check above guarantees the extra is present.
        AudioNoteConversation ac = AudioNoteConversation
                .get(this, intent.getLongExtra(EXTRA_CONVERSATION_ID, -1));


        if (null != ac) {
            // The first attempt passes allowRetry true, so one retry is allowed after a rejected
            // token.
            completeConversation(a, ac, true);
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "No conversation with ID "
                        + intent.getLongExtra(EXTRA_CONVERSATION_ID, -1));
            }
        }


    }

    /**
     * Does nothing unless the status is UPLOADED. allowRetry is true only on the first call; the
     * recursive retry passes false, so at most two attempts run per work item.
     */
    private void completeConversation(Account account, AudioNoteConversation anc,
                                      boolean allowRetry) {

        if (anc.getSyncStatus() != AudioNoteConversation.SyncStatus.UPLOADED) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Conversation, " + anc.getId() + ", has sync "
                        + "status " + anc.getSyncStatus() + ", not the expected UPLOADED.");
            }
            return;
        }

        AccountManagerFuture<Bundle> accountFuture
                = CogiAuthenticatorService.getAuthToken(this, account, null);
        try {

            // Blocks this background worker for up to 10 seconds; a timeout or cancel ends in
            // OperationCanceledException, which is only logged below.
            Bundle tmpBundle = accountFuture.getResult(10, TimeUnit.SECONDS);
            // A bundle without a token goes to notifyToAuthenticate at the matching else, and the
            // conversation is left untouched.
            if (tmpBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                String sessionToken = tmpBundle.getString(AccountManager.KEY_AUTHTOKEN);

                //Get the chunks for the conversation that are in the UPLOADED state.
                List<AudioNoteConversation.Chunk> chunks = anc
                        .getChunks(this, AudioNoteConversation.Chunk.SyncStatus.UPLOADED);
                // Comparing the filtered list with the full list shows whether every chunk is
                // uploaded. For example, 5 of 5 proceeds, while 4 of 5 rolls back to CHUNKED.
                List<AudioNoteConversation.Chunk> allChunks = anc.getChunks(this);

                if ((chunks.size() == allChunks.size())) {

                    // Equal sizes of zero mean no chunks exist at all, which is treated as a
                    // failed upload rather than a completed one.
                    if (chunks.size() > 0) {


                        try {

                            // Only the first chunk's raw flag is read. It sets both the isRaw
                            // argument of the cloud call and which status is stored after success.
                            boolean isRaw = chunks.get(0).isRawChunk();
                            CloudServiceProxyRetrofit csp
                                    = CloudServiceProxyRetrofit.getInstance(this);

                            // The chunk count sent equals the total number of chunks, because the
                            // sizes matched above.
                            if (csp
                                    .completeConversationUpload(anc.getConversationId(), chunks.size(),
                                            isRaw, true, sessionToken)) {

                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    Log.d(LOG_TAG, "Completed conversation and will delete chunks "
                                            + "for " + anc.getId() + ", global "
                                            + "id: " + anc
                                            .getConversationId());
                                }
                                //Purge the chunks that have been fully uploaded to the cloud.

                                Iterator<AudioNoteConversation.Chunk> it = allChunks.iterator();

                                // A failed delete is only logged; the loop goes on and the status
                                // is still advanced.
                                while (it.hasNext()) {
                                    AudioNoteConversation.Chunk ck = it.next();
                                    if (!ck.delete(this)) {
                                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                            Log.d(LOG_TAG, "Failed to delete chunk " + ck.getId());
                                        }
                                    }
                                }


                                // Clean up the local object.
                                if (isRaw) {
                                    // Raw uploads move straight to HAS_HIGHLIGHT; other uploads
                                    // move to CONVERSATION_COMPLETED.
                                    anc.setSyncStatus(
                                            AudioNoteConversation.SyncStatus.HAS_HIGHLIGHT,
                                            System.currentTimeMillis());
                                } else {
                                    anc.setSyncStatus(
                                            AudioNoteConversation.SyncStatus.CONVERSATION_COMPLETED,
                                            System.currentTimeMillis());
                                }
                                anc.setLastSyncStateTime(0);
                                // The row is saved before the sync request, so a sync started from
                                // here reads the advanced status.
                                anc.update(this);
                                CogiSyncService.requestSync(account, new Bundle());
                            } else {
                                // A false result leaves the status UPLOADED and the chunks in
                                // place, so a later run repeats the completion.
                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    Log.d(LOG_TAG, "Failed to completeConversationUpload for "
                                            + "conversation, "
                                            + anc.getId() + ", global id: " + anc
                                            .getConversationId());
                                }
                            }
                        } catch (UserNotAuthorizedException  unae) {
                            //Remove the bad token from the account manager.
                            AccountManager.get(this)
                                    .invalidateAuthToken("com.cogi", unae
                                            .getFailedUserSessionToken());

                            //Retry just once...
                            if (allowRetry) {
                                // The retry starts again from the status check and requests a
                                // token again, after the rejected token was invalidated.
                                completeConversation(account, anc, false);
                            }
                        }
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG, "0 uploaded audio chunks for conversation, " + anc
                                    .getId() + ", will re-attempt.");
                        }
                        //Roll back to HAS_CONVERSATION state, so the upload will be re-attempted.
                        anc.setSyncStatus(AudioNoteConversation.SyncStatus.HAS_CONVERSATION,
                                System.currentTimeMillis());

                        // The chunk list is empty here, so only the status and its time are saved.
                        anc.update(this);
                    }

                } else {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Not all chunks were uploaded for conversation, " + anc
                                .getId() + ", will re-attempt.");
                    }
                    //Roll back to CHUNKED, so we will try to upload the chunks we haven't already.
                    anc.setSyncStatus(AudioNoteConversation.SyncStatus.CHUNKED,
                            System.currentTimeMillis());
                    anc.update(this);
                }
            } else {
                // Reached when the token bundle lacks KEY_AUTHTOKEN; no chunk or status changes
                // are made.
                CogiAuthenticatorService.notifyToAuthenticate(this, tmpBundle);
            }
        } catch (OperationCanceledException oce) {
            // Token failures are only logged; the status stays UPLOADED, so a later run can try
            // again.
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Canceled getting auth token", oce);
            }
        } catch (AuthenticatorException ae) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed getting auth token", ae);
            }
        } catch (IOException ioe) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed reading auth token", ioe);
            }
        }

    }
}

/*
 * Finishes an uploaded audio-note conversation on the cloud side once all of its chunks are
 * uploaded. onHandleIntent reads an account and a local conversation ID from the intent, loads the
 * conversation and passes it to completeConversation. That method checks the status, fetches an
 * auth token, compares uploaded chunks with all chunks and calls completeConversationUpload. On
 * success the local chunks are deleted, the conversation moves to CONVERSATION_COMPLETED and a
 * sync is requested; a partial or empty chunk set drops it back to HAS_CONVERSATION. An
 * unauthorized reply invalidates the token and retries once.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation.Chunk;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation.SyncStatus;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UserNotAuthorizedException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * IntentService handles queued intents one at a time on a worker thread named THREAD_NAME, so two
 * completeConversation runs never overlap inside one service instance.
 */
public class ConversationCompletionService extends IntentService {
    public static final String LOG_TAG = "ConversationCompleter";
    public static final String THREAD_NAME = "ConversationCompleter";

    /**
     * The local conversation ID, looked up through AudioNoteConversation.get; the cloud-side ID is
     * read later through getConversationId. This extra and EXTRA_ACCOUNT must both be present or
     * the intent is dropped.
     */
    public static final String EXTRA_CONVERSATION_ID =
            "com.cogi.android.mobile.service.extras.conversation";
    public static final String EXTRA_ACCOUNT =
            "com.cogi.android.mobile.service.extras.account";

    public ConversationCompletionService() {
        super(THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onHandleIntent");
        }

        // A null intent, or one missing either extra, is only logged; nothing is scheduled to
        // retry it from here.
        if (intent == null ||
                ! intent.hasExtra(EXTRA_ACCOUNT) ||
                ! intent.hasExtra(EXTRA_CONVERSATION_ID)) {

            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Missing extras");
            }
            return;
        }

        final Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        // The -1 default is used only if the extra is not stored as a long; an ID with no matching
        // row gives null and is logged below.
        final AudioNoteConversation conversation = AudioNoteConversation.get(
                this,
                intent.getLongExtra(EXTRA_CONVERSATION_ID, -1));

        if (conversation != null) {
            // Passing true allows exactly one retry after an unauthorized response.
            completeConversation(account, conversation, true);
        } else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
            Log.w(LOG_TAG,
                    "No conversation with ID " + intent.getLongExtra(EXTRA_CONVERSATION_ID, -1));
        }
    }

    /**
     * Recursive at most once: the retry passes false, so a second unauthorized reply only
     * invalidates the token and stops.
     */
    private void completeConversation(
            final Account account,
            final AudioNoteConversation conversation,
            final boolean reattemptIfUnauthorized) {

        // Only UPLOADED conversations proceed, which also keeps an already completed conversation
        // from being completed a second time; any other status is left unchanged.
        if (conversation.getSyncStatus() != SyncStatus.UPLOADED) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG,
                        "Conversation, "
                                + conversation.getId()
                                + ", has sync status "
                                + conversation.getSyncStatus()
                                + ", not the expected UPLOADED.");
            }
            return;
        }

        final AccountManagerFuture<Bundle> authCall =
                CogiAuthenticatorService.getAuthToken(this, account, null);
        try {
            // Blocks this worker thread for up to 10 seconds; if the timeout passes, getResult
            // throws OperationCanceledException, handled below.
            final Bundle authResponse = authCall.getResult(10, TimeUnit.SECONDS);
            // With no token the bundle is handed to notifyToAuthenticate, and the conversation
            // keeps its UPLOADED status.
            if (authResponse.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                final String authToken = authResponse.getString(AccountManager.KEY_AUTHTOKEN);

                final List<Chunk> uploadedChunks =
                        conversation.getChunks(this, Chunk.SyncStatus.UPLOADED);
                final List<Chunk> allChunks = conversation.getChunks(this);
                // Counts are compared, not identities: for example 4 uploaded of 5 chunks fails
                // this test and resets the status below, while 0 of 0 passes and is handled by the
                // empty-list branch.
                if (uploadedChunks.size() == allChunks.size()) {
                    // All chunks uploaded
                    if (uploadedChunks.size() > 0) {
                        try {
                            // get isRawFile of first chunk as representative of all chunks
                            final boolean isRawFile = uploadedChunks.get(0).isRawChunk();
                            // The chunk count tells the cloud how many pieces make up the
                            // conversation; a false return is only logged and the conversation
                            // stays UPLOADED.
                            if (CloudServiceProxyRetrofit.getInstance().completeConversationUpload(
                                    conversation.getConversationId(),
                                    uploadedChunks.size(),
                                    isRawFile,
                                    authToken)) {

                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    Log.d(LOG_TAG,
                                            "Completed conversation and will delete chunks for "
                                                    + conversation.getId()
                                                    + ", global id: "
                                                    + conversation.getConversationId());
                                }

                                // All local chunks are removed, not only the uploaded list; a
                                // failed delete is logged and does not stop the status change.
                                for (final Chunk chunk : allChunks) {
                                    if (!chunk.delete(this) &&
                                            Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG,
                                                "Failed to delete chunk "
                                                        + chunk.getId());
                                    }
                                }

                                conversation
                                        .setSyncStatus(
                                                SyncStatus.CONVERSATION_COMPLETED,
                                                System.currentTimeMillis());
                                // The sync-state time is set to 0 after the status change.
                                conversation.setLastSyncStateTime(0L);
                                // Persists the status and time set above through this context.
                                conversation.update(this);

                                // Requests a fresh sync pass for the account.
                                CogiSyncService.requestSync(account, new Bundle());

                            } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG,
                                        "Failed to completeConversationUpload for conversation, "
                                                + conversation.getId()
                                                + ", global id: "
                                                + conversation.getConversationId());
                            }
                        } catch (final UserNotAuthorizedException e) {
                            // Invalidating the token that failed makes the next getAuthToken call
                            // return a different one, which the single retry then uses.
                            AccountManager am = AccountManager.get(this);
                            am.invalidateAuthToken(
                                    "com.cogi",
                                    e.getFailedUserSessionToken());
                            if (reattemptIfUnauthorized) {
                                completeConversation(account, conversation, false);
                            }
                        }
                    } else {
                        // Reached when the conversation has no chunks at all, for example 0
                        // uploaded of 0.
                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG,
                                    "0 audio chunks for conversation, "
                                            + conversation.getId()
                                            + ", will re-attempt");
                        }
                        // Set to HAS_CONVERSATION so it will get re-attempted.
                        conversation
                                .setSyncStatus(
                                        SyncStatus.HAS_CONVERSATION,
                                        System.currentTimeMillis());
                        conversation.update(this);

                    }
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG,
                                "Not all chunks were uploaded for conversation, "
                                        + conversation.getId()
                                        + ", will re-attempt.");
                    }
                    // Set to HAS_CONVERSATION so it will get re-attempted.
                    conversation
                            .setSyncStatus(
                                    SyncStatus.HAS_CONVERSATION,
                                    System.currentTimeMillis());
                    conversation.update(this);
                }
            } else {
                CogiAuthenticatorService.notifyToAuthenticate(this, authResponse);
            }
        } catch (final OperationCanceledException e) {
            // Token failures are only logged; the conversation stays UPLOADED for a later pass.
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Canceled getting auth token", e);
            }
        } catch (final AuthenticatorException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed getting auth token", e);
            }
        } catch (final IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed reading auth token", e);
            }
        }
    }
}

/*
 * Creates the cloud-side conversation for a local audio-note conversation that has been split into
 * chunks. onHandleIntent reads an account and a local conversation ID and passes them to
 * createConversation, which first fetches an auth token, then checks that the conversation exists
 * and has status CHUNKED. A subject is built from the title of the note's first session and the
 * note title, and the cloud proxy returns the new cloud conversation ID. A non-empty ID is stored,
 * the status moves to HAS_CONVERSATION and a sync is requested. An unauthorized reply invalidates
 * the token and retries once.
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
import android.text.TextUtils;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation.SyncStatus;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UserNotAuthorizedException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ConversationCreatorService extends IntentService {
    public static final String LOG_TAG = "ConversationCreator";
    public static final String THREAD_NAME = "ConversationCreator";

    /**
     * The same extra key strings as ConversationCompletionService, so one set of extras serves
     * both services.
     */
    public static final String EXTRA_CONVERSATION_ID =
            "com.cogi.android.mobile.service.extras.conversation";
    public static final String EXTRA_ACCOUNT =
            "com.cogi.android.mobile.service.extras.account";

    public ConversationCreatorService() {
        super(THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.v(LOG_TAG, "onHandleIntent");
        // A null intent or a missing extra is logged and ignored.
        if (intent == null ||
                ! intent.hasExtra(EXTRA_CONVERSATION_ID) ||
                ! intent.hasExtra(EXTRA_ACCOUNT)) {
            Log.w(LOG_TAG, "called without required extras");

            return;
        }

        final Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        // Only the ID is passed on, so the conversation row is read fresh inside
        // createConversation on each attempt, including the retry.
        final long audioNoteConversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1);

        createConversation(account, audioNoteConversationId, true);
    }

    /**
     * At most two attempts run: the recursive retry passes false for reattemptIfUnauthorized.
     */
    private void createConversation(
            final Account account,
            final long audioNoteConversationId,
            final boolean reattemptIfUnauthorized) {

        final AccountManagerFuture<Bundle> authCall =
                CogiAuthenticatorService.getAuthToken(this, account, null);
        try {
            // Blocks this worker thread for up to 10 seconds; a timeout arrives as
            // OperationCanceledException.
            final Bundle authResponse = authCall.getResult(10, TimeUnit.SECONDS);
            if (authResponse.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                final String authToken = authResponse.getString(AccountManager.KEY_AUTHTOKEN);

                final AudioNoteConversation conversation =
                        AudioNoteConversation.get(this, audioNoteConversationId);
                if (conversation == null) {
                    Log.w(LOG_TAG, "No AudioNoteConversation with ID " + audioNoteConversationId);
                    return;
                }

                // Only CHUNKED proceeds, so a conversation already moved to HAS_CONVERSATION does
                // not get a second cloud conversation.
                if (conversation.getSyncStatus() != SyncStatus.CHUNKED) {
                    Log.w(LOG_TAG,
                            "ConversationCreatorService called for conversation, "
                                    + conversation.getId()
                                    + ", which has sync status "
                                    + conversation.getSyncStatus());
                    return;
                }

                try {
                    // The long audio note ID is narrowed to int for Note.get; a note that is not
                    // an AudioNote throws ClassCastException, caught below.
                    final AudioNote note = (AudioNote) (Note.get(
                            this, (int) conversation.getAudioNoteId()));
                    if (note == null) {
                        Log.w(
                                LOG_TAG,
                                "Note with id, "
                                        + conversation.getAudioNoteId()
                                        + ", was not found.");
                        return;
                    }

                    final List<Integer> sessionIds = note.getSessionIds(this);
                    // A note with no sessions stops here and the conversation stays CHUNKED.
                    if (sessionIds.size() <= 0) {
                        Log.w(LOG_TAG, "Note with id, " + note.getId() + ", has no sessions.");
                        return;
                    }

                    // Only the first session is used; for example session title "Team meeting" and
                    // note title "Budget" give the subject "Team meeting - Budget".
                    final Session session = Session.get(this, sessionIds.get(0));
                    String subject = session.getTitle(this);
                    subject = subject + " - " + note.getTitle();

                    try {
                        // Returns the cloud conversation ID, with null or an empty string meaning
                        // the creation failed.
                        final String conversationId =
                                CloudServiceProxyRetrofit.getInstance().createConversation(
                                        note.getStartTime(),
                                        subject,
                                        authToken);
                        // TextUtils.isEmpty treats both null and "" as failure, which is only
                        // logged and leaves the status CHUNKED.
                        if (! TextUtils.isEmpty(conversationId)) {
                            if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
                                Log.i(LOG_TAG,
                                        "Created conversation, "
                                                + conversationId
                                                + ", for AudioNoteConversation, "
                                                + conversation.getId());
                            }
                            // The cloud ID is stored before the status changes, and update
                            // persists both together.
                            conversation.setConversationId(conversationId);
                            conversation
                                    .setSyncStatus(
                                            SyncStatus.HAS_CONVERSATION,
                                            System.currentTimeMillis());
                            conversation.update(this);
                            // Requests a fresh sync pass for the account now that the conversation
                            // has a cloud ID.
                            CogiSyncService.requestSync(account, new Bundle());
                        } else if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            Log.d(LOG_TAG,
                                    "Failed to create conversation for AudioNoteConversation "
                                            + conversation.getId());
                        }
                    } catch (final UserNotAuthorizedException e) {
                        // Invalidates the token that failed so the retry's getAuthToken call
                        // returns a different one.
                        final AccountManager am = AccountManager.get(this);
                        am.invalidateAuthToken(
                                "com.cogi",
                                e.getFailedUserSessionToken());

                        if (reattemptIfUnauthorized) {
                            createConversation(account, audioNoteConversationId, false);
                        }
                    }
                } catch (final ClassCastException e) {
                    // The note exists but is another kind of Note; the conversation is left
                    // unchanged.
                    Log.w(LOG_TAG,
                            "Note with id, "
                                    + conversation.getAudioNoteId()
                                    + " is not an AudioNote",
                            e);
                }
            } else {
                // No token in the response: the bundle is handed to notifyToAuthenticate and the
                // conversation stays CHUNKED.
                CogiAuthenticatorService.notifyToAuthenticate(this, authResponse);
            }
        } catch (final OperationCanceledException e) {
            // Token failures are only logged; the conversation keeps its status for a later pass.
            if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                Log.w(LOG_TAG, "Canceled getting auth token", e);
            }
        } catch (final AuthenticatorException e) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                Log.w(LOG_TAG, "Failed getting auth token", e);
            }
        } catch (final IOException e) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                Log.w(LOG_TAG, "Failed reading auth token", e);
            }
        }
    }
}

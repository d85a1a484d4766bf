/*
 * Creates the cloud-side conversation for a local audio conversation whose status is still
 * DEFAULT. onHandleWork reads the local conversation ID and the account from the intent and passes
 * them to createConversation. That method fetches a session token and resolves the conversation's
 * audio note and its first session. It then asks the cloud to create a conversation titled from
 * the session and note titles. On success it stores the returned cloud ID, sets the status to
 * HAS_CONVERSATION and requests a sync. A rejected token is invalidated and the step is retried
 * once; every other failure is only logged and leaves the conversation unchanged.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserNotAuthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs as JobIntentService work, so onHandleWork executes on a background thread and may block
 * while waiting for the token.
 */
public class ConversationCreatorService extends JobIntentService {

    /**
     * Job ID for this service's work; it differs from the 1009 and 1010 used by the sibling
     * services shown here.
     */
    public static final int JOB_ID = 1000;
    public static final String THREAD_NAME = "ConversationCreator";
    public static final String LOG_TAG = "ConversationCreator";

    /**
     * Same key string as ConversationCompletionService.EXTRA_CONVERSATION_ID; it holds the local
     * long row ID.
     */
    public static final String EXTRA_CONVERSATION_ID
            = "com.cogi.android.mobile.service.extras.conversation";
    public static final String EXTRA_ACCOUNT
            = "com.cogi.android.mobile.service.extras.account";


    @Override
    protected void onHandleWork(Intent intent) {
        Log.v(LOG_TAG, "onHandleIntent");

        // Both extras are required; without either one, no token is requested and nothing changes.
        if ((null == intent) || !intent.hasExtra(EXTRA_CONVERSATION_ID) || !intent
                .hasExtra(EXTRA_ACCOUNT)) {
            Log.w(LOG_TAG, "called without required extras");
            return;
        }

        long conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1);
        Account a = intent.getParcelableExtra(EXTRA_ACCOUNT);

        // allowRetry true permits one retry after a rejected token.
        createConversation(a, conversationId, true);

        return;

    }

    /**
     * The token is fetched before the conversation is loaded, so an authentication prompt can be
     * raised even when the conversation is then found missing or not in DEFAULT. The retry passes
     * allowRetry false, which bounds recursion to one extra call.
     */
    private void createConversation(Account account, long localConversationId,
                                    boolean allowRetry) {
        AccountManagerFuture<Bundle> accountFuture =
                CogiAuthenticatorService.getAuthToken(this, account, null);
        try {

            // Blocks for up to 10 seconds; a timeout or cancel ends in OperationCanceledException
            // and is only logged.
            Bundle tmpBundle = accountFuture.getResult(10, TimeUnit.SECONDS);
            if (tmpBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                String sessionToken = tmpBundle.getString(AccountManager.KEY_AUTHTOKEN);

                AudioNoteConversation anc = AudioNoteConversation.get(this, localConversationId);

                if (null != anc) {
                    // After a success the status is HAS_CONVERSATION, so a repeated request stops
                    // here and the cloud call is not made twice.
                    if (anc.getSyncStatus() == AudioNoteConversation.SyncStatus.DEFAULT) {
                        try {

                            // The stored long note ID is narrowed to int for Note.get. A note of
                            // another type throws ClassCastException, which is caught below.
                            AudioNote an = (AudioNote) Note
                                    .get(this, (int) anc.getAudioNoteId());
                            if (null != an) {

                                List<Integer> sessionIds = an.getSessionIds(this);
                                // When a note belongs to several sessions, only the first one is
                                // used, and only for the title.
                                if (sessionIds.size() > 0) {
                                    //TODO do what when multiple sessions are found?
                                    Session session = Session.get(this, sessionIds.get(0));

                                    // For example, session title "Weekly" and note title "Budget"
                                    // give "Weekly - Budget".
                                    String conversationTitle =
                                            session.getTitle(this) + " - " + an.getTitle();
                                    try {
                                        // Sends the note's start time and the built title; the
                                        // returned string is the cloud conversation ID.
                                        String newConversationId =
                                                CloudServiceProxyRetrofit
                                                        .getInstance(
                                                                this)
                                                        .createConversation(
                                                                an.getStartTime(),
                                                                conversationTitle,
                                                                sessionToken);

                                        // A null or empty result counts as failure; the status
                                        // stays DEFAULT, so a later run can try again.
                                        if (!TextUtils.isEmpty(newConversationId)) {
                                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                Log.i(LOG_TAG, "Created conversation, "
                                                        + newConversationId + ", for AudioNoteConversation, "
                                                        + anc.getId());
                                            }
                                            // The cloud ID and the new status are both set before
                                            // the single update, so the row never holds one
                                            // without the other.
                                            anc.setConversationId(newConversationId);
                                            anc.setSyncStatus(AudioNoteConversation
                                                            .SyncStatus.HAS_CONVERSATION,
                                                    System.currentTimeMillis());
                                            anc.update(this);

                                            //initiate a sync.
                                            CogiSyncService
                                                    .requestSync(account, new Bundle());

                                        } else {
                                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                                Log.d(LOG_TAG, "Failed to create conversation for "
                                                        + "AudioNoteConversation " + anc
                                                        .getId());
                                            }
                                        }
                                    } catch (UserNotAuthorizedException  unae) {
                                        //Remove the bad token from the account manager.
                                        AccountManager.get(this)
                                                .invalidateAuthToken("com.cogi",
                                                        unae
                                                                .getFailedUserSessionToken());

                                        // The retry requests a token again after the rejected one
                                        // was invalidated, and it reloads the conversation.
                                        if (allowRetry) {
                                            createConversation(account,
                                                    localConversationId,
                                                    false);
                                        }
                                    }
                                } else {
                                    // Without a session no title can be built, so nothing is sent
                                    // and the status stays DEFAULT.
                                    Log.w(LOG_TAG, "Note with id, " + an.getId() + ", has no sessions.");
                                }
                            } else {
                                Log.w(LOG_TAG, "Note with id, " + anc.getAudioNoteId() + ", "
                                        + "was not found.");
                            }
                        } catch (ClassCastException cce) {
                            Log.w(LOG_TAG, "Note with id, " + anc.getAudioNoteId()
                                    + " is not an AudioNote", cce);
                        }
                    } else {
                        // Any status other than DEFAULT is only logged; nothing is sent.
                        Log.w(LOG_TAG, "ConversationCreatorService called for conversation, "
                                + anc.getId()
                                + ", which has sync status " + anc.getSyncStatus());
                    }
                } else {
                    Log.w(LOG_TAG, "No AudioNoteConversation with ID " + localConversationId);
                }
            } else {
                // Reached when the token bundle lacks KEY_AUTHTOKEN; the conversation is not read
                // or changed.
                CogiAuthenticatorService.notifyToAuthenticate(this, tmpBundle);
            }
        } catch (OperationCanceledException oce) {
            // Token failures are only logged, so the conversation stays in DEFAULT for a later
            // attempt.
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

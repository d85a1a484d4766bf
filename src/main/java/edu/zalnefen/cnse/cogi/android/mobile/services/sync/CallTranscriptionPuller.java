/*
 * Fetches server highlights for one stored call and copies their highlight IDs, transcription
 * states and transcript text onto the call's linked notes. call() loads the call by ID and returns
 * at once, and the network work continues asynchronously. GetHighlightsHandler takes over once an
 * auth token result arrives, then ResultHandler takes over once the cloud proxy replies. A missing
 * call or a call without a conversation ID is only logged, and a call with no notes is marked
 * HAS_HIGHLIGHT_DATA without any request. Both handlers read the call field that call() sets, so
 * call() must run before either handler fires.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.Highlight;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.CallHighlightDataPuller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class CallTranscriptionPuller implements Callable<Void> {
    public static final String LOG_TAG = "CallTranscriptPuller";

    private final Context context;
    private final Account account;
    private final int callId;
    /**
     * Assigned in call() and null until then; the nested handlers read it.
     */
    private Call call;

    public CallTranscriptionPuller(Context context, Account account, int callId) {
        this.context = context;
        this.account = account;
        this.callId = callId;
    }

    @Override
    public Void call() throws Exception {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, getClass().getSimpleName() + ".call() for call: " + call);
        }

        // The call is reloaded from storage on each run, so its notes and conversation ID reflect
        // what is currently stored.
        call = Call.get(context, callId);

        if (call == null) {
            Log.w(LOG_TAG, getClass().getSimpleName()
                    + " called for call with id, "
                    + callId
                    + ", but no matching call object could be found.");
        } else if (call.getConversationId() == null || call.getConversationId().isEmpty()) {
            Log.w(LOG_TAG, getClass().getSimpleName()
                    + " called for a call, "
                    + call.getId()
                    + ", has no conversation ID.");
        } else {
            // With no notes there is nothing to attach highlights to, so the call is marked as
            // having its highlight data at once.
            if (call.getNotes(context).size() > 0) {
                // Get highlight from server
                CogiAuthenticatorService.getAuthToken(context, account,
                        new CallTranscriptionPuller.GetHighlightsHandler());
            } else {
                call.setSyncState(Call.SyncState.HAS_HIGHLIGHT_DATA);
                call.insertOrUpdate(context);
            }
        }

        return null;
    }


    /**
     * Receives the auth token result and, when a token is present, requests the highlights for the
     * call's conversation ID.
     */
    private class GetHighlightsHandler implements AccountManagerCallback<Bundle> {
        /**
         * Kept on the handler so that ResultHandler can invalidate this same token after a 401
         * reply.
         */
        private String authToken;

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // Starts as an empty Bundle, so a failed getResult leaves a bundle with neither key,
            // and nothing further happens.
            Bundle bundle = new Bundle();

            try {
                bundle = future.getResult();
            } catch (Exception e) {
                if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed", e);
                }
            }

            if (bundle.containsKey("authtoken")) {
                authToken = bundle.getString("authtoken");

                // The Handler is bound to the Looper of the thread running this callback, so
                // ResultHandler runs on that thread when the proxy replies.
                CloudServiceProxyRetrofit.getInstance(context).getHighlights(
                        call.getConversationId(),
                        authToken,
                        new Messenger(new Handler(new CallTranscriptionPuller.GetHighlightsHandler.ResultHandler())));
            } else {
                // Without a token the result may carry an Intent that the user must act on.
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is
                // not an Activity.
                Intent i = (Intent) bundle.getParcelable("intent");

                if (i != null) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(i);
                }
            }
        }

        /**
         * On success it matches each note to a highlight and writes the result into storage; on
         * failure it logs and, for a 401, invalidates the token.
         */
        private class ResultHandler implements Handler.Callback {
            @Override
            public boolean handleMessage(Message message) {
                final Bundle resultBundle = message.getData();

                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "getHighlights callback bundle: " + resultBundle);
                }

                boolean successFlag = resultBundle.getBoolean("com.cogi.cloud.keySuccessFlag");

                if (successFlag) {
                    ArrayList<Highlight> highlights = resultBundle.getParcelableArrayList(
                            "com.cogi.cloud.highlightList");

                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        Log.v(LOG_TAG, "******************* Highlights on server for "
                                + call.getConversationId()
                                + " ****************** ");
                        for (Highlight highlight : highlights) {
                            Log.v(LOG_TAG, "  " + highlight);
                        }
                        Log.v(LOG_TAG, "****************************************************************");
                    }

                    List<Note> audioNotes = call.getNotes(context);
                    boolean success = true;

                    // With an empty highlight list no note is touched, and the call's sync state
                    // is left as it was.
                    if (highlights.size() > 0) {
                        for (Note note : audioNotes) {
                            // CallHighlightDataPuller.chooseHighlight picks the server highlight
                            // that corresponds to this note.
                            Highlight highlight = CallHighlightDataPuller.chooseHighlight(
                                    call, note, highlights);

                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Highlight, " + highlight
                                        + ", selected to match note, " + note
                                        + ", in call, " + call);
                            }

                            // Each update is chained with &&, so once any update returns false,
                            // the later update calls for this note and for all remaining notes are
                            // skipped.
                            success = success
                                    && call.updateLinkedNoteHighlightId(context,
                                    note,
                                    highlight.getId());

                            success = success
                                    && call.updateLinkedNoteTranscriptionState(context,
                                    note,
                                    highlight.getTranscriptionState());

                            // Transcript text is written only when the highlight's transcription
                            // string is non-empty. The note must be an AudioNote; a
                            // ClassCastException or any other exception is logged, and the loop
                            // moves on to the next note.
                            if (!TextUtils.isEmpty(highlight.getTranscription())) {
                                try {
                                    AudioNote audioNote = (AudioNote) note;

                                    success = success
                                            && audioNote.setTranscriptText(context,
                                            highlight.getTranscriptionText());
                                } catch (Exception e) {
                                    Log.w(LOG_TAG, "Failed to parse transcription text, "
                                            + highlight.getTranscription()
                                            + ", from highlight, "
                                            + highlight
                                            + ", into note, "
                                            + note, e);
                                }
                            }
                        }
                    }

                } else {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG,
                                "Call to getHighlights failed for call with conversation ID "
                                        + call.getConversationId()
                                        + ".");
                    }

                    // Here the response code is read as a string and compared with "401".
                    String responseCode = resultBundle.getString("com.cogi.cloud.keyResponseCode");

                    // Unauthorized: drop the cached token so a fresh one is requested next time
                    if ("401".equals(responseCode)) {
                        AccountManager am = AccountManager.get(context);

                        if (am != null) {
                            am.invalidateAuthToken("com.cogi", authToken);
                        }
                    }
                }

                // Returning true tells the Handler that the message was consumed.
                return true;
            }
        }
    }
}

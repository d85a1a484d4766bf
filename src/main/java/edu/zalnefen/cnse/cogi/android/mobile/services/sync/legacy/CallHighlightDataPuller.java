/*
 * Brings a call's highlight data down from the cloud and matches each server highlight to a note
 * taken locally. call() first checks that the call is ready. If it is not, it hands the call to a
 * follow-up synchronizer on the shared executor. If it is, it asks for an auth token.
 * GetHighlightsHandler receives that token and requests the highlights, and its inner
 * ResultHandler gets the reply as a Message. ResultHandler links notes to highlights through
 * chooseHighlight and then persists the call's new sync state or schedules a retry.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlarmManager;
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
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.Highlight;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

public class CallHighlightDataPuller implements Callable<Void> {
    public static final String LOG_TAG = "CallHighlightPuller";

    private final Context context;
    private final Account account;
    private final Call call;
    /**
     * Shared executor that the follow-up synchronizers are submitted to; this class never runs
     * them inline.
     */
    private final ScheduledExecutorService executor;

    public CallHighlightDataPuller(final Context context, final Account account,
                                   final Call call, final ScheduledExecutorService executor) {
        this.context = context;
        this.account = account;
        this.call = call;
        this.executor = executor;
    }
    /**
     * Picks one action from the call's state, checked in this order: missing conversation ID, then
     * non-positive duration, then PULLED or HAS_HIGHLIGHT_IDS state. It always returns null, and
     * any network work finishes after it returns.
     */
    @Override
    public Void call() throws Exception {

        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, this.getClass().getSimpleName() + ".call() for call: " + call);
        }
        // Without a conversation ID the highlights cannot be requested. The choice of synchronizer
        // depends on whether the call has a server session ID: a call with none goes to
        // PlaceCallConversationlessCallSynchronizer, and any other goes to
        // CallConversationlessCallSynchronizer.
        if (call.getConversationId() == null || call.getConversationId().isEmpty()) {
            Log.w(LOG_TAG, this.getClass().getSimpleName() + " called for a call, "
                    + call.getId() + ", has no conversation ID.");
            // need to pull conversation ID from cloud
            if (call.getCallServerSessionId() == null || call.getCallServerSessionId().isEmpty()) {
                // probably a call associated with a placed call
                PlaceCallConversationlessCallSynchronizer runnable = new PlaceCallConversationlessCallSynchronizer(
                        context,  account, call, executor);
                executor.submit(runnable);
            } else {
                CallConversationlessCallSynchronizer runnable = new CallConversationlessCallSynchronizer(
                        context,  account, call, executor);
                executor.submit(runnable);
            }
        } else if (call.getDuration() <= 0) {
            Log.w(LOG_TAG, this.getClass().getSimpleName() + " called for a call, "
                    + call.getId() + ", has no duration.");
            // The duration lookup is skipped entirely when the Wi-Fi-only preference check returns
            // true, so the call stays durationless until a later run.
            if (!SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(context)) {

                // ask cloud for duration
                final DurationlessCallSynchronizer durationRunnable = new DurationlessCallSynchronizer(
                        context, account, call, executor);

                executor.submit(durationRunnable);
            }
        } else if (call.getSyncState().equals(Call.SyncState.PULLED)
                || call.getSyncState().equals(Call.SyncState.HAS_HIGHLIGHT_IDS)) {

            // should be ready for highlight transcription state now.
            if (call.getNotes(context).size() > 0) {
                // The token arrives asynchronously in GetHighlightsHandler. The sync state changes
                // only later, inside ResultHandler, and not here.
                CogiAuthenticatorService.getAuthToken(context,
                        account,
                        new GetHighlightsHandler());
            } else {

                // a call was dialed but no note was taken.
                // just mark it as having highlight data
                call.setSyncState(Call.SyncState.HAS_HIGHLIGHT_DATA);
                // With no notes there is nothing to match, so the call moves straight to
                // HAS_HIGHLIGHT_DATA and is persisted, and it is not fetched again.
                call.insertOrUpdate(context);
            }
        } else {
            Log.w(LOG_TAG, this.getClass().getSimpleName() + " called for a call, "
                    + call.getId() + ", which has sync state, " + call.getSyncState());
        }
        return null;
    }

    /**
     * From an existing list of highlights, choose to match a local note
     * @param note  Note which specifies the highlight offset to match against
     * @param highlights    The list of highlights
     * @return the last highlight not starting too late for the note, or null if the note has no highlight
     */
    public static Highlight chooseHighlight(Call call, Note note, List<Highlight> highlights) {
        // Builds the note's own expected highlight from the call, which gives the start offset
        // that the server highlights are compared against.
        Highlight highlight = Highlight.fromCallNote(call, note);
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "Note should have highlight near " + highlight);
        }

        if (highlight == null) {
            Log.w(LOG_TAG, "Highlight from call note is null", new RuntimeException());
            return null;
        }

        // Starts from the first entry, so the list must not be empty; the result handler only
        // calls this when the list size is above zero.
        Highlight chosenHighlight = highlights.get(0);
        // A server highlight may start up to 1000 ms after the note's offset and still count as a
        // match.
        final long maxSpanMillis = 1000; // millisecond margin of error
        for (int i = 0; i < highlights.size(); i++) {
            if (highlights.get(i) != null) {
                // The scan goes in list order and stops at the first highlight that starts too
                // late, keeping the one before it. For example, with a note offset of 5000 and
                // server offsets of 1000, 4500, 5800 and 7000, the limit is 6000. The loop keeps
                // 1000, then 4500, then 5800, and breaks at 7000, so 5800 is returned.
                if (highlights.get(i).getStartOffset() > highlight.getStartOffset() + maxSpanMillis) {
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        Log.v(LOG_TAG, "Highlight, " + highlights.get(i).getStartOffset()
                                + ", is too late for note with highlight offset, "
                                + highlight.getStartOffset());
                    }
                    break;
                }
            } else {
                Log.w(LOG_TAG, "Highlight is null for call, " + call.getId() + ", " +
                    call.getConversationId() + ": " + call.getCallServerSessionId());
            }
            chosenHighlight = highlights.get(i);
        }

        return chosenHighlight;
    }

    /**
     * Callback for the auth token request. When a token is present, it starts the getHighlights
     * request.
     */
    private class GetHighlightsHandler implements AccountManagerCallback<Bundle> {

        /**
         * Kept after the request so a 401 reply can invalidate the same token that was sent.
         */
        private String authToken;
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            Bundle bundle = new Bundle();
            try {
                // If getResult throws, the bundle stays empty. Then neither the token branch nor
                // the intent branch does anything, and no retry is scheduled here.
                bundle = future.getResult();
            } catch (Exception e) {
                if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed", e);
                }
            }
            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                CloudServiceProxyRetrofit.getInstance(context)
                        .getHighlights(call.getConversationId(),
                                authToken,
                                new Messenger(new Handler(new ResultHandler())));
            } else {
                // With no token, the account manager may supply an intent for the user to act on.
                // FLAG_ACTIVITY_NEW_TASK is needed because the context is not necessarily an
                // Activity.
                Intent intent = (Intent) bundle.getParcelable("intent");
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }

        /**
         * Gets the cloud reply through the Messenger built above. That Handler is tied to the
         * Looper of the thread that created it in run().
         */
        private class ResultHandler implements Handler.Callback {

            @Override
            public boolean handleMessage(Message message) {
                Bundle data = message.getData();
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "getHighlights callback bundle: " + data);
                }

                // The reply bundle carries a success flag, the highlight list, and on failure a
                // response code, each under its own string key.
                if (data.getBoolean("com.cogi.cloud.keySuccessFlag")) {
                    final ArrayList<Highlight> highlightsList = data.getParcelableArrayList(
                            "com.cogi.cloud.highlightList");

                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        Log.v(LOG_TAG, "******************* Highlights on server for "
                                + call.getConversationId()
                                + " ****************** ");
                        for (Highlight h : highlightsList) {
                            Log.v(LOG_TAG, "  " + h);
                        }
                        Log.v(LOG_TAG, "****************************************************************");
                    }
                    List<Note> localNotes = call.getNotes(context);
                    boolean allLinksUpdated = true;
                    // Three outcomes follow. With server highlights, each note is matched. With no
                    // highlights but some local notes, the sync is retried later. With neither,
                    // the call is marked done.
                    if (highlightsList.size() > 0) {
                        for (final Note note: localNotes) {
                            // For each highlight note taken,
                            // select a highlight server id from the pool of highlights from the server.
                            Highlight chosenHighlight = chooseHighlight(call, note, highlightsList);

                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Highlight, " + chosenHighlight
                                + ", selected to match note, " + note
                                + ", in call, " + call);
                            }

                            if (chosenHighlight != null) {
                                // Because && short-circuits, once any update returns false, the
                                // later update calls are not made for this note or for any later
                                // note.
                                allLinksUpdated = allLinksUpdated &&
                                        call.updateLinkedNoteHighlightId(
                                                context,
                                                note,
                                                chosenHighlight.getId());

                                // update the label
                                allLinksUpdated = allLinksUpdated &&
                                        call.updateLinkedNoteTranscriptionState(
                                                context,
                                                note,
                                                chosenHighlight.getTranscriptionState());

                                // just update the label & transcription,
                                // leave the note source alone
                                if (chosenHighlight.isTranscribed()
                                        && !TextUtils.isEmpty(chosenHighlight.getTranscription())) {
                                    // Only an AudioNote can take transcript text. For any other
                                    // note the cast throws, the exception is caught and logged,
                                    // and allLinksUpdated keeps its value.
                                    try {
                                        final AudioNote aNote = (AudioNote)note;

                                        // pull the sub-transcription text from the highlight
                                        allLinksUpdated = allLinksUpdated &&
                                                aNote.setTranscriptText(context,
                                                        chosenHighlight.getTranscriptionText());
                                    } catch (Exception e) {
                                        Log.w(LOG_TAG, "Failed to parse transcription text, "
                                            + chosenHighlight.getTranscription()
                                                + ", from highlight, " + chosenHighlight
                                                + ", into note, " + note, e);
                                    }
                                }
                            } else {
                                Log.w(LOG_TAG, "No chosen highlight selected to match note, " + note
                                        + ", in call, " + call);
                                allLinksUpdated = false;
                            }
                        }

                        // The state moves to HAS_HIGHLIGHT_DATA only if every note got a highlight
                        // and every update succeeded. Otherwise the call keeps its state and can
                        // be processed again on a later run.
                        if (allLinksUpdated) {
                            call.setSyncState(Call.SyncState.HAS_HIGHLIGHT_DATA);
                            call.insertOrUpdate(context);
                        } else {
                            Log.w(LOG_TAG, "Failed to update all highlight data for call, " + call);
                        }
                    } else if (localNotes.size() > 0) {
                        // The server has no highlights yet even though notes exist, so a sync is
                        // requested for half an hour from now under the after-failure request
                        // code.
                        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                            Log.d(LOG_TAG, "No highlights on the server yet for call, " + call);
                        }
                        // schedule sync request for 30 minutes from now
                        CogiSyncService.requestDelayedSync(
                                context,
                                account,
                                null,
                                AlarmManager.INTERVAL_HALF_HOUR,
                                CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
                                false);
                    } else {
                        // no local notes and the highlight list is empty.
                        // set the data as present to avoid running aground
                        call.setSyncState(Call.SyncState.HAS_HIGHLIGHT_DATA);
                        // Marking the call as having data stops it from being re-fetched on every
                        // sync, even though nothing was matched.
                        call.insertOrUpdate(context);
                    }

                } else {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Call to getHighlights failed for call with conversation ID "
                                + call.getConversationId() + ".");
                    }

                    final String responseCode = data.getString("com.cogi.cloud.keyResponseCode");
                    // A 401 reply invalidates the cached token for the "com.cogi" account type, so
                    // the next sync must obtain a fresh token.
                    if ("401".equals(responseCode)) {
                        AccountManager accountManager = AccountManager.get(context);
                        if (accountManager != null) {
                            accountManager.invalidateAuthToken("com.cogi", authToken);
                        }
                    }

                    // handle the failure
                    // schedule sync request for 30 minutes from now
                    CogiSyncService.requestDelayedSync(
                            context,
                            account,
                            null,
                            AlarmManager.INTERVAL_HALF_HOUR,
                            CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
                            false);
                }
                // Returning true tells the Handler that this callback consumed the message.
                return true;
            }
        }
    }
}

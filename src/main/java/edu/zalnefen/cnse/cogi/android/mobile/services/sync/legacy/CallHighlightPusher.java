/*
 * Uploads highlights built from a call's unpushed notes to the cloud, and marks the call PUSHED
 * once the server accepts them. call() first checks the conversation ID and the duration, handing
 * the call to the same follow-up synchronizers used for pulling. It pushes only when the call is
 * in the UNSYNCD state. It builds a HighlightList and requests an auth token. AddHighlightsHandler
 * sends the list once the token arrives. Its inner ResultHandler records the outcome and schedules
 * either a prompt sync or a half-hour retry.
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

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.Highlight;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.HighlightList;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

public class CallHighlightPusher implements Callable<Void> {
    public static final String LOG_TAG = "CallHighlightPusher";
    /**
     * Request code passed with the short follow-up sync after a successful push, kept separate
     * from the after-failure request code.
     */
    public static final int REQUEST_DELAY_SYNC = 540;
    /**
     * Delay before that follow-up sync: 5 * 1000L gives 5000 ms, or 5 seconds.
     */
    public static final long DELAY_PULL_DATA = 5 * 1000L;
    private final Context context;
    private final Account account;
    private final Call call;
    private final ScheduledExecutorService executor;

    public CallHighlightPusher(final Context context, final Account account,
                               final Call call, final ScheduledExecutorService executor) {
        this.context = context;
        this.account = account;
        this.call = call;
        this.executor = executor;
    }


    /**
     * The checks run in a fixed order: conversation ID, then duration, then sync state. Only a
     * call that passes all three builds highlights. The method always returns null before the
     * upload finishes.
     */
    @Override
    public Void call() throws Exception {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, this.getClass().getSimpleName() + ".call() for call: " + call);
        }

        if (call.getConversationId() == null || call.getConversationId().isEmpty()) {
            Log.w(LOG_TAG, this.getClass().getSimpleName() + " called for a call, "
                    + call.getId() + ", has no conversation ID.");
            // probably a call associated with a placed call
            if (call.getCallServerSessionId() == null
                    || call.getCallServerSessionId().isEmpty()) {
                PlaceCallConversationlessCallSynchronizer runnable = new PlaceCallConversationlessCallSynchronizer(context,
                        account,
                        call,
                        executor);
                executor.submit(runnable);
            } else {
                CallConversationlessCallSynchronizer runnable = new CallConversationlessCallSynchronizer(context,
                        account,
                        call,
                        executor);
                executor.submit(runnable);
            }
        } else if (call.getDuration() <= 0) {

            Log.w(LOG_TAG, this.getClass().getSimpleName() + " called for a call, "
                    + call.getId() + ", has no duration.");

            // ask cloud for duration
            final DurationlessCallSynchronizer durationRunnable = new DurationlessCallSynchronizer(
                    context,
                    account,
                    call,
                    executor);

            executor.submit(durationRunnable);
        } else if (!call.getSyncState().equals(Call.SyncState.UNSYNCD)) {
            Log.w(LOG_TAG, this.getClass().getSimpleName() + " called for a call, "
                    + call.getId() + ", which has sync state, " + call.getSyncState());
        } else {
            List<Note> notesForPush = call.getUnpushedNotes(context);
            if (notesForPush.size() > 0) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "*********** Unpushed notes for call with conversation id: "
                            + call.getConversationId()
                            + " ****************");
                }
                // Sized to the number of notes. A note whose Highlight.fromCallNote returns null
                // is left out, so the list can end up smaller than the note count.
                HighlightList highlights = new HighlightList(notesForPush.size());
                for (Note note : notesForPush) {
                    // start & duration
                    Highlight highlight = Highlight.fromCallNote(call, note);
                    if (highlight != null) {
                        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                            Log.v(LOG_TAG, " note " + note.getId() + " -> "
                                    + highlight.toString());
                        }
                        highlights.add(highlight);
                    }
                }

                // The upload needs a token, so the list is handed to AddHighlightsHandler and sent
                // only when the token callback runs.
                if (highlights.size() > 0) {
                    // have to do this stuff in a completely async callback
                    // use the highlights list and conversation id with the cloud service proxy
                    // to add the highlights
                    CogiAuthenticatorService.getAuthToken(context,
                            account,
                            new AddHighlightsHandler(highlights));

                } else {
                    // Here the sync state is left as UNSYNCD, because nothing was sent.
                    Log.w(LOG_TAG, "Call with conversation ID " + call.getConversationId()
                            + " has unpushed notes, but no highlights were generated.");
                }

                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "**********************************************************************");
                }
            } else {
                // With no unpushed notes there is nothing to upload, so the call is marked PUSHED
                // at once.
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "Call with conversation ID " + call.getConversationId()
                            + " has no unpushed audio notes.");
                }
                // just update the sync state now.
                updateCallSyncStateAsPushed();
            }
        }
        return null;
    }

    /**
     * Sets PUSHED and persists the call. This path runs only when there were no unpushed notes to
     * send.
     */
    private void updateCallSyncStateAsPushed() {

        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "Call with conversation ID " + call.getConversationId()
                    + " will have sync status updated to " + Call.SyncState.PUSHED.toString());
        }
        call.setSyncState(Call.SyncState.PUSHED);
        call.insertOrUpdate(context);

    }
    /**
     * Holds the highlight list until the token arrives, then sends it with the call's conversation
     * ID.
     */
    private class AddHighlightsHandler implements AccountManagerCallback<Bundle> {
        private final HighlightList highlightList;
        /**
         * Saved so that a 401 reply can invalidate exactly the token used for this request.
         */
        private String authToken;

        public AddHighlightsHandler(final HighlightList highlightList) {
            this.highlightList = highlightList;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            Bundle bundle = new Bundle();
            try {
                // If getResult throws, the bundle stays empty, so no upload or intent follows and
                // no retry is scheduled from here.
                bundle = future.getResult();
            } catch (Exception e) {
                if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed", e);
                }
            }

            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                CloudServiceProxyRetrofit.getInstance(context)
                        .addHighlights(call.getConversationId(),
                                highlightList,
                                authToken,
                                new Messenger(new Handler(new ResultHandler())));
            } else {
                // A returned intent is started as a new task so the user can resolve the account
                // problem from a non-Activity context.
                Intent intent = (Intent) bundle.getParcelable("intent");
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }

        /**
         * Handles the addHighlights reply, reading the success flag and the response code from the
         * message bundle.
         */
        private class ResultHandler implements Handler.Callback {

            @Override
            public boolean handleMessage(Message message) {
                Bundle data = message.getData();
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "addHighlights callback bundle: " + data);
                }
                if (data.getBoolean("com.cogi.cloud.keySuccessFlag")) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.v(LOG_TAG, "addHighlights was successful for call with conversation ID "
                                + call.getConversationId() + ".  SyncState will be updated to "
                                + Call.SyncState.PUSHED);
                    }
                    // Success moves the call to PUSHED, and then a sync is requested 5 seconds
                    // later under request code 540.
                    call.setSyncState(Call.SyncState.PUSHED);
                    call.insertOrUpdate(context);

                    // then request a sync shortly afterwards
                    CogiSyncService.requestDelayedSync(
                            context,
                            account,
                            null,
                            DELAY_PULL_DATA,
                            REQUEST_DELAY_SYNC,
                            false);
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Call to addHighlights failed for call with conversation ID "
                                + call.getConversationId() + ".");
                    }

                    final String responseCode = data.getString("com.cogi.cloud.keyResponseCode");
                    // An HTTP 401 reply invalidates the stored token for the "com.cogi" account
                    // type, so the retry obtains a new one.
                    if ("401".equals(responseCode)) {
                        AccountManager accountManager = AccountManager.get(context);
                        if (accountManager != null) {
                            accountManager.invalidateAuthToken("com.cogi", authToken);
                        }
                    }

                    // schedule sync request for 30 minutes from now
                    CogiSyncService.requestDelayedSync(
                            context,
                            account,
                            null,
                            AlarmManager.INTERVAL_HALF_HOUR,
                            CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
                            false);
                }
                // Every failure, 401 or otherwise, leads to a half-hour retry, and the call stays
                // UNSYNCD until a push succeeds.
                return true;
            }
        }
    }
}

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
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiSyncAdapter;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.Highlight;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

/** Callable made to fetch highlight metadata and update the corresponding notes in the same call.
 */
public class CallHighlightDataPuller implements
                                     Callable<Void> {


        /** Tag used to identify debug messages in LogCat output. */
        public static final String LOG_TAG = "CallHighlightPuller";


        /** The call for which it is desired to pull highlights data.
         */
        private final Call call;

        /** The account associated with the cloud service to be synchronized.
         */
        private final Account account;

        /** This context is needed to request a sync for the data to be updated.
         */
        private final Context context;


        /**
         * Runs the follow-up synchronizers that call() submits when the call lacks a conversation
         * ID or a duration.
         */
        private final ScheduledExecutorService executor;


        /**
         *
         * @param aContext    is the context from which the sync is running.  Probably the sync adapter.
         * @param anAccount   is the account to synchronize.
         * @param aCall       is the call whose highlight data is pulled.
         * @param anExecutor  is the executor that runs follow-up synchronizers.
         */
        public CallHighlightDataPuller (final Context aContext, final Account anAccount, final Call aCall, final ScheduledExecutorService anExecutor) {
                // Only stores references. No work starts until call() runs.
                this.context = aContext;
                this.account = anAccount;
                this.call = aCall;
                this.executor = anExecutor;
        }


        /** Computes a result, or throws an exception if unable to do so.
         *
         * @return computed result
         * @throws Exception if unable to compute a result
         */
        @Override
        public Void call (
        ) throws
                         Exception {
                // Acts on the first unmet requirement, in this order: no conversation ID, then no
                // positive duration, then the sync state. Each run moves the call forward by at
                // most one step.
                if (Log.isLoggable (LOG_TAG, Log.INFO)) {
                        Log.i (LOG_TAG,
                               this.getClass ().getSimpleName () + ".call() for call: " + this.call
                              );
                }

                // Null and empty conversation IDs are both treated as missing.
                if (this.call.getConversationId () == null || this.call.getConversationId ().isEmpty ()) {
                        Log.w (LOG_TAG, this.getClass ().getSimpleName () + " called for a call, " + this.call.getId () + ", has no conversation ID.");
                        // When syncing is not allowed, nothing is submitted and no delayed sync is
                        // requested here, so the call waits for the next sync.
                        if (CogiSyncAdapter.isOkToSync (context)) {
                                // Choose the conversation ID fetcher based on whether the call
                                // has a server session ID.
                                if (call.getCallServerSessionId () != null && !call.getCallServerSessionId ().isEmpty ()) {
                                        // Create a synchronizer for this call, which is where
                                        // we will recover the conversation ID.
                                        CallConversationlessCallSynchronizer syncr =
                                                new CallConversationlessCallSynchronizer (
                                                        this.context,
                                                        this.account,
                                                        this.call,
                                                        this.executor
                                                );


                                        // Submit the call synchronizer to the queue.
                                        this.executor.submit (syncr);
                                } else {
                                        // Create a synchronizer for this call, which is where
                                        // we will recover the conversation ID.
                                        final PlaceCallConversationlessCallSynchronizer callConvFetcher =
                                                new PlaceCallConversationlessCallSynchronizer (
                                                        this.context,
                                                        this.account,
                                                        this.call,
                                                        this.executor
                                                );


                                        // Submit the call synchronizer to the queue
                                        this.executor.submit (callConvFetcher);
                                }
                        }
                } else {
                        // The call has a conversation ID.  It might have a highlight ID for
                        // each note in the call, but it might not.
                        // Before any synchronization, verify the duration is positive.

                        if (this.call.getDuration () <= 0) {
                                // A call with a duration of zero or less is routed to the
                                // durationless synchronizer before any highlight work.
                                Log.w (LOG_TAG, this.getClass ().getSimpleName () + " called for a call, " + this.call.getId () + ", has no duration.");
                                if (CogiSyncAdapter.isOkToSync (context)) {

                                        // Create a synchronizer for this durationless call.
                                        DurationlessCallSynchronizer syncr =
                                                new DurationlessCallSynchronizer (
                                                        this.context,
                                                        this.account,
                                                        this.call,
                                                        this.executor
                                                );


                                        // Submit the call synchronizer to the queue.
                                        this.executor.submit (syncr);
                                }
                        } else {

                                // Highlights are pulled only from PULLED or HAS_HIGHLIGHT_IDS. Any
                                // other state is just logged.
                                if (this.call.getSyncState ().equals (Call.SyncState.PULLED) || this.call.getSyncState ().equals ((Call.SyncState.HAS_HIGHLIGHT_IDS))) {
                                        // A call with no notes has nothing to match, so it is
                                        // marked HAS_HIGHLIGHT_DATA without contacting the server.
                                        if (this.call.getNotes (this.context).size () > 0) {
                                                // The acquire auth token call will call back into an inner class enclosed
                                                // by this one, which then requests the highlights from the
                                                // cloud service proxy.

                                                // This runs from the sync adapter, which is not a UI component,
                                                // so the auth token is requested without an activity.
                                                CogiAuthenticatorService.getAuthToken (
                                                        context,
                                                        account,
                                                        new GetHighlightsHandler ()
                                                );

                                        } else {
                                                // Marking the call here, with no server call, means
                                                // later runs skip it.
                                                this.call.setSyncState (Call.SyncState.HAS_HIGHLIGHT_DATA);
                                                this.call.insertOrUpdate (this.context);
                                        }
                                } else {
                                        Log.w (LOG_TAG, this.getClass ().getSimpleName () + " called for a call, " + this.call.getId () + ", which has sync state, " + this.call.getSyncState ());
                                }
                        }
                }

                return null;
        }




        /**
         * Receives the auth token, requests the call's highlights by conversation ID, and keeps
         * the token so it can be invalidated if the reply is a 401.
         */
        private class GetHighlightsHandler implements AccountManagerCallback<Bundle> {


                private String authToken;  // Needed to invalidate if there is an auth failure.

                /** This method receives the callback for the AccountManagerFuture when it completes.
                 * It will call the server to fetch highlights for the call passed to the enclosing
                 * class's instance.
                 *
                 * @param result from the attempt to acquire an authorization token.
                 */
                @Override
                public void run (final AccountManagerFuture<Bundle> result
                ) {
                        // Starts empty, so if getResult throws, the bundle has no token key and
                        // getHighlights is not called.
                        Bundle bundle = new Bundle();


                        try {
                                bundle = result.getResult ();
                        } catch (
                                Exception e) {
                                // check errors when acquiring the auth token and log any error that prevents
                                // initiating the call
                                if (Log.isLoggable (LOG_TAG, Log.ERROR)) {
                                        Log.e (LOG_TAG, "acquiring auth token did not succeed", e);
                                }
                        }


                        // AccountManager puts either KEY_AUTHTOKEN or KEY_INTENT in the result.
                        // Only the token branch reaches the server.
                        if (bundle.containsKey (AccountManager.KEY_AUTHTOKEN)) {
                                // Authorization previously granted.  Initiate the get highlights call.

                                this.authToken = bundle.getString (AccountManager.KEY_AUTHTOKEN);


                                // Get an instance of the Cogi web services API and call
                                // its getHighlights method.  It is fire and forget here.  The result
                                // handler consumes the response.
                                CloudServiceProxyRetrofit.getInstance ().getHighlights (
                                        CallHighlightDataPuller.this.call.getConversationId (),
                                        this.authToken,
                                        new Messenger (new Handler (new GetHighlightsHandler.ResultHandler ()))
                                );

                        } else if (bundle.containsKey (AccountManager.KEY_INTENT)) {
                                // initiate an activity for result to the platform's authentication
                                // UI and allow the user to approve the grant.
                                Intent authenticateToCogiIntent = (Intent) bundle.getParcelable (AccountManager.KEY_INTENT);
                                // A non-activity context can only start an activity with
                                // FLAG_ACTIVITY_NEW_TASK.
                                authenticateToCogiIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                                CallHighlightDataPuller.this.context.startActivity (authenticateToCogiIntent);
                        }
                }


                /** Consumes the bundle returned from the getHighlights call.
                 */
                private class ResultHandler implements Handler.Callback {

                        @Override
                        public boolean handleMessage (
                                final Message message
                        ) {
                                // Every message is reported as handled, whatever its outcome.
                                boolean handled = true;

                                Bundle resultBundle = message.getData ();
                                if (Log.isLoggable (LOG_TAG, Log.VERBOSE)) {
                                        Log.v (LOG_TAG, "getHighlights callback bundle: " + resultBundle);
                                }

                                // getBoolean returns false when the key is absent, so such a reply
                                // is treated as a failed fetch.
                                boolean successFlag = resultBundle.getBoolean ("com.cogi.cloud.keySuccessFlag");
                                if (successFlag) {
                                        ArrayList<Highlight> highlights = resultBundle.getParcelableArrayList ("com.cogi.cloud.highlightList");
                                        if (Log.isLoggable (LOG_TAG, Log.VERBOSE)) {
                                                Log.v (LOG_TAG, "******************* Highlights on server for " + CallHighlightDataPuller.this.call.getConversationId () + " ****************** ");
                                                for (final Highlight highlight : highlights) {
                                                        Log.v (LOG_TAG, "  " + highlight);
                                                }
                                                Log.v (LOG_TAG, "****************************************************************");
                                        }

                                        // Match each note with the latest highlight that starts
                                        // no more than a second after the note's offset.
                                        List<Note> notes = CallHighlightDataPuller.this.call.getNotes (CallHighlightDataPuller.this.context);

                                        // chooseHighlight reads the first element, so it must only
                                        // be reached with a non-empty list. This check guarantees
                                        // that.
                                        if (highlights.size () > 0) {
                                                // There is highlight data on the server for this call.
                                                boolean success = true;
                                                Highlight chosenHighlight;
                                                // Each note is matched on its own, so two notes can
                                                // link to the same highlight.
                                                for (final Note note : notes) {
                                                        // Because the updates are chained with &&, once one
                                                        // update returns false, no further update calls run
                                                        // for this or later notes. Matching still runs for
                                                        // every note.
                                                        chosenHighlight = chooseHighlight (call, note, highlights);
                                                        if (Log.isLoggable (LOG_TAG, Log.DEBUG)) {
                                                                Log.d (LOG_TAG, "Highlight, " + chosenHighlight + ", selected to match note, " + note + ", in call, " + String.valueOf (CallHighlightDataPuller.this.call));
                                                        }

                                                        // The server-side ID for the highlight is an opaque reference
                                                        // to highlight data, including any transcription.
                                                        success =
                                                                success &&
                                                                        CallHighlightDataPuller.this.call.updateLinkedNoteHighlightId (
                                                                                CallHighlightDataPuller.this.context,
                                                                                note,
                                                                                chosenHighlight.getId ()
                                                                        );


                                                        // The transcription state is not the same as the text.
                                                        success =
                                                                success &&
                                                                        CallHighlightDataPuller.this.call.updateLinkedNoteTranscriptionState (
                                                                                CallHighlightDataPuller.this.context,
                                                                                note,
                                                                                chosenHighlight.getTranscriptionState ()
                                                                        );

                                                        // The cast runs only when the highlight has a
                                                        // transcription. A note that is not an AudioNote
                                                        // throws inside the try, is logged, and leaves
                                                        // success unchanged.
                                                        if (!TextUtils.isEmpty (chosenHighlight.getTranscription ())) try {
                                                                AudioNote audioNote = (AudioNote) note;
                                                                success =
                                                                        success &&
                                                                                audioNote.setTranscriptText (
                                                                                        CallHighlightDataPuller.this.context,
                                                                                        chosenHighlight.getTranscriptionText ()
                                                                                );
                                                        } catch (final Exception e) {
                                                                Log.w (LOG_TAG, "Failed to parse transcription text, " + chosenHighlight.getTranscription () + ", from highlight, " + chosenHighlight + ", into note, " + note, e);
                                                        }
                                                }

                                                // The call becomes HAS_HIGHLIGHT_DATA only if every
                                                // update returned true. Otherwise its state stays as
                                                // it was, and a later run redoes the matching.
                                                if (success) {
                                                        // Alright, this call has finished all possible
                                                        // highlight system transactions.
                                                        CallHighlightDataPuller.this.call.setSyncState (Call.SyncState.HAS_HIGHLIGHT_DATA);
                                                        CallHighlightDataPuller.this.call.insertOrUpdate (CallHighlightDataPuller.this.context);
                                                } else {
                                                        Log.w (LOG_TAG, "Failed to update all highlight data for call, " + String.valueOf (CallHighlightDataPuller.this.call));
                                                }
                                        } else {
                                                // Notes without server highlights trigger a retry of
                                                // the account sync after 1,800,000 ms (30 minutes),
                                                // and the call's state is left unchanged.
                                                if (notes.size () > 0) {
                                                        // The call has one or more notes but no highlights
                                                        // on the server yet.  Reschedule a sync.
                                                        if (Log.isLoggable (LOG_TAG, Log.INFO)) {
                                                                Log.d (LOG_TAG, "No highlights on the server yet for call, " + String.valueOf (CallHighlightDataPuller.this.call));
                                                        }

                                                        CogiSyncService.requestDelayedSync (
                                                                CallHighlightDataPuller.this.context,
                                                                CallHighlightDataPuller.this.account,
                                                                null,
                                                                // sync in about half an hour
                                                                CogiSyncService.DELAY_SYNC_AFTER_FAILURE,
                                                                CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
                                                                false);
                                                } else {
                                                        // There are no highlights on the server for this
                                                        // call, and there are no notes recorded in the call.
                                                        // The call has finished data transactions with the
                                                        // server, and it is now complete.
                                                        CallHighlightDataPuller.this.call.setSyncState (Call.SyncState.HAS_HIGHLIGHT_DATA);
                                                        // With no notes and no highlights, there is nothing
                                                        // more to exchange, so the call is marked complete.
                                                        CallHighlightDataPuller.this.call.insertOrUpdate (CallHighlightDataPuller.this.context);
                                                }
                                        }
                                } else {
                                        // Call to fetch highlights failed.
                                        if (Log.isLoggable (LOG_TAG, Log.WARN)) {
                                                Log.w (LOG_TAG, "Call to getHighlights failed for call with conversation ID " + CallHighlightDataPuller.this.call.getConversationId () + ".");
                                        }


                                        // Check for a 401 error response.  That implies invalid authorization.
                                        String responseCode = resultBundle.getString ("com.cogi.cloud.keyResponseCode");
                                        // Calling equals on the literal is null-safe, so a reply
                                        // without a response code is not treated as a 401.
                                        if ("401".equals (responseCode)) {
                                                // Invalidate the auth token
                                                AccountManager am = AccountManager.get (CallHighlightDataPuller.this.context);
                                                if (am != null) {
                                                        // Removing the token from the AccountManager cache
                                                        // makes the next getAuthToken fetch a fresh one
                                                        // instead of returning the rejected token.
                                                        am.invalidateAuthToken (
                                                                "com.cogi",
                                                                GetHighlightsHandler.this.authToken
                                                        );
                                                }
                                        }

                                        // Every failure, including a 401, retries the account sync
                                        // after 1,800,000 ms (30 minutes). The call's state is
                                        // left unchanged.
                                        CogiSyncService.requestDelayedSync (
                                                CallHighlightDataPuller.this.context,
                                                CallHighlightDataPuller.this.account,
                                                null,
                                                // sync in about half an hour
                                                CogiSyncService.DELAY_SYNC_AFTER_FAILURE,
                                                CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
                                                false
                                        );
                                }

                                return handled;
                        }
                }
        }


        /** Approximate matching algorithm to associate a highlight with a note created from
         * the call passed as arguments to this method.
         * @param call whose highlight metadata is sought in this method.
         * @return the last highlight that starts no later than one second after the note's
         * highlight offset, or the first highlight if none does.
         */
        static Highlight chooseHighlight (
                final Call call,
                final Note note,
                final List<Highlight> highlights
        ) {
                // Precondition: highlights is not empty, because the default choice reads element
                // 0.
                Highlight chosenHighlight;

                // This highlight is built from the note only to get the note's start offset within
                // the call, for comparison.
                final Highlight notesHighlight = Highlight.fromCallNote (call, note);
                if (Log.isLoggable (LOG_TAG, Log.VERBOSE)) {
                        Log.v (LOG_TAG, "Note should have highlight near " + notesHighlight);
                }
                // Default to the first highlight when none matches
                chosenHighlight = highlights.get (0);

                // The scan stops at the first highlight beyond the tolerance, so the result is the
                // last qualifying highlight in list order. That is the latest one only if the list
                // is sorted by start offset.
                for (int i = 0; i < highlights.size (); i++) {
                        // Example: for a note at 5,000 ms, highlights at 0, 3,000 and 5,800
                        // qualify because each is at most 6,000 ms. 5,800 is chosen, and a
                        // highlight at 7,000 ends the scan.
                        if (highlights.get (i).getStartOffset () <= notesHighlight.getStartOffset () + 1000) {
                                // This highlight started near or before the note.   Choose it.
                                // 1000 msec is the tolerance for a match.
                               chosenHighlight = highlights.get (i);
                        } else {
                                // whoops, this highlight is too late.  It started more than 1000
                                // milliseconds after the offset time of the note.  It does not
                                // match this note.
                                if (Log.isLoggable (LOG_TAG, Log.VERBOSE)) {
                                        Log.v (LOG_TAG, "Highlight, " + highlights.get (i).getStartOffset () + ", is too late for note with highlight offset, " + notesHighlight.getStartOffset ());
                                }
                                // If even the first highlight is too late, the loop breaks at once
                                // and the first highlight is returned as the default.
                                break;
                        }
                }


                return chosenHighlight;
        }
}

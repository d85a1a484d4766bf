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
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.Highlight;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.HighlightList;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserNotAuthorizedException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Given a {@link Call} ID and an {@link Account}, this service
 * will attempt to retrieve any highlights (transcription data) for notes within the call,
 * updating the local call object with the highlight id, processing state and transcription text
 * appropriately.
 *
 */
public class CallTranscriptionPullerService extends JobIntentService {
    public static final String THREAD_NAME = "CallTranscriptPuller";
    public static final String LOG_TAG = "CallTranscriptPuller";

    public static final int JOB_ID = 1009;

    public static final String EXTRA_CALL_ID
            = "com.cogi.mobile.services.transcriptionpuller.extra.callid";
    public static final String EXTRA_ACCOUNT
            = "com.cogi.mobile.service.transcriptionpuller.extra.account";


    @Override
    protected void onHandleWork(Intent intent) {

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.v(LOG_TAG, "onHandleIntent");
        }

        if ((null == intent) || !intent.hasExtra(EXTRA_CALL_ID) || !intent.hasExtra(EXTRA_ACCOUNT)) {
            //Failed preconditions
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "onHandleIntent called with missing EXTRA_ACCOUNT or EXTRA_CALL_ID");
            }
            return;
        }


        int callId = intent.getIntExtra(EXTRA_CALL_ID, 0);
        Account selectedAccount = intent.getParcelableExtra(EXTRA_ACCOUNT);

        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "handleIntent for call: " + callId
                    + ", and account: " + selectedAccount.name);
        }

        pullTranscript(callId, selectedAccount, true);
    }

    /**
     * Runs the checks below in order and returns at the first that fails, so no token is fetched
     * and no request is sent for a call that cannot have transcript data yet. allowRetry is true
     * only on the first pass, so at most one retry follows an auth failure.
     */
    private void pullTranscript(int callId, Account account, boolean allowRetry) {

        Call call = Call.get(this, callId);

        if (null == call) {
            Log.w(LOG_TAG, "pull transcript for call with id, " + callId
                    + ", but no matching call object could be found.");
            return;
        }

        if ((null == call.getConversationId()) || call.getConversationId().isEmpty()) {
            Log.w(LOG_TAG, "pull transcript for a call, " + call.getId()
                    + ", has no conversation ID.");
            return;
        }

        // Calls still capturing or not yet synced are skipped. Their sync state is left unchanged.
        if ((call.getSyncState() == Call.SyncState.CAPTURING)
                || (call.getSyncState() == Call.SyncState.UNSYNCD)) {

            Log.d(LOG_TAG, "pull transcript for a call, " + call.getId()
                    + ", which has sync state " + call.getSyncState());
            return;

        }


        //Whether we can expect transcript data depends on our local note and highlight state.
        //No point trying to pull transcript data just after call creation.

        //We track the last time we requested transcript data for this call, so we can try again, but
        //not too often.
        if (allowRetry && (System.currentTimeMillis() - call.getLastSyncTime()) < 1000 * 30) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Call with id, " + callId + ", has only been "
                        + (System.currentTimeMillis() - call.getLastSyncTime())
                        + " since last request for transcript.");
            }
            return;
        }


        // With no notes, no server request is made, but the new sync state is saved before
        // returning.
        if (call.getNotes(this).size() <= 0) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "Call with id, " + callId + ", has no notes.");
            }
            //Nothing to do in this case, but will update state so we don't check again.
            call.setSyncState(Call.SyncState.HAS_HIGHLIGHT_DATA);
            call.insertOrUpdate(this);
            return;
        }

        AccountManagerFuture<Bundle> accountFuture
                = CogiAuthenticatorService.getAuthToken(this, account, null);
        try {

            // Blocks this worker thread for up to 10 seconds. If the token is not ready by then,
            // getResult throws OperationCanceledException, which is caught below.
            Bundle tmpBundle = accountFuture.getResult(10, TimeUnit.SECONDS);
            // A result bundle without a token is handed to notifyToAuthenticate, and nothing is
            // requested from the server.
            if (tmpBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                String sessionToken = tmpBundle.getString(AccountManager.KEY_AUTHTOKEN);
                //Setting status timestamp for this call to current time. If notes are not transcribed
                //immediately, we won't attempt to grab transcript or update highlight info
                // until 30 seconds after this timestamp.
                call.setLastSyncTime(System.currentTimeMillis());
                // The timestamp is saved before the network request, so a failed or empty response
                // still holds off the next attempt. For example, with a last sync at time t, a run
                // at t + 29 999 ms returns early and a run at t + 30 000 ms proceeds.
                call.insertOrUpdate(this);
                CloudServiceProxyRetrofit csp
                        = CloudServiceProxyRetrofit.getInstance(this);

                //Get the highlights for the conversation from the server.
                HighlightList highlights
                        = csp.getHighlights(call.getConversationId(), sessionToken);

                // lastSyncTime has already been saved, so a null list is not retried for 30
                // seconds.
                if (null == highlights) {
                    Log.w(LOG_TAG, "Failed to get highlight list when attempting to"
                            + " pull transcriptions for call, " + callId);
                    return;
                }

                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "******************* Highlights on server for "
                            + call.getConversationId() + " ****************** ");
                    for (Highlight h : highlights) {
                        Log.v(LOG_TAG, "  " + h);
                    }
                    Log
                            .v(LOG_TAG, "****************************************************************");
                }


                //Update all of the notes in the call.
                List<Note> notes = call.getNotes(this);

                //Try to map each highlight to each note in the call.  This presumes that call notes
                //are in the same order as highlights, plus or minus a few indecies at either end.
                //Once an update fails, the remaining notes are no longer updated.
                if (highlights.size() > 0) {
                    // Once proceed turns false, the short-circuit && skips every later database
                    // update. chooseHighlight still runs for each remaining note.
                    boolean proceed = true;
                    for (Note n : notes) {
                        // The size() > 0 guard above satisfies chooseHighlight's requirement of a
                        // non-empty list.
                        Highlight h = chooseHighlight(call, n, highlights);
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Highlight, " + h
                                    + ", selected to match note, " + n + ", in call, " + call);
                        }

                        //Update the highlight ID in the database first.
                        proceed = proceed
                                && call.updateLinkedNoteHighlightId(this, n, h.getId());

                        //and update the processing state in the database.
                        proceed = proceed
                                && call
                                .updateLinkedNoteTranscriptionState(this, n,
                                        h.getTranscriptionState());

                        //and finally check if the highlight includes trancription text, and if so
                        //add it to the linked object.
                        if (h.isTranscribed()) {
                            if (!TextUtils.isEmpty(h.getTranscription())) {
                                try {
                                    // A note that is not an AudioNote throws ClassCastException
                                    // here. The catch below logs it, leaves proceed unchanged and
                                    // moves on to the next note.
                                    AudioNote an = (AudioNote) n;
                                    proceed
                                            = proceed && an.setTranscriptText(this, h.getTranscriptionText());
                                } catch (Exception ex) {
                                    Log.w(LOG_TAG, "Failed to parse transcription text, "
                                                    + h.getTranscription() + ", from highlight, " + h + ", into note, "
                                                    + n
                                            , ex);
                                }
                            }
                        }
                    }
                }
            } else {
                CogiAuthenticatorService.notifyToAuthenticate(this, tmpBundle);
            }

        } catch (OperationCanceledException oce) {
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
        } catch (UserNotAuthorizedException unae) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "User not authorized to get conversation details.");
            }
            //Remove the bad token from the account manager.
            final AccountManager NET_ACCOUNT_MANAGER = AccountManager.get(this);
            if (NET_ACCOUNT_MANAGER != null) {
                NET_ACCOUNT_MANAGER
                        .invalidateAuthToken("com.cogi", unae.getFailedUserSessionToken());
                if (allowRetry) {
                    pullTranscript(callId, account, false);
                }
            }
        }

        return;
    }


    /**
     * Given a {@link Call} and a {@link Note} which is part of that call, choose
     * a {@link Highlight} to correspond to the note.
     *
     * @param c    Call which contains the note.
     * @param note Note associated with a highlight.
     * @param l    List containing the highlight to associate with the note.
     * @return The highlight that best corresponds to the note.
     */
    static Highlight chooseHighlight(Call c, Note note, List<Highlight> l) {


        Highlight nHighlight = Highlight.fromCallNote(c, note);


        int i = 0;
        Highlight matchHighlight = l.get(0);

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "Note should have highlight near " + nHighlight);
        }

        while ((i < l.size())) {

            if (l.get(i).getStartOffset() <= (nHighlight.getStartOffset() + 1000)) {
                matchHighlight = l.get(i);
                i++;
            } else {
                //Slop in the highlight's offset will exceed the note's start offset,
                //so we will choose the last highlight we matched to this note.
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "Highlight, " + l.get(i).getStartOffset()
                            + ", is too late for note with highlight offset, "
                            + nHighlight.getStartOffset());
                }
                break;
            }
        }

        return matchHighlight;
    }
}

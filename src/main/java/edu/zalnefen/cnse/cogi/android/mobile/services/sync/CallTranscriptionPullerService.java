/*
 * Fetches the server's highlights for one stored call and copies each highlight's ID,
 * transcription state and transcript text into that call's local notes. It runs on the
 * IntentService worker thread. onHandleIntent reads the call ID and account from the intent extras
 * and passes them to pullTranscript. pullTranscript skips calls that are missing, have no
 * conversation ID, are CAPTURING or UNSYNCD, or were synced less than 30 seconds ago. It then gets
 * an auth token synchronously, records the attempt time, downloads the highlight list and pairs
 * each note with one highlight through chooseHighlight. An unauthorized response invalidates the
 * token and retries once.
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
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.Highlight;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.HighlightList;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UserNotAuthorizedException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CallTranscriptionPullerService extends IntentService {

	public static final String LOG_TAG = "CallTranscriptPuller";
	
    /**
     * Both extras are required; an intent that lacks either one is logged and ignored.
     */
    public static final String EXTRA_CALL_ID = "com.cogi.mobile.services.transcriptionpuller.extra.callid";
    public static final String EXTRA_ACCOUNT = "com.cogi.mobile.service.transcriptionpuller.extra.account";

	public static final String THREAD_NAME = LOG_TAG;

	
	/**
	 * The name handed to the superclass becomes the name of the worker thread that runs
	 * onHandleIntent.
	 */
	public CallTranscriptionPullerService() {
		super(THREAD_NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.v(LOG_TAG, "onHandleIntent" );
		}
		if (intent == null || !intent.hasExtra(EXTRA_CALL_ID) || !intent.hasExtra(EXTRA_ACCOUNT)) {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) {
				Log.w(LOG_TAG, "onHandleIntent called with missing EXTRA_ACCOUNT or EXTRA_CALL_ID" );
			}
			return;
		}
		int callId = intent.getIntExtra(EXTRA_CALL_ID, 0);
		Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
		if (Log.isLoggable(LOG_TAG, Log.INFO)) {
			Log.i(LOG_TAG, "handleIntent for call: " + callId + ", and account: " + account.name );
		}
		
		// The first attempt passes true, which allows one retry after an unauthorized response.
		pullTranscript(callId, account, true);
	}

	/**
	 * reattemptIfUnauthorized is true on the first attempt and false on the single retry. Passing
	 * false also bypasses the 30-second throttle, which would otherwise block the retry because
	 * the first attempt may have just set the last sync time.
	 */
	private void pullTranscript(final int callId, final Account account, final boolean reattemptIfUnauthorized) {
		
		Call call = Call.get(this, callId);
		if (call == null) {
			Log.w(LOG_TAG, "pull transcript for call with id, " + callId + ", but no matching call object could be found.");
			return;
		}
		// Do nothing if there is no conversation ID for the call object.  There is no point to calling as we have no ID to correlate the transcription with. 
		if (call.getConversationId() == null || call.getConversationId().isEmpty()) {
			Log.w(LOG_TAG, "pull transcript for a call, " + call.getId() + ", has no conversation ID.");
			return;
		}
		// Pulling is skipped while the call is CAPTURING or UNSYNCD, so it only happens once the
		// call is in a later state such as PUSHED.
		if (call.getSyncState() == Call.SyncState.CAPTURING || call.getSyncState() == Call.SyncState.UNSYNCD) {
			Log.d(LOG_TAG, "pull transcript for a call, " + call.getId() + ", which has sync state " + call.getSyncState());
			return;
		}
		// Don't pull transcript data more often than 30 seconds.
		long timeSinceLastSync = System.currentTimeMillis() - call.getLastSyncTime();
		// Example: a call last synced 12,000 ms ago returns here, while one synced 30,000 ms or
		// more ago goes on to the pull.
		if (reattemptIfUnauthorized && timeSinceLastSync < 30000) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Call with id, " + callId + ", has only been " + timeSinceLastSync + " since last request for transcript.");
			}
			return;
		}
		
		// A call without notes has nothing to match highlights against.
		if (call.getNotes(this).size() <= 0) {
			if (Log.isLoggable(LOG_TAG, Log.INFO)) {
				Log.i(LOG_TAG, "Call with id, " + callId + ", has no notes.");
			}
			// The call gets HAS_HIGHLIGHT_DATA without any server request, and its last sync time
			// is not updated.
			call.setSyncState(Call.SyncState.HAS_HIGHLIGHT_DATA);
			call.insertOrUpdate(this);
			return;
		}

        // A null callback plus the blocking getResult make this synchronous, which the worker
        // thread allows. A result that is not ready within 10 seconds surfaces as
        // OperationCanceledException.
        AccountManagerFuture<Bundle> accountManagerFuture = CogiAuthenticatorService.getAuthToken(this, account, null);

        try {
            Bundle bundle = accountManagerFuture.getResult(10, TimeUnit.SECONDS);
            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            	String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            	// Save the moment we decided to attempt retrieving metadata about the call, regardless of what that does.
            	call.setLastSyncTime(System.currentTimeMillis());
            	call.insertOrUpdate(this);
            	
                // A null result means the list could not be fetched, and the notes are left
                // unchanged.
                HighlightList highlights = CloudServiceProxyRetrofit.getInstance().getHighlights(call.getConversationId(), authToken);
                if (highlights != null) {
                	if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                		Log.v(LOG_TAG, "******************* Highlights on server for " + call.getConversationId() + " ****************** ");
                		for (Highlight highlight : highlights) {
                			Log.v(LOG_TAG, "  " + highlight );
                		}
                		Log.v(LOG_TAG, "****************************************************************" );
                	}
                	// Match every local note to a server highlight and store its id, transcription state and text.
                	List<Note> audioNotes = call.getNotes(this);

                	// An empty list leaves the notes untouched, and this check also keeps
                	// chooseHighlight from reading index 0 of an empty list.
                	if (highlights.size() > 0) {
                		boolean success = true;
                		for (Note note : audioNotes) {
                			Highlight chosenHighlight = chooseHighlight(call, note, highlights);

                			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                				Log.d(LOG_TAG, "Highlight, " + chosenHighlight + ", selected to match note, " + note + ", in call, " + call);
                			}
                			
                			// Because && short-circuits, once any update returns false, the later
                			// updates for this note and every following note are skipped.
                			// chooseHighlight is still called for each note.
                			success = success && call.updateLinkedNoteHighlightId(this, note, chosenHighlight.getId());
                			success = success && call.updateLinkedNoteTranscriptionState(this, note, chosenHighlight.getTranscriptionState());
                			// Transcript text is written only when the highlight has a
                			// transcription. A note that is not an AudioNote, or text that fails
                			// to parse, is logged, and the loop moves on to the next note.
                			if (!TextUtils.isEmpty(chosenHighlight.getTranscription())) {
                        		try {
                        			AudioNote callNote = (AudioNote) note;
                        			success = success && callNote.setTranscriptText(this, chosenHighlight.getTranscriptionText());
                        		} catch (Exception e) {
                        			Log.w(LOG_TAG, "Failed to parse transcription text, " + chosenHighlight.getTranscription() +", from highlight, " + chosenHighlight + ", into note, " + note, e);
                        		}

                			}
                		}
                	}
                } else {
                	Log.w(LOG_TAG, "Failed to get highlight list when attempting to pull transcriptions for call, " + callId);
                }
            } else {
                // With no token in the bundle the user is asked to authenticate, and nothing is
                // pulled.
                CogiAuthenticatorService.notifyToAuthenticate(this, bundle);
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
            // The token carried by the exception is invalidated so the retry fetches a new one. If
            // AccountManager.get returns null, no retry happens.
            AccountManager am = AccountManager.get(this);
            if (am != null) {
                am.invalidateAuthToken("com.cogi.publicApi", e.getFailedUserSessionToken());
                if (reattemptIfUnauthorized) {
                	pullTranscript(callId, account, false);
                }
            }
        } 
	}

	/**
	 * Attempt to pick the highlight that matches the given note.
	 * 
	 * @param call Owning call for the highlights and/or notes 
	 * @param note The note linked to a highlight we wish to match
	 * @param highlights Available highlights to choose from
	 * @return the last highlight starting no later than one second after the note's offset, or the first highlight if none does
	 */
	static Highlight chooseHighlight(Call call, Note note, List<Highlight> highlights) {
		Highlight notesHighlight = Highlight.fromCallNote(call, note);
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "Note should have highlight near " + notesHighlight);
		}
		// The cutoff is the note's offset plus 1000 ms, and the loop stops at the first highlight
		// that starts after it, so it finds the latest match only when the list is ordered by
		// start offset. Example: a note at 5,000 with highlights at 0, 4,000, 5,800 and 7,000
		// gives a cutoff of 6,000; 5,800 is chosen and 7,000 ends the loop. If the first highlight
		// starts at 8,000, index 0 is returned.
		Highlight chosenHighlight = highlights.get(0);
		for (int position = 0; position < highlights.size(); position++ ) {
			if (highlights.get(position).getStartOffset() <= notesHighlight.getStartOffset() + 1000) {
				chosenHighlight = highlights.get(position);
			} else {
				if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
					Log.v(LOG_TAG, "Highlight, " + highlights.get(position).getStartOffset() + ", is too late for note with highlight offset, " + notesHighlight.getStartOffset());
				}
				break;
			}
		}
		return chosenHighlight;
	}
}

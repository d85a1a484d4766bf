/*
 * Pulls the transcription status and text for one audio note from the cloud and stores them
 * locally. onHandleIntent reads the account and note id extras and calls updateTranscription, and
 * if the cloud rejects the auth token it invalidates the token and retries once.
 * updateTranscription loads the note and takes the first conversation linked to it. It skips that
 * conversation if it was checked less than 30 seconds ago or has no highlight id yet, and
 * otherwise fetches the conversation's highlights using an auth token. The highlight whose id
 * matches the stored highlight id supplies the new transcription state and, when present, the
 * transcript text written to the audio note.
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
import android.util.Log;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.Highlight;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.HighlightList;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UserNotAuthorizedException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/*
 * Gets transcription info for an AudioNote from CogiCloud.
 */
public class AudioNoteTranscriptionUpdaterService extends IntentService {

    /* Public Static  Members */
    public static final String EXTRA_ACCOUNT = "com.cogi.mobile.service.transcriptionpuller.extra.account";
    /**
     * Both extras are required. The note id is read with getIntExtra, which returns the default -1
     * when the extra was stored under another type, such as a long.
     */
    public static final String EXTRA_AUDIO_NOTE_ID = "com.cogi.mobile.services.transcriptionpuller.extra.audionoteid";

    public static final String THREAD_NAME = "TranscriptionPuller";
    public static final String LOG_TAG = THREAD_NAME;

    public AudioNoteTranscriptionUpdaterService() {
        super(THREAD_NAME);
    }

    /**
     * Runs on the IntentService worker thread, so the blocking token and network calls are allowed
     * here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onHandleIntent");
        }
        /* Make sure the incoming intent has the required extras. */
        if (intent == null
                || !intent.hasExtra(EXTRA_ACCOUNT)
                || !intent.hasExtra(EXTRA_AUDIO_NOTE_ID)) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Started without required extras.");
            }
            return;
        }

		/* Get extras */
        int noteId = intent.getIntExtra(EXTRA_AUDIO_NOTE_ID, -1);
        Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        try {
            updateTranscription(account, noteId);
        } catch (UserNotAuthorizedException e)
        {
            // The rejected token is invalidated so that the retry's getAuthToken gets a new one.
            // Only one retry is made, and a second rejection is just logged. If the first
            // rejection came from getHighlights, the last-sync time had not yet been saved, so the
            // 30-second check does not block the retry.
            AccountManager am = AccountManager.get(this);
            if (am != null) {
                am.invalidateAuthToken("com.cogi", e.getFailedUserSessionToken());
                try {
                    updateTranscription(account, noteId);
                } catch (UserNotAuthorizedException e2) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "User, " + account.name + ", not authorized to update transcription for audio note, " + noteId, e);
                    }
                }
            }
        }
    }


    private void updateTranscription(Account account, int noteId) throws UserNotAuthorizedException {
		// If no note is found, a warning is logged and nothing else happens.
		Note note = Note.get(this, noteId);

		if (note != null) {
			try {
				// A note that is not an AudioNote makes this cast throw ClassCastException, which
				// the outer catch turns into a warning.
				AudioNote audioNote = (AudioNote) note;

				AudioNoteConversation anc = null;
				// Call-audio notes stop here with only a warning, so their conversations are never
				// queried.
				if (note.getType() == Note.Type.CALL_AUDIO) {
					/* TODO: Does AudioNoteConversation handle note correctly. */
					if (Log.isLoggable(LOG_TAG, Log.WARN)) {
						Log.w(LOG_TAG, "AudioNoteTranscriptionUpdaterService does not yet support updating transcriptions for CallAudioNotes.  Note: " + audioNote.getId());
					}
				} else {
					List<AudioNoteConversation> ancList = AudioNoteConversation.getForNote(this, audioNote.getId());

					// Only the first conversation in the list is used. An empty list means the
					// note has no conversation yet, and the method returns.
					if (ancList.size() > 0) {
						/* TODO: Support the other entries in list of AND conversations. */
						anc = ancList.get(0);
						long conversationSyncTimeDelta = System.currentTimeMillis() - anc.getLastSyncStateTime();
						// Limits how often the cloud is asked. If the last check was at 1,000,000
						// ms and now is 1,012,000 ms, the delta is 12,000, which is under 30,000,
						// so the method returns without contacting the cloud.
						if (conversationSyncTimeDelta < 30 * 1000) { //In ms.
							if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
								Log.d(LOG_TAG, "Only " + conversationSyncTimeDelta + " ms since last attempt to get transcription.");
							}
							return;

						} else if (anc.getSyncStatus() == AudioNoteConversation.SyncStatus.HAS_HIGHLIGHT_ID) {
                            // The token lookup waits up to 10 seconds. A cancel, an authenticator
                            // error or an I/O failure is logged, and the conversation is left
                            // unchanged, including its last-sync time.
                            AccountManagerFuture<Bundle> future = CogiAuthenticatorService.getAuthToken(this, account, null);
							try {
								 Bundle accountManagerAuthResults = future.getResult(10, TimeUnit.SECONDS);
                                if (!accountManagerAuthResults.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                    // No auth token available, so ask the user to authenticate.
                                    CogiAuthenticatorService.notifyToAuthenticate(this, accountManagerAuthResults);

                                } else {
                                    String userAuthToken = accountManagerAuthResults.getString(AccountManager.KEY_AUTHTOKEN);

                                    HighlightList highlights;
                                    highlights = CloudServiceProxyRetrofit.getInstance().getHighlights(anc.getConversationId(), userAuthToken);
                                    // The sync time is saved as soon as the highlights call
                                    // returns, even if it returns null, so a failed fetch still
                                    // starts the 30-second wait.
                                    anc.setLastSyncStateTime(System.currentTimeMillis());
                                    anc.update(this);

                                    if (highlights != null) {
                                        boolean found = false;
                                        for (Highlight highlight : highlights) {
                                            // The stored highlight id is a string, and it is
                                            // compared with the text form of each integer id: a
                                            // stored "42" matches a highlight with id 42. The loop
                                            // does not stop at the first match, so every matching
                                            // entry is applied.
                                            if (anc.getHighlightId().equals(Integer.toString(highlight.getId()))) {
                                                found = true;
                                                anc.setTranscriptionState(highlight.getTranscriptionState());
                                                anc.update(this);
                                                // A zero upload time means none has been recorded
                                                // yet. It is set only in that case, so later pulls
                                                // keep the first time.
                                                if (anc.getTranscriptUploadedTime(this) == 0) {
                                                    anc.updateTranscriptUploadedTime(this);
                                                }
                                                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                    Log.i(LOG_TAG, "Updated transcription status for audioNote " + audioNote.getId() + " from highlight " + highlight.getId() + " to " + highlight.getTranscriptionState());
                                                }

                                                // Text is written only when both the raw
                                                // transcription and its text form are non-empty, so
                                                // an empty transcript never overwrites existing
                                                // text.
                                                if (!TextUtils.isEmpty(highlight.getTranscription())) {
                                                    // Any exception while reading or storing the text is
                                                    // caught and logged. The transcription state already
                                                    // saved above stays in place, and the loop goes on
                                                    // to the next highlight.
                                                    try {
                                                        String transcriptionText = highlight.getTranscriptionText();
                                                        if (!TextUtils.isEmpty(transcriptionText)) {
                                                            audioNote.setTranscriptText(this, transcriptionText);
                                                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                                Log.i(LOG_TAG, "Updated transcription text for audioNote " + audioNote.getId() + " from highlight " + highlight.getId());
                                                            }
                                                            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                                                                Log.v(LOG_TAG, "Updated transcription text to '" + highlight.getTranscriptionText() + "'");
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                                            Log.w(LOG_TAG, "Set transcription text failed for AudioNote " + audioNote.getId() + ", on highlight " + highlight.getId(), e);
                                                        }
                                                    }
                                                }
                                            } else {
                                                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                                                    Log.v(LOG_TAG, "Highlight " + highlight.getId() + " is not for audionote with conversation with highlight " + anc.getHighlightId());
                                                }
                                            }

                                        }
                                        // When nothing matches, the transcription state stays as
                                        // it was and only the sync time has changed.
                                        if (!found) {
                                            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                                Log.w(LOG_TAG, "Found no maching highlight for audioNote " + audioNote.getId() + " to match highlight id: " + anc.getHighlightId());
                                            }
                                        }
                                    } else {
                                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                            Log.d(LOG_TAG, "Failed to get highlights from the cloud for conversation, " + anc.getId());
                                        }
                                    }
                                }
                            } catch (OperationCanceledException e) {
                                if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Canceled getting auth token", e);
                            } catch (AuthenticatorException e) {
                                if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Failed getting auth token", e);
                            } catch (IOException e) {
                                if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Failed reading auth token", e);
                            }
                        } else {
							if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
								Log.d(LOG_TAG, "AudioNote, " + audioNote.getId() + ", has conversation " + anc.getConversationId() + ", but no highlight id yet.");
							}
							// A conversation without a highlight id has nothing to look up yet, so
							// no token is requested.
							return;
						}
					} else {
						if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
							Log.d(LOG_TAG, "AudioNote, " + audioNote.getId() + ", does not yet have a conversation.");
						}
						return;
					}

				}

			} catch (ClassCastException e) {
				if (Log.isLoggable(LOG_TAG, Log.WARN)) {
					Log.w(LOG_TAG, "Note, " + noteId + ", is not an AudioNote", e);
				}
				return;
			}

		} else {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) {
				Log.w(LOG_TAG, "Note, " + noteId + ", could not be found");
			}
		}
	}
}

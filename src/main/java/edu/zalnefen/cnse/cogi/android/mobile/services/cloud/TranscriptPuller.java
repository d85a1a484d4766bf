/*
 * Fetches the cloud-generated transcript for one audio note and saves it into that note's
 * transcript attachment, as a UserDataTask that returns nothing. Work is done only when an auth
 * token is available, the note exists, it has a transcript attachment whose sync state is
 * HAS_CHANGES_ON_BACKEND, more than MIN_TRANSCRIPT_PULL_TIME has passed since its last sync time,
 * and the attachment accepts transitionToNextState. After that transition, the transcript is
 * fetched through CloudProxy, applied to the attachment and saved. The finally block then marks
 * the transition a success or a failure. Every failed precondition is logged except a missing
 * attachment, and call always returns null.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.content.Context;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;

import org.json.JSONException;

public class TranscriptPuller extends UserDataTask<Void> {
    private final int noteId;
    /**
     * Milliseconds, compared against a difference of System.currentTimeMillis values: 60 * 1000 =
     * 60,000 ms, so an attachment last synced 30,000 ms ago is skipped, and one synced 60,001 ms
     * ago is pulled.
     */
    public static final long MIN_TRANSCRIPT_PULL_TIME = 60 * 1000;
    public static final String LOG_TAG = "TranscriptPuller";

    public TranscriptPuller(Context context, User user, int noteId) {
        super(context, user, LOG_TAG);
        this.noteId = noteId;
    }

    @Override
    public Void call() {
        // The inherited getAuthToken is treated as returning null when no token could be obtained,
        // which is handled by the else branch at the end.
        String authToken = getAuthToken();

        if( authToken != null ) {
            // Casting null is allowed in Java, so a note that cannot be found reaches the null
            // check below instead of failing here.
            AudioNote note = (AudioNote)Note.get(context, noteId);
            if (note != null) {
                Attachment transcriptAttachment = note.getTranscriptAttachment(context);
                // A note without a transcript attachment ends the task silently, with no log
                // entry.
                if (transcriptAttachment != null) {
                    if (transcriptAttachment.getSyncState() == Attachment.SyncState.HAS_CHANGES_ON_BACKEND) {

                        // This check is to limit pulls for transcripts to every minute or so.
                        if (System.currentTimeMillis() - transcriptAttachment.getLastSyncTime() > MIN_TRANSCRIPT_PULL_TIME) {

                            // When this returns false nothing is fetched and no mark call is made;
                            // once it returns true, the finally block pairs it with exactly one
                            // markTransitionSuccess or markTransitionFailed.
                            if (transcriptAttachment.transitionToNextState(context)) {
                                // Set only when the transcript was applied and the save reported
                                // at least one updated row; every other path, including an
                                // unchecked exception, ends as a failed transition.
                                boolean successfulTransition = false;
                                try {
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG, "Pulling transcript for " + note.getUuid());
                                    }
                                    CloudProxy cloudProxy = new CloudProxy(context);

                                    // updateTranscript returning false is not an error here; it
                                    // simply leaves successfulTransition false. The JSONException
                                    // caught below can come from anywhere in this call chain.
                                    if (cloudProxy.getTranscript(authToken, transcriptAttachment.getUuid()).updateTranscript(transcriptAttachment)) {
                                        if (transcriptAttachment.update(context) > 0) {
                                            successfulTransition = true;
                                        } else {
                                            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                                Log.w(LOG_TAG, "Failed to update attachment for transcript for note, " + note.getUuid());
                                            }
                                        }
                                    }
                                } catch (NotFoundException e) {
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG, "Transcript not yet found for " + note.getUuid());
                                    }
                                    // Stamping the current time restarts the pull throttle, so a
                                    // transcript still missing on the server is retried no sooner
                                    // than a minute later. The finally block still marks this
                                    // attempt as a failed transition.
                                    transcriptAttachment.setLastSyncTime(System.currentTimeMillis());
                                    transcriptAttachment.update(context);
                                } catch (NoNetworkException e) {
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG, "NoNetworkConnection when pulling transcript for " + note.getUuid());
                                    }
                                } catch (NetworkSignOnException e) {
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG, "Network sign on detected when pulling transcript for " + note.getUuid());
                                    }
                                    CogiAuthenticatorService.notifyOfNetworkSignOnDetected(context);
                                } catch (UnauthorizedException e) {
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG, "UnauthorizedException caught when pulling transcript for " + note.getUuid());
                                    }
                                    // Discards the rejected token so a later pull asks for a fresh
                                    // one.
                                    CogiAuthenticatorService.invalidateAuthToken(context, authToken);
                                } catch (ConnectionException e) {
                                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "Unexpected ConnectedException caught when pulling transcript for " + note.getUuid(), e);
                                    }
                                } catch (JSONException e) {
                                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "Problem with the JSON updating transcript for " + note.getUuid(), e);
                                    }
                                } finally {
                                    // Always runs after a successful transitionToNextState,
                                    // whatever happened in the try block, so the attachment's
                                    // transition is always closed out.
                                    if (successfulTransition) {
                                        transcriptAttachment.markTransitionSuccess(context);
                                    } else {
                                        transcriptAttachment.markTransitionFailed(context);
                                    }
                                }

                            } else {
                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    Log.d(LOG_TAG, "Failed to transition to pulling state for transcription for note, " + note.getUuid());
                                }
                            }
                        } else {
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                // Integer division truncates to whole seconds, e.g. 45,900 ms
                                // since the last attempt is logged as 45 s.
                                Log.d(LOG_TAG, "It's only been " + (System.currentTimeMillis() - transcriptAttachment.getLastSyncTime()) / 1000 + " s since the last attempt to pull transcript for " + note.getUuid());
                            }
                        }
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Attachment for transcript for note " + note.getUuid() + " has sync state, " + transcriptAttachment.getSyncState() + ", so it won't be pulled.");
                        }
                    }
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Can't find note, " + noteId + ", for which to pull transcript.");
                }
            }

        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Can't pull transcript for note, " + noteId + " - didn't get authToken");
            }
        }
        return null;
    }
}

/*
 * Pushes one audio note's transcript text to the cloud back-end as a Callable task and records the
 * outcome on the transcript attachment's sync state. call() loads the note by id, claims the
 * attachment by advancing its state, checks that the state is one it may push from, gets an auth
 * token and calls CloudProxy.putTranscript. Once the attachment is claimed, the finally block
 * records the outcome: success sets SYNCHRONIZED, and anything else marks the transition failed
 * and schedules a delayed retry sync for the user's account.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Holds only the inputs; each call re-reads the note from storage by id, so the task acts on the
 * note's state at run time rather than at construction.
 */
class TranscriptPusher implements Callable<Void> {
    private static final String LOG_TAG = "TranscriptPusher";

    private final Context context;
    private final User user;
    private final int noteId;

    TranscriptPusher(Context context, User user, int noteId) {
        this.noteId = noteId;
        this.user = user;
        this.context = context;
    }

    @Override
    public Void call() {
        AudioNote note = (AudioNote) AudioNote.get(context, noteId);
        Attachment attachment = note.getTranscriptAttachment(context);
        // An absent attachment or empty content means there is nothing to send, so a delayed sync
        // is requested to try later; the attachment state is left untouched because nothing was
        // claimed yet.
        if (attachment == null || TextUtils.isEmpty(attachment.getContent())) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Audio note, " + noteId + ", '" + note.getTitle() + "', has no transcript attachment.");
            }
            CogiSyncService.requestDelayedSync(context, user.getAccount(), new Bundle(), CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
            return null;
        }
        // transitionToNextState acts as the claim on this attachment; false is treated as a push
        // already running, so this task backs off with a delayed sync instead of sending twice.
        if (!attachment.transitionToNextState(context)) {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "Pushing transcript for audio note, " + noteId + ", '" + note.getTitle() + "', is already in progress.");
            }
            CogiSyncService.requestDelayedSync(context, user.getAccount(), new Bundle(), CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
            return null;
        }
        // Read by the finally block; it stays false on every path except a successful put or an
        // attachment already SYNCHRONIZED, so every other exit, including the early returns in the
        // switch and any exception, ends as a failure.
        boolean success = false;
        try {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Transcript for audio note, " + noteId + ", '" + note.getTitle() + "' => [" + attachment.getSyncState() + "]...");
            }
            // The state read here is the one after the claim above; CREATING_ON_BACKEND and the
            // states listed as unexpected all fall through to the push, the unexpected ones only
            // adding a debug log.
            switch(attachment.getSyncState()) {
                case CHUNKED:
                case CHUNKING:
                case CREATED_ON_BACKEND:
                case FINALIZING:
                case PUSHED:
                case PUSHING:
                case UNSYNCHRONIZED:
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Unexpected state, " + attachment.getSyncState() + ", when pushing transcript for audio note, " + noteId);
                    }
                    break;
                case CREATING_ON_BACKEND:
                    break;
                case FAILED:
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Audio note transcript is in state FAILED.  This shouldn't happen.");
                    }
                    // No push; the outcome is recorded in the finally block.
                    return null;
                // Already synchronized, so success is set and the finally block rewrites
                // SYNCHRONIZED rather than marking failure and scheduling a retry.
                case SYNCHRONIZED:
                    success = true;
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Audio note transcript is in state SYNCHRONIZED.  There shouldn't have been an attempt to push again.");
                    }
                    return null;
                // Any other state also returns with success false, so the finally block marks
                // failure and schedules a retry.
                default:
                    return null;
            }
            String authToken = null;
            try {
                // Token lookup sits inside the outer try, so its failures (cancel, authenticator,
                // IO, not logged in) skip the put and leave success false.
                authToken = user.getAuthToken(context, 10);
                CloudProxy proxy = new CloudProxy(context);
                try {
                    // The boolean from putTranscript is the outcome; a false return counts as
                    // failure the same way as the caught exceptions below, none of which rethrow.
                    success = proxy.putTranscript(authToken, attachment.getUuid(), attachment.getContent());
                } catch (NoNetworkException e) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "No network connection when attempting to push transcript for note, " + noteId);
                    }
                } catch (NetworkSignOnException e) {
                    CogiAuthenticatorService.notifyOfNetworkSignOnDetected(context);
                } catch (BadRequestException e) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "BadRequest when attempting to push transcript for note, " + noteId + ": " + e.getMessage(), e);
                    }
                } catch (UnauthorizedException e) {
                    if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                        Log.i(LOG_TAG, "Unauthorized when attempting to push transcript, " + noteId + ".  Will invalidate token.");
                    }
                    // The rejected token is invalidated before the finally block schedules the
                    // retry.
                    CogiAuthenticatorService.invalidateAuthToken(context, authToken);
                } catch (ConnectionException e) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "ConnectionException when attempting to push transcript for note, " + noteId + ": " + e.getMessage(), e);
                    }
                }
            } catch (OperationCanceledException e) {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "User, " + user.getName() + ", cancelled attempt to get auth token when pushing transcript for note, " + noteId);
                }
            } catch (AuthenticatorException e) {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "AuthenticatorException when getting auth token to push transcript for note, " + noteId + ", for user, " + user.getName(), e);
                }
            } catch (IOException e) {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "IOException when getting auth token to push transcript for note, " + noteId + ", for user, " + user.getName(), e);
                }
            } catch(UserNotLoggedInException e) {
                // Asks for a login; this push still counts as failed and is retried after the
                // delay.
                e.requestLogin(context);
            }
        } finally {
            if (success) {
                attachment.changeState(context, Attachment.SyncState.SYNCHRONIZED);
            } else {
                // Failure path for every caught error and early return after the claim: the
                // attachment is marked as a failed transition and a delayed sync gives it another
                // attempt.
                attachment.markTransitionFailed(context);
                CogiSyncService.requestDelayedSync(context, user.getAccount(), new Bundle(), CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
            }
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "..." + "transcript for audio note, " + noteId + ", '" + note.getTitle() + "' => [" + attachment.getSyncState() + "]");
            }
        }
        return null;
    }
}

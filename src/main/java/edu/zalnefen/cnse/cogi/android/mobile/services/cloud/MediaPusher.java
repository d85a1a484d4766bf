/*
 * Moves one attachment through its backend sync states, one step for each pass through call().
 * call loads the attachment by id, asks it to enter its next state and dispatches on that state.
 * CREATING_ON_BACKEND registers the media with CloudProxy, CHUNKING splits the local file with
 * MediaChunker, PUSHING uploads pending chunks on a small thread pool, and FINALIZING asks the
 * backend to finalize and then deletes the local chunks. Each successful step is recorded on the
 * attachment and call recurses to handle the next state, while a failure is recorded and a delayed
 * sync is requested. The same instance keeps its CloudProxy and auth token across these recursive
 * steps, creating each only when first needed.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.MediaChunk;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.OutOfStorageNotification;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Handles the pushing/syncing of attachments/media to the backend.
 */
class MediaPusher implements Callable<Void> {
    public static final String LOG_TAG = "MediaPusher";

    /**
     * Upper bound on the wait for all chunk uploads of one push; a push still running after this
     * long counts as failed and its pool is stopped with shutdownNow.
     */
    private static final long PUSH_TIMEOUT = 300; //seconds
    /**
     * Size of the fixed pool in pushMedia; each MediaChunkPusher is one task, so at most four
     * chunks upload at once and the rest wait in the pool's queue.
     */
    private static final int MAX_UPLOAD_THREADS = 4;

    private final int attachmentId;
    private final File localFile;
    private final String mimetype;
    /**
     * Fetched only when null by getAuthToken and then reused by later steps of the same recursive
     * run; it stays null when the fetch fails, and callers then skip the backend call.
     */
    private String authToken;
    private final User user;
    /**
     * Created on first use by createMedia or finalizeMedia and then shared by later steps on this
     * instance.
     */
    private CloudProxy cloudProxy;
    private final Context context;
    /**
     * Used only in the createMedia request, together with purpose; both are null when the shorter
     * constructor is used.
     */
    private final String parentUuid;
    private final String purpose;

    /**
     * For media with no parent; parentUuid and purpose stay null and are sent as null when the
     * media is created.
     */
    MediaPusher(final Context context, final User user, final int attachmentId, final String mimetype, final File localFile) {
        this.context = context;
        this.user = user;
        this.attachmentId = attachmentId;
        this.mimetype = mimetype;
        this.localFile = localFile;
        this.parentUuid = null;
        this.purpose = null;
    }

    MediaPusher(final Context context, final User user, final int attachmentId, final String mimetype, final File localFile, final String parentUuid, final String purpose) {
        this.context = context;
        this.user = user;
        this.attachmentId = attachmentId;
        this.mimetype = mimetype;
        this.localFile = localFile;
        this.parentUuid = parentUuid;
        this.purpose = purpose;
    }

    /**
     * Returns null on every path, and any exception is logged and rethrown so the caller of this
     * Callable sees it. The finally block still records a failed transition first, unless a
     * handler set stateHandled.
     */
    @Override
    public Void call() throws Exception {
        try {
            Attachment attachment = Attachment.get(context, attachmentId);
            if (attachment != null) {
                // When this returns false, the attachment is left as it is and only a verbose
                // message is logged, so no step runs and no retry is requested.
                if( attachment.transitionToNextState(context)) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Media, " + attachment.getUuid() + " => [" + attachment.getSyncState() + "]");
                    }
                    // Read in the finally block: true marks the transition a success, false marks
                    // it failed and requests a delayed sync.
                    boolean success = false;
                    //set when a handler has already changed the attachment's state itself
                    boolean stateHandled = false;

                    try {
                        switch (attachment.getSyncState()) {
                            case CREATING_ON_BACKEND:
                                success = createMedia(attachment);
                                break;
                            case PUSHING:
                                try {
                                    success = pushMedia(attachment);
                                }
                                catch(final NotFoundException nfe){
                                    if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                        Log.i(LOG_TAG, "Media, " + attachment.getUuid() + ", was pushing chunks, but the media object wasn't found on the backend.  Will reset.");
                                    }
                                    stateHandled = true;
                                    attachment.resetState(context);
                                }
                                catch (final ConflictException ce) {
                                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "Media, " + attachment.getUuid() + ", found conflict when pushing chunks.");
                                    }
                                    // Rethrown: with success false and stateHandled false, the
                                    // finally block marks the transition failed and requests a
                                    // delayed sync before the outer catch logs and rethrows.
                                    throw ce;
                                }
                                break;
                            case CHUNKING:
                                try {
                                    success = chunkMedia(attachment);
                                }
                                catch (final FileNotFoundException fnfe) {
                                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "Media, " + attachment.getUuid() + ", has a missing file, " + attachment.getContent());
                                    }
                                    stateHandled = true;
                                    attachment.markStateFailed(context);
                                }
                                break;
                            case FINALIZING:
                                try {
                                    success = finalizeMedia(attachment);
                                }
                                catch (final ForbiddenException fe) {
                                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "User, " + user.getName() + ", was forbidden from finalizing media, " + attachment.getUuid());
                                    }
                                    stateHandled = true;
                                    attachment.markStateFailed(context);
                                }
                                catch (final ConflictException ce) {
                                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "Media, " + attachment.getUuid() + ", found conflict when finalizing media.");
                                    }
                                    throw ce;
                                }
                                break;
                            // Any other state counts as a failed step, so it goes through
                            // markTransitionFailed and a delayed sync is requested.
                            default:
                                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                    Log.w(LOG_TAG, "Attachment, " + attachment.getUuid() + ", is in state, " + attachment.getSyncState() + ", which is unhandled.");
                                }
                                success = false;
                                break;
                        }
                    }
                    finally {
                        // Also runs when an exception leaves the switch; success is then still
                        // false, so the step is marked failed and a retry is scheduled before the
                        // exception propagates.
                        if (!stateHandled) {
                            if (success) {
                                attachment.markTransitionSuccess(context);
                                // When the step just reached SYNCHRONIZED but the owning note no
                                // longer exists, the attachment itself is deleted; a returned
                                // count below 1 only logs a warning.
                                if (attachment.getSyncState() == Attachment.SyncState.SYNCHRONIZED && Note.get(context,attachment.getNoteId()) == null) {
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG, "Have pushed attachment, and note is now deleted, so we can now delete the attachment.");
                                    }
                                    final int deleted = attachment.delete(context);
                                    if (deleted < 1 && Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "Failed to delete unlinked attachment");
                                    }
                                }
                            } else {
                                attachment.markTransitionFailed(context);
                                // Requests another sync for the user's account after the delay
                                // constant, so a failed step is retried later.
                                CogiSyncService.requestDelayedSync(context, user.getAccount(), new Bundle(), CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
                            }
                        }

                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Media, " + attachment.getUuid() + " => [" + attachment.getSyncState() + "]");
                        }
                    }

                    // Recursion walks the remaining states at once. Example: a successful
                    // CREATING_ON_BACKEND step re-enters call, which takes the next state. It
                    // stops when a step fails, when the state is SYNCHRONIZED or when
                    // transitionToNextState returns false.
                    if (success && attachment.getSyncState() != Attachment.SyncState.SYNCHRONIZED) {
                        call();
                    }
                } else if( Log.isLoggable(LOG_TAG, Log.VERBOSE) ) {
                    Log.v(LOG_TAG,  "Media, " + attachment.getUuid() + ", appears to be transitioning already, " + attachment.getSyncState());
                }
            }
            else if( Log.isLoggable(LOG_TAG, Log.DEBUG)){
                Log.d(LOG_TAG, "Attachment, " + attachmentId + ", wasn't found.");
            }
        }
        catch (final Exception e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Exception attempting to sync media for " + attachmentId, e);
            }
            throw e;
        }

        return null;
    }

    /**
     * Clears the field first so a failed fetch leaves null. Cancellation, authenticator and I/O
     * failures are only logged, while UserNotLoggedInException asks the user to log in; nothing is
     * thrown to the caller.
     */
    private void getAuthToken() {
        authToken = null;
        try {
            authToken = user.getAuthToken(context, 10L);
        }
        catch (OperationCanceledException e) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "User, " + user.getName() + ", cancelled attempt to get auth token when synchronizing media, " + attachmentId);
            }
        }
        catch (AuthenticatorException e) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "AuthenticatorException when getting auth token to synchronize media, " + attachmentId + ", for user, " + user.getName(), e);
            }
        }
        catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "IOException when getting auth token to synchronize media, " + attachmentId + ", for user, " + user.getName(), e);
            }
        }
        catch (UserNotLoggedInException e) {
            e.requestLogin(context);
        }
    }

    /**
     * Returns true only when the proxy call returns normally, and then resets sync throttling.
     * ConflictException propagates to call; every other listed failure is handled here and returns
     * false, as does a missing token, in which case no request is made.
     */
    private boolean createMedia(final Attachment media) throws ConflictException {
        boolean success = false;
        if (cloudProxy == null) {
            cloudProxy = new CloudProxy(context);
        }
        if (authToken == null) {
            getAuthToken();
        }


        if (authToken != null) {
            try {
                cloudProxy.createMedia(authToken, media.getUuid(), mimetype, parentUuid, purpose);
                success = true;
                SyncPreferences.SyncThrottleState.reset(context);
            }
            catch (final ConnectionException | BadRequestException e) {
                if(Log.isLoggable(LOG_TAG,Log.WARN)){
                    Log.w(LOG_TAG, "Failed to create media for "+media.getUuid()+": "+e.getMessage(), e);
                }
            }
            catch (final NoNetworkException e) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "No network connection when attempting to create media for " + media.getUuid());
                }
            }
            catch (final NetworkSignOnException e) {
                CogiAuthenticatorService.notifyOfNetworkSignOnDetected(context);
            }
            catch (final UnauthorizedException e) {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "Unauthorized when attempting to create media, " + media.getUuid() + ".  Will invalidate token.");
                }
                // The token is invalidated with the authenticator service so that a later fetch
                // from the account can obtain a different one.
                CogiAuthenticatorService.invalidateAuthToken(context, authToken);
            }
            catch (final NotFoundException e) {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "Failed to create media for " + media.getUuid() + ": parent media with UUID: "+parentUuid+" was not found.", e);
                }
            }
            catch (final PaymentRequiredException e) {
                // The storage quota is reached: a notification may be shown, throttling of later
                // syncs is increased, and the step fails.
                OutOfStorageNotification.postNotificationIfAppropriate(context);
                SyncPreferences.SyncThrottleState.increaseThrottling(context);
            }
        }

        return success;
    }

    /**
     * Delegates to MediaChunker; a FileNotFoundException reaches call, which marks the attachment
     * failed.
     */
    private boolean chunkMedia(final Attachment attachment) throws FileNotFoundException {
        final MediaChunker chunker = new MediaChunker(context, localFile, attachment);
        return chunker.call();
    }

    private boolean pushMedia(final Attachment attachment) throws NotFoundException, ConflictException {
        // With the wifi-only preference set and no wifi, nothing is uploaded and false is
        // returned, so call records a failed transition and requests a delayed sync.
        if( SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(context)) {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
                Log.d(LOG_TAG, "No wifi, will not push, "+localFile+".");
            }
            return false;
        }

        boolean success = false;
        boolean terminated = false;
        // A new pool is built for each push; it is stopped in the finally block unless all tasks
        // finished in time.
        final ExecutorService executor = Executors.newFixedThreadPool(MAX_UPLOAD_THREADS);
        try {
            final long start = System.currentTimeMillis();

            final List<MediaChunk> chunks = MediaChunk.getByAttachment(context, attachment.getId());

            final List<Future<Boolean>> futures = new ArrayList<>();
            int queuedCount = 0;
            boolean pushedChunks = false;

            // Only chunks not yet UPLOADED are queued, so a retried push resumes where the last
            // one stopped. Example: 10 chunks with 7 uploaded submit 3 tasks.
            for (final MediaChunk chunk : chunks) {
                if (chunk.getSyncStatus() != MediaChunk.SyncStatus.UPLOADED) {
                    ++queuedCount;
                    futures.add(executor.submit(new MediaChunkPusher(context, user, attachment.getUuid(), chunk.getId())));
                    pushedChunks = true;
                }
            }

            if( Log.isLoggable(LOG_TAG,Log.VERBOSE)){
                Log.v(LOG_TAG, "Pushing " + queuedCount + " chunks of " + attachment.getUuid() + "...");
            }
            // shutdown accepts no new tasks but lets the queued ones run, which lets
            // awaitTermination report when all of them have finished.
            executor.shutdown();
            // A wait that times out counts as failure. Otherwise success starts true and is
            // cleared only by a failed or throwing future.
            terminated = executor.awaitTermination(PUSH_TIMEOUT, TimeUnit.SECONDS);
            success = true;
            if( Log.isLoggable(LOG_TAG,Log.VERBOSE)){
                Log.v(LOG_TAG, "...finished waiting for all chunks of " + attachment.getUuid() + " to be pushed. " + (System.currentTimeMillis() - start) + " ms.");
            }

            if (!terminated) {
                success = false;
            } else if (pushedChunks) {
                // Every task has finished here, so get returns at once; the futures are checked in
                // submission order.
                for (final Future<Boolean> future : futures) {
                    try {
                        if (!future.get()) {
                            success = false;
                        }
                    }
                    catch (final ExecutionException e) {
                        // NotFoundException and ConflictException are rethrown as new instances of
                        // the same type, so call can reset the attachment or fail the step; any
                        // other cause just makes success false.
                        if( e.getCause() != null){
                            if( e.getCause() instanceof NotFoundException) {
                                throw new NotFoundException();
                            }
                            else if( e.getCause() instanceof ConflictException){
                                throw new ConflictException();
                            }
                        }
                        else if( Log.isLoggable(LOG_TAG, Log.WARN)){
                            Log.w(LOG_TAG, "Exception occurred while pushing chunk for "+attachment.getUuid()+": "+e.getMessage(), e);
                        }
                        success = false;
                    }

                    //stop as soon as one fails
                    if (!success) {
                        break;
                    }
                }
            } else if( Log.isLoggable(LOG_TAG, Log.INFO)){
                Log.i(LOG_TAG, "Media, "+attachment.getUuid()+", had no chunks to push.");
            }
        }
        catch (final InterruptedException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Interrupted while pushing media, " + attachment.getUuid(), e);
            }
        }
        finally {
            // Runs after a timeout, an interrupt or an exception before termination, and stops any
            // chunk pushers still running through shutdownNow.
            if (!terminated) {
                executor.shutdownNow();
            }
        }

        return success;
    }

    /**
     * Sends the chunk count with the finalize request and, on success, deletes every chunk of the
     * attachment and resets throttling. ForbiddenException and ConflictException propagate to
     * call, other listed failures return false, and a missing token returns false without a
     * request.
     */
    private boolean finalizeMedia(final Attachment attachment) throws ForbiddenException, ConflictException {
        boolean success = false;

        if (cloudProxy == null) {
            cloudProxy = new CloudProxy(context);
        }
        if (authToken == null) {
            getAuthToken();
        }

        if (authToken != null) {
            // Read before the request so that the count sent and the chunks deleted afterwards
            // come from the same list.
            final List<MediaChunk> chunks = MediaChunk.getByAttachment(context, attachment.getId());
            try {
                cloudProxy.finalizeMedia(authToken, attachment.getUuid(), chunks.size());
                success = true;

                //delete chunks
                for (final MediaChunk chunk : chunks) {
                    if( Log.isLoggable(LOG_TAG, Log.DEBUG)){
                        Log.d(LOG_TAG, "Deleteing media chunk, "+chunk.getFile().getAbsolutePath());
                    }
                    chunk.delete(context);
                }
                SyncPreferences.SyncThrottleState.reset(context);
            }
            catch (final ConnectionException e) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Failed to finalize media for " + attachment.getUuid() + ": "+e.getMessage(), e);
                }
            }
            catch (final NoNetworkException e) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "No network connection when attempting to finalize media " + attachment.getUuid());
                }
            }
            catch (final NetworkSignOnException e) {
                CogiAuthenticatorService.notifyOfNetworkSignOnDetected(context);
            }
            catch (final UnauthorizedException e) {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "Unauthorized when attempting to finalize media, " + attachment.getUuid() + ".  Will invalidate token.");
                }
                CogiAuthenticatorService.invalidateAuthToken(context, authToken);
            }
            catch (final PaymentRequiredException e) {
                OutOfStorageNotification.postNotificationIfAppropriate(context);
                SyncPreferences.SyncThrottleState.increaseThrottling(context);
            }
        }

        return success;
    }
}

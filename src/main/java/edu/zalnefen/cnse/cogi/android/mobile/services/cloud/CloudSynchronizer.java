/*
 * Runs one cloud synchronization pass for a user. synchronize checks that the user has an account,
 * the CLOUD feature and device permission to sync. It then queues Callable tasks that push
 * acquisition sources and sessions, pull sessions, push image, audio, transcript and waveform data
 * unless throttled, and fetch the updated-sessions list when 10 seconds have passed since the last
 * check or the override is set. Finally it shuts the low-priority executor down and waits up to 10
 * minutes for the tasks. When sync is not allowed, it posts a rate-limited notification that opens
 * the first-use screen, which clearSyncNotAllowedNotification removes once sync runs.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud.CloudFirstUseActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.NotificationHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CloudSynchronizer {

    public static final String LOG_TAG = "CloudSynchronizer";
    /**
     * Counted in minutes, as paired with TimeUnit.MINUTES in awaitTermination: synchronize waits
     * at most 10 minutes for queued tasks.
     */
    private static final long TIMEOUT = 10;
    /**
     * Maximum pool size passed to the ThreadPoolExecutor below.
     */
    private static final int NUM_THREADS = 4;
    private final User user;
    private final Context context;

    /**
     * Whether or not session changes should be pulled even if the check for sessions
     * to pull has recently been pulled.
     */
    private boolean shouldOverrideAndPullSessions = false;

    /**
     * Private to this instance and shut down at the end of synchronize; after that, submit calls
     * are rejected under the executor's default policy, so one instance serves one synchronize
     * pass.
     */
    private final ExecutorService executor;

    public CloudSynchronizer(Context context, User user) {
        this.user = user;
        this.context = context;
        // Core size 0 with a 0 ms keep-alive lets threads above the core size exit as soon as they
        // go idle; the LinkedBlockingQueue is unbounded, so submit queues without blocking until
        // shutdown.
        this.executor = new ThreadPoolExecutor(0, NUM_THREADS,
                0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        // Every worker thread runs at the lowest Java thread priority.
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    }
                });
    }

    /**
     * Read only in synchronize when deciding whether to fetch the updated-sessions list, so it
     * must be set before that call to bypass the 10 second window.
     */
    public void setShoulOverrideAndPullSessions(boolean shouldOverrideAndPullSessions) {
        this.shouldOverrideAndPullSessions = shouldOverrideAndPullSessions;
    }

    /**
     * Schedules a task for execution.  This is used by other cloud service components when they
     * determine that processing has length enough that it should be processed in a different
     * thread.  This should not be used for brief operations as that delays the completion of
     * synchronization.
     */
    public Future<?> submitTask(Callable<?> callable) {
        // Exceptions thrown by the callable are captured in the returned Future; synchronize keeps
        // none of its own futures, so such failures surface only if a caller reads the Future.
        return this.executor.submit(callable);
    }

    /**
     * Synchronizes local data with the cloud.
     */
    public synchronized void synchronize() {
        // Recorded at the start of every call, even when the account or CLOUD feature check below
        // stops the pass.
        SyncPreferences.LastCloudSynchronizerTime.set(this.context, System.currentTimeMillis());

        // Without an account nothing is queued; control falls through to the executor shutdown at
        // the end.
        if (this.user.getAccount() == null) {
            Log.w(LOG_TAG, "User has no account.");
        } else if (this.user.hasFeature(this.context, "CLOUD")) {
            if (SyncPreferences.CloudSyncAllowed.isAllowed(this.context)) {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "Synchronizing data for " + this.user.getAccount());
                }
                // Sync is allowed now, so any earlier notification asking the user to allow it is
                // cancelled.
                CloudSynchronizer.clearSyncNotAllowedNotification(this.context);

                // Push user's acquisition sources
                executor.submit(
                        new AcquisitionSourcePusher(context, user));

                // Each unpushed session id becomes its own SessionPusher task; an empty list
                // queues nothing.
                List<Integer> unpushedSessionIds = Session.getUnpushed(this.context,
                        this.user.getAccount());
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, " " + unpushedSessionIds.size() + " sessions to push.");
                }
                for (Integer sessionId : unpushedSessionIds) {
                    executor.submit(
                            new SessionPusher(this.context, this.user, sessionId));
                }

                List<Integer> unpulledSessionIds = Session.getUnpulled(this.context,
                        this.user.getAccount());
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, " " + unpulledSessionIds.size() + " sessions to pull.");
                }
                for (Integer sessionId : unpulledSessionIds) {
                    executor.submit(new SessionPuller(this.context, this.user, sessionId));
                }

                // While throttled, image, audio, transcript and waveform pushes are all skipped
                // for this pass, but sessions and acquisition sources are still queued above.
                if (!SyncPreferences.SyncThrottleState.isThrottled(this.context)) {
                    List<Integer> unpushedImageNoteIds = ImageNote.getUnpushed(this.context,
                            this.user.getAccount());
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, " " + unpushedImageNoteIds.size()
                                + " image notes to push.");
                    }
                    for (Integer imageNoteId : unpushedImageNoteIds) {
                        executor.submit(new ImageNoteMediaPusher(this.context, this.user,
                                imageNoteId));
                    }

                    // The audio, transcript and waveform lists are fetched independently, so one
                    // note id can appear in several of them, each giving its own task.
                    List<Integer> unpushedAudioNoteIds = AudioNote.getUnpushed(this.context,
                            this.user.getAccount());
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, " " + unpushedAudioNoteIds.size()
                                + " audio notes to push.");
                    }
                    for (Integer audioNoteId : unpushedAudioNoteIds) {
                        executor.submit(new AudioNoteMediaPusher(this.context, this.user,
                                audioNoteId));
                    }

                    List<Integer> unpushedTranscriptNoteIds =
                            AudioNote.getUnpushedTranscripts(this.context, this.user.getAccount());
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, " " + unpushedTranscriptNoteIds.size()
                                + " transcripts to push.");
                    }
                    for (Integer audioNoteId : unpushedTranscriptNoteIds) {
                        executor.submit(new TranscriptPusher(this.context, this.user,
                                audioNoteId));
                    }

                    List<Integer> unpushedWaveformIds =
                            AudioNote.getUnpushedWaveforms(this.context, this.user.getAccount());
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, " " + unpushedWaveformIds.size()
                                + " waveforms to push.");
                    }
                    for (Integer audioNoteId : unpushedWaveformIds) {
                        executor.submit(new WaveformPusher(this.context, this.user,
                                audioNoteId));
                    }
                } else if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "Throttling sync.");
                }

                final long millisSinceLastSessionsUpdate =
                        this.user.getSyncStatus(this.context).getTimeSinceLastSessionsUpdate();

                // Worked example: 4,000 ms since the last check with no override takes the else
                // branch; 12,000 ms, or the override flag, queues UpdatedSessionsListPuller.
                if (this.shouldOverrideAndPullSessions
                        || millisSinceLastSessionsUpdate >= (10 * 1000)) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Scheduling fetch of sessions which need to be pulled.");
                    }

                    executor.submit(new UpdatedSessionsListPuller(this.context, this.user));
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "It's only been " + millisSinceLastSessionsUpdate + " ms "
                                + "since the check for session changes.");
                    }
                    // The delay is one hour minus the time already elapsed, e.g. 3,600,000 − 4,000
                    // = 3,596,000 ms, so the next sessions check comes about an hour after the
                    // previous one.
                    CogiSyncService.requestDelayedSync(this.context, this.user.getAccount(),
                            Bundle.EMPTY, (60 * 60 * 1000) - millisSinceLastSessionsUpdate,
                            CogiSyncService.REQUEST_CODE_PULL_SESSIONS, false);
                }

            } else {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "Cloud sync is not currently allowed on this device.");
                }

                // Post a notification to the user to allow sync, if enough time has passed since
                // they were last asked
                if (SyncPreferences.CloudSyncAllowedRequest.hasBeenLongEnough(this.context,
                        System.currentTimeMillis(), false)) {
                    postSyncNotAllowedNotification();
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                        Log.d(LOG_TAG, "hasn't been long enough since the last "
                                + "request to enable sync.");
                    }
                }
            }
        } else if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.d(LOG_TAG, "User, " + this.user.getAccount() + ", does not have the "
                    + "CLOUD feature.");
        }

        // shutdown stops new submissions but lets queued tasks run; awaitTermination then blocks
        // this synchronized method until they finish or 10 minutes pass.
        this.executor.shutdown();
        long startTime;
        try {
            startTime = System.currentTimeMillis();
            // Returns true only once every accepted task has completed.
            if (executor.awaitTermination(TIMEOUT, TimeUnit.MINUTES)) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    long durationMillis = System.currentTimeMillis() - startTime;
                    // Integer division truncates, so 2,500 ms is logged as 2s.
                    Log.d(LOG_TAG, "CloudSynchronizer finished in "
                            + durationMillis / 1000 + "s.");
                }
            } else {
                Log.w(LOG_TAG, "CloudSynchronizer timed out.");
                // On timeout, shutdownNow interrupts running tasks and drops those still queued.
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The executor stays shut down, but no shutdownNow follows, so tasks still running
            // continue after synchronize returns.
            Log.w(LOG_TAG, "CloudSynchronizer interrupted", e);
        }
    }

    /**
     * Posts a notification to the user asking them to allow cloud sync on this device.
     */
    @SuppressWarnings("Deprecation")
    private void postSyncNotAllowedNotification() {
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(this.context);
        Resources res = this.context.getResources();
        builder.setSmallIcon(R.drawable.notification_small_icon);
        builder.setContentTitle(
                res.getString(R.string.notification_cloud_sync_not_allowed_title));
        builder.setContentText(
                res.getString(R.string.notification_cloud_sync_not_allowed_description));
        // The same description string is used for the collapsed text and for the expanded
        // BigTextStyle text.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                res.getString(R.string.notification_cloud_sync_not_allowed_description)));
        Intent intent = new Intent(this.context, CloudFirstUseActivity.class);
        // Tapping the notification opens CloudFirstUseActivity; request code 0 with FLAG_IMMUTABLE
        // makes the PendingIntent unchangeable by its receiver.
        builder.setContentIntent(PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        NotificationManager notificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The id comes from the cloud_sync_not_allowed integer resource, the same one
            // clearSyncNotAllowedNotification cancels, so a new post replaces an old one instead
            // of stacking.
            notificationManager.notify(
                    res.getInteger(R.integer.cloud_sync_not_allowed), builder.build());
            // The request time is stored only after a post; with no NotificationManager the stored
            // time stays unchanged.
            SyncPreferences.CloudSyncAllowedRequest.setTimeNotification(this.context,
                    System.currentTimeMillis());
        } else {
            Log.w(LOG_TAG, "Null notificationManager.  Can not notify user "
                    + "that sync is not allowed.");
        }
    }

    /**
     * Cancels any posted notifications telling the user that sync is not allowed.
     */
    public static void clearSyncNotAllowedNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(context.getResources().getInteger(R.integer.cloud_sync_not_allowed));
    }
}

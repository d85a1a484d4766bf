/*
 * Runs one sync pass for a single account on behalf of the system sync framework. A sync not
 * marked explicit is dropped unless more than 15 minutes have passed since the last one, using a
 * timestamp kept in SyncPreferences. A pass that is not dropped records its sync time and then
 * takes exactly one branch. The first extra present wins, in this order: a user-info update job, a
 * call transcript job, an audio-note transcript job, or otherwise a full sync. A full sync runs
 * the user-data synchronizer on a shared single-thread executor and drives a CloudSynchronizer,
 * with optional media and transcript pulls.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudSynchronizer;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NoteMediaPuller;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.TranscriptPuller;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.AudioNoteTranscriptionUpdaterService;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.CallTranscriptionPullerService;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.UserDataSynchronizer;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.UserInfoUpdater;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class CogiSyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String LOG_TAG = "CogiSyncAdapter";

    /**
     * CogiSyncService.requestSync sets this to true on every bundle it submits. When it is true,
     * the 15-minute throttle is skipped and the non-explicit timestamp is left alone.
     */
    public static final String EXTRA_SYNC_REQUEST_IS_EXPLICIT =
            "com.cogi.mobile.sync.extra.isexplicit";

    /**
     * The branch is chosen by whether this key is present, not by its value, for this key and for
     * EXTRA_CALL_ID alike.
     */
    public static final String EXTRA_AUDIO_NOTE_ID =
            "com.cogi.mobile.sync.extra.audionoteid";

    public static final String EXTRA_UPDATE_USER_DETAILS =
            "com.cogi.mobile.sync.extra.user";

    public static final String EXTRA_UPDATE_SESSIONS =
            "com.cogi.mobile.sync.extra.sessions";

    public static final String EXTRA_CALL_ID =
            "com.cogi.mobile.sync.extra.call";

    /**
     * Read only in the full-sync branch, so it is ignored when a user, call or audio-note extra is
     * also present. The same holds for the transcript key below.
     */
    public static final String EXTRA_PULL_MEDIA_NOTE_ID =
            "com.cogi.mobile.sync.extra.pullmedianoteid";

    public static final String EXTRA_PULL_TRANSCRIPT_NOTE_ID =
            "com.cogi.mobile.sync.extra.pulltranscriptnoteid";

    /**
     * Equals 900,000 ms. The check below uses <=, so a gap of exactly this length still skips the
     * sync.
     */
    private static final long MIN_TIME_BETWEEN_NON_EXPLICIT_SYNCS = 15 * 60 * 1000;  // 15 minutes.

    /**
     * Static, so every adapter instance shares one worker thread. UserDataSynchronizer tasks from
     * successive syncs therefore run one after another. The same executor is also passed into each
     * synchronizer.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    private ContentResolver contentResolver;

    public CogiSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        contentResolver = context.getContentResolver();
    }

    public CogiSyncAdapter(
            Context context,
            boolean autoInitialize,
            boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        contentResolver = context.getContentResolver();
    }

    /**
     * Runs on the framework's sync thread. The three job branches return once their work is
     * enqueued, and the full sync does not wait for the executor task. syncResult is never
     * written.
     */
    @Override
    public void onPerformSync(
            Account account,
            Bundle extras,
            String authority,
            ContentProviderClient provider,
            SyncResult syncResult) {

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPerformSync(" + account + ", " + extras + ", " + authority + ", ...)");
        }

        // These early exits happen before any timestamp is written, so they do not affect the
        // throttle.
        if (account == null) {
            Log.w(LOG_TAG, "onPerformSync called with null account.");
            return;
        }

        if (account.name == null || account.name.isEmpty()) {
            Log.w(LOG_TAG, "onPerformSync called for account without a name.");
            return;
        }

        // A null bundle counts as non-explicit and is subject to the throttle.
        boolean isExplicitSync = extras != null && extras.getBoolean(EXTRA_SYNC_REQUEST_IS_EXPLICIT,
                false);
        if (isExplicitSync) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Explicit sync request.");
            }
        } else {
            long lastSyncTime = SyncPreferences.LastNonExplicitSyncTime.get(getContext());
            // Example: last stored at 1,000,000 and now 1,900,000 gives 900,000, which is not
            // above 900,000, so the sync returns. At 1,900,001 it proceeds.
            if (System.currentTimeMillis() - lastSyncTime <= MIN_TIME_BETWEEN_NON_EXPLICIT_SYNCS) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG,
                            "It has only been " + (System.currentTimeMillis() - lastSyncTime) +
                                    " ms since the last non-explicit sync.");
                }
                return;
            }

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG,
                        "It has been " + (System.currentTimeMillis() - lastSyncTime) +
                                " ms since the last non-explicit sync.");
            }

            // Stored before any work starts, so a pass that later fails still blocks the next
            // non-explicit sync for 15 minutes.
            SyncPreferences.LastNonExplicitSyncTime.set(getContext(), System.currentTimeMillis());
        }

        // Written for explicit syncs and for non-explicit syncs that pass the throttle, but not
        // for throttled ones.
        SyncPreferences.LastSyncTime.set(getContext(), System.currentTimeMillis());


        // Only the first matching branch runs. A bundle carrying both a call id and an audio note
        // id updates only the call.
        if (extras != null && extras.getBoolean(EXTRA_UPDATE_USER_DETAILS, false)) {
            // Enqueue the user info update as background work.
            User user = User.get(account);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onPerformSync for to update info for " + user.getName());
            }

            Intent intent = new Intent(getContext(), UserInfoUpdater.class);
            // The key is a string literal, so it must match the key the job reads on its side. The
            // same applies to the call and audio-note intents below.
            intent.putExtra("com.cogi.mobile.services.sync.user", user);
            UserInfoUpdater.enqueueWork(getContext(), UserInfoUpdater.class, UserInfoUpdater.JOB_ID, intent);
        } else if (extras != null && extras.containsKey(EXTRA_CALL_ID)) {
            // Update the transcript for the call.
            int callId = extras.getInt(EXTRA_CALL_ID);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onPerformSync for " + account.name + " for call " + callId);
            }

            Intent intent = new Intent(getContext(), CallTranscriptionPullerService.class);
            intent.putExtra("com.cogi.mobile.services.transcriptionpuller.extra.callid", callId);
            intent.putExtra("com.cogi.mobile.service.transcriptionpuller.extra.account", account);
            CallTranscriptionPullerService.enqueueWork(getContext(), CallTranscriptionPullerService.class, CallTranscriptionPullerService.JOB_ID, intent);
        } else if (extras != null && extras.containsKey(EXTRA_AUDIO_NOTE_ID)) {
            // Update the transcript for AudioNote.
            int audioNoteId = extras.getInt(EXTRA_AUDIO_NOTE_ID);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onPerformSync for " + account.name + " for audio note " + audioNoteId);
            }

            Intent intent = new Intent(getContext(), AudioNoteTranscriptionUpdaterService.class);
            intent.putExtra("com.cogi.mobile.service.transcriptionpuller.extra.account", account);
            intent.putExtra("com.cogi.mobile.services.transcriptionpuller.extra.audionoteid", audioNoteId);
            AudioNoteTranscriptionUpdaterService.enqueueWork(getContext(), AudioNoteTranscriptionUpdaterService.class, AudioNoteTranscriptionUpdaterService.JOB_ID, intent);
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onPerformSync for " + account.name);
            }
            // Submitted asynchronously; the cloud synchronization below starts without waiting for
            // it.
            executor.submit(new UserDataSynchronizer(getContext(), account, contentResolver, executor));

            User user = User.get(account);

            CloudSynchronizer cloudSynchronizer = new CloudSynchronizer(getContext(), user);
            // With null extras, the sessions override is never set and no pull tasks are queued.
            if (extras != null) {
                cloudSynchronizer.setShoulOverrideAndPullSessions(extras.getBoolean(EXTRA_UPDATE_SESSIONS, false));

                if (extras.containsKey(EXTRA_PULL_MEDIA_NOTE_ID)) {
                    int noteId = extras.getInt(EXTRA_PULL_MEDIA_NOTE_ID);
                    // Queued on the synchronizer before synchronize() is called.
                    cloudSynchronizer.submitTask(new NoteMediaPuller(getContext(), user, noteId));
                }

                if (extras.containsKey(EXTRA_PULL_TRANSCRIPT_NOTE_ID)) {
                    int noteId = extras.getInt(EXTRA_PULL_TRANSCRIPT_NOTE_ID);
                    cloudSynchronizer.submitTask(new TranscriptPuller(getContext(), user, noteId));
                }
            }
            cloudSynchronizer.synchronize();
        }
    }

    /**
     * Reports whether automatic sync is turned on for the account under the same authority string
     * that requestSync uses.
     */
    public static boolean isSyncable(Account account) {
        return ContentResolver.getSyncAutomatically(account, "edu.zalnefen.cnse.android.cogi");
    }
}

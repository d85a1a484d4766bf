/*
 * Copies each setting from the default SharedPreferences store into the typed per-setting
 * preference classes, one key at a time. run opens the default store once and passes it to eight
 * inner migrators in a fixed order. Each migrator reads a legacy key with a fallback default,
 * parses string-encoded numbers where needed, and writes the result through the matching static
 * setter using the outer context. The inner classes are non-static so that they can reach that
 * context field. The shown code only reads from the legacy store and never removes keys from it,
 * so running the migration again rewrites the same values.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cogi.mobile.R;

/**
 * Collection of all the SharedPreferences migration classes. These classes perform the copying of
 * values from SharedPreferences (old library) to typesafe preferences (new library).
 */
@Deprecated
public class SharedPrefsMigration implements Runnable {
    /**
     * Shared by every inner migrator, both for resource lookups (default strings) and as the
     * argument to each target setter.
     */
    private final Context context;

    public SharedPrefsMigration(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Reads from the app's default preference file, the one that PreferenceManager-backed
        // settings screens write to. All eight migrators receive this same instance.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The migrators do not depend on each other's results, but they run sequentially in this
        // order. If a step throws, for example a NumberFormatException from a parse that is not
        // wrapped in try/catch, run stops there and the later migrators are never reached.
        new MigrateHighlightPreferences().run(sharedPreferences);
        new MigrateCallPreferences().run(sharedPreferences);
        new MigrateSyncPreferences().run(sharedPreferences);
        new MigratePersonalizationPreferences().run(sharedPreferences);
        new MigrateDemoPreferences().run(sharedPreferences);
        new MigratePromotionsPreferences().run(sharedPreferences);
        new MigrateApplicationState().run(sharedPreferences);
        new MigrateSocialMedia().run(sharedPreferences);
    }

    private class MigrateHighlightPreferences {
        /**
         * Copies the six highlight settings. Three read booleans, one reads an int, and two parse
         * strings into numbers.
         */
        public void run(SharedPreferences sharedPreferences) {
            migrateAudioSource(sharedPreferences);
            migrateAudioStorage(sharedPreferences);
            migrateBufferLength(sharedPreferences);
            migrateEncodeAudioLive(sharedPreferences);
            migrateKeepWavFiles(sharedPreferences);
            migrateMp3Quality(sharedPreferences);
        }

        private void migrateAudioSource(SharedPreferences sharedPreferences) {
            // The audio source is stored as a decimal string. When the key is absent the default
            // is "0", which parses to 0, and a stored "2" becomes 2. There is no catch here, so a
            // non-numeric stored string throws out of run.
            int value = Integer.parseInt(sharedPreferences.getString("pref_personalization_audio_source",
                    Integer.toString(0, 10)),10);
            HighlightPreferences.AudioSource.set(context, value);
        }

        private void migrateAudioStorage(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean("pref_personalization_audio_storage", false);
            HighlightPreferences.AudioStorage.set(context, value);
        }

        private void migrateBufferLength(SharedPreferences sharedPreferences) {
            // The fallback comes from a string resource rather than a literal, so both the stored
            // value and the resource default go through the same parse below.
            String defaultValue = context.getResources().getString(R.string.pref_snapshot_buffer_length_default);
            String value = sharedPreferences.getString("pref_snapshot_buffer_length", defaultValue);
            long lengthSeconds;
            try {
                // If either the stored string or the resource default fails to parse (for example
                // "abc"), the catch sets 15 seconds instead of aborting the migration.
                lengthSeconds = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // Default value is 15 seconds
                lengthSeconds = 15L;
            }
            HighlightPreferences.BufferLength.set(context, lengthSeconds);
        }

        private void migrateEncodeAudioLive(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean("pref_snapshot_encode_live", false);
            HighlightPreferences.EncodeAudioLive.setShouldEncodeLive(context, value);
        }

        private void migrateKeepWavFiles(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean("pref_snapshot_keep_wav", false);
            HighlightPreferences.KeepWavFiles.set(context, value);
        }

        private void migrateMp3Quality(SharedPreferences sharedPreferences) {
            // Unlike most numeric settings in this class, mp3 quality was stored as a real int, so
            // no parsing is needed. The default is 6.
            int value = sharedPreferences.getInt("pref_snapshot_mp3_quality", 6);
            HighlightPreferences.Mp3Quality.set(context, value);
        }
    }

    private class MigrateCallPreferences {
        public void run(SharedPreferences sharedPreferences) {
            // A user who never dialed gets an empty string saved rather than null.
            String lastDialed = sharedPreferences.getString("pref_last_dialed", "");
            CallPreferences.LastDialed.save(context, lastDialed);
        }
    }

    private class MigrateSyncPreferences {
        /**
         * Migrate all the sync settings from the shared preferences (old library) and copy it to
         * typesafe preferences (new).
         * @param sharedPreferences shared preferences to copy from
         */
        void run(SharedPreferences sharedPreferences) {
            migrateWifiOnly(sharedPreferences);
            migrateCloudServer(sharedPreferences);
            migrateClientId(sharedPreferences);
            migrateCloudSyncAllowed(sharedPreferences);
            migrateCloudSyncAllowedRequest(sharedPreferences);
            migrateRegenerateWaveformVectors(sharedPreferences);
        }

        /**
         * Copy whether cloud syncing is only allow when connected to a Wi-FI network.
         * @param sharedPreferences shared preferences to copy from
         */
        void migrateWifiOnly(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean("pref_sync_wifi", false);
            SyncPreferences.WifiOnly.set(context, value);
        }

        /**
         * Copy value of what cloud server address was used.
         * @param sharedPreferences shared preferences to copy from
         */
        void migrateCloudServer(SharedPreferences sharedPreferences) {
            String defaultValue = context.getString(R.string.pref_sync_cloud_server_default);
            String value = sharedPreferences.getString("pref_sync_cloud_server", defaultValue);
            SyncPreferences.CloudServer.set(context, value);
        }

        /**
         * Copy value of what user's cloud client ID is.
         * @param sharedPreferences shared preferences to copy from
         */
        void migrateClientId(SharedPreferences sharedPreferences) {
            // The default is null, so an absent client ID is passed to ClientId.set as null
            // instead of as an empty string.
            String value = sharedPreferences.getString("pref_sync_client_id", null);
            SyncPreferences.ClientId.set(context, value);
        }

        /**
         * Copy value of if cloud sync is allowed.
         * @param sharedPreferences shared preferences to copy from
         */
        void migrateCloudSyncAllowed(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean("pref_sync_cloud_allowed", false);
            SyncPreferences.CloudSyncAllowed.setIsAllowed(context, value);
        }

        /**
         * Copy value of the in-app request and first notification request for cloud syncing.
         * @param sharedPreferences shared preferences to copy from
         */
        void migrateCloudSyncAllowedRequest(SharedPreferences sharedPreferences) {
            // Two timestamps, one for the in-app request and one for the notification request, are
            // stored as strings under separate keys. Each is parsed independently with its own
            // fallback.
            String in_app = "pref_sync_cloud_allowed_request";
            String notification = "pref_sync_cloud_allow_request_notification";

            // A missing key yields "0" and an unparseable value yields 0L. Either way the new
            // preference receives 0 rather than the migration failing.
            String value = sharedPreferences.getString(in_app, "0");
            long timeMillis;
            try {
                timeMillis = Long.parseLong(value);
            } catch (NumberFormatException e) {
                timeMillis = 0L;
            }
            SyncPreferences.CloudSyncAllowedRequest.setTimeInAppRequest(context, timeMillis);

            // timeMillis is reassigned here, so the notification time never inherits the in-app
            // value. A failed parse resets it to 0L through the second catch.
            value = sharedPreferences.getString(notification, "0");
            try {
                timeMillis = Long.parseLong(value);
            } catch (NumberFormatException e) {
                timeMillis = 0L;
            }
            SyncPreferences.CloudSyncAllowedRequest.setTimeNotification(context, timeMillis);
        }

        /**
         * Copy value of whether waveform vectors should be regenerated during sync.
         * @param sharedPreferences shared preferences to copy from
         */
        void migrateRegenerateWaveformVectors(SharedPreferences sharedPreferences) {
            // The default is true, so waveforms are regenerated unless the user had turned this
            // off.
            boolean value = sharedPreferences.getBoolean("pref_sync_cloud_regenerate_waveforms", true);
            SyncPreferences.RegenerateWaveformVectors.setShouldRegenerate(context, value);
        }
    }

    private class MigratePersonalizationPreferences {
        void run(SharedPreferences sharedPreferences) {
            migrateHapticFeedback(sharedPreferences);
            migrateNotifyIfStorageLow(sharedPreferences);
            migrateNotifyWhenInSession(sharedPreferences);
            migrateFirstUseItemCompleted(sharedPreferences);

            migrateStartOfSessionHelp(sharedPreferences);
        }

        void migrateHapticFeedback(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean("pref_personalization_haptic", true);
            PersonalizationPreferences.HapticFeedback.set(context, value);
        }

        void migrateNotifyIfStorageLow(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean("pref_notify_if_low_storage", false);
            PersonalizationPreferences.NotifyIfStorageLow.saveNotifyIfLowStorage(context, value);
        }

        void migrateNotifyWhenInSession(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean("pref_personalization_session_notify", false);
            PersonalizationPreferences.NotifyWhenInSession.set(context, value);
        }

        void migrateFirstUseItemCompleted(SharedPreferences sharedPreferences) {
            // Stored as a long in the legacy store. The default 0L is carried over as-is when the
            // key is absent.
            long timeMillis = sharedPreferences.getLong("pref_personalization_help_shown", 0L);
            PersonalizationPreferences.FirstUseItemCompleted.set(context, timeMillis);
        }

        void migrateStartOfSessionHelp(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean(
                    "pref_personalization_help_startofsession",
                    true);
            // The default true keeps the start-of-session help visible for users who never changed
            // it.
            PersonalizationPreferences.Help.StartOfSessionHelp.setShouldShow(context, value);
        }
    }

    private class MigrateDemoPreferences {
        void run(SharedPreferences sharedPreferences) {
            migrateDemoMode(sharedPreferences);
            migrateBufAudioNotification(sharedPreferences);
            migrateAgc(sharedPreferences);
        }

        void migrateDemoMode(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean("pref_demo_mode", false);
            DemoPreferences.DemoMode.set(context, value);
        }

        void migrateBufAudioNotification(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean("pref_demo_audio_buf_notification", false);
            DemoPreferences.BufAudioNotification.set(context, value);
        }

        void migrateAgc(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean("pref_demo_agc", false);
            DemoPreferences.Agc.set(context, value);
        }
    }

    private class MigratePromotionsPreferences {
        void run(SharedPreferences sharedPreferences) {
            // The legacy key is the same constant PromotionsPreferences uses, so the old and new
            // setting share a name. The default true means the banner is shown when nothing was
            // stored.
            boolean value = sharedPreferences.getBoolean(PromotionsPreferences
                    .ImportExploreCogiPromotionalSession.KEY,
                    true);
            PromotionsPreferences.ImportExploreCogiPromotionalSession.save(context, value);
        }
    }

    private class MigrateApplicationState {
        void run(SharedPreferences sharedPreferences) {
            migrateCurrentUser(sharedPreferences);
            migrateLastAppVersion(sharedPreferences);
            migrateTutorialVersionShown(sharedPreferences);
            migrateAnalyticsInstallVersion(sharedPreferences);
            migrateOutOfStorageNotification(sharedPreferences);
            migrateStorageWarningNotification(sharedPreferences);
        }

        void migrateCurrentUser(SharedPreferences sharedPreferences) {
            // Both string values default to null, so a missing user or version is saved as null.
            String value = sharedPreferences.getString("pref_state_current_user", null);
            ApplicationState.CurrentUser.save(context, value);
        }

        void migrateLastAppVersion(SharedPreferences sharedPreferences) {
            String value = sharedPreferences.getString("pref_state_last_version", null);
            ApplicationState.LastAppVersion.save(context, value);
        }

        void migrateTutorialVersionShown(SharedPreferences sharedPreferences) {
            // The value is read as a string and mapped to an int in one of three ways. A missing
            // key gives -1, a numeric string such as "12" gives 12, and a non-numeric string gives
            // 1 via the catch.
            String value = sharedPreferences.getString("pref_state_tutorial_version_shown", null);
            int versionCodeShown;
            try {
                if (value != null)
                    versionCodeShown = Integer.parseInt(value);
                else
                    versionCodeShown = -1;
            } catch (NumberFormatException e) {
                versionCodeShown = 1;
            }
            ApplicationState.TutorialVersionShown.set(context, versionCodeShown);
        }

        void migrateAnalyticsInstallVersion(SharedPreferences sharedPreferences) {
            // A missing key becomes "-1" and parses to -1. This parse has no catch, so a malformed
            // stored value throws out of run and skips the remaining migrations.
            String value = sharedPreferences.getString("pref_state_analytics_install_version", "-1");
            int versionCode = Integer.parseInt(value);
            ApplicationState.AnalyticsInstallVersion.set(context, versionCode);
        }

        void migrateOutOfStorageNotification(SharedPreferences sharedPreferences) {
            // Dismissal timestamps were stored as strings, and "0" stands in for a missing key. As
            // with the install version, a non-numeric value throws rather than falling back.
            String value = sharedPreferences.getString("pref_state_out_of_storage_notification", "0");
            long timeMillis = Long.parseLong(value);
            ApplicationState.OutOfStorageNotification.setIsDismissed(context, timeMillis);
        }

        void migrateStorageWarningNotification(SharedPreferences sharedPreferences) {
            // This is the same string-to-long conversion as the out-of-storage timestamp, applied
            // to the storage warning key.
            String value = sharedPreferences.getString("pref_state_storage_warning_notification", "0");
            long timeMillis = Long.parseLong(value);
            ApplicationState.StorageWarningNotification.setIsDismissed(context, timeMillis);
        }
    }

    private class MigrateSocialMedia {
        void run(SharedPreferences sharedPreferences) {
            migrateFacebook(sharedPreferences);
            migrateTwitter(sharedPreferences);
            migrateNotification(sharedPreferences);
        }

        void migrateFacebook(SharedPreferences sharedPreferences) {
            // Reads through the KEY constants of the target classes, so the legacy key and the new
            // key are identical. Both flags default to false.
            boolean value = sharedPreferences.getBoolean(SocialMediaPreferences.Facebook.KEY,
                    false);
            SocialMediaPreferences.Facebook.saveFBLiked(context, value);
        }

        void migrateTwitter(SharedPreferences sharedPreferences) {
            boolean value = sharedPreferences.getBoolean(SocialMediaPreferences.Twitter.KEY,
                    false);
            SocialMediaPreferences.Twitter.saveTwitterIsFollowed(context, value);
        }

        void migrateNotification(SharedPreferences sharedPreferences) {
            // The dismissed version code was stored as a string. Notification.set writes it back
            // as a string under the same key after the parse, so "0" round-trips to "0". A
            // non-numeric stored value throws here because there is no catch.
            String value = sharedPreferences.getString(SocialMediaPreferences.Notification.KEY,
                    "0");
            int versionCode = Integer.parseInt(value);
            SocialMediaPreferences.Notification.set(context, versionCode);
        }
    }
}

/*
 * Wraps the app's preference store with one nested class per sync setting, each owning its key and
 * default and reading or writing through CogiPreferences. Most writers open an editor and call
 * apply(); CloudSyncAllowed also sends a broadcast after saving. SyncThrottleState works with
 * LastSyncTime: increaseThrottling copies the last real sync time into its own timestamp and
 * raises a level, and isThrottled turns that level into a wait measured from that timestamp.
 * CloudServer turns the stored server URL into a web app address, and WifiOnly combines its flag
 * with the device's active network type.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.ssg.android.utils.prefs.Preferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SyncPreferences {

    public static final String LOG_TAG = "CogiSyncPreferences";

    public static class ClientId {
        static final String KEY = "pref_sync_client_id";

        /**
         * Returns null when no client id has been stored yet.
         */
        public static String get(Context context) {
            return CogiPreferences.getPreferences(context).getString(KEY, null);
        }

        public static void set(Context context, String clientId) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            editor.putString(KEY, clientId);
            editor.apply();
        }
    }

    public static class CloudServer {
        static final String KEY = "pref_sync_cloud_server";
        /**
         * Hosts found in this map are renamed and keep their port; any other host keeps its name
         * in getWebAppUrl.
         */
        private static Map<String, String> webHosts = new HashMap<>();

        static {
            webHosts.put("cloud.app.example", "app.example");
            webHosts.put("vapor.app.example", "alpha.app.example");
            webHosts.put("alpha.app.example", "alpha.app.example");
        }

        public static String get(Context context) {
            // The default comes from a string resource, so an unset preference yields that
            // resource's value rather than null.
            return CogiPreferences.getPreferences(context).getString(KEY, context.getString(R.string.pref_sync_cloud_server_default));
        }

        public static void set(Context context, String cloudServer) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            editor.putString(KEY, cloudServer);
            editor.apply();
        }

        /**
         * Maps the sync server to its web app host; unknown hosts keep their name and use port 9000.
         */
        public static String getWebAppUrl(Context context) {
            try {
                // The stored value must be a full URL with a protocol; otherwise the constructor
                // throws and the fixed fallback address below is returned.
                URL url = new URL(CloudServer.get(context));

                String host = url.getHost();
                String webHost = webHosts.get(host);
                int port = url.getPort();

                if (webHost == null) {
                    port = 9000;
                } else {
                    host = webHost;
                }

                // Only protocol, host and port survive; any path or query of the stored URL is
                // dropped and replaced by the "#/" route.
                url = new URL(url.getProtocol(), host, port, "#/");

                return url.toString();
            } catch (MalformedURLException ignored) {
                return "https://app.example/#/";
            }
        }
    }

    public static class CloudSyncAllowed {
        static final String KEY = "pref_sync_cloud_allowed";

        public static boolean isAllowed(Context context) {
            return CogiPreferences.getPreferences(context).getBoolean(KEY, false);
        }

        public static void setIsAllowed(Context context, boolean allowed) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            editor.putBoolean(KEY, allowed);
            editor.apply();

            // Sent on every call, even when the value is unchanged, and only after apply() has
            // been called for the new value.
            Intent intent = new Intent("com.cogi.service.action.syncenabledcheck");
            context.sendBroadcast(intent);
        }
    }

    public static class CloudSyncAllowedRequest {
        static final String KEY_NOTIFICATION = "pref_sync_cloud_allow_request_notification";
        static final String KEY_IN_APP = "pref_sync_cloud_allowed_request";
        /**
         * The gap between timeNow and the stored timestamp must exceed this, in the same unit as
         * timeNow, before hasBeenLongEnough returns true.
         */
        static final long MIN_TIME_BETWEEN_REQUESTS = 86400000;


        /**
         * Timestamps are stored as strings; a missing key reads as "0" and an unparsable value
         * also yields 0, so both count as never requested.
         */
        public static long getTimeInAppRequest(Context context) {
            String val = CogiPreferences.getPreferences(context).getString(KEY_IN_APP, "0");
            try {
                return Long.parseLong(val);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * Same parsing and 0 fallback as getTimeInAppRequest, but for the notification timestamp.
         */
        static long getTimeNotification(Context context) {
            String val = CogiPreferences.getPreferences(context).getString(KEY_NOTIFICATION, "0");
            try {
                return Long.parseLong(val);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public static void setTimeInAppRequest(Context context, long time) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            editor.putString(KEY_IN_APP, Long.toString(time));
            editor.apply();
        }

        public static void setTimeNotification(Context context, long time) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            editor.putString(KEY_NOTIFICATION, Long.toString(time));
            editor.apply();
        }

        /**
         * inApp selects which of the two independent timestamps is checked; the comparison is
         * strict, so a gap of exactly MIN_TIME_BETWEEN_REQUESTS returns false. With nothing stored
         * the timestamp is 0, so any timeNow above 86400000 returns true.
         */
        public static boolean hasBeenLongEnough(Context context, long timeNow, boolean inApp) {
            if (inApp) {
                return (timeNow - getTimeInAppRequest(context)) > MIN_TIME_BETWEEN_REQUESTS;
            }
            return (timeNow - getTimeNotification(context)) > MIN_TIME_BETWEEN_REQUESTS;

        }

    }

    public static class LastSyncTime {
        static final String KEY = "pref_sync_last";

        public static void set(Context context, long time) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            // SyncThrottleState.increaseThrottling compares this value with its own stored
            // timestamp to detect that a new sync happened.
            editor.putLong(KEY, time);
            editor.apply();
        }

        public static long get(Context context) {
            return CogiPreferences.getPreferences(context).getLong(KEY, 0);
        }
    }

    public static class LastCloudSynchronizerTime {
        static final String KEY = "pref_sync_cloud_last";

        public static void set(Context context, long time) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            editor.putLong(KEY, time);
            editor.apply();
        }
    }

    public static class UsersInfoLastUpdated {
        static final String KEY = "pref_users_info_last_updated";

        public static long get(Context context) {
            return CogiPreferences.getPreferences(context).getLong(KEY, 0);
        }

        public static void updatedNow(Context context) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            // Stamps the wall-clock time in milliseconds at the moment of the call; get returns 0
            // until this has run once.
            editor.putLong(KEY, System.currentTimeMillis());
            editor.apply();
        }
    }

    public static class LastNonExplicitSyncTime {
        static final String KEY = "pref_sync_last_non_explicit";

        public static long get(Context context) {
            return CogiPreferences.getPreferences(context).getLong(KEY, 0);
        }

        public static void set(Context context, long time) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            editor.putLong(KEY, time);
            editor.apply();
        }
    }

    public static class SyncThrottleState {
        static final String KEY_TIMESTAMP = "pref_sync_throttle_timestamp";
        static final String KEY_LEVEL = "pref_sync_throttle_level";
        // Throttle level to wait time, highest level first
        private static final LinkedHashMap<Integer, Long> TIMES = new LinkedHashMap<>();

        static {
            TIMES.put(5, 60L * 60L * 1000L);
            TIMES.put(4, 30L * 60L * 1000L);
            TIMES.put(3, 10L * 60L * 1000L);
            TIMES.put(2, 2L * 60L * 1000L);
            TIMES.put(1, 30L * 1000L);
        }

        public static boolean isThrottled(Context context) {
            Preferences pref = CogiPreferences.getPreferences(context);

            long lastSyncTime = pref.getLong(KEY_TIMESTAMP, 0);
            // The level is stored as a long and narrowed to int; the default 0 means no
            // throttling.
            int throttleLevel = (int) pref.getLong(KEY_LEVEL, 0);

            if (throttleLevel == 0) {
                return false;
            }

            long time = 0;
            // Walks from the highest level down and stops at the first key not above
            // throttleLevel, e.g. level 3 picks 10 minutes; a level above 5 still picks the
            // 60-minute entry.
            for (Map.Entry<Integer, Long> entry : TIMES.entrySet()) {
                if (throttleLevel >= entry.getKey()) {
                    time = entry.getValue();
                    break;
                }
            }

            // The wait counts from the stored timestamp, the last real sync time copied in by
            // increaseThrottling, not from this call; with level 1 and timestamp T this returns
            // true until T plus 30 seconds.
            return System.currentTimeMillis() < lastSyncTime + time;

        }

        public static void reset(Context context) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            // Zeroing both makes isThrottled return false at once, and the next increaseThrottling
            // call that sees a non-zero last sync time starts again at level 1.
            editor.putLong(KEY_LEVEL, 0);
            editor.putLong(KEY_TIMESTAMP, 0);
            editor.apply();

            Log.d(LOG_TAG, "Throttle Level reset");

        }

        public static void increaseThrottling(Context context) {
            Preferences pref = CogiPreferences.getPreferences(context);


            long lastSyncTime = pref.getLong(KEY_TIMESTAMP, 0);
            int throttleLevel = (int) pref.getLong(KEY_LEVEL, 0);

            long lastRealSyncTime = LastSyncTime.get(context);
            // The level only rises when a sync has happened since the last increase; if
            // LastSyncTime still equals the stored timestamp, repeated calls change nothing.
            // Example: timestamp 0, level 0 and last sync T give timestamp T and level 1; a second
            // call before the next sync leaves level 1.
            if (lastSyncTime != lastRealSyncTime) {
                Preferences.Editor editor = pref.edit();
                editor.putLong(KEY_TIMESTAMP, LastSyncTime.get(context));
                // The first key of TIMES, 5, is the cap; at the cap the timestamp still moves
                // forward but the level stays.
                int maxLevel = TIMES.entrySet().iterator().next().getKey();
                if (throttleLevel < maxLevel) {
                    editor.putLong(KEY_LEVEL, ++throttleLevel);
                }
                editor.apply();
                // Logs the level after the possible increment, so at the cap it prints the
                // unchanged maximum.
                Log.d(LOG_TAG, "New throttle Level: " + throttleLevel);
            } else {
                Log.d(LOG_TAG, "Throttle level not iterated, still: " + throttleLevel);
            }
        }
    }

    public static class ResetSync {
        static final String KEY = "pref_sync_cloud_reset";

        public static boolean shouldReset(Context context) {
            return CogiPreferences.getPreferences(context).getBoolean(KEY, false);
        }

        public static void setShouldReset(Context context, boolean reset) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            editor.putBoolean(KEY, reset);
            editor.apply();
        }
    }

    @SuppressWarnings("unused")
    public static class RegenerateWaveformVectors {
        static final String KEY = "pref_sync_cloud_regenerate_waveforms";

        public static boolean shouldRegenerate(Context context) {
            // Defaults to true, so regeneration is reported as needed until it is explicitly set
            // to false.
            return CogiPreferences.getPreferences(context).getBoolean(KEY, true);
        }

        public static void setShouldRegenerate(Context context, boolean regenerate) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            editor.putBoolean(KEY, regenerate);
            editor.apply();
        }
    }

    public static class WifiOnly {
        static final String KEY = "pref_sync_wifi";

        public static boolean get(Context context) {
            return CogiPreferences.getPreferences(context).getBoolean(KEY, false);
        }

        public static void set(Context context, boolean enabled) {
            Preferences.Editor editor = CogiPreferences.getPreferences(context).edit();
            editor.putBoolean(KEY, enabled);
            editor.apply();
        }

        /**
         * Returns true only when the wifi-only setting is on and the device is not on a wifi or
         * ethernet connection; with the setting off it returns false whatever the network.
         */
        public static boolean wifiDisabledWifiSyncOnly(Context context) {
            if (!get(context)) {
                return false;
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Null network info means there is no active connection, which returns true just
                // as a mobile connection does.
                if (networkInfo != null) {
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_ETHERNET:
                        // Ethernet is grouped with wifi, so a wired connection also returns false.
                        case ConnectivityManager.TYPE_WIFI:
                            return false;
                    }
                    return true;
                }
                return true;
            }
        }
    }
}

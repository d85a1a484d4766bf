/*
 * Persists small pieces of app-wide state in the store from CogiPreferences, one static nested
 * class per key, each pairing a read method with a write method that opens an editor, puts one
 * value and calls apply. Numeric state such as the tutorial version, the analytics install version
 * code and dismissal timestamps is stored as decimal strings and parsed on read, so every reader
 * and writer of a key must agree on that string form. Version checks combine the stored value with
 * the installed package's versionName or versionCode from PackageManager.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data.preferences;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import edu.zalnefen.ssg.android.utils.prefs.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApplicationState {
    /** Application state preferences (don't change) */
    public static class TutorialVersionShown {
        static final String KEY = "pref_state_tutorial_version_shown";

        /**
         * Raising this makes shouldShow true again for users whose stored version is lower; for
         * example, a stored "2" is below 3, so the tutorial shows again.
         */
        static final int CURRENT_TUTORIAL_VERSION = 3;

        /**
         * Shows when nothing is stored, when the stored string is not an integer, or when it is
         * below CURRENT_TUTORIAL_VERSION; a stored "3" or higher returns false.
         */
        public static boolean shouldShow(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            String seen = prefs.getString(KEY, null);
            if (null == seen) return true;

            try {
                int last = Integer.parseInt(seen);
                return last < CURRENT_TUTORIAL_VERSION;
            } catch (NumberFormatException e) {
                return true;
            }
        }

        /**
         * Returns -1 when nothing has been stored and 1 when the stored string does not parse;
         * otherwise it returns the parsed number.
         */
        public static int lastVersionShown(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            String seen = prefs.getString(KEY, null);
            if (null == seen) return -1;

            try {
                return Integer.parseInt(seen);
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        /**
         * Records CURRENT_TUTORIAL_VERSION, so shouldShow stays false until that constant is
         * raised.
         */
        public static void markShown(Context context) {
            set(context, CURRENT_TUTORIAL_VERSION);
        }

        /**
         * The version is written as a decimal string because both readers parse it with
         * Integer.parseInt.
         */
        static void set(Context context, int version) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY, Integer.toString(version));
            editor.apply();
        }
    }

    public static class AnalyticsInstallVersion {
        static final String KEY = "pref_state_analytics_install_version";

        /**
         * The event counts as sent only for a stored version above zero; the "-1" default for a
         * missing key reads as not sent.
         */
        public static boolean hasEventBeenSent(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            int sentVersion = Integer.parseInt(prefs.getString(KEY, "-1"));
            return sentVersion > 0;
        }

        /**
         * Stores the installed versionCode; if the package lookup throws NameNotFoundException,
         * nothing is written.
         */
        public static void markEventSent(Context context) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                set(context, info.versionCode);
            } catch (PackageManager.NameNotFoundException e) { }
        }

        static void set(Context context, int version) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY, Integer.toString(version));
            editor.apply();
        }
    }

    public static class PermissionsFirstCheck {
        static final String KEY = "pref_state_first_permissions_check";
        public static boolean wasChecked(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getBoolean(KEY, false);
        }

        public static void set(Context context, Boolean value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY, value);
            editor.apply();
        }
    }

    public static class LastAppVersion {
        public static final String KEY = "pref_state_last_version";

        /**
         * Compares the installed versionName with the stored string exactly; nothing stored gives
         * false, and so does a failed package lookup.
         */
        public static boolean isCurrentVersion(Context context) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                return info.versionName.equals(get(context));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * True when the stored version is older than currentVersion, comparing major, then minor,
         * then patch as integers. A missing stored value, a part count other than three on either
         * side, or a non-numeric part also gives true, and equal versions give false. Example:
         * stored "2.3.1" against "2.4.0" has equal majors, and stored minor 3 is below 4, so the
         * result is true.
         */
        public static boolean isBefore(String currentVersion, Context context) {
            String stored = get(context);
            if (TextUtils.isEmpty(stored)) return true;

            // split takes a regex, so the dot must be escaped; an unescaped "." would match every
            // character.
            String[] storedParts = stored.split("\\.");
            if (storedParts.length != 3) return true;

            String[] currentParts = currentVersion.split("\\.");
            if (currentParts.length != 3) return true;

            try {
                int currentMajor = Integer.parseInt(currentParts[0]);
                int storedMajor = Integer.parseInt(storedParts[0]);
                if (storedMajor < currentMajor) return true;
                if (storedMajor > currentMajor) return false;

                int currentMinor = Integer.parseInt(currentParts[1]);
                int storedMinor = Integer.parseInt(storedParts[1]);
                if (storedMinor < currentMinor) return true;
                if (storedMinor > currentMinor) return false;

                // Only the number before the first '-' counts, so "1.2.3-beta" against a stored
                // "1.2.3" compares equal and yields false.
                String[] currentMicro = currentParts[2].split("-");
                String[] storedMicro = storedParts[2].split("-");
                int currentPatch = Integer.parseInt(currentMicro[0]);
                int storedPatch = Integer.parseInt(storedMicro[0]);
                if (storedPatch < currentPatch) return true;
                if (storedPatch > currentPatch) return false;
            } catch (NumberFormatException e) {
                return true;
            }

            return false;
        }

        /**
         * Stores versionName, the same field isCurrentVersion compares against; a failed lookup
         * leaves the stored value unchanged.
         */
        public static void saveToCurrent(Context context) {
            //save the current version of the app
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                save(context, info.versionName);
            } catch (PackageManager.NameNotFoundException e) { }
        }

        /**
         * Returns null when no version has been saved, which isBefore treats as older than any
         * version.
         */
        public static String get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getString(KEY, null);
        }

        public static void save(Context context, String value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY, value);
            editor.apply();
        }
    }

    public static class CurrentUser {
        final static String KEY = "pref_state_current_user";

        public static String get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getString(KEY, null);
        }

        public static void save(Context context, String user) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY, user);
            editor.apply();
        }
    }

    public static class InstallReferrer {
        private static final String KEY = "pref_install_referrer";

        /**
         * The object is stored in its toString form so that get can rebuild it with the JSONObject
         * constructor.
         */
        public static void set(Context context, JSONObject referrer) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY, referrer.toString());
            editor.apply();
        }

        /**
         * Returns null for a missing or empty value and for text that fails to parse; otherwise it
         * returns a newly parsed object.
         */
        public static JSONObject get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            String json = prefs.getString(KEY, null);
            if (json == null || json.isEmpty()) return null;
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                return null;
            }
        }
    }

    public static class OutOfStorageNotification {
        final static String KEY = "pref_state_out_of_storage_notification";
        /**
         * 86400000 ms is 24 hours, the window in which a recorded dismissal keeps
         * isRecentlyDismissed true.
         */
        final static long TIMEOUT = 86400000;

        /**
         * True while less than TIMEOUT has passed since the stored time. The "0" default places an
         * unrecorded dismissal at the epoch, which gives false. Example: dismissed at t and
         * checked at t + 3600000 gives an elapsed time of one hour, so the result is true.
         */
        public static boolean isRecentlyDismissed(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            long lastDismissed = Long.parseLong(prefs.getString(KEY, "0"));
            long elapsed = System.currentTimeMillis() - lastDismissed;
            return elapsed < TIMEOUT;
        }

        /**
         * time must be in milliseconds since the epoch, because isRecentlyDismissed subtracts it
         * from System.currentTimeMillis.
         */
        public static void setIsDismissed(Context context, long time) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY, Long.toString(time));
            editor.apply();
        }
    }

    /**
     * Uses the same 24-hour dismissal check as OutOfStorageNotification, under its own key, so the
     * two notifications are tracked separately.
     */
    public static class StorageWarningNotification {
        final static String KEY = "pref_state_storage_warning_notification";
        final static long TIMEOUT = 86400000;

        public static boolean isRecentlyDismissed(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            long lastDismissed = Long.parseLong(prefs.getString(KEY, "0"));
            long elapsed = System.currentTimeMillis() - lastDismissed;
            return elapsed < TIMEOUT;
        }

        public static void setIsDismissed(Context context, long time) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY, Long.toString(time));
            editor.apply();
        }
    }

    public static class CurrentPhoneCall {
        final static String KEY = "pref_state_current_phone_call";

        public static String get(Context context) {
            return CogiPreferences.getPreferences(context).getString(KEY, null);
        }

        public static void set(Context context, String call) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY,call);
            editor.apply();
        }
    }
}

package edu.zalnefen.cnse.cogi.android.mobile.data.preferences;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import edu.zalnefen.ssg.android.utils.prefs.Preferences;

public abstract class SocialMediaPreferences {

    public static class Facebook {
        /**
         * The migration also reads this key from the old SharedPreferences.
         */
        static final String KEY = "pref_facebook_isliked";

        /**
         * @param context Current context
         * @return true if the user has liked the app's page on Facebook.
         */
        static public boolean isFBLiked(Context context) {
            Preferences sharedPreferences = CogiPreferences.getPreferences(context);
            return sharedPreferences.getBoolean(KEY, false);
        }

        /**
         * Saves whether the user has liked the app's page on Facebook
         * @param context Current context
         * @param isLiked True if the user has liked the app's page on Facebook; false otherwise.
         */
        static public void saveFBLiked(Context context, boolean isLiked) {
            Preferences sharedPreferences = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY, isLiked);
            editor.apply();
        }
    }

    public static class Twitter {
        /**
         * The migration also reads this key from the old SharedPreferences.
         */
        static final String KEY = "pref_twitter_isfollowed";

        /**
         * @param context Current context
         * @return true if the user has followed the app's account on twitter.
         */
        static public boolean isTwitterFollowed(Context context) {
            Preferences sharedPreferences = CogiPreferences.getPreferences(context);
            return sharedPreferences.getBoolean(KEY, false);
        }

        /**
         * Saves whether the user has followed the app's account on twitter.
         * @param context Current context
         * @param isFollowed True if the user has followed the app's account on twitter; false otherwise.
         */
        static public void saveTwitterIsFollowed(Context context, boolean isFollowed) {
            Preferences sharedPreferences = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY, isFollowed);
            editor.apply();
        }
    }

    /**
     * The "Follow Us" notification requests the user to follow the app's social media pages.
     * When dismissed, we save the version code. Every time the app version changes, the social
     * media notification will be shown.
     */
    public static class Notification {
        static final String KEY = "pref_social_notification_dismissed_version_code";

        /**
         * Returns true if the user has dismissed the notification since the version code was
         * updated (app was updated).
         */
        static public boolean isRecentlyDismissed(Context context) {
            int versionDismissed = get(context);
            boolean result;
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                // The check uses >=, so a dismissal saved for the running version or a higher one
                // still counts. Once the app updates to a higher versionCode, this returns false
                // and the notification shows again. The default of 0 from get() gives false for
                // any positive versionCode.
                result = (versionDismissed >= info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                // If the app's own package can't be looked up, it is treated as not dismissed, so
                // the notification is shown.
                result = false;
            }
            return result;
        }

        /**
         * Sets the social media notification as dismissed for the current version of the app.
         * @param context Current context
         */
        static public void setIsDismissed(Context context) {
            int versionCode;
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // If the lookup fails, nothing is written and any earlier dismissal stays as it
                // was.
                return;
            }
            set(context, versionCode);

        }

        /**
         * @param context Current context
         * @return The version code that the notification was dismissed for.
         */
        static public int get(Context context) {
            Preferences sharedPreferences = CogiPreferences.getPreferences(context);
            // The version code is kept as a decimal string, the same type the migration copies
            // over. A missing key reads as "0".
            String value = sharedPreferences.getString(KEY, Integer.toString(0));
            return Integer.parseInt(value);
        }

        /**
         * Saves that the notification has been dismissed for the specified app version.
         * @param context Current context
         * @param versionDismissed The version code of the app that the notification was dismissed
         *                         for.
         */
        static public void set(Context context, int versionDismissed) {
            Preferences sharedPreferences = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = sharedPreferences.edit();
            // It is written as a string so that get() parses the same type it reads.
            editor.putString(KEY, Integer.toString(versionDismissed));
            editor.apply();
        }
    }
}

package edu.zalnefen.cnse.cogi.android.mobile.data.preferences;

import android.content.Context;

import edu.zalnefen.ssg.android.utils.prefs.Preferences;

public abstract class PromotionsPreferences {

    public static class ImportExploreCogiPromotionalSession {
        /**
         * SharedPrefsMigration also reads this key from the old store. Renaming it changes which
         * old value gets copied.
         */
        static final String KEY = "pref_import_explorecogi_promotional_session_2";

        /**
         * Returns true if the Import ExploreCogi promotional banner should be shown.
         * @param context Current context.
         * @return True if the banner should be shown; false otherwise.
         */
        public static boolean get(Context context) {
            Preferences sharedPreferences = CogiPreferences.getPreferences(context);
            // The default is true, so the banner shows until save(context, false) has been called.
            return sharedPreferences.getBoolean(KEY, true);
        }

        /**
         * Saves whether the Import ExploreCogi promotional banner should be shown.
         * @param context Current context.
         * @param showBanner True if the banner should be shown; false otherwise.
         */
        public static void save(Context context, boolean showBanner) {
            Preferences sharedPreferences = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY, showBanner);
            editor.apply();
        }
    }
}

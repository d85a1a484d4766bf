/*
 * Stores three demo-related boolean switches in the CogiPreferences store, each in its own static
 * nested class. Each class has a getter that defaults to false and a setter that writes through an
 * editor and calls apply. The flags are independent: nothing here reads one flag to decide
 * another.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data.preferences;

import android.content.Context;

import edu.zalnefen.ssg.android.utils.prefs.Preferences;

public abstract class DemoPreferences {

    /**
     * Defaults to false, so demo mode reads as off until set(context, true) has been saved.
     */
    public static class DemoMode {
        static final String KEY = "pref_demo_mode";

        public static boolean get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getBoolean(KEY, false);
        }

        public static void set(Context context, boolean value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY, value);
            editor.apply();
        }
    }

    /**
     * Shares the false default and the write path of DemoMode, under its own key.
     */
    public static class Agc {
        static final String KEY = "pref_demo_agc";

        public static boolean get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getBoolean(KEY, false);
        }

        public static void set(Context context, boolean value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY, value);
            editor.apply();
        }
    }

    /**
     * Reads false until a true value has been saved under this key.
     */
    public static class BufAudioNotification {
        static final String KEY = "pref_demo_audio_buf_notification";

        public static boolean get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getBoolean(KEY, false);
        }

        public static void set(Context context, boolean value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY, value);
            editor.apply();
        }
    }
}

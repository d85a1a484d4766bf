/*
 * Keeps user-facing personalization settings in the CogiPreferences store: feedback and
 * notification flags, a word-cloud size, a start-of-session help flag, and a bitmask of completed
 * first-use items. Most classes pair a getter that has a default with a setter.
 * FirstUseItemCompleted instead packs several flags into one long, so its saver reads the current
 * mask, changes only the given bits and writes the whole value back.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data.preferences;

import android.content.Context;

import edu.zalnefen.ssg.android.utils.prefs.Preferences;

public abstract class PersonalizationPreferences {
    public static class HapticFeedback {
        static final String KEY = "pref_personalization_haptic";

        /**
         * Defaults to true until set(context, false) has been saved.
         */
        public static boolean get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getBoolean(KEY, true);
        }

        public static void set(Context context, boolean value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY, value);
            editor.apply();
        }
    }

    public static class NotifyWhenInSession {
        static final String KEY = "pref_personalization_session_notify";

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

    public static class WordCloudSize {
        final static String KEY = "pref_personalization_wordcloudsize";
        /**
         * Stored as a long with a default of 15; get narrows it to int and set widens its int
         * argument.
         */
        static final long DEFAULT = 15;

        public static int get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return (int) prefs.getLong(KEY, DEFAULT);
        }

        public static void set(Context context, int value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putLong(KEY, value);
            editor.apply();
        }
    }

    public static class NotifyIfStorageLow {
        final static String KEY = "pref_notify_if_low_storage";

        public static boolean getShouldNotifyIfLowStorage(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getBoolean(KEY, false);
        }

        public static void saveNotifyIfLowStorage(Context context, boolean value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY, value);
            editor.apply();
        }
    }

    /**
     * Members of an interface are implicitly public and static, so this class is reached as
     * Help.StartOfSessionHelp without any instance.
     */
    public interface Help {

        public static class StartOfSessionHelp {
            static final String KEY = "pref_personalization_help_startofsession";

            /**
             * Defaults to true, so the help shows until setShouldShow(context, false) has been
             * saved.
             */
            public static boolean shouldShow(Context context) {
                Preferences prefs = CogiPreferences.getPreferences(context);
                return prefs.getBoolean(KEY, true);
            }

            public static void setShouldShow(Context context, boolean value) {
                Preferences prefs = CogiPreferences.getPreferences(context);
                Preferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY, value);
                editor.apply();
            }
        }
    }

    public static class FirstUseItemCompleted {
        public static final String KEY = "pref_personalization_help_shown";

        /**
         * Occupies bit 3 (value 8) of the stored mask; any further flag needs a distinct bit so
         * that the two do not overlap.
         */
        public static final long FLAG_SPLASH = 0x0000000000000008;

        private static long get(final Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getLong(KEY, 0);
        }

        /**
         * True if any bit of type is set in the stored mask; with nothing stored the mask is 0, so
         * every query returns false.
         */
        public static boolean getFirstUseItemShown(Context context, long type) {
            return 0 != (type & get(context));
        }

        /**
         * Other bits in the mask are kept. Example: from a mask of 0, shown=true with FLAG_SPLASH
         * gives 8; a later call with shown=false gives 8 & ~8 = 0.
         */
        public static void saveFirstUseItemShown(Context context, boolean shown, long type) {
            long val = get(context);
            if (shown) {
                val |= type;
            } else {
                val &= ~type;
            }

            set(context, val);
        }

        static void set(final Context context, final long value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putLong(KEY, value);
            editor.apply();
        }
    }
}

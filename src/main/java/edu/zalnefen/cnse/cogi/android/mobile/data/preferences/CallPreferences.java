/*
 * Reads and writes call-related settings in the CogiPreferences store: help-prompt flags that
 * default to true, the last dialed number, and three enum-valued choices. Each enum setting is
 * saved as the constant's name and read back by matching that name. When the stored text matches
 * no constant, the read falls back first to a string resource default and then to a hard-coded
 * constant, so an unrecognised stored value never throws.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data.preferences;

import android.content.Context;

import com.cogi.mobile.R;

import edu.zalnefen.ssg.android.utils.prefs.Preferences;

public abstract class CallPreferences {
    public static class CallUsingHelp {
        static final String KEY = "pref_personalization_help_callusing";

        /**
         * Defaults to true, so the help shows until setShouldShow(context, false) has been saved.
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

    public static class ShouldShowUnmanagedCallHelpDialog {
        static final String KEY ="pref_call_show_unmanaged_help_dialog";

        /**
         * Defaults to true until set(context, false) is saved.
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

    public static class LastDialed {
        static final String KEY = "pref_last_dialed";

        /**
         * Returns an empty string, not null, when nothing has been saved.
         */
        public static String get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getString(KEY, "");
        }

        public static void save(Context context, String number) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY, number);
            editor.apply();
        }
    }

    public static class CogiManaged {
        public enum Value {
            RETURN,
            PHONE,
            ASK
        }

        static final String KEY = "pref_call_cogi";

        /**
         * Resolves in three steps: the stored name, or the resource default when the key is
         * missing; then the resource default again when the stored text matches no constant; then
         * ASK. Example: a stored "PHONE" gives PHONE, while a stored "OTHER" with a resource
         * default of "RETURN" gives RETURN.
         */
        public static Value get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            String stored = prefs.getString(KEY, context.getResources().getString(R.string.pref_call_cogi_default));

            // Stored value may match no constant; fall back to the resource default
            for (final Value v : Value.values()) {
                // The name() comparison is case-sensitive, so "phone" does not match PHONE.
                if (v.name().equals(stored)) return v;
            }

            String def = context.getResources().getString(R.string.pref_call_cogi_default);
            for (final Value v : Value.values()) {
                if (v.name().equals(def)) return v;
            }

            return Value.ASK;
        }

        public static void save(Context context, Value value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            // These enums do not override toString, so it yields the constant name, which matches
            // the name() lookup in get.
            editor.putString(KEY, value.toString());
            editor.apply();
        }
    }

    public static class Incoming {
        public enum Value {
            COGI,
            NONE,
            ASK
        }

        static final String KEY = "pref_call_incoming";

        /**
         * Same three-step resolution as CogiManaged.get, ending at NONE when even the resource
         * default matches no constant.
         */
        public static Value get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            String stored = prefs.getString(KEY, context.getResources().getString(R.string.pref_call_incoming_default));

            // Stored value may match no constant; fall back to the resource default
            for (final Value v : Value.values()) {
                if (v.name().equals(stored)) return v;
            }

            String def = context.getResources().getString(R.string.pref_call_incoming_default);
            for (final Value v : Value.values()) {
                if (v.name().equals(def)) return v;
            }

            return Value.NONE;
        }

        public static void save(Context context, Value value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY, value.toString());
            editor.apply();
        }
    }

    public static class Outgoing {
        public enum Value {
            COGI,
            NONE,
            ASK
        }

        static final String KEY = "pref_call_outgoing";

        /**
         * Mirrors Incoming.get with its own key and resource default; the last resort is NONE.
         */
        public static Value get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            String stored = prefs.getString(KEY, context.getResources().getString(R.string.pref_call_outgoing_default));

            // Stored value may match no constant; fall back to the resource default
            for (final Value v : Value.values()) {
                if (v.name().equals(stored)) return v;
            }

            String def = context.getResources().getString(R.string.pref_call_outgoing_default);
            for (final Value v : Value.values()) {
                if (v.name().equals(def)) return v;
            }

            return Value.NONE;
        }

        public static void save(Context context, Value value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY, value.toString());
            editor.apply();
        }
    }
}

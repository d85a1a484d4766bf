/*
 * Holds audio capture, snapshot buffering, encoding and speech-recognition settings in the
 * CogiPreferences store, one static nested class per key. Storage forms differ: the audio source
 * and buffer length are decimal strings, MP3 quality is a long, and the rest are booleans, so each
 * key must be read and written through its own class. AsrOnlyOnWifi goes beyond storage by
 * combining its flag with the active network type from ConnectivityManager to decide whether
 * recognition may run now.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data.preferences;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cogi.mobile.R;

import edu.zalnefen.ssg.android.utils.prefs.Preferences;

public abstract class HighlightPreferences {
    public static class AudioSource {
        static final String KEY = "pref_personalization_audio_source";

        /**
         * Stored as a string with "0" as the default; Integer.valueOf parses it and the result is
         * unboxed to int.
         */
        public static int get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            String entry = prefs.getString(KEY, Integer.toString(0));
            return Integer.valueOf(entry);
        }

        public static void set(Context context, int source) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY, Integer.toString(source));
            editor.apply();
        }
    }

    public static class AudioStorage {
        final static String KEY = "pref_personalization_audio_storage";

        /**
         * Reports false until set(context, true) has been saved.
         */
        public static boolean useSdCard(final Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getBoolean(KEY, false);
        }

        public static void set(Context context, boolean useSDCard) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY, useSDCard);
            editor.apply();
        }
    }

    public static class BufferLength {
        final static String KEY = "pref_snapshot_buffer_length";
        /**
         * The stored number is multiplied by 1000 on read, so a stored "15" yields 15000. A value
         * that fails to parse also yields 15000, and a missing key falls back to the resource
         * default string.
         */
        public static long get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            String value = prefs.getString(KEY, context.getResources().getString(R.string.pref_snapshot_buffer_length_default));
            try {
                return Long.parseLong(value) * 1000;
            } catch (NumberFormatException e) {
                return 15 * 1000;
            }
        }

        /**
         * Writes value unscaled while get multiplies by 1000, so set(context, 30) reads back as
         * 30000.
         */
        public static void set(final Context context, final long value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putString(KEY, Long.toString(value));
            editor.apply();
        }

        /**
         * Saves the first entry of the buffer-values array resource, parsed as a long, in the same
         * unscaled form that set expects.
         */
        public static void saveToMinimum(Context context) {
            String [] array = context.getResources().getStringArray(R.array.pref_snapshot_buffer_entries_values);
            long value = Long.valueOf(array[0]);
            set(context, value);
        }
    }

    public static class EncodeAudioLive {
        final static String KEY = "pref_snapshot_encode_live";

        public static boolean shouldEncodeLive(final Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getBoolean(KEY, false);
        }

        public static void setShouldEncodeLive(Context context, boolean value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY, value);
            editor.apply();
        }
    }

    public static class KeepWavFiles {
        final static String KEY = "pref_snapshot_keep_wav";

        public static boolean shouldKeepWavFiles(Context context) {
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

    public static class Mp3Quality {
        static final String KEY = "pref_snapshot_mp3_quality";

        public static int get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            // Stored as a long with a default of 6 and narrowed to int on read; set widens its int
            // argument back to a long.
            return (int) prefs.getLong(KEY, 6);
        }

        public static void set(Context context, int value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putLong(KEY, value);
            editor.apply();
        }
    }

    public static class ShouldCoalesce {
        public static final String KEY = "pref_highlight_should_coalesce";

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

    public static class AsrAll {
        public static final String KEY = "pref_highlight_asr_all";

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

    public static class AsrOnlyOnWifi {
        public static final String KEY = "pref_highlight_asr_only_on_wifi";

        public static boolean get(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            return prefs.getBoolean(KEY, false);
        }

        /**
         * Returns true whenever the wifi-only flag is off, without checking the network. With the
         * flag on, recognition is allowed only when an active network exists and its type is WIFI
         * or ETHERNET; no active network, or any other type such as mobile, gives false.
         */
        public static boolean okToAsr(Context context) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            boolean wifiOnly = prefs.getBoolean(KEY, false);
            if (!wifiOnly) return true; // don't care

            // getActiveNetworkInfo returns null when no network is active, which is why the null
            // check below is needed.
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();

            if (networkInfo == null) {
                return false;
            }

            int type = networkInfo.getType();
            if (type != ConnectivityManager.TYPE_WIFI &&
                    type != ConnectivityManager.TYPE_ETHERNET) {
                return false;
            }

            return true;
        }

        public static void set(Context context, boolean value) {
            Preferences prefs = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY, value);
            editor.apply();
        }
    }

    public static class RealTimeASR {
        public static final String KEY = "pref_highlight_asr_realtime";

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

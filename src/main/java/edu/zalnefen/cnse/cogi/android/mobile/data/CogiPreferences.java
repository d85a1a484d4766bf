/*
 * Collects the app's settings and saved state in small static accessor classes, grouped into
 * nested interfaces by area: calls, highlights, personalization, app state, social prompts, demo
 * switches, sync, promotions and features. Each accessor reads or writes one key. ShouldCoalesce
 * and UsersInfoLastUpdated use the store from getPreferences; every other accessor goes through
 * getDefaultSharedPreferencesMultiProcess, so a key must be read from the same store it was
 * written to. Reads supply a fallback when the key is absent, and several values are kept as
 * strings and parsed on every read. Writes to the shared-preferences store use commit, which
 * writes synchronously.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cogi.mobile.R;

import edu.zalnefen.ssg.android.utils.prefs.Preferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains the logic of how each preference is saved. We use sharedpreferences for most.
 */
public abstract class CogiPreferences {
	
	/**
	 * Get default SharedPreferences, opened with MODE_MULTI_PROCESS on API 11+
	 */
	@SuppressWarnings("deprecation")
	static SharedPreferences getDefaultSharedPreferencesMultiProcess(Context context) {
		// From Honeycomb on, this opens the file under the same name the default preference
		// manager uses (package name plus "_preferences"), so both branches reach one store. The
		// multi-process flag makes each call reload the file if another process changed it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		} else {
			// The multi-process flag does not exist before Honeycomb, so the plain default store
			// is returned.
			return PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

	/**
	 * Get the Preferences object backed by the app's ".prefs" store.
	 */
	static edu.zalnefen.ssg.android.utils.prefs.Preferences getPreferences(Context context) {
		// A new wrapper is built on every call. The name passed here differs from the default file
		// name used above, so keys kept here are not visible through
		// getDefaultSharedPreferencesMultiProcess.
		return new Preferences(context, "com.cogi.mobile.prefs", context.getPackageName() + ".prefs");
	}

	/**
	 * Values used for call preferences. If we don't care much about keeping them organized but just
	 * want to get the value, they can be put here
	 */
	public interface Call {
		
		/**
		 * Stores the outgoing-call choice as the name of a Value constant under KEY.
		 */
		public class Outgoing {
			public static final String KEY = "pref_call_outgoing";

			public enum Value {
				COGI,
				NONE,
				ASK
			}
			
			/**
			 * Resolves the stored text in three steps: an exact, case-sensitive match on a
			 * constant name, then the resource default, then ASK. For example, a stored "cogi" in
			 * lower case matches nothing, so the resource default is tried next; ASK is returned
			 * only if that resource string is not a constant name either.
			 */
			public static Value get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				String strVal = prefs.getString(KEY, context.getResources().getString(R.string.pref_call_outgoing_default));
				
				// This loop covers the usual case, including a missing key, because the resource
				// default is the fallback passed to getString.
				for (Value value : Value.values()) {
					if (value.name().equals(strVal)) {
						return value;
					}
				}
				
				// Reached only when the key holds text that is not a constant name. The resource
				// default is read again so that the unmatched stored value is ignored.
				strVal = context.getResources().getString(R.string.pref_call_outgoing_default);
				
				for (Value value : Value.values()) {
					if (value.name().equals(strVal)) {
						return value;
					}
				}
				
				return Value.ASK;
			}
			
			/**
			 * Writes value.toString(). The enum does not override it, so this equals name() and
			 * get reads it back as the same constant. A null value throws before anything is
			 * written.
			 */
			public static void save(Context context, Value value) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY, value.toString());
				editor.commit();
			}
		}
		
		/**
		 * Uses the same storage scheme and lookup order as Outgoing, under its own key and
		 * resource default.
		 */
		public class Incoming {
			public static final String KEY = "pref_call_incoming";

			public enum Value {
				COGI,
				NONE,
				ASK
			}
			
			/**
			 * Falls back first to R.string.pref_call_incoming_default, then to ASK when neither
			 * the stored text nor the default names a constant.
			 */
			public static Value get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				String strVal = prefs.getString(KEY, context.getResources().getString(R.string.pref_call_incoming_default));
				
				for (Value value : Value.values()) {
					if (value.name().equals(strVal)) {
						return value;
					}
				}
				
				strVal = context.getResources().getString(R.string.pref_call_incoming_default);
				
				for (Value value : Value.values()) {
					if (value.name().equals(strVal)) {
						return value;
					}
				}
				
				return Value.ASK;
			}
			
			/**
			 * Stores the constant's name, which get matches exactly on the next read.
			 */
			public static void save(Context context, Value value) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY, value.toString());
				editor.commit();
			}
		}
		
		/**
		 * Stores a choice among RETURN, PHONE and ASK, resolved the same way as the other call
		 * choices.
		 */
		public class CogiManaged {
			public static final String KEY = "pref_call_cogi";
			
			public enum Value {
				RETURN,
				PHONE,
				ASK
			}
			
			/**
			 * ASK is the last resort here too, used only when neither the stored text nor
			 * R.string.pref_call_cogi_default names a constant.
			 */
			public static Value get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				String strVal = prefs.getString(KEY, context.getResources().getString(R.string.pref_call_cogi_default));
				
				for (Value value : Value.values()) {
					if (value.name().equals(strVal)) {
						return value;
					}
				}
				
				strVal = context.getResources().getString(R.string.pref_call_cogi_default);
				
				for (Value value : Value.values()) {
					if (value.name().equals(strVal)) {
						return value;
					}
				}
				
				return Value.ASK;
			}
			
			public static void save(Context context, Value value) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY, value.toString());
				editor.commit();
			}
		}
		
		public class LastDialed {
			public static final String KEY = "pref_last_dialed";

			/**
			 * Returns the empty string, not null, when nothing has been saved.
			 */
			public static String get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				return prefs.getString(KEY, "");
			}
			
			/**
			 * Passing null to putString removes the key from SharedPreferences, after which get
			 * returns the empty string again.
			 */
			public static void save(Context context, String value) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY, value);
				editor.commit();
			}
		}
		

	}
	
	/**
	 * Values used for highlight save preferences. If we don't care much about keeping them organized but just
	 * want to get the value, they can be put here
	 */
	public interface Highlight {
		/**
		 * Audio source used for recording, stored as a string
		 */
		class AudioSource {
			/**
			 * The value is kept as a decimal string, not as an int, so it must be written as a
			 * string.
			 */
			public static final String KEY = "pref_personalization_audio_source";
			public static int get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Without a stored value, the platform's default audio source constant is turned
				// into a string and parsed back. Stored text that is not a decimal integer throws
				// NumberFormatException here, since nothing catches it.
				return Integer.parseInt(prefs.getString(KEY, Integer.toString(MediaRecorder.AudioSource.DEFAULT, 10)), 10);
			}
		}

		/**
		 * If set, audio files are saved to sdcard
		 */
		class AudioStorage {
			public static final String KEY = "pref_personalization_audio_storage";
			public static boolean useSdCard(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false, so the sdcard is used only after the key has been set to
				// true.
				return prefs.getBoolean(KEY, false);
			}
		}

		/**
		 * Length of the audio buffer in milliseconds, stored in seconds
		 */
		class BufferLength {
			/**
			 * The key holds seconds as a decimal string; get converts it to milliseconds.
			 */
			public static final String KEY = "pref_snapshot_buffer_length";

			/**
			 * Multiplies the seconds by 1000, so a stored "30" gives 30000. Text that does not
			 * parse, including an empty string, gives a fixed 15000 rather than the resource
			 * default.
			 */
			public static long get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				String strVal = prefs.getString(KEY, context.getResources().getString(R.string.pref_snapshot_buffer_length_default));
				try {
					return Long.parseLong(strVal) * 1000l;
				} catch (NumberFormatException ex) {
					return 15000l;
				}
			}

			/**
			 * Writes the first element of the values array, so which length this sets depends on
			 * the order of that resource array. An empty array would throw
			 * ArrayIndexOutOfBoundsException before anything is written.
			 */
			public static void saveToMinimum(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				SharedPreferences.Editor editor = prefs.edit();

				String[] values = context.getResources().getStringArray(R.array.pref_snapshot_buffer_entries_values);
				editor.putString(KEY, values[0]);

				editor.commit();
			}
		}

		/**
		 * Whether audio should be encoded live
		 */
		class EncodeAudioLive {
			public static final String KEY = "pref_snapshot_encode_live";

			/**
			 * Returns false until setShouldEncodeLive stores true.
			 */
			public static boolean shouldEncodeLive(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				return prefs.getBoolean(KEY, false);
			}
			
			/**
			 * Save the value if we should encode audio live when saving a snapshot
			 */
			public static void setShouldEncodeLive(Context context, boolean shouldEncodeLive) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, shouldEncodeLive);
				editor.commit();
			}
		}

		/**
		 * If we are processing wav files, whether we should keep those waves
		 */
		class KeepWavFiles {
			public static final String KEY = "pref_snapshot_keep_wav";

			public static boolean shouldKeepWavFiles(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				return prefs.getBoolean(KEY, false);
			}
		}

		/**
		 * Quality of mp3 encoding, defaults to 6
		 */
		class Mp3Quality {
			/**
			 * Stored as an int, unlike the string-encoded numbers elsewhere in this class. Reading
			 * it with getInt would throw ClassCastException if the key held a string.
			 */
			public static final String KEY = "pref_snapshot_mp3_quality";

			public static int get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// There is no range check: whatever int was saved is returned, and 6 only when
				// nothing was saved.
				return prefs.getInt(KEY, 6);
			}

			/**
			 * Save the mp3 quality
			 * @param context
			 * @param quality
			 */
			public static void set(Context context, int quality) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(KEY, quality);
				editor.commit();
			}
		}

		/**
		 * Lives in the getPreferences store, not the default shared preferences, so reading KEY
		 * through the default store would not see what set writes.
		 */
		class ShouldCoalesce {
			public static final String KEY = "pref_highlight_should_coalesce";

			public static boolean get(Context context) {
				Preferences prefs = CogiPreferences.getPreferences(context);
				return prefs.getBoolean(KEY, false);
			}

			/**
			 * Writes through the library editor's apply, not the commit used for the default
			 * store.
			 */
			public static void set(Context context, boolean should) {
				Preferences prefs = CogiPreferences.getPreferences(context);
				Preferences.Editor editor = prefs.edit();

				editor.putBoolean(KEY, should);
				editor.apply();
			}
		}
	}
	
	/**
	 * Values used for personalization preferences. If we don't care much about keeping them organized but just
	 * want to get the value, they can be put here
	 */
	public interface Personalization {

		public class HapticFeedback {
			public static final String KEY = "pref_personalization_haptic";
			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false, and this class has no setter.
				return prefs.getBoolean(KEY, false);
			}
		}
		
		public class NotifyIfStorageLow {
			public static final String KEY = "pref_notify_if_low_storage";
			
			public static boolean getShouldNotifyIfLowStorage(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false, so no low-storage warning is requested until
				// saveNotifyIfLowStorage stores true.
				return prefs.getBoolean(KEY, false);
			}
			
			public static void saveNotifyIfLowStorage(Context context, boolean showWarning) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, showWarning);
				editor.commit();
			}
		}
		
		public class IsFirstUse {
			public static final String KEY = "pref_personalization_is_first_use";
			
			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to true, so a fresh install reads as first use until save stores false.
				return prefs.getBoolean(KEY, true);
			}

			public static void save(Context context, boolean show) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, show);
				editor.commit();
			}
		}
		
		/**
		 * Keeps several yes/no items in one long under KEY, one bit per item.
		 */
		public class FirstUseItemCompleted {
			/**
			 * The flag values are 1, 2, 4 and 8, built as int shifts and widened to long. A new
			 * flag needs its own bit; an int shift by 31 gives a negative value that widens to
			 * many set bits, so higher flags would need a long shift.
			 */
			public static final long FLAG_SNAPSHOT_HELP = (1 << 0);
			public static final long FLAG_SESSION_HELP = (1 << 1);
			public static final long FLAG_NOTEBOOK_HELP = (1 << 2);
			public static final long FLAG_SPLASH = (1 << 3);
			
			public static final String KEY = "pref_personalization_help_shown";
					
			
			/**
			 * A missing key reads as 0, meaning no item has been shown.
			 */
			private static long get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				return prefs.getLong(KEY, 0);
			}
			
			/**
			 * Tests one bit. With status 5 (snapshot and notebook help) and FLAG_SESSION_HELP (2),
			 * 5 & 2 is 0, so the result is false. If several flags are OR'd together, the result
			 * is true when any one of them is set.
			 */
			public static boolean getFirstUseItemShown(Context context, long flag) {
				long status = get(context);
				return 0 != (status & flag);
			}

			/**
			 * Reads the current bits, sets or clears only the given flag, and writes the whole
			 * long back, so the other items keep their state. For status 5, clearing
			 * FLAG_SNAPSHOT_HELP gives 5 & ~1 = 4; setting FLAG_SPLASH after that gives 12.
			 */
			public static void saveFirstUseItemShown(Context context, boolean shown, long flag) {
				long status = get(context);
				if (shown) {
					status |= flag;
				} else {
					status &= ~flag;
				}
				
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(KEY, status);
				editor.commit();
			}
			
			/**
			 * The result depends only on FLAG_SNAPSHOT_HELP; the other bits do not change it.
			 */
			public static boolean getAllFirstUseItemsShown(Context context) {
				long status = get(context);
				return 0 != (status & FLAG_SNAPSHOT_HELP);
			}
			
			/**
			 * Writes 0 rather than removing the key; get reads 0 in both cases, so every flag
			 * reads as not shown.
			 */
			public static void clearAllFirstUseItemsShown(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(KEY, 0);
				editor.commit();
			}
		}
		
		public class NotifyWhenInSession {
			public static final String KEY = "pref_personalization_session_notify";
			
			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				return prefs.getBoolean(KEY, false);
			}
		}
		
		public interface Help {
			public class StartOfSessionHelp {
				public static final String KEY = "pref_personalization_help_startofsession";

				public static boolean shouldShow(Context context) {
					SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
					// Defaults to true, so this help shows until setShouldShow stores false.
					return prefs.getBoolean(KEY, true);
				}

				public static void setShouldShow(Context context, boolean shouldShow) {
					SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(KEY, shouldShow);
					editor.commit();
				}
			}
			
			public class ShowHelp {
				public static final String KEY = "pref_personalization_show_help";
				
				public static boolean get(Context context) {
					SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
					// Defaults to false, and this class has no setter.
					return prefs.getBoolean(KEY, false);
				}
			}
			
		}
	}
	
	// Values used to store information about the state of the app
	public interface State {
		/**
		 * Records the app version code at which the event was marked sent, as a decimal string.
		 */
		public class AnalyticsInstallVersion {
			public static final String KEY = "pref_state_analytics_install_version";
						
			public static boolean hasEventBeenSent(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// The default "-1" makes a missing key read as not sent, and any stored code above
				// 0 reads as sent. Stored text that is not an integer makes parseInt throw
				// NumberFormatException.
				String strVers = prefs.getString(KEY, "-1");
				int vers = Integer.parseInt(strVers);
				return vers > 0;
			}

			/**
			 * If the package lookup fails, nothing is put and the commit writes no change, so
			 * hasEventBeenSent returns what it did before.
			 */
			public static void markEventSent(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				
				try {
					// Looks up this app's own package with no extra flags; only basic fields such
					// as versionCode are needed.
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					editor.putString(KEY, Integer.toString(pInfo.versionCode));
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				editor.commit();
			}
		}
		
		public class AudioMigratedToPrivate {
			public static final String KEY = "pref_state_audio_private_2b";
						
			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false, so the migration counts as pending until set stores true.
				return prefs.getBoolean(KEY, false);
			}
			
			public static void set(Context context, boolean hasBeenMigrated) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, hasBeenMigrated);
				editor.commit();
			}
		}
		
		public class WaveformsMigratedToPrivate {
			public static final String KEY = "pref_state_waveforms_private_2b";
						
			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false, so the migration counts as pending until set stores true.
				return prefs.getBoolean(KEY, false);
			}
			
			public static void set(Context context, boolean hasBeenMigrated) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, hasBeenMigrated);
				editor.commit();
			}
		}
		
		public class AudioTitlesMigrated {
			public static final String KEY = "pref_state_audio_titles_migrated";
						
			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false, so the migration counts as pending until set stores true.
				return prefs.getBoolean(KEY, false);
			}
			
			public static void set(Context context, boolean hasBeenMigrated) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, hasBeenMigrated);
				editor.commit();
			}
		}
		
		public class PhoneOnboarding {
			public static final String KEY = "pref_state_phone_onboarding";
						
			public static boolean hasSeen(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false, so the onboarding reads as unseen until setHasSeen stores
				// true.
				return prefs.getBoolean(KEY, false);
			}
			
			public static void setHasSeen(Context context, boolean hasSeen) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, hasSeen);
				editor.commit();
			}
		}
		
		public class CloudOnboarding {
			public static final String KEY = "pref_state_cloud_onboarding";
						
			public static boolean hasSeen(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false, so the onboarding reads as unseen until setHasSeen stores
				// true.
				return prefs.getBoolean(KEY, false);
			}
			
			public static void setHasSeen(Context context, boolean hasSeen) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, hasSeen);
				editor.commit();
			}
		}

		public class OutOfStorageNotification {
			/**
			 * Holds the dismissal time in epoch milliseconds, as a decimal string.
			 */
			public static final String KEY = "pref_state_out_of_storage_notification";
			/**
			 * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, computed in long.
			 */
			public static final long TIMEOUT = 1000l * 60l * 60l * 24l * 1;
			
			/**
			 * If the notification was dismissed at time T and checked one hour later, 3,600,000 <
			 * 86,400,000 gives true; checked 25 hours later, the result is false. With the default
			 * "0", now minus 0 is far more than a day, so a notification never dismissed reads as
			 * not recently dismissed. A stored time in the future gives a negative gap and so
			 * true.
			 */
			public static boolean isRecentlyDismissed(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				String prop = prefs.getString(KEY, "0");
				long time = Long.parseLong(prop);
				return System.currentTimeMillis() - time < TIMEOUT;
			}
			
			/**
			 * The time should be epoch milliseconds, matching the System.currentTimeMillis() that
			 * isRecentlyDismissed compares against.
			 */
			public static void setIsDismissed(Context context, long time) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY, Long.toString(time));
				editor.commit();
			}
		}

		/**
		 * Uses the same scheme as OutOfStorageNotification under its own key, so dismissing one
		 * notification does not quiet the other.
		 */
		public class StorageWarningNotification {
			public static final String KEY = "pref_state_storage_warning_notification";
			public static final long TIMEOUT = 1000l * 60l * 60l * 24l * 1;

			public static boolean isRecentlyDismissed(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				String prop = prefs.getString(KEY, "0");
				long time = Long.parseLong(prop);
				return System.currentTimeMillis() - time < TIMEOUT;
			}

			public static void setIsDismissed(Context context, long time) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY, Long.toString(time));
				editor.commit();
			}
		}
		
		/**
		 * Store the name of the current user
		 */
		public class CurrentUser {
			public static final String KEY = "pref_state_current_user";
			
			public static String get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Returns null when no user has been saved.
				return prefs.getString(KEY, null);
			}
			
			/**
			 * Saving null removes the key, so get returns null again afterwards.
			 */
			public static void save(Context context, String username) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY, username);
				editor.commit();
			}			
		}
		
		/**
		 * Store the most recent version of the app that has been opened.  Used so we can tell the 
		 * first time a user launches the app after an update
		 */
		public class LastAppVersion {
			public static final String KEY = "pref_state_last_version";
			
			public static String get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Returns null when no version has been saved, and isBefore treats that as older
				// than any version.
				return prefs.getString(KEY, null);
			}
			
			public static void save(Context context, String version) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY, version);
				editor.commit();
			}
			
			/**
			 * Saves versionName, not versionCode, so the dotted parsing in isBefore applies to it.
			 * If the package lookup fails, nothing is saved.
			 */
			public static void saveToCurrent(Context context) {
				try {
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					LastAppVersion.save(context, pInfo.versionName);
				} catch (PackageManager.NameNotFoundException e) {
				}
			}

			/**
			 * Checks if the last version of the app saved to preferences is before checkVersion.
			 * Versions are compared as major.minor.release, ignoring anything after a '-' in the release.
			 * @param checkVersion version to see if latest is before
			 * @param context context on which to run
			 * @return true if the last version is before checkVersion, or if either version is
			 * missing, not formatted properly or not numeric; false otherwise
			 */
			public static boolean isBefore(String checkVersion, Context context) {
				// Only the saved version is checked for empty or null; checkVersion must not be
				// null, because split is called on it.
				String lastVersion = get(context);

				if (TextUtils.isEmpty(lastVersion)) {
					return true;
				}

				// split drops trailing empty strings, so "2.4." gives two parts and counts as
				// malformed.
				String[] splitLastVersion = lastVersion.split("\\.");
				if (splitLastVersion.length != 3) {
					return true;
				}

				String[] splitCheckVersion = checkVersion.split("\\.");
				if (splitCheckVersion.length != 3) {
					return true;
				}

				// Major, then minor, then release decide the result, and each part matters only
				// when every earlier part is equal. For example, last "2.3.9" against "2.4.0"
				// returns true at the minor step, and last "3.0.0" against "2.9.9" returns false
				// at the major step.
				try {
					int lastMajor = Integer.parseInt(splitLastVersion[0]);
					int checkMajor = Integer.parseInt(splitCheckVersion[0]);

					if (lastMajor < checkMajor) {
						return true;
					} else if (lastMajor > checkMajor) {
						return false;
					}

					int lastMinor = Integer.parseInt(splitLastVersion[1]);
					int checkMinor = Integer.parseInt(splitCheckVersion[1]);

					if (lastMinor < checkMinor) {
						return true;
					} else if (lastMinor > checkMinor) {
						return false;
					}

					// Only the text before the first '-' of the release part is compared, so
					// "2.4.5-beta" against "2.4.5" compares 5 with 5.
					String[] splitLastRelease = splitLastVersion[2].split("-");
					String[] splitCheckRelease = splitCheckVersion[2].split("-");

					int lastRelease = Integer.parseInt(splitLastRelease[0]);
					int checkRelease = Integer.parseInt(splitCheckRelease[0]);

					// Equal versions return false, so no version is before itself.
					if (lastRelease < checkRelease) {
						return true;
					} else {
						return false;
					}
				} catch (NumberFormatException ex) {
					// A non-numeric part such as the "x" in "2.x.1" ends up here and returns true.
					return true;
				}
			}

			/**
			 * @return true if the last saved version is the current version name of the app.
			 * False if it is not, or version info is not known
			 */
			public static boolean isCurrentVersion(Context context) {
				try {
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					// Compares versionName with the saved text. With nothing saved, equals(null)
					// is false, and a failed lookup also gives false.
					return pInfo.versionName.equals(LastAppVersion.get(context));
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				return false;
			}

		}

		/**
		 * Store the most recent version of the tutorial shown, reshow on an update
		 */
		public class TutorialVersionShown {
			public static final String KEY = "pref_state_tutorial_version_shown";

			/**
			 * Raising this number makes shouldShow true again for anyone whose stored version is
			 * lower.
			 */
			public static final int CURRENT_TUTORIAL_VERSION = 3;

			/**
			 * Returns true when nothing is stored, when the stored text is not an integer, or when
			 * it is below CURRENT_TUTORIAL_VERSION. With 3 as the current version, a stored "2"
			 * gives true and "3" gives false.
			 */
			public static boolean shouldShow(Context context) {
				String lastVersionShown = get(context);
				if (lastVersionShown != null) {
					try {
						int version = Integer.parseInt(lastVersionShown);
						return version < CURRENT_TUTORIAL_VERSION;
					} catch (NumberFormatException ex) {}
				}

				return true;
			}

			/**
			 * @return get the last tutorial version shown, or -1 if it has never been shown
			 */
			public static int lastVersionShown(Context context) {
				// A missing key gives -1, but stored text that does not parse gives 1, so callers
				// can tell a tutorial never shown from an unreadable record.
				String lastVersionShown = get(context);
				if (lastVersionShown != null) {
					try {
						return Integer.parseInt(lastVersionShown);
					} catch (NumberFormatException ex) {}
					return 1;
				} else {
					return -1;
				}
			}

			private static String get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				return prefs.getString(KEY, null);
			}

			/**
			 * Writes CURRENT_TUTORIAL_VERSION as a decimal string, so shouldShow returns false
			 * until that constant is raised.
			 */
			public static void markShown(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY, Integer.toString(CURRENT_TUTORIAL_VERSION));
				editor.commit();
			}
		}
	}
	
	// values used for social media prompts
	public interface SocialMedia {
		public class Twitter {
			public static final String KEY = "pref_twitter_isfollowed";
			
			public static boolean isTwitterFollowed(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false until saveTwitterIsFollowed stores true.
				return prefs.getBoolean(KEY, false);
			}

			public static void saveTwitterIsFollowed(Context context, boolean isFollowed) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, isFollowed);
				editor.commit();
			}
		}
		
		public class Facebook {
			public static final String KEY = "pref_facebook_isliked";
			
			public static boolean isFBLiked(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false until saveFBLiked stores true.
				return prefs.getBoolean(KEY, false);
			}

			public static void saveFBLiked(Context context, boolean isFBLiked) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, isFBLiked);
				editor.commit();
			}
		}
		
		public class Notification {
			/**
			 * Holds the app version code current when the social notification was dismissed, as a
			 * decimal string.
			 */
			public static final String KEY = "pref_social_notification_dismissed_version_code";
			
			/**
			 * True while the stored code is at least the installed code, so the notification stays
			 * dismissed for that version and comes back once an update raises versionCode. For
			 * example, dismissed at code 40 with code 41 installed gives 40 >= 41, which is false.
			 * The default "0" reads as not dismissed, and a failed lookup also returns false.
			 */
			public static boolean isRecentlyDismissed(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				
				// parseInt sits outside the try, which catches only the package lookup failure, so
				// stored text that is not an integer throws from this line.
				int versionCode = Integer.parseInt(prefs.getString(KEY, "0"));
				try {
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

					return versionCode >= pInfo.versionCode;
				} catch (PackageManager.NameNotFoundException ex) {	
				}
				
				return false;
			}
			
			/**
			 * If the package lookup fails, nothing is written.
			 */
			public static void setIsDismissed(Context context) {
				try {
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(KEY, Integer.toString(pInfo.versionCode));
					editor.commit();
				} catch (PackageManager.NameNotFoundException ex) {	
				}
			}
		}
	}
	
	// values used for demo/testing preferences
	public interface Demo {
		public class Agc {
			public static final String KEY = "pref_demo_agc";
			/**
			 * Each demo switch in this group defaults to false and has no setter in this class.
			 */
			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				return prefs.getBoolean(KEY, false);
			}
		}
		
		public class BufAudioNotification {
			public static final String KEY = "pref_demo_audio_buf_notification";
			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				return prefs.getBoolean(KEY, false);
			}
		}
		
		public class SampleTranscription {
			public static final String KEY = "pref_demo_sample_transcription";
			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				return prefs.getBoolean(KEY, false);
			}
		}
		
		public class DemoMode {
			public static final String KEY = "pref_demo_mode";
			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				return prefs.getBoolean(KEY, false);
			}
		}		
	}

	// values relating to synchronization
	public interface Synchronization {
		public class CloudServer {
			/**
			 * Holds the cloud server address as a full URL string.
			 */
			public static final String KEY = "pref_sync_cloud_server";

			/**
			 * Maps a cloud server host to the host of its web app. It is filled once in the static
			 * block and only read after that; two server hosts map to the same web host.
			 */
			private static Map<String, String> webHosts = new HashMap<String, String>();

			static {
				webHosts.put("cloud.webapp.example", "webapp.example");
				webHosts.put("vapor.webapp.example", "alpha.webapp.example");
				webHosts.put("alpha.webapp.example", "alpha.webapp.example");
			}

			public static String get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Falls back to R.string.pref_sync_cloud_server_default when nothing is stored.
				return prefs.getString(KEY, context.getString(R.string.pref_sync_cloud_server_default));
			}

			public static String getWebAppUrl(Context context) {
				// Returned unchanged when the stored server text is not a valid URL.
				String webAppUrl = "https://webapp.example/#/";

				try {
					// map the cloud server host to its web app host; unknown hosts keep their
					// own host on port 9000
					URL cloudUrl = new URL(get(context));
					String host = cloudUrl.getHost();

					String webAppHost = webHosts.get(host);
					int port = cloudUrl.getPort();
					if (webAppHost == null) {
						port = 9000;
						webAppHost = host;
					}

					URL webUrl = new URL(cloudUrl.getProtocol(), webAppHost, port, "#/");
					webAppUrl = webUrl.toString();
				} catch (MalformedURLException e) {
				}

				return webAppUrl;
			}
		}
		
		public class ClientId {
			public static final String KEY = "pref_sync_client_id";

			public static String get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Returns null when no client id has been saved; saving null removes the key.
				return prefs.getString(KEY, null);
			}

			public static void set(Context context, String clientId) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY, clientId);

				editor.commit();
			}
		}
		
		public class CloudSyncAllowed {
			public static final String KEY = "pref_sync_cloud_allowed";
			
			public static boolean isAllowed(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false, so sync is not allowed until setIsAllowed stores true.
				return prefs.getBoolean(KEY, false);				
			}
			
			public static void setIsAllowed(Context context, boolean isAllowed) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, isAllowed);

				editor.commit();
			}
		}

		/**
		 * Tracks when permission to sync was last requested, separately for the in-app prompt and
		 * the notification. Each time is kept as epoch milliseconds in a decimal string.
		 */
		public class CloudSyncAllowedRequest {
			public static final String KEY_IN_APP = "pref_sync_cloud_allowed_request";
			public static final String KEY_NOTIFICATION = "pref_sync_cloud_allow_request_notification";
			/**
			 * One day, 86,400,000 ms. The product is computed in int and fits, since an int holds
			 * values up to about 2.1 billion.
			 */
			public static final long MIN_TIME_BETWEEN_REQUESTS = 1000 * 60 * 60 * 24;

			public static long getTimeInAppRequest(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Missing or unparsable text gives 0, which means never asked.
				String strVal = prefs.getString(KEY_IN_APP, "0");
				long time = 0;
				try {
					time = Long.parseLong(strVal);
				} catch (NumberFormatException ex) {
				}
				return time;
			}

			public static long getTimeNotification(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Missing or unparsable text gives 0, which means never asked.
				String strVal = prefs.getString(KEY_NOTIFICATION, "0");
				long time = 0;
				try {
					time = Long.parseLong(strVal);
				} catch (NumberFormatException ex) {
				}
				return time;
			}

			/**
			 * The time should use the same clock as the currentTime later passed to
			 * hasBeenLongEnough.
			 */
			public static void setTimeInAppRequest(Context context, long time) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY_IN_APP, Long.toString(time));

				editor.commit();
			}

			public static void setTimeNotification(Context context, long time) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY_NOTIFICATION, Long.toString(time));

				editor.commit();
			}

			/**
			 * Picks the timestamp for the chosen channel and requires strictly more than one day
			 * since then. With prevTime 0, any current clock time passes; with prevTime exactly
			 * 86,400,000 ms before currentTime, the result is false.
			 */
			public static boolean hasBeenLongEnough(Context context, long currentTime, boolean inApp) {
				long prevTime;
				if (inApp) {
					prevTime = getTimeInAppRequest(context);
				} else {
					prevTime = getTimeNotification(context);
				}

				return currentTime - prevTime > MIN_TIME_BETWEEN_REQUESTS;
			}
		}
		
		public class ResetSync {
			public static final String KEY = "pref_sync_cloud_reset";
			
			public static boolean shouldReset(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false, so no reset is pending until setShouldReset stores true.
				return prefs.getBoolean(KEY, false);				
			}
			
			public static void setShouldReset(Context context, boolean shouldReset) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, shouldReset);

				editor.commit();
			}
		}
		
		public class RegenerateWaveformVectors {
			public static final String KEY = "pref_sync_cloud_regenerate_waveforms";
			
			public static boolean shouldRegenerate(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to true, unlike most flags here, so regeneration is requested until
				// setShouldRegenerate stores false.
				return prefs.getBoolean(KEY, true);				
			}
			
			/**
			 * The shouldReset argument is stored as the regenerate flag under KEY.
			 */
			public static void setShouldRegenerate(Context context, boolean shouldReset) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, shouldReset);

				editor.commit();
			}
		}
		
		public class WifiOnly {
			public static final String KEY = "pref_sync_wifi";

			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				return prefs.getBoolean(KEY, false);
			}

			public static void set(Context context, boolean isWifiOnly) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(KEY, isWifiOnly);

				editor.commit();
			}

			/**
			 * true if sync is set to wifi only and wifi is not connected
			 */
			public static boolean wifiDisabledWifiSyncOnly(Context context) {
				boolean isWifiOnly = get(context);
				// When the setting is off, the method returns false without querying connectivity.
				if (isWifiOnly) { // only want wifi, check if we have wifi
					// Asks for the Wi-Fi network's info specifically; the method returns true only
					// when the setting is on and that network reports it is not connected.
					ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

					if (!mWifi.isConnected()) {
						return true;
					}
				}

				return false;
			}
		}
		/**
		 * Lives in the getPreferences store, like ShouldCoalesce; a stored 0 means the info has
		 * never been updated.
		 */
		public class UsersInfoLastUpdated {
			public static final String KEY = "pref_users_info_last_updated";

			public static long get(Context context) {
				Preferences prefs = CogiPreferences.getPreferences(context);
				return prefs.getLong(KEY, 0);
			}

			/**
			 * Stamps the current epoch milliseconds, so get can be compared with
			 * System.currentTimeMillis() to measure how long ago the last update was.
			 */
			public static void updatedNow(Context context) {
				Preferences prefs = CogiPreferences.getPreferences(context);
				Preferences.Editor editor = prefs.edit();

				editor.putLong(KEY, System.currentTimeMillis());
				editor.apply();
			}
		}
	}

	public interface Promotions {
		public class ImportExploreCogiPromotionalSession {
			public static final String KEY = "pref_import_explorecogi_promotional_session_2";

			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to true, so the promotional session counts as wanted until save stores
				// false.
				return prefs.getBoolean(KEY, true);
			}
			
			public static void save(Context context, boolean shouldAdd) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				SharedPreferences.Editor editor = prefs.edit();
				
				editor.putBoolean(KEY, shouldAdd);
				editor.commit();
			}
		}
	}

	public interface Features {
		public class RequireCogiUser {
			public static final String KEY = "pref_features_require_cogi_user";

			public static boolean get(Context context) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				// Defaults to false, so no user is required until save stores true.
				return prefs.getBoolean(KEY, false);
			}

			public static void save(Context context, boolean requiresUser) {
				SharedPreferences prefs = CogiPreferences.getDefaultSharedPreferencesMultiProcess(context);
				SharedPreferences.Editor editor = prefs.edit();

				editor.putBoolean(KEY, requiresUser);
				editor.commit();
			}
		}
	}

}

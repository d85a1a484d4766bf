package edu.zalnefen.cnse.cogi.android.mobile.analytics;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

public class GoogleAnalytics {
	
	public static final String LOG_TAG = "GoogleAnalytics";
	
	public static enum AnalyticsCategory {
		/**
		 * Google Analytics Session Category
		 */
		SESSION,
		/**
		 * Google Analytics Note Category
		 */
		NOTE,
		/**
		 * Google Analytics Application Category
		 */
		APP,
		/**
		 * Google Analytics Exception Category
		 */
		EXCEPTION,
		/**
		 * Google Analytics Marketing Category
		 */
		MARKETING
	}
	
	public static enum AnalyticsAction {
		/**
		 * Start session action
		 */
		START_SESSION,
		/**
		 * End session action
		 */
		END_SESSION,
		/**
		 * Action to record a new text note
		 */
		NEW_TEXT_NOTE,
		/**
		 * Action to record a new audio note
		 */
		NEW_AUDIO_NOTE,
		/**
		 * Action to record a new video note
		 */
		NEW_VIDEO_NOTE,
		/**
		 * Action to record a new image note
		 */
		NEW_IMAGE_NOTE,
		/**
		 * Action to record a new note
		 */
		NEW_NOTE,
		/**
		 * Action to track installation
		 */
		NEW_INSTALL,
		/**
		 * Action to track when an audio note ended
		 */
		END_AUDIO_NOTE,
		/**
		 * Tracking field for a crash during highlighting
		 */
		APP_CRASH_DURING_HIGHLIGHT,
		/**
		 * Action to track a Phone Call
		 */
		START_CALL,
		/**
		 * Action to track the end of a Phone Call
		 */
		END_CALL,
		/**
		 * Action to register a new user.
		 */
		REGISTER_USER,
		/**
		 * Action to subscribe a new user.
		 */
		SUBSCRIBE_PAYMENT,
		/**
		 * Order a transcript Action
		 */
		ORDER_TRANSCRIPT,
		/**
		 * Facebook Like event
		 */
		FACEBOOK_LIKE,
		/**
		 * Twitter follower event
		 */
		TWITTER_FOLLOW,
		/**
		 * Send feedback event
		 */
		SEND_FEEDBACK,
		/**
		 * Action to login.
		 */
		LOG_IN,
		/**
		 * Action to logout.
		 */
		LOG_OUT,
		/**
		 * Action to delete audio note
		 */
		DELETE_AUDIO_NOTE,
		/**
		 * Action to delete image note
		 */
		DELETE_IMAGE_NOTE,
		/**
		 * Action to create caller tags
		 */
		CREATE_CONTACT_TAGS,
		/**
		 * Action to delete caller tags
		 */
		DELETE_CONTACT_TAGS,
		/**
		 * Action to delete text tags
		 */
		DELETE_TEXT_TAGS,
		/**
		 * Action to create a new text tag
		 */
		CREATE_TEXT_TAGS,
		/**
		 * Action to change session title
		 */
		CHANGE_SESSION_TITLE,
		/**
		 * Action to delete a session
		 */
		DELETE_SESSION,
		/**
		 * Action to play all in a session
		 */
		PLAY_ALL,
		/**
		 * Action to play an individual note
		 */
		PLAY_SINGLE_NOTE,
		/**
		 * Action to update the highlight text
		 */
		UPDATE_HIGHLIGHT_TEXT,
		/**
		 * Action to share a session
		 */
		SHARE_SESSION,
		/**
		 * Action to export an audio note
		 */
		EXPORT_AUDIO_NOTE,
		/**
		 * Action to export an image note
		 */
		EXPORT_IMAGE_NOTE,
		/**
		 * Action to record a phone call duration
		 */
		END_CALL_DURATION,
		/**
		 * Action to track when the app is in an unmanaged phone call
		 */
		IN_UNMANAGED_CALL,
		/**
		 * Action to track when a call is joined
		 */
		JOIN_CALL,
		/**
		 * Tracking field for when a user watches a video note
		 */
		PLAY_VIDEO
	}
	
	/**
	 * These strings are the parameter keys passed to the set calls below, so changing one moves
	 * the value to a different field.
	 */
	interface AnalyticsCustomDimension {
		/**
		 * Google Analytics custom tracking dimension for user type
		 */
		String USERTYPE = "1";
		/**
		 * Google Analytics custom tracking dimension for backup time in seconds
		 */
		String BACKUP_DURATION = "2";
	}
	
	/**
	 * Every call casts the application context to CogiApplication, so this class only works inside
	 * that application; any other Application subclass throws ClassCastException here.
	 */
	private static Tracker getGATracker(Context context) {
		// Obtain the shared Tracker instance.
		CogiApplication application = (CogiApplication) context.getApplicationContext();
	
		return application.getTracker();
	}

	/**
	 * Sends the screen that is being viewed.
	 * 
	 * @param context
	 * @param screenName Name of the screen
	 */
	public static void sendTrackerWithScreen(Context context, String screenName) {
		/**
		 * GA Tracking
		 */
		Tracker t = getGATracker(context);
		
		// The screen name is set on the shared Tracker, not on this hit, so it stays attached to
		// every later hit sent through that Tracker until another screen is sent.
		t.setScreenName(screenName);
		
		t.send(new HitBuilders.ScreenViewBuilder().build());
		// The debug line is written only when LOG_TAG is loggable at level 3; the hit above is
		// sent either way.
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "GA: " + screenName);
		}
	}
	
	/**
	 * Sends an event with category and action.  No Label or Value used.
	 * 
	 * @param context
	 * @param category The category this event should be tracked with
	 * @param action The action this event should be tracked with
	 */
	public static void sendTrackerWithoutLabel(Context context, AnalyticsCategory category, AnalyticsAction action) {
		/**
		 * GA Tracking
		 */
		Tracker t = getGATracker(context);
		// Category and action are the enum constant names, since neither enum overrides toString,
		// so renaming a constant changes the string reported for all future events.
		t.send(new HitBuilders.EventBuilder()
	     .setCategory(category.toString())
	     .setAction(action.toString())
	     .build());
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString());
		}
	}

	/**
	 * Sends an event with category, action, and label.  Value is not used.
	 * 
	 * @param context
	 * @param category The category this event should be tracked with
	 * @param action The action this event should be tracked with
	 * @param label The event's label
	 */
	public static void sendTrackerWithLabel(Context context, AnalyticsCategory category, AnalyticsAction action, String label) {
		/**
		 * GA Tracking
		 */
		Tracker t = getGATracker(context);
		t.send(new HitBuilders.EventBuilder()
	     .setCategory(category.toString())
	     .setAction(action.toString())
	     .setLabel(label)
	     .build());
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString() + ", " + label);
		}
	}

	/**
	 * Sends an event with category, action, and value.  Label is not used.
	 * 
	 * @param context
	 * @param category The category this event should be tracked with
	 * @param action The action this event should be tracked with
	 * @param value The event's value.  Used in conjunction with category and action.
	 */
	public static void sendTrackerWithAmount(Context context, AnalyticsCategory category, AnalyticsAction action, long value) {
		/**
		 * GA Tracking
		 */
		Tracker t = getGATracker(context);
		// Value is a long with no label; callers pass counts or durations already in the unit they
		// want reported.
		t.send(new HitBuilders.EventBuilder()
	     .setCategory(category.toString())
	     .setAction(action.toString())
	     .setValue(value)
	     .build());
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString() + ", " + value);
		}
	}
	
	/**
	 * Sends an event with category, action, label, and value.
	 * 
	 * @param context
	 * @param category The category this event should be tracked with
	 * @param action The action this event should be tracked with
	 * @param value The event's value.  Used in conjunction with category and action.
	 * @param label The event's label
	 */
	public static void sendTrackerWithAmountAndLabel(Context context, AnalyticsCategory category, AnalyticsAction action, long value, String label) {
		/**
		 * GA Tracking
		 */
		Tracker t = getGATracker(context);
		t.send(new HitBuilders.EventBuilder()
	     .setCategory(category.toString())
	     .setAction(action.toString())
	     .setLabel(label)
	     .setValue(value)
	     .build());
		// The log prints the label before the value, the reverse of this method's parameter order.
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString() + ", " + label + ", " + value);
		}
	}
	
	/**
	 * Sends an event with category and action.
	 * 
	 * @param context
	 * @param category
	 * @param action
	 */
	public static void sendTracker(Context context, AnalyticsCategory category, AnalyticsAction action) {
		// This sends the same event as sendTrackerWithoutLabel.
		Tracker t = getGATracker(context);
		t.send(new HitBuilders.EventBuilder()
	     .setCategory(category.toString())
	     .setAction(action.toString())
	     .build());
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString());
		}
	}
	
	/**
	 * Sends the GA dimension to let Google know the user type.
	 * 
	 * @param context
	 * @param user A Cogi user to gather information from
	 */
	public static void setUserTypeSubscriptionUUID(Context context, User user) {
		// A null user sends nothing at all.
		if (user != null) {
			Subscription subscription = user.getPrimarySubscription(context);
			// The dimension is sent as an empty string when the user has no primary subscription
			// or the subscription has no offer.
			String userType = "";
			if (subscription != null) {
				Offer offer = subscription.getOffer();
				if (offer != null)
					userType = offer.getUuid();
			}
			Tracker t = getGATracker(context);
			// This event carries only the user type dimension, with no category or action.
			t.send(new HitBuilders.EventBuilder()
			.set(AnalyticsCustomDimension.USERTYPE, userType)
			.build());
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "GA setUserType: " + userType);
			}
		}
	}

	public static void newAnalyticsSession(Context context) {
		Tracker t = getGATracker(context);
		// Resets the user type dimension to an empty string, the same value a user with no offer
		// gets.
		t.send(new HitBuilders.EventBuilder()
		.set(AnalyticsCustomDimension.USERTYPE, "")
		.build());
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "GA: New Session");
		}
	}

	public static void setBackupDuration(Context context, long duration) {
		Tracker t = getGATracker(context);
		// The duration is taken as milliseconds and integer division truncates toward zero, so
		// 2500 gives "2", 999 gives "0" and -1500 gives "-1".
		String durationInSeconds = String.valueOf(duration / 1000);
		t.send(new HitBuilders.EventBuilder()
		.set(AnalyticsCustomDimension.BACKUP_DURATION, durationInSeconds)
		.build());
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "GA backupDuration: " + durationInSeconds);
		}
	}

	public static void logException(Context context, Exception e, boolean fatal) {
		Tracker t = getGATracker(context);
		// The description uses the name of the calling thread, which may differ from the thread
		// that threw e, and a null package list for the parser; unlike the other methods nothing
		// is logged here.
		t.send(new HitBuilders.ExceptionBuilder()
		.setDescription(
				new StandardExceptionParser(context.getApplicationContext(), null).getDescription(Thread.currentThread().getName(), e))
				.setFatal(fatal)
				.build());
	}
}

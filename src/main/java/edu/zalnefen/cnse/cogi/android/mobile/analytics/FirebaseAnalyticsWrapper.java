package edu.zalnefen.cnse.cogi.android.mobile.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

/**
 * Centralized location for logging to Firebase Analytics.
 *
 * The backup duration is sent as a string.
 *
 */
public class FirebaseAnalyticsWrapper {
    /* Log prefix */
    public static final String LOG_TAG = "FirebaseAnalytics";
    /**
     * The static methods below do not read this field. Each one fetches
     * FirebaseAnalytics.getInstance(context) itself.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Log category ID
     */
    public enum AnalyticsCategory {

        /**
         * Session category
         */
        SESSION,

        /**
         * Note category
         */
        NOTE,

        /**
         * Application category
         */
        APP,

        /**
         * Exceptions category
         */
        EXCEPTION,

        /**
         * Marketing events
         */
        MARKETING
    }

    /**
     * Log event action ID
     */
    public enum AnalyticsAction {

        /**
         * Start a new session
         */
        START_SESSION,

        /**
         * End a session
         */
        END_SESSION,

        /**
         * New text note
         */
        NEW_TEXT_NOTE,

        /**
         * New audio note.
         */
        NEW_AUDIO_NOTE,

        /**
         * New video note.
         */
        NEW_VIDEO_NOTE,

        /**
         * New image note.
         */
        NEW_IMAGE_NOTE,

        /**
         * New note
         */
        NEW_NOTE,

        /**
         * App installed.
         */
        NEW_INSTALL,

        /**
         * Audio recording completed.
         */
        END_AUDIO_NOTE,

        /**
         * An app crash occurred during highlighting of text.
         */
        APP_CRASH_DURING_HIGHLIGHT,

        /**
         * Place a new call
         */
        START_CALL,

        /**
         * Finished a call
         */
        END_CALL,

        /**
         * Registered a new user
         */
        REGISTER_USER,

        /**
         * Registered a user payment subscription
         */
        SUBSCRIBE_PAYMENT,

        /**
         * Order a transcript
         */
        ORDER_TRANSCRIPT,

        /**
         * Like on Facebook
         */
        FACEBOOK_LIKE,

        /**
         * Follow on Twitter
         */
        TWITTER_FOLLOW,

        /**
         * User sends feedback
         */
        SEND_FEEDBACK,

        /**
         * User logs in
         */
        LOG_IN,

        /**
         * User logs out
         */
        LOG_OUT,

        /**
         * Deleted an audio note
         */
        DELETE_AUDIO_NOTE,

        /**
         * Deleted an image note
         */
        DELETE_IMAGE_NOTE,

        /**
         * Create contact tags
         */
        CREATE_CONTACT_TAGS,

        /**
         * Delete contact tags
         */
        DELETE_CONTACT_TAGS,

        /**
         * Delete a text note tag
         */
        DELETE_TEXT_TAGS,

        /**
         * Add a text note tag
         */
        CREATE_TEXT_TAGS,

        /**
         * User changes a session title
         */
        CHANGE_SESSION_TITLE,

        /**
         * User deletes a session
         */
        DELETE_SESSION,


        /**
         * User plays all the audio notes
         */
        PLAY_ALL,

        /**
         * User plays a single audio note
         */
        PLAY_SINGLE_NOTE,

        /**
         * User highlights text of a text note
         */
        UPDATE_HIGHLIGHT_TEXT,

        /**
         * User shares a session
         */
        SHARE_SESSION,

        /**
         * User exports an audio note
         */
        EXPORT_AUDIO_NOTE,

        /**
         * User exports an image note
         */
        EXPORT_IMAGE_NOTE,

        /**
         * Sent with the call length in whole seconds as the value, while END_CALL carries the
         * amount in cents.
         */
        END_CALL_DURATION,

        IN_UNMANAGED_CALL,

        JOIN_CALL,

        /**
         * User plays a video note
         */
        PLAY_VIDEO
    }

    /**
     * Custom dimensions
     */
    interface AnalyticsCustomDimension {
        /**
         * Backup duration in seconds.
         */
        final static String BACKUP_DURATION = "b2";

        /**
         * Offer UUID of the user's primary subscription.
         */
        final static String USERTYPE = "u1";
    }

    /**
     * The application context must be a CogiApplication, otherwise the cast throws
     * ClassCastException.
     */
    private static FirebaseAnalytics getFBTracker(Context context) {
        CogiApplication application = (CogiApplication) context.getApplicationContext();
        return application.getTracker();
    }

    /**
     * Sends a tracker to Firebase Analytics
     * @param context
     * @param screenName
     */
    public static void sendTrackerWithScreen(Context context, String screenName) {
        FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(context);

        // The caller must pass an Activity here, because any other Context throws
        // ClassCastException at this cast.
        tracker.setCurrentScreen((Activity) context, screenName, null);

        Bundle bundle = new Bundle();
        // The screen name is also logged as a view-item event, so it shows up as an event as well
        // as a screen.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
        tracker.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GA: " + screenName);
        }
    }

    /**
     * Send a Firebase tracker with a category and action.
     * @param context Current context
     * @param category Category
     * @param action Action
     */
    public static void sendTrackerWithoutLabel(Context context, AnalyticsCategory category,
                                               AnalyticsAction action) {
        FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        // Enum constants are sent by name, so renaming a constant changes the value reported from
        // then on.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category.toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action.toString());
        // This bundle is identical to the one sendTracker builds.
        tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString());
        }
    }

    /**
     * Send a Firebase tracker with a category and action.
     * @param context Current context
     * @param category Category
     * @param action Action
     * @param label Label
     */
    public static void sendTrackerWithLabel(Context context, AnalyticsCategory category,
                                            AnalyticsAction action, final String label) {
        FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category.toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action.toString());
        // A null label is stored in the bundle as null.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString() + ", " +
                    label);
        }
    }

    /**
     * Send a Firebase tracker with category, action and amount.
     * @param context Current context
     * @param category Category
     * @param action Action
     * @param amount Amount in cents
     */
    public static void sendTrackerWithAmount(Context context, AnalyticsCategory category,
                                             AnalyticsAction action, long amount) {
        FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category.toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action.toString());
        // Callers pass cents. For example, Analytics rounds 2.50 to 250 before calling.
        bundle.putLong(FirebaseAnalytics.Param.VALUE, amount);
        tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString() + amount);
        }
    }

    /**
     * Send a Firebase tracker with category, action, amount and label.
     * @param context Current context
     * @param category Category
     * @param action Action
     * @param amount Amount in cents
     * @param label Label
     */
    public static void sendTrackerWithAmountAndLabel(Context context, AnalyticsCategory category,
                                                     AnalyticsAction action, long amount,
                                                     String label) {
        FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category.toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action.toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        // Amount and label travel in the same event. This lets END_CALL and END_CALL_DURATION be
        // split by call type.
        bundle.putLong(FirebaseAnalytics.Param.VALUE, amount);
        tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString() + ", " + label
                    + ", " + amount);
        }
    }

    /**
     * Send a Firebase tracker with category and action.
     * @param context Current context
     * @param category Category
     * @param action Action
     */
    public static void sendTracker(Context context, AnalyticsCategory category,
                                   AnalyticsAction action) {
        FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category.toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action.toString());
        tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString());
        }
    }


    /**
     * Call this to set the user type. Only updates the user type dimension.
     * @param context Current context
     * @param user Current user
     */
    public static void setUserTypeSubscriptionUUID(Context context, User user) {
        /* Only set if user is not null */
        if (user != null) {
            /* Offer UUID of the user's subscription */
            String userType;

            /* Get the user subscription */
            Subscription sub = user.getPrimarySubscription(context);
            // A missing subscription or offer sends an empty string rather than skipping the
            // event. A null user sends nothing at all.
            if (sub != null) {
                /* Get the offer UUID of the subscription */
                Offer offer = sub.getOffer();
                if (offer != null) {
                    /* If offer is not null, use it */
                    userType = offer.getUuid();
                } else {
                    /* Otherwise set to empty string */
                    userType = "";
                }
            } else {
                userType = "";
            }

            /* Send */
            FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            // The dimension key is the only parameter in this event, with no category or action.
            bundle.putString(AnalyticsCustomDimension.USERTYPE, userType);
            tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "GA setUserType: " + userType);
            }
        }
    }


    /**
     * Set the user type to empty string.
     *
     * @param context Current context
     */
    public static void newAnalyticsSession(Context context) {
        /* Send */
        FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // This is the same payload that setUserTypeSubscriptionUUID sends for a user without an
        // offer.
        bundle.putString(AnalyticsCustomDimension.USERTYPE, "");
        tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GA: New Session");
        }
    }

    /**
     * Sets the backup duration in seconds.
     *
     * @param context Current context
     * @param duration Duration in milliseconds
     */
    public static void setBackupDuration(Context context, long duration) {
        // Integer division truncates toward zero, so 1999 ms becomes "1" and -1500 ms becomes
        // "-1".
        String durationAsString = String.valueOf(duration / 1000);

        /* Send */
        FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // The value is sent as a string, as the class comment states.
        bundle.putString(AnalyticsCustomDimension.BACKUP_DURATION, durationAsString);
        tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GA backupDuration: " + durationAsString);
        }
    }

    /**
     * Send an exception to the crash logging service
     */
    public static void logException(Context context, Exception ex, boolean isFatal) {
        // This key is overwritten on each call, so it reflects only the most recent exception. The
        // context parameter is not used.
        FirebaseCrashlytics.getInstance().setCustomKey("isFatal", isFatal);
        // A null ex throws NullPointerException here, after the key above has already been set.
        FirebaseCrashlytics.getInstance().log(ex.toString());
        FirebaseCrashlytics.getInstance().recordException(ex);
    }
}

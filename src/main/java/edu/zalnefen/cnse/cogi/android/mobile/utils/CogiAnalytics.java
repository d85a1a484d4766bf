package edu.zalnefen.cnse.cogi.android.mobile.utils;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

/**
 * Google Analytics Reporting Class
 * <p/>
 * Example:
 * <p/>
 * <code>
 * <p/>
 * CogiAnalytics.sendTracker(this, CogiAnalytics.AnalyticsCategory.SESSION,
 * CogiAnalytics.AnalyticsAction.START_SESSION);
 * <p/>
 * </code>
 */
public class CogiAnalytics {

    /**
     * User Subscription Type. Each type has a distinct set of features that are
     * available to the user.
     */
    public enum UserType {
        ANONYMOUS, FREE, PREMIUM
    }

    ;

    /**
     * Analytics Categories
     */
    public enum AnalyticsCategory {
        /**
         * These names are sent as the event category text, for example "NOTE".
         */
        SESSION, NOTE, APP
    }

    ;

    /**
     * Analytics Actions
     */
    public enum AnalyticsAction {
        /**
         * Constant names are sent as the action string, so renaming or reordering-by-rename
         * changes the reported values.
         */
        START_SESSION,
        END_SESSION,
        NEW_TEXT_NOTE,
        NEW_AUDIO_NOTE,
        NEW_CALL_AUDIO_NOTE,
        NEW_VIDEO_NOTE,
        NEW_IMAGE_NOTE,
        NEW_NOTE,
        NEW_INSTALL,
        END_AUDIO_NOTE,
        END_CALL_AUDIO_NOTE
    }

    ;

    public static final String LOG_TAG = "CogiAnalytics";

    /**
     * Helper function that gives us a Google Analytics
     * {@link com.google.android.gms.analytics.Tracker} object from an existing application context. This is done
     * using the tracker provided by the
     * {@link edu.zalnefen.cnse.cogi.android.mobile.CogiApplication} class
     *
     * @param context A valid context whose application context is an instance of
     *                {@link edu.zalnefen.cnse.cogi.android.mobile.CogiApplication }
     * @return The google analytics tracker
     */
    private static Tracker getGATracker(Context context) {
        // The cast fails with a ClassCastException when the application context is not a
        // CogiApplication, so every send method depends on it.
        CogiApplication app = (CogiApplication) context.getApplicationContext();
        return app.getTracker();
    }

    /**
     * Send a tracker event with the user's subscription type set as the label
     *
     * @param context  A valid application context
     * @param user     The user that we're reporting on
     * @param category The category of this event
     * @param action   The action of this event
     */
    public static void sendTrackerWithUserTypeLabel(Context context, User user, AnalyticsCategory category, AnalyticsAction action) {
        Tracker t = getGATracker(context);
        // The label is the UserType constant name, for example "FREE".
        String label = getUserSubscriptionLevel(user, context).toString();
        t.send(new HitBuilders.EventBuilder().setCategory(category.toString()).setAction(action.toString())
                .setLabel(label).build());

        // The string concatenation runs only when the tag is loggable.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString() + ", " + label);
        }
    }

    /**
     * Send a tracker event with the user's subscription type set as the label,
     * along with a long that can be either an ID or a simple counter.
     *
     * @param context  A valid application context
     * @param user     The user that we're reporting on
     * @param category The category of this event
     * @param action   The action of this event
     * @param value    The value to associate with this event.
     */
    public static void sendTrackerWithUserTypeLabel(Context context, User user, AnalyticsCategory category,
                                                    AnalyticsAction action, long value) {
        Tracker t = getGATracker(context);
        String label = getUserSubscriptionLevel(user, context).toString();
        // This is the same event as the overload above, plus a numeric value. A counter of 3 is
        // sent as value 3.
        t.send(new HitBuilders.EventBuilder().setCategory(category.toString()).setAction(action.toString())
                .setLabel(label).setValue(value).build());

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString() + ", " + label + ", " + value);
        }
    }

    /**
     * Simply report on the count of a particular event. No other data will be
     * sent in this case.
     *
     * @param context  A valid application context
     * @param category The category of this event
     * @param action   The action of this event
     */
    public static void sendTracker(Context context, AnalyticsCategory category, AnalyticsAction action) {
        Tracker t = getGATracker(context);
        // No label or value is set, so these events cannot be split by subscription type.
        t.send(new HitBuilders.EventBuilder().setCategory(category.toString()).setAction(action.toString()).build());

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GA: " + category.toString() + ", " + action.toString());
        }
    }

    /**
     * Determine the subscription type of the supplied user.
     *
     * @param user    The user to check
     * @param context A valid application context
     * @return The {@link UserType} representing the subscription type of the
     * user
     */
    private static UserType getUserSubscriptionLevel(User user, Context context) {

        // An account is checked before features, so a user without one is ANONYMOUS whatever
        // features it reports. A null user throws here.
        if (user.hasAccount()) {
            // Only an account holder with the "Transcribe" feature counts as PREMIUM. Every other
            // account holder is FREE.
            if (user.hasFeature(context, "Transcribe")) {
                return UserType.PREMIUM;
            }

            return UserType.FREE;
        }

        return UserType.ANONYMOUS;

    }
}

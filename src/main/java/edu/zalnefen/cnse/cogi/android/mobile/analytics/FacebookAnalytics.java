package edu.zalnefen.cnse.cogi.android.mobile.analytics;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

import edu.zalnefen.cnse.android.util.Log;

/**
 *
 * Use Facebook Analytics to track usage and conversion.
 *
 */
public class FacebookAnalytics {
    /* Log prefix */
    public static final String LOG_TAG = "FacebookAnalytics";

    /* Singleton instance */
    private static FacebookAnalytics singletonInstance;

    /* Logger instance */
    private AppEventsLogger logger;

    /**
     * Constructor.
     * @param appCx Application context
     */
    public FacebookAnalytics(Context appCx) {
        // A failure here leaves logger null. Events are then dropped with a warning, and no
        // exception reaches callers.
        try {
            logger = AppEventsLogger.newLogger(appCx);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Couldn't create logger.");
        }
    }

    /**
     * Call this in any activities of interest with the Facebook analytics logger.
     * @param eventName
     *            Name of event to log.
     */
    public void logEvent(final String eventName) {
        // Errors from the SDK are swallowed so that analytics never breaks the calling flow.
        try {
            if (null != logger) {
                logger.logEvent(eventName);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "logEvent('" + eventName + "')");
                }
            } else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "No logger.");
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to log event, " + eventName);
        }
    }

    /**
     * Get an instance of the Facebook Analytics class.
     *
     * @param context
     *            Any context
     * @return An instance of Facebook Analytics class
     */
    public static FacebookAnalytics getInstance(final Context context) {
        // The first call creates the instance and later contexts are ignored. The application
        // context is kept so the singleton never holds on to an Activity.
        if (singletonInstance == null) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Instantiating FacebookAnalytics");
            }
            singletonInstance = new FacebookAnalytics(context.getApplicationContext());
        }
        return singletonInstance;
    }
}

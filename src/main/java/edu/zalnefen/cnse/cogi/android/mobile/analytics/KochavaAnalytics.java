/*
 * Lazily created, process-wide wrapper around the Kochava tracker that forwards named events with
 * an optional JSON payload. getInstance builds the tracker once from the application context. If
 * construction throws, the instance still exists, but every event call only logs a warning. The
 * library's debug switches follow whether this log tag is loggable at DEBUG.
 */
package edu.zalnefen.cnse.cogi.android.mobile.analytics;

import android.content.Context;
import androidx.annotation.NonNull;

import com.kochava.android.tracker.Feature;

import edu.zalnefen.cnse.android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class KochavaAnalytics {
    public final static String LOG_TAG = "KochavaAnalytics";


    /**
     * Names to pass as the name argument of event().
     */
    public interface Event {
        String USER_ENDS_10TH_SESSION = "Active";
        String REGISTER_NEW_USER_WITH_CC = "Register w/ cc";
        String REGISTER_NEW_USER_WITHOUT_CC = "Register";
        String TRANSCRIPT_ORDERED = "Transcript";
        String PHONE_CALL_STARTED = "Phone Call";
    }

    private final static String KOCHAVA_APP_ID = "YOUR_KOCHAVA_APP_ID"; // Kochava app ID

    /**
     * Created on the first getInstance call and then returned to every later caller.
     */
    private static KochavaAnalytics singletonInstance;
    Feature kTracker;

    /**
     * Catches any exception so that a failed setup leaves kTracker null instead of failing the
     * caller. event() checks for that null.
     */
    private KochavaAnalytics(Context context) {

        // initialize & start the tracker
        try {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Feature.setErrorDebug(true);
                Feature.enableDebug(true);
            }

            HashMap<String, Object> datamap = new HashMap<String, Object>();
            datamap.put("kochava_app_id", KOCHAVA_APP_ID);
            datamap.put("currency", "USD"); // US dollars

            // Uses the application context rather than the caller's own context.
            kTracker = new Feature(context.getApplicationContext(), datamap);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Kochava tracker: " + kTracker);
            }

        } catch (Exception e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't call Kochava", e);
            }
        }
    }

    /**
     * A null payload is sent as an empty string. The debug log prints the raw JSONObject, which
     * shows "null" in that case.
     */
    public void event(String name, JSONObject data) {
        if (kTracker != null) {

            String strData = "";
            if (data != null) {
                strData = data.toString();
            }

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "event('" + name + "', '" + data + "')");
            }

            kTracker.event(name, strData);
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "No kTracker");
            }
        }
    }

    @NonNull
    public static KochavaAnalytics getInstance(Context context) {
        if (singletonInstance == null) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Instantiating " + LOG_TAG);
            }
            singletonInstance = new KochavaAnalytics(context);
        }
        return singletonInstance;
    }
}

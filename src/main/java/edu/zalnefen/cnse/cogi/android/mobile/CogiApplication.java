/*
 * Application entry point. At process start it sets up logging, reports a first-install analytics
 * event once, clears the playback notification when the session screen is destroyed, resets
 * interrupted sync states in the background and starts the Facebook SDK. It also holds
 * process-wide static flags for activity visibility and a workflow override. The visibility flag
 * is set by the static onActivityResume and onActivityPause, which the base activities call and
 * which also broadcast audio buffer requests.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.cogi.mobile.R;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.SessionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;

public class CogiApplication extends MultiDexApplication {

    public static final String LOG_TAG = "CogiApp";

    /**
     * Result code that AboutCogiActivity passes to setResult after its hidden settings screen
     * returns.
     */
    public static final int RESULT_CLOSE_ALL = 20395819;

    /**
     * Indicates whether the current activity is visible
     */
    private static boolean activityVisible;

    /**
     * Stored and returned only through the static accessor and setter below; nothing in this class
     * reads it.
     */
    private static boolean inCogiWorkflowVisibilityOverride;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "CogiApplication.onCreate()");
            Log.d(LOG_TAG, "CogiApplication.onCreate()", true);
            Log.mediaScanLongTermLog(this);
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Don't double report.
        if (!ApplicationState.AnalyticsInstallVersion.hasEventBeenSent(this)) {
            FirebaseAnalyticsWrapper.sendTracker(this,
                    FirebaseAnalyticsWrapper.AnalyticsCategory.APP,
                FirebaseAnalyticsWrapper.AnalyticsAction.NEW_INSTALL);

            ApplicationState.AnalyticsInstallVersion.markEventSent(this);
        }

        // Only onActivityDestroyed does any work; the other callbacks are empty.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Compares the exact class name, so destroying a subclass of SessionActivity does
                // not cancel the notification.
                if (activity.getClass().getName().equals(SessionActivity.class.getName())) {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(getResources().getInteger(R.integer.playback_occurring_notification));
                }
            }
        });

        // Runs on its own thread and returns at once, so the Facebook setup below does not wait
        // for the database updates.
        rescueSyncFromTransientStates();

        // Any exception from the Facebook SDK is caught and at most logged at debug level, so it
        // never stops the application from starting.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            // Facebook not something to throw an exception for.
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "FACEBOOK threw an Exception");
            }
        }
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static boolean inCogiWorkflowVisibilityOverride() {
        return inCogiWorkflowVisibilityOverride;
    }

    public static void setInCogiWorkflowVisibilityOverride(boolean inCogiWorkflowVisibilityOverride) {
        CogiApplication.inCogiWorkflowVisibilityOverride = inCogiWorkflowVisibilityOverride;
    }

    /**
     * The visibility flag reflects only the most recent call: whichever of resume or pause ran
     * last decides isActivityVisible.
     */
    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Creates the FirebaseAnalytics instance lazily on first call; synchronized so concurrent
     * first calls share one instance.
     */
    public synchronized FirebaseAnalytics getTracker() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        }
        return mFirebaseAnalytics;
    }

    /**
     * Marks the app visible, then broadcasts only when bufferRequired is true, with both required
     * and visible set to true; with false nothing is sent.
     */
    static void onActivityResume(Activity activity, boolean bufferRequired) {
        activityResumed();
        if (bufferRequired) {
            Intent bufferIntent = new Intent("com.cogi.service.audio.buffer");
            bufferIntent.putExtra("com.cogi.service.audio.buffer.required", true);
            bufferIntent.putExtra("com.cogi.service.audio.buffer.visible", true);
            activity.sendBroadcast(bufferIntent);
            if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                Log.v(LOG_TAG, "onResume: " + activity.getClass().getName(), true);
            }
        }
    }

    /**
     * Unlike resume, this always broadcasts: visible is false and required carries the argument,
     * so a pause with false still tells listeners that buffering is not required.
     */
    static void onActivityPause(Activity activity, boolean bufferRequired) {
        activityPaused();

        Intent bufferIntent = new Intent("com.cogi.service.audio.buffer");
        bufferIntent.putExtra("com.cogi.service.audio.buffer.required", bufferRequired);
        bufferIntent.putExtra("com.cogi.service.audio.buffer.visible", false);
        activity.sendBroadcast(bufferIntent);
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
            Log.v(LOG_TAG, "onPause: " + activity.getClass().getName() + ", bufferingRequired: " + bufferRequired, true);
        }
    }

    /**
     * Helper method called from the application onCreate that moves sessions
     * and media left in a transient sync state to their transition-failed state.
     */
    void rescueSyncFromTransientStates() {
        // The updates run on a new thread so the content resolver work stays off the main thread
        // during onCreate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = getContentResolver();
                // For each transient state, one update rewrites every session row whose syncState
                // text equals that state's name to the name of its failure state; for example,
                // rows stored as a transient state S become S.getStateTransitionFailed() in a
                // single resolver call.
                for (Session.SyncState state : Session.SyncState.values()) {
                    if (state.isTransient()) {
                        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            Log.d(LOG_TAG, "Rescuing sessions in state, " + state);
                        }
                        ContentValues values = new ContentValues();
                        values.put("syncState", state.getStateTransitionFailed().toString());
                        resolver.update(CogiContract.Session.URI, values, "syncState=?", new String[] {
                            state.toString()
                        });
                    }
                }
                // The same pass for attachment rows, using getTransitionFailedState and the
                // attachment URI.
                for (Attachment.SyncState state : Attachment.SyncState.values()) {
                    if (state.isTransient()) {
                        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            Log.d(LOG_TAG, "Rescuing media in state, " + state);
                        }
                        ContentValues values = new ContentValues();
                        values.put("syncState", state.getTransitionFailedState().toString());
                        resolver.update(CogiContract.ATTACHMENT.uri, values, "syncState=?", new String[] {
                            state.toString()
                        });
                    }
                }
            }
        }).start();
    }
}

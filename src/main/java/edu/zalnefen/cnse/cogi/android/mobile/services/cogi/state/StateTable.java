/*
 * Rebuilds the state machine's current State from its saved JSON form by matching the stored class
 * name against each known state class and constructing that class from the context, controller,
 * user, notebook and JSON. Snapshot states saved mid-highlight are never resumed as snapshots. The
 * two non-call snapshot kinds raise a crash notification and are stopped at once. The in-call
 * kinds go through their own create factories, with a fallback state if that fails. Any exception
 * inside the dispatch is sent to analytics and yields DefaultNotBufferingState.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.SplashActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.NotificationHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * StateTable constructs the appropriate State from loading the JSON representation.
 *
 */
public class StateTable {

    /**
     * Creates the appropriate State object from the JSON representation.  In the case of errors or an
     * unknown saved state, the default state is instantiated.
     *
     * @param context
     * @param controller
     * @param user
     * @param notebook
     * @param json
     * @return
     * @throws TransitionException
     * @throws JSONException
     */
    public static State get(Context context,
                            RecordingController controller,
                            User user, Notebook notebook, JSONObject json)
            throws TransitionException, JSONException {
        // We will instantiate the new State and return it,
        // so that if there is an exception the default (not buffering) state
        // will be returned instead.
        String className = json.getString(StateKey.CLASS_NAME);
        // The try wraps every construction and transition so a failure anywhere falls to the outer
        // catch and the default state. className is read before it, so a missing CLASS_NAME key
        // escapes as JSONException; loadState catches that and also uses DefaultNotBufferingState.
        try {
            // Names are compared in fully qualified form, matching what saveJSON writes through
            // getClass().getName(). Renaming or moving a state class sends previously saved data
            // to the final else branch.
            if (className.equals(InSessionBufferingState.class.getName())) {
                return new InSessionBufferingState(context, controller, user, notebook, json);
            } else if (className.equals(InSessionNotBufferingState.class.getName())) {
                return new InSessionNotBufferingState(context, controller, user, notebook, json);
            } else if (className.equals(InSessionBufferingNotRequiredState.class.getName())) {
                return new InSessionBufferingNotRequiredState(context, controller, user, notebook, json);
            } else if (className.equals(InSessionOffHookBufferingState.class.getName())) {
                return new InSessionOffHookBufferingState(context, controller, user, notebook, json);
            } else if (className.equals(InSessionOffHookNotBufferingState.class.getName())) {
                return new InSessionOffHookNotBufferingState(context, controller, user, notebook, json);
            } else if (className.equals(InSessionOffHookNotBufferingInAppState.class.getName())) {
                return new InSessionOffHookNotBufferingInAppState(context, controller, user, notebook, json);
            } else if (className.equals(InSessionInCallBufferingState.class.getName())) {
                return new InSessionInCallBufferingState(context, controller, user, notebook, json);
            } else if (className.equals(InSessionInCallNotBufferingState.class.getName())) {
                return new InSessionInCallNotBufferingState(context, controller, user, notebook, json);
            } else if (className.equals(InSessionInCallBufferingNotRequiredState.class.getName())) {
                return new InSessionInCallBufferingNotRequiredState(context, controller, user, notebook, json);
            } else if (className.equals(InSessionInCallOffHookNotBufferingState.class.getName())) {
                return new InSessionInCallOffHookNotBufferingState(context, controller, user, notebook, json);
            } else if (className.equals(InSessionInCallOffHookNotBufferingInAppState.class.getName())) {
                return new InSessionInCallOffHookNotBufferingInAppState(context, controller, user, notebook, json);
            } else if (className.equals(DefaultOffHookNotBufferingState.class.getName())) {
                // The default off-hook states are built without the JSON, so any extra fields
                // saved with them are not read back.
                return new DefaultOffHookNotBufferingState(controller, user, notebook);
            } else if (className.equals(DefaultOffHookNotBufferingInAppState.class.getName())) {
                return new DefaultOffHookNotBufferingInAppState(controller, user, notebook);
            } else if (className.equals(DefaultInCallNotBufferingState.class.getName())) {
                return new DefaultInCallNotBufferingState(context, controller, user, notebook, json);
            } else if (className.equals(DefaultInCallOffHookNotBufferingState.class.getName())) {
                return new DefaultInCallOffHookNotBufferingState(context, controller, user, notebook, json);
            } else if (className.equals(DefaultInCallOffHookNotBufferingInAppState.class.getName())) {
                return new DefaultInCallOffHookNotBufferingInAppState(context, controller, user, notebook, json);
            } else if (className.equals(AudioSnapshotState.class.getName())) {
                // The user is notified first; then the snapshot state is rebuilt and
                // stopAudioSnapshot is called on it, so the caller gets whatever state that
                // transition returns rather than the snapshot state itself.
                onRecoverFromCrashDuringHighlight(context);
                try {
                    return (new AudioSnapshotState(context, controller, user, notebook, json)).stopAudioSnapshot(context);
                } catch (FileNotFoundException e) {
                    // A FileNotFoundException from rebuilding or stopping the snapshot falls back
                    // to in-session buffering built from the same JSON. Any other exception,
                    // including a TransitionException, reaches the outer catch instead.
                    return new InSessionBufferingState(context, controller, user, notebook, json);
                }
            } else if ((className.equals(AudioSnapshotInAppState.class.getName()) ||
                    className.equals(CoalesceSnapshotState.class.getName()))) {
                // CoalesceSnapshotState is recovered exactly like AudioSnapshotInAppState, through
                // the in-app snapshot class and its stopAudioSnapshot.
                onRecoverFromCrashDuringHighlight(context);
                try {
                    return (new AudioSnapshotInAppState(context, controller, user, notebook, json)).stopAudioSnapshot(context);
                } catch (FileNotFoundException e) {
                    return new InSessionBufferingState(context, controller, user, notebook, json);
                }
            } else if ((className.equals(AudioSnapshotInCallState.class.getName()) ||
                    className.equals(CoalesceSnapshotInCallState.class.getName()))) {
                // The in-call snapshot kinds raise no crash notification.
                // CoalesceSnapshotInCallState is also rebuilt through
                // AudioSnapshotInCallState.create. Any exception is logged and replaced by the
                // paired in-call state, so it never reaches the outer catch or analytics.
                try {
                    return AudioSnapshotInCallState.create(context, controller, user, notebook, json);
                } catch (Exception e) {
                    Log.w("CogiService", "Couldn't load AudioSnapshotInCallState", e);
                    return new InSessionInCallNotBufferingState(context, controller, user, notebook, json);
                }
            } else if (className.equals(AudioSnapshotInCallOffHookState.class.getName())) {
                try {
                    return AudioSnapshotInCallOffHookState.create(context, controller, user, notebook, json);
                } catch (Exception e) {
                    Log.w("CogiService", "Couldn't load AudioSnapshotInCallOffHookState", e);
                    return new InSessionInCallOffHookNotBufferingState(context, controller, user, notebook, json);
                }
            } else if (className.equals(AudioSnapshotInCallInAppState.class.getName())) {
                try {
                    return AudioSnapshotInCallInAppState.create(context, controller, user, notebook, json);
                } catch (Exception e) {
                    Log.w("CogiService", "Couldn't load AudioSnapshotInCallInAppState", e);
                    // For this in-app in-call kind the fallback is the in-call buffering state,
                    // while the other in-call snapshot kinds fall back to not-buffering states.
                    return new InSessionInCallBufferingState(context, controller, user, notebook, json);
                }
            } else if (className.equals(AudioSnapshotInCallOffHookInAppState.class.getName())) {
                try {
                    return AudioSnapshotInCallOffHookInAppState.create(context, controller, user, notebook, json);
                } catch (Exception e) {
                    Log.w("CogiService", "Couldn't load AudioSnapshotInCallOffHookInAppState", e);
                    return new InSessionInCallOffHookNotBufferingInAppState(context, controller, user, notebook, json);
                }
            } else {
                // Unknown class names land here, and so does DefaultNotBufferingState itself,
                // which has no branch of its own.
                return new DefaultNotBufferingState(controller, user, notebook);
            }
        } catch (Exception e) {
            // We can't be sure what the state loading failed on..
            // Send the exception to analytics and go to the default non-buffering state.
            FirebaseAnalyticsWrapper.logException(context, e, false);
            // Construction failures, JSON errors inside the branches and TransitionExceptions from
            // stopAudioSnapshot all end here once they have been reported.
            return new DefaultNotBufferingState(controller, user, notebook);
        }
    }

    /**
     * Common functionality to call when we crashed during an Audio Highlight.
     *
     * @param context
     */
    private static void onRecoverFromCrashDuringHighlight(Context context) {
        // Report the crash and notify the user with a notification.
        FirebaseAnalyticsWrapper.sendTracker(context, FirebaseAnalyticsWrapper.AnalyticsCategory.EXCEPTION,
                FirebaseAnalyticsWrapper.AnalyticsAction.APP_CRASH_DURING_HIGHLIGHT);
        // Builds a warning notification that tells the user the service was stopped while a
        // highlight was in progress. It is used only by the two non-call snapshot recovery
        // branches, after the crash event has been sent to analytics.
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context);
        Resources resources = context.getResources();
        // Tapping the notification opens SplashActivity. FLAG_IMMUTABLE keeps the app that fires
        // the pending intent from changing the intent it wraps.
        PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context,
                SplashActivity.class), PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pi);
        builder.setSmallIcon(R.drawable.ic_notification_warn);
        builder.setContentTitle(resources.getString(R.string.service_killed_title));
        builder.setContentText(resources.getString(
                R.string.service_killed_notification_text));
        // The same message string serves as content text, expanded big-text body and ticker, so
        // the full text shows when the notification is expanded.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                resources.getString(R.string.service_killed_notification_text)));
        builder.setTicker(resources.getString(
                R.string.service_killed_notification_text));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // Android reads the pattern as alternating off and on durations in milliseconds, starting
        // with a delay. Here that is 0 ms of delay, then three 100 ms pulses separated by 100 ms
        // pauses.
        long[] pattern = {0, 100, 100, 100, 100, 100};
        builder.setVibrate(pattern);
        Notification notification = builder.build();
        NotificationManager notMgr = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from an integer resource, so repeated recoveries replace one notification
        // instead of stacking new ones.
        notMgr.notify(resources.getInteger(R.integer.service_killed_notification), notification);
    }
}

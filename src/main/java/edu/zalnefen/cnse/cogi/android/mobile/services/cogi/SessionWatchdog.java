package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.DialogActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PersonalizationPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.NotificationHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.TransitionException;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is used so we can feed the watchdog and track during a session how hungry the dog is.
 * <p/>
 * This maintains a sessionActiveTimer to track if the watchdog is hungry. We call
 * {@linkplain #feedTheDog()} when we want to reset the clock. The sessionActiveTimer periodically
 * checks {@link #nextTimeHungry}, which is when the dog will be hungry. If it is hungry and the current
 * session has been idle, then we either raise the Session End Screen or post a notification if the
 * app isn't visible.
 */
class SessionWatchdog extends BroadcastReceiver {

    /**
     * Tag for this class's log output.
     */
    public static final String LOG_TAG = "SessionWatchdog";
    /**
     * Tag under which the wake lock in postSessionTimeoutNotification is created.
     */
    public static final String TAG_WAKE_LOCK = "CogiService";

    /**
     * Every time we check to see if our dog is still hungry after a trigger,
     * if it is we will show the dialog or post a notification, every 15s.
     */
    public static final long PERIOD = 15000L;

    /**
     * Once hungry, the dog bites again every 2 minutes.
     */
    public static final long TIME_BETWEEN_BITES = 2 * 60 * 1000L;

    /**
     * We will auto stop the session if the dog doesn't get fed within AUTO_SESSION_STOP_TIME milliseconds.
     */
    public static final long AUTO_SESSION_STOP_TIME = 10 * 60 * 1000L;

    /**
     * We don't want to check storage too often, so we keep track of the last check time.
     */
    private long lastStorageCheckTime = -MIN_TIME_BETWEEN_STORAGE_CHECKS - 1;

    /**
     * We only want to check the remaining storage every 15 mins.
     */
    public static final long MIN_TIME_BETWEEN_STORAGE_CHECKS = 15 * 60 * 1000L;

    /**
     * Its monitor guards the hunger deadline and both timers. checkHungry runs on the timer thread
     * and the feed methods may be called from elsewhere.
     */
    private final CogiService.StateMachine stateMachine;
    private final CogiService.CogiActivityManager activityManager;

    private boolean isNotificationPosted = false;
    private boolean isDialogUp = false;
    private boolean isRegistered = false;

    private final Context context;
    private Timer sessionActiveTimer;
    private long nextTimeHungry;
    private Timer sessionAutoStopTimer;
    private long autoTriggerTime;

    /**
     * Constructs a SessionWatchdog.
     */
    public SessionWatchdog(Context context, CogiService.StateMachine stateMachine,
            CogiService.CogiActivityManager activityManager) {
        this.context = context;
        this.stateMachine = stateMachine;
        this.activityManager = activityManager;
    }

    /**
     * Starts the watchdog by starting its sessionActiveTimer.
     */
    public void start() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "SessionWatchdog.start()");
        }

        // start() may run more than once. The flag stops a second registration. isDialogUp is
        // reset because no status broadcast has been seen yet for this registration.
        if (!isRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cogi.dialogactivity.status");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, intentFilter, CogiService.RECEIVER_PERMISSION, null);
            }
            isRegistered = true;
            isDialogUp = false;
        }

        synchronized (stateMachine) {
            // Only one check timer may run. A restart cancels the old one first.
            if (sessionActiveTimer != null) {
                sessionActiveTimer.cancel();
            }

            sessionActiveTimer = new Timer();
            // Making the dog hungry right away means the first tick can already bite if the
            // session is old.
            nextTimeHungry = SystemClock.uptimeMillis();
            // First check after 1 s, then every PERIOD (15 s). Deadlines are only noticed on a
            // tick, so a bite can come up to 15 s after nextTimeHungry.
            sessionActiveTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    checkHungry();
                }
            }, 1000, PERIOD);
        }
    }

    /**
     * Keeps our dog from being hungry for an hour and clears out any posted notification and pending auto stop.
     * Feeding the dog a snack instead keeps the dialog or notification up so the user can act upon it.
     */
    public void feedTheDog() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "SessionWatchdog.feedTheDogSnapshot()");
        }
        synchronized (stateMachine) {
            // One hour is 3,600,000 ms. Passing true also cancels any pending auto stop.
            nextTimeHungry = SystemClock.uptimeMillis() + 60 * 60 * 1000;
            clearSessionTimeoutNotification(true);
        }
    }

    /**
     * Feeds the dog, but only for a minute. We are assuming we are on a call, and once
     * the user hangs up, we will pop the window back up to make sure they want to stop the session.
     */
    public void feedTheDogInCall() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "SessionWatchdog.feedTheDogInCallSnapshot()");
        }
        synchronized (stateMachine) {
            // 60,000 ms, so the dialog is reconsidered within about 75 s of the call ending.
            nextTimeHungry = SystemClock.uptimeMillis() + 60 * 1000;
            clearSessionTimeoutNotification(true);
        }
    }

    /**
     * Feeds the dog, but only for {@linkplain #TIME_BETWEEN_BITES}. When this is fed,
     * the user is still on the Session End Screen, so we don't clear out the dialog/notification.
     */
    public void feedTheDogASnack() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "SessionWatchdog.feedTheDogASnack()");
        }
        synchronized (stateMachine) {
            // Unlike the other feeds, this leaves the notification and the pending auto stop in
            // place. A session still idle is stopped AUTO_SESSION_STOP_TIME after the first bite.
            nextTimeHungry = SystemClock.uptimeMillis() + TIME_BETWEEN_BITES;
        }
    }

    /**
     * Stops the watchdog by stopping its sessionActiveTimer and clearing away any
     * posted notification.
     */
    public void stop() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "SessionWatchdog.stop()");
        }
        // unregisterReceiver throws if the receiver is not registered, so the flag guards a stop
        // without a start or a double stop.
        if (isRegistered) {
            context.unregisterReceiver(this);
            isRegistered = false;
        }

        synchronized (stateMachine) {
            if (sessionActiveTimer != null) {
                sessionActiveTimer.cancel();
            }

            // Passing true also drops the pending auto stop, so a stopped watchdog never ends a
            // session later.
            clearSessionTimeoutNotification(true);
        }
    }

    /**
     * Wall-clock millis of the last scheduled auto stop, or 0 if none was ever scheduled. The
     * value is not reset when the auto stop is cancelled.
     */
    public long getSessionAutoStopTime() {
        return autoTriggerTime;
    }

    /**
     * Checks the remaining storage if due, then checks to see if the dog is hungry.
     */
    public void checkHungry() {
        synchronized (stateMachine) {
            if (PersonalizationPreferences.NotifyIfStorageLow.getShouldNotifyIfLowStorage(context)) {
                // The initial lastStorageCheckTime is below -MIN_TIME_BETWEEN_STORAGE_CHECKS, so
                // the first enabled tick always checks. After that, at most once per 15 minutes of
                // uptime.
                if (SystemClock.uptimeMillis() - lastStorageCheckTime > MIN_TIME_BETWEEN_STORAGE_CHECKS) {
                    lastStorageCheckTime = SystemClock.uptimeMillis();
                    stateMachine.checkStorageRemaining();
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        Log.v(LOG_TAG, "It's only been " + (SystemClock.uptimeMillis() - lastStorageCheckTime) +
                                " since the last storage check.");
                    }
                }
            }

            // Hunger uses uptimeMillis, which does not advance in deep sleep. Session age uses
            // wall-clock time.
            if (SystemClock.uptimeMillis() > nextTimeHungry) {
                if (isCurrentSessionOld()) {
                    // While a call is active the user is never bitten. The short in-call feed
                    // makes the check repeat soon after hang-up.
                    if (isCallActive(context)) {
                        //Since we're in a call, snack the dog so we don't pop up that dialog.
                        feedTheDogInCall();
                        clearSessionTimeoutNotification(true);
                    } else {
                        // Bite, then snack, so while idle the dialog or notification repeats every
                        // TIME_BETWEEN_BITES (2 min, up to 2:15 with the tick).
                        bite();
                        feedTheDogASnack();
                    }
                } else {
                    // The session saw activity again, so any shown notification and pending auto
                    // stop are dropped. The deadline stays passed, so this repeats every tick
                    // until a feed.
                    clearSessionTimeoutNotification(true);
                }
            }
        }
    }

    /**
     * This checks to see if the current session is old enough to be notifying the user.
     *
     * @return true if the current session has not seen any activity for an hour
     */
    private boolean isCurrentSessionOld() {
        // A running audio snapshot always counts as activity.
        if (stateMachine.isAudioSnapshotActive()) {
            return false; // a snapshot is active, no need to notify them.
        }
        Session currentSession = stateMachine.getSession();
        // No session means nothing to end. Idle means more than 3,600,000 ms of wall-clock time
        // since the session's last activity.
        return currentSession != null && System.currentTimeMillis() - currentSession.getLastActivityTime() > 60 * 60 * 1000L;
    }

    /**
     * Shows the Session End Screen if the app is visible, otherwise posts a notification.
     * Also schedules an auto stop in case the session doesn't get stopped.
     */
    private void bite() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "SessionWatchdog.bite(), isActivityVisible: " + CogiApplication.isActivityVisible()
                    + ", isDialogUp: " + isDialogUp);
        }

        // If the dialog is already showing, nothing new is started. isDialogUp depends on the
        // DialogActivity status broadcast.
        if (activityManager.isVisible()) {
            if (!isDialogUp) {
                // false keeps the auto stop scheduled while switching from notification to dialog.
                clearSessionTimeoutNotification(false);
                Intent intent = new Intent(context, DialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            postSessionTimeoutNotification();
        }

        // Only one auto stop per idle stretch. The reference is cleared only by
        // clearSessionTimeoutNotification(true).
        if (sessionAutoStopTimer == null) {
            autoTriggerTime = System.currentTimeMillis() + AUTO_SESSION_STOP_TIME;

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Scheduling session auto stop for " + new Date(autoTriggerTime));
            }

            sessionAutoStopTimer = new Timer();
            sessionAutoStopTimer.schedule(new TimerTask() {
                @Override public void run() {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "SessionWatchdog.sessionAutoStopTimer.run");
                    }
                    // The session is checked again when the timer fires. Activity within the 10
                    // minutes cancels the stop here even if nobody fed the dog.
                    if (isCurrentSessionOld()) {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "SessionWatchdog.sessionAutoStopTimer is stopping the current session.");
                        }
                        try {
                            stateMachine.stopCurrentSession(false);
                            clearSessionTimeoutNotification(true);
                        } catch (TransitionException e) {
                            Log.e(LOG_TAG, "Couldn't stop session from session watchdog");
                        }
                    } else {
                        clearSessionTimeoutNotification(true);
                    }
                }
            }, AUTO_SESSION_STOP_TIME);
        }
    }

    /**
     * Synchronized on this, not on stateMachine. Callers in checkHungry already hold the
     * stateMachine lock.
     */
    private synchronized void postSessionTimeoutNotification() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        //Wake the device up while posting the first timeout notification.
        PowerManager.WakeLock wl = null;
        // The screen is woken only for the first notification since the last clear. Repeat bites
        // update it silently.
        if (!isNotificationPosted) {
            wl = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE,
                    TAG_WAKE_LOCK);
            wl.acquire();
        }
        try {
            Resources resources = context.getResources();
            NotificationCompat.Builder builder = NotificationHelper.createBuilder(context);
            builder.setSmallIcon(R.drawable.ic_notification_standard);
            builder.setContentTitle(resources.getString(R.string.session_end_timeout_title));
            builder.setContentText(resources.getString(R.string.session_end_timeout_message));
            builder.setTicker(resources.getString(R.string.session_end_timeout_title));
            // Tapping the notification dismisses it.
            builder.setAutoCancel(true);

            Intent intent = new Intent(context, DialogActivity.class);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The same id each time replaces the existing notification instead of stacking a new
            // one.
            notificationManager.notify(resources.getInteger(R.integer.session_timeout_notification),
                    builder.build());

            //Knock out the Cogi is recording notification we have up if we have it up during a session.
            notificationManager.cancel(resources.getInteger(R.integer.active_session_notification));
        } finally {
            //Release the wake lock a few seconds after.
            if (!isNotificationPosted) {
                // The release runs 5 s later on its own timer so the screen stays on briefly.
                // Running it in finally schedules the release even if posting throws.
                final PowerManager.WakeLock finalWl = wl;
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override public void run() {
                        if (finalWl != null) {
                            finalWl.release();
                        }
                    }
                }, 5000);
            }
            // Set in finally, so even a failed post counts as posted and the next bite will not
            // wake the screen again.
            isNotificationPosted = true;
        }
    }

    /**
     * true also cancels the pending auto stop. false only removes the notification.
     */
    private synchronized void clearSessionTimeoutNotification(boolean stopSessionAutoStopTimer) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(context.getResources().getInteger(R.integer.session_timeout_notification));

        isNotificationPosted = false;
        if (stopSessionAutoStopTimer && sessionAutoStopTimer != null) {
            sessionAutoStopTimer.cancel();
            sessionAutoStopTimer = null;
        }
    }

    /**
     * A status broadcast without the visibility extra leaves isDialogUp unchanged.
     */
    @Override public synchronized void onReceive(Context context, Intent intent) {
        if ("com.cogi.dialogactivity.status".equals(intent.getAction()) &&
                intent.hasExtra("com.cogi.dialogactivity.isvisible")) {
            isDialogUp = intent.getBooleanExtra("com.cogi.dialogactivity.isvisible", false);
        }
    }

    /**
     * Checks if we're currently on a call. We are on a call if our AudioManager mode is set to AudioManager.MODE_IN_CALL
     *
     * @param context
     * @return true if we are on a call.
     */
    public static boolean isCallActive(Context context) {
        // Only MODE_IN_CALL counts. Other modes such as MODE_IN_COMMUNICATION do not.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL;
    }
}

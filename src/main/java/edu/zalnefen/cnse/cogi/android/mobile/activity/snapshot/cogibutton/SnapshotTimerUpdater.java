package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.cogibutton;

import android.view.View;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.TimerFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one java.util.Timer refreshing a TimerFragment once per second from a snapshot start time.
 * Visibility follows whichever of show() or hide() was called last.
 */
public class SnapshotTimerUpdater {
    private static final String LOG_TAG = "SnapshotTimerUpdater";
    // The update interval in milliseconds.
    public static final long UPDATE_INTERVAL = 1000; // 1 second.
    private Timer timer;
    private TimerFragment timerFragment;
    /*
       Tracks the current visibility state, i.e. whether show or hide has been called last.
     */
    private boolean shouldBeVisible = false;

    /**
     * Sets the timer fragment to which the timer duration is set. Sets the initial "no snapshot"
     * state.
     */
    public void setTimerFragment(TimerFragment timerFragment) {
        this.timerFragment = timerFragment;
        if (timerFragment != null) {
            // -1 marks the "no snapshot" state that show() checks for.
            timerFragment.update(-1, false);
        }
    }

    /**
     * Retrieves the duration of the timer.
     * @return the timer fragment's current duration, or negative 1 if the timerFragment is null.
     */
    public long getTimerDuration() {
        if (timerFragment != null) {
            return timerFragment.getCurrentDuration();
        }
        // Also -1 when no fragment is set, matching the "no snapshot" value.
        return -1;
    }

    /**
     * Start the timer, display it, and update it periodically.
     * @param snapshotStartTime The start time of the snapshot.
     * @param animate Whether the update should be animated or displayed instantly.
     */
    public synchronized void start(long snapshotStartTime, boolean animate, boolean updateWithScrollerUp) {
        // The fragment's view must already exist; getView() is used below without a null check.
        if (timerFragment != null) {
            long currentDuration = 0;
            if (snapshotStartTime > 0) {
                // Whole seconds, truncated: a start 10,500 ms ago gives 10. A start time of zero
                // or less shows 0.
                currentDuration = ((System.currentTimeMillis() - snapshotStartTime)/1000);
            }
            timerFragment.update(currentDuration, animate);

            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "start, dur: " + currentDuration +
                        ", shouldBeVisible: " + shouldBeVisible);
            }

            if (shouldBeVisible) {
                timerFragment.getView().setVisibility(View.VISIBLE);
            } else {
                timerFragment.getView().setVisibility(View.GONE);
            }

            // Only one schedule runs at a time; cancelling ends the old timer's thread.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // The first tick waits 1250 - (now mod 1000) ms, between 251 and 1250, so ticks land
            // about a quarter second past each whole second. For example, at now mod 1000 = 300
            // the delay is 950 ms.
            timer = new Timer();
            // Schedule a task at a fixed rate; each run posts the update to the UI thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                                          @Override
                                          public void run() {
                                              // This runs on the Timer thread; post() moves the
                                              // view work onto the UI thread.
                                              if (timerFragment != null &&
                                                      timerFragment.getView() != null) {
                                                  timerFragment.getView().post(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          long currentDuration = 0;
                                                          if (snapshotStartTime > 0) {
                                                              currentDuration =
                                                                      ((System.currentTimeMillis()
                                                                              - snapshotStartTime)
                                                                              / 1000);
                                                          }
                                                          if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                                                              Log.v(LOG_TAG, "update, dur: " + currentDuration
                                                                      + ", shouldBeVisible: "
                                                                      + shouldBeVisible);
                                                          }
                                                          // Checked again because the view may be gone between
                                                          // posting and running.
                                                          if (timerFragment != null &&
                                                                  timerFragment.getView() != null) {
                                                              timerFragment.update(currentDuration, animate);
                                                              if (shouldBeVisible) {
                                                                  timerFragment.getView().setVisibility(View.VISIBLE);
                                                              } else {
                                                                  timerFragment.getView().setVisibility(View.GONE);
                                                              }
                                                          }
                                                      }
                                                  });
                                              }
                                          }
                                      }
                    ,
                    // Set how long before to start calling the TimerTask (in milliseconds)
                    (UPDATE_INTERVAL * 5 / 4) - (System.currentTimeMillis() % UPDATE_INTERVAL),
                    // Set the amount of time between each execution (in milliseconds)
                    UPDATE_INTERVAL);
        }
    }

    /**
     * Marks the timer to be displayed the next time it is updated, and shows it now if it already
     * has a duration.
     */
    public synchronized void show() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "show()");
        }
        // Not shown while in the -1 "no snapshot" state, but the flag is still set so the next
        // tick shows it.
        if (timerFragment != null && timerFragment.getCurrentDuration() != -1) {
            timerFragment.getView().setVisibility(View.VISIBLE);
        }
        shouldBeVisible = true;
    }

    /**
     * Sets the timer visibility to GONE.
     */
    public synchronized void hide() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "hide()");
        }
        if (timerFragment != null) {
            View tfView = timerFragment.getView();
            if (tfView != null) {
                tfView.setVisibility(View.GONE);
            } else {
                Log.w(LOG_TAG, "hide() called, but no view on timerFragment.");
            }
        } else {
            Log.w(LOG_TAG, "hide() called, but timerFragment is null.");
        }
        // Cleared even when there is no view, so the next tick still hides the timer.
        shouldBeVisible = false;
    }

    /**
     * Stops the timer and its scheduler, and sets the timer duration to 0.
     */
    public synchronized void stop() {
        if (timerFragment != null) {
            // Shows 0 rather than the -1 "no snapshot" marker.
            timerFragment.update(0, false);
        }
        if (timer != null) {
            // An update that was already posted may still run once after the cancel.
            timer.cancel();
            timer = null;
        }
    }
}

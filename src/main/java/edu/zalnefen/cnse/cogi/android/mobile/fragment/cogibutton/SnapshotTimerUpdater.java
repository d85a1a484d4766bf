/*
 * Drives the snapshot timer display in a TimerFragment. start shows the whole seconds elapsed
 * since a given start time and schedules a repeating tick that recomputes and redraws that value
 * on the view's thread. show and hide set a flag that each tick applies as the view's visibility.
 * stop resets the display to zero and cancels the ticking. A duration of -1 is reported when no
 * fragment is attached and is used to reset a newly attached one.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.cogibutton;

import android.view.View;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.TimerFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Used for updating the snapshot timer read out.  Sets the view of the timer fragment,
 * updates that view every x milliseconds, and then resets it when the snapshot should be over.
 *
 */
public class SnapshotTimerUpdater {

    public static final long UPDATE_INTERVAL = 1000;
    private static final String LOG_TAG = "SnapshotTimerUpdater";
    /**
     * Holds the last visibility requested through show or hide. start and every tick apply it, so
     * the view keeps that state between calls.
     */
    private boolean shouldBeVisible = false;
    /**
     * At most one timer runs, because start cancels any previous one before creating the next.
     */
    private Timer timer;
    private TimerFragment timerFragment;

    public void setTimerFragment(TimerFragment timerFragment) {
        this.timerFragment = timerFragment;
        if (timerFragment != null)
            timerFragment.update(-1, false);
    }

    public long getTimerDuration() {
        return timerFragment != null ? timerFragment.getCurrentDuration() : -1;
    }

    public synchronized void start(long snapshotStartTime, boolean animate, boolean showViewOnUpdate) {
        if (timerFragment != null) {
            // Integer division truncates: a start 4,999 ms ago gives 4 seconds.
            long dur = (System.currentTimeMillis() - snapshotStartTime) / 1000;

            timerFragment.update(dur, animate);

            if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                Log.v(LOG_TAG, "start, dur: " + dur + ", shouldBeVisible: " + shouldBeVisible);
            }
            if (shouldBeVisible) {
                timerFragment.getView().setVisibility(View.VISIBLE);
            } else {
                timerFragment.getView().setVisibility(View.GONE);
            }

            if (timer != null) {
                // cancel and dispose of the previous timer.
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            // The first tick waits until 250 ms past the next whole second, and later ticks follow
            // every second. If currentTimeMillis ends in 600 ms, the delay is 1,250 minus 600, or
            // 650 ms.
            timer.scheduleAtFixedRate(
                    new TimerTask() {
                        public void run()
                        {
                            if (timerFragment != null
                                    && timerFragment.getView()!= null){

                                // The Timer runs this task on its own background thread, so the
                                // view update is posted to run on the view's thread.
                                timerFragment.getView().post(new Runnable(){
                                    @Override
                                    public void run() {
                                        // Elapsed time is recomputed from the wall clock on each
                                        // tick rather than counted, so a late tick does not make
                                        // the reading drift.
                                        long dur = (System.currentTimeMillis() - snapshotStartTime) / 1000;
                                        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                                            Log.v(LOG_TAG, "update, dur: " + dur + ", shouldBeVisible: " + shouldBeVisible);
                                        }
                                        if (timerFragment != null
                                                && timerFragment.getView() != null){

                                            timerFragment.update(dur, animate);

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
                    },
                    (UPDATE_INTERVAL + 250) - System.currentTimeMillis() % UPDATE_INTERVAL,
                    UPDATE_INTERVAL);
        }
    }

    public synchronized void show() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "show()");
        // While the fragment's duration is -1, as set by setTimerFragment, the view is left as it
        // is. The flag is still set, so the next tick makes the view visible.
        if (timerFragment != null && timerFragment.getCurrentDuration() != -1) {
            timerFragment.getView().setVisibility(View.VISIBLE);
        }
        shouldBeVisible = true;
    }

    public synchronized void hide() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "hide()");
        if (timerFragment != null) {
            View view = timerFragment.getView();
            if (view != null) {
                view.setVisibility(View.GONE);
            } else {
                Log.w(LOG_TAG, "hide() called, but no view on timerFragment.");
            }
        } else {
            Log.w(LOG_TAG, "hide() called, but timerFragment is null.");
        }
        shouldBeVisible = false;
    }

    public synchronized void stop() {
        if (timerFragment != null) {
            // Stopping resets the reading to zero but leaves visibility unchanged; hide controls
            // visibility separately.
            timerFragment.update(0, false);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}

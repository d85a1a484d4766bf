package edu.zalnefen.cnse.android.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * <p> This listener listens for a "long-press" action for a given view.  The length of what defines
 * a "long-press" can be re-defined, unlike OnLongClickListener which uses the android default
 * values.</p>
 */
public class ConfigurableLongPressListener {
    // Views/Listeners and what-not to maintain a long-press listener.
    private View view;
    private View.OnLongClickListener listener;
    /**
     * Delay in milliseconds from ACTION_DOWN to the long-press callback.
     */
    private long timeout = 3500;

    /**
     * <p> Creates a long-press listener for the given view.</p>
     *
     * @param view The view on which a long-press needs to be listened for.
     * @param listener The on-long-click-listener to fire upon detection of a long-press.
     */
    private ConfigurableLongPressListener(View view, View.OnLongClickListener listener) {
        // The constructor is private so that instances always come from listenOnLongPress, which
        // also attaches the touch handling.
        this.view = view;
        this.listener = listener;
    }

    /**
     * <p> Attaches the default OnTouchListener to the view in order to set up for long-press. </p>
     */
    private void startListening() {
        // This replaces any touch listener already set on the view.
        this.view.setOnTouchListener(new TouchListener());
    }

    /**
     * <p> Creates and attaches the configurable long-press listener to the given view.  The listener
     * used for a long-press is also registered.</p>
     *
     * @param view The view on which the configurable long-press listener is being attached.
     * @param listener The listener used when a long-press is detected.
     *
     * @return An instance of ConfigurableLongPressListener.
     */
    public static ConfigurableLongPressListener listenOnLongPress(View view,
        View.OnLongClickListener listener)
    {
        ConfigurableLongPressListener configurableLongPressListener =
        new ConfigurableLongPressListener(view, listener);

        configurableLongPressListener.startListening();

        return configurableLongPressListener;
    }

    /**
     * Private class used to determine if listener was long-pressed
     */
    private class TouchListener implements View.OnTouchListener {
        private Handler handler;
        private boolean isPressing;

        @Override
        public synchronized boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.isPressing = true;
                    if (handler == null) {
                        // The Handler is created on the first touch and is bound to that thread's
                        // Looper, so the callback runs on the touch thread.
                        this.handler = new Handler();
                    }
                    // Each ACTION_DOWN posts a new runnable. ACTION_MOVE does not cancel it, so a
                    // press that moves still fires.
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This guards against a runnable that runs after release.
                            if (TouchListener.this.isPressing) {
                                ConfigurableLongPressListener.this.listener.onLongClick(
                                    ConfigurableLongPressListener.this.view);
                            }
                        }
                    }, ConfigurableLongPressListener.this.timeout);
                    // Returning false lets the view handle the event itself. The view must consume
                    // ACTION_DOWN, for example by being clickable, or the later UP/CANCEL never
                    // reach here.
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.isPressing = false;
                    if (this.handler != null) {
                        // This clears every pending runnable on this handler, including ones from
                        // earlier presses.
                        this.handler.removeCallbacksAndMessages(null);
                    }
            }
            return false;
        }
    };
}

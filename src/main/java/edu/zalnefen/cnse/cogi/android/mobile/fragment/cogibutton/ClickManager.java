/*
 * Turns raw touches on the round Cogi button into state machine events. Each pre-draw pass
 * refreshes the button's centre and radius. A press or release inside that circle reaches the
 * state machine as touch down or up, while one outside it, or a cancelled gesture, becomes a
 * cancel. Long clicks are passed on too. Until the first pre-draw the centre and radius are zero,
 * so every touch counts as outside.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.cogibutton;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Manages touches to the main Cogi button and forwards events
 * to the state machine.
 */
class ClickManager implements ViewTreeObserver.OnPreDrawListener,
        View.OnTouchListener, View.OnLongClickListener {

    private double buttonRadius;
    private int buttonCenterX;
    private int buttonCenterY;
    private final CogiButtonStateMachine stateMachine;
    private final View button;

    ClickManager(CogiButtonStateMachine stateMachine, View button) {
        this.stateMachine = stateMachine;
        this.button = button;
        button.setOnLongClickListener(this);
    }

    @Override
    public boolean onPreDraw() {
        buttonCenterX = button.getWidth() / 2;
        buttonCenterY = button.getHeight() / 2;
        // The radius comes from the height alone, so the hit area is a circle even when the view
        // is not square.
        buttonRadius = button.getHeight() / 2;
        // Return true to continue.
        return true;
    }

    @Override
    public synchronized boolean onTouch(View view, MotionEvent m) {
        // Move events and any other actions fall through and are ignored.
        switch (m.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Send the event to the state machine for processing.
            if (isInside(m)) {
                stateMachine.onTouchDown(view.getContext());
            } else {
                stateMachine.onTouchCancel(view.getContext());
            }
            break;
        case MotionEvent.ACTION_UP:
            if (isInside(m)) {
                stateMachine.onTouchUp(view.getContext());
            } else {
                stateMachine.onTouchCancel(view.getContext());
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            stateMachine.onTouchCancel(view.getContext());
            break;
        }
        // Return false so the view handler continues to handle the touch.
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        stateMachine.onLongClick(view.getContext());
        return false;
    }

    private boolean isInside(MotionEvent m) {
        // Example: a 200 by 200 button has centre (100, 100) and radius 100. A touch at (180, 160)
        // lies exactly 100 away, which is not less than the radius, so it is treated as outside.
        double radius = Math.sqrt(Math.pow(buttonCenterX - m.getX(), 2) + Math.pow(buttonCenterY - m.getY(), 2));
        return radius < buttonRadius;
    }
}

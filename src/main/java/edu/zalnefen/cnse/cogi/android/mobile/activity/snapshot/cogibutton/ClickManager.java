package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.cogibutton;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsHelper;

import java.util.ArrayList;

/**
 * Handles click and touch events passed to the cogi button. This class ensures that any required
 * permissions are granted by the user before passing these events on to the state machine.
 */
class ClickManager implements ViewTreeObserver.OnPreDrawListener, View.OnTouchListener, View.OnLongClickListener {
    /**
     * The touch path reads its state to decide whether audio permission is needed, and passes
     * touches on to it once permissions are granted.
     */
    private final CogiButtonStateMachine stateMachine;
    private final View button;
    // The click manager needs the fragment to perform permission requests.
    private CogiButtonFragment fragment;
    /*
        A record of touch events that were ignored because we have not yet been granted permission
        to use the microphone or external storage.
     */
    private ArrayList<View> onTouchViews = new ArrayList<>();
    /**
     * Parallel to onTouchViews: the event and view at the same index belong to one touch, and
     * replay walks both lists together.
     */
    private ArrayList<MotionEvent> onTouchEvents = new ArrayList<>();

    // Do not request permissions repeatedly.
    private boolean requestedPermissions = false;

    // The measured center and radius of the on-screen button view.
    private int buttonCenterX;
    private int buttonCenterY;
    private double buttonRadius;

    /**
     * Remembers the state machine, button and fragment, and registers itself as the button's
     * long click listener.
     * @param stateMachine The snapshot capture state machine.
     * @param button The cogi button view.
     * @param fragment The fragment used to request permissions.
     */
    ClickManager(CogiButtonStateMachine stateMachine, View button, CogiButtonFragment fragment) {
        this.stateMachine = stateMachine;
        this.button = button;
        this.fragment = fragment;
        button.setOnLongClickListener(this);
    }

    /**
     * Recomputed before every frame so the hit circle follows layout changes; returning true lets
     * the draw go ahead.
     */
    @Override
    public boolean onPreDraw() {
        buttonCenterX = button.getLeft() + (button.getWidth()/2);
        buttonCenterY = button.getTop() + (button.getHeight()/2);
        // The division is done on ints before widening, so a height of 201 gives a radius of
        // 100.0. Only the height sets the radius, whatever the width.
        buttonRadius = button.getHeight() / 2;

        return true;
    }

    @Override
    public synchronized boolean onTouch(View v, MotionEvent event) {
        // Built fresh on every touch, so a permission granted elsewhere takes effect on the next
        // event.
        ArrayList<String> permissions = new ArrayList<String>();
        // Check for required permissions.
        if (PermissionsHelper.shouldAskForPermission()) {
            if (HighlightPreferences.AudioStorage.useSdCard(fragment.getContext())
                    && !PermissionsHelper.hasPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE, fragment.getContext())) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!PermissionsHelper.hasPermission(
                    Manifest.permission.RECORD_AUDIO, fragment.getContext())
                    && stateMachine.isNoSessionState()) {
                /* We only require audio recording if the button is in the no session state.
                if the button is in the in session inactive state then there is nothing to do
                without audio recording, and we already asked when the session was created. */
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        if (!permissions.isEmpty()) {
            // Ask for permission to use audio and/or sd card.
            if (!requestedPermissions) {
                String[] requested = permissions.toArray(new String[permissions.size()]);
                // The framework recycles the delivered event after dispatch, so a copy is kept for
                // later replay.
                MotionEvent ev = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                        event.getAction(), event.getX(), event.getY(), event.getMetaState());
                onTouchEvents.add(ev);
                onTouchViews.add(v);
                // Set before the request so touches that arrive before the result are queued
                // instead of asking again. The code 22525 must match the check in
                // CogiButtonFragment.onRequestPermissionsResult.
                requestedPermissions = true;
                // Request code for permissions requested from a button touch.
                fragment.requestPermissions(requested, PermissionsHelper.BUTTON_PERMISSION_REQUEST_CODE);
            } else {
                /* If we have already sent a permission request then this event can only come from a
                second touch/click on the button. */
                MotionEvent ev = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                        event.getAction(), event.getX(), event.getY(), event.getMetaState());
                onTouchEvents.add(ev);
                onTouchViews.add(v);
            }
        } else {
            // Permissions are granted! Pass on the touch event.
            stateControlOnTouch(event, v);
        }

        // Returning false leaves the event to the view's own handling, which is what drives
        // long-click detection.
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        stateMachine.onLongClick(v.getContext());
        return false;
    }

    /**
     * Strictly inside the circle: with center (100, 100) and radius 100, a touch at (160, 180) is
     * exactly 100 away and counts as outside.
     */
    private boolean isInside(MotionEvent e) {
        return Math.sqrt(Math.pow(buttonCenterX - button.getLeft() - e.getX(), 2) + Math.pow(buttonCenterY - button.getTop() - e.getY(), 2)) < buttonRadius;
    }

    private synchronized void stateControlOnTouch(MotionEvent event, View v) {
        // A down outside the circle cancels instead of pressing, so the corners of the rectangular
        // view do not start a capture. Actions other than down, cancel and up, such as moves, are
        // ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //TODO: Add a shape filter.
                if (isInside(event))
                    stateMachine.onTouchDown(v.getContext());
                else
                    stateMachine.onTouchCancel(v.getContext());
                break;
            case MotionEvent.ACTION_CANCEL:
                stateMachine.onTouchCancel(v.getContext());
                break;
            case MotionEvent.ACTION_UP:
                if (isInside(event))
                    stateMachine.onTouchUp(v.getContext());
                else
                    stateMachine.onTouchCancel(v.getContext());
                break;
        }
    }

    /**
     * Run after permissions are granted to replay events that were ignored because permissions were
     * not yet granted.
     */
    public void postPermissionsSuccess() {
        // Replays in arrival order, so a queued down reaches the state machine before its up.
        for (int i = 0; i < onTouchEvents.size(); i++) {
            stateControlOnTouch(onTouchEvents.get(i), onTouchViews.get(i));
        }
        onTouchEvents.clear();
        onTouchViews.clear();
    }

    public boolean getRequestedPermissions() {
        return requestedPermissions;
    }

    /**
     * The fragment clears this on every permission result so the next touch may ask again.
     */
    public void setRequestedPermissions(boolean requested) {
        requestedPermissions = requested;
    }
}

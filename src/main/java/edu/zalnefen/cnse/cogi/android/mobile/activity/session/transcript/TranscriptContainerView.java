/*
 * Frame layout that feeds every touch to a ScaleGestureDetector and turns pinches into the
 * fragment's onPinchZoomBegin, onPinchZoom and onPinchZoomEnd calls. Because onInterceptTouchEvent
 * always returns true, touches land in this view's onTouchEvent rather than in the children, and
 * onTouchEvent then hands each event to the first child itself so the child still receives input.
 * The fragment is attached after construction through setTranscriptFragment; until then pinches
 * are detected but not reported.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import edu.zalnefen.cnse.android.util.Log;

public class TranscriptContainerView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
	private static final String LOG_TAG = "TranscriptContView";
	private TranscriptFragment transcriptFragment;
	private ScaleGestureDetector gestureDetector;

    public TranscriptContainerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        gestureDetector = new ScaleGestureDetector(context, this);
    }

    public TranscriptContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new ScaleGestureDetector(context, this);
    }

    public TranscriptContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new ScaleGestureDetector(context, this);
    }

    public TranscriptContainerView(Context context) {
        super(context);
        gestureDetector = new ScaleGestureDetector(context, this);
    }
    
    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        
    	// The detector sees every event first, including those later handed to the child.
    	gestureDetector.onTouchEvent(event);
    	
        // first try to handle the event with the parent first:
        if (super.onInterceptTouchEvent(event)) {
        	// This uses ViewGroup's own intercept rule, not the always-true override in this
        	// class.
        	return super.onTouchEvent(event);
        }
        // if it isn't handled,
        // pass it on to the first child view:
        else if (getChildCount() > 0) {
        	// Only the first child gets the event; returning true keeps later events of the same
        	// gesture coming here.
        	getChildAt(0).dispatchTouchEvent(event);
        	return true;
        }
        
        return false;

    }
    
    void setTranscriptFragment(TranscriptFragment transcriptFragment) {
		this.transcriptFragment = transcriptFragment;
	}
    
    @Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onScale, factor: " + detector.getScaleFactor());
		if (transcriptFragment != null) {
			transcriptFragment.onPinchZoom(detector.getScaleFactor());
		}
		// Returning true makes the detector measure the next scale factor from this event, so each
		// call reports the change since the last one.
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) Log.v(LOG_TAG, "onScaleBegin");
		if (transcriptFragment != null) transcriptFragment.onPinchZoomBegin();
		// Returning true lets the detector go on with the gesture; false would end it.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) Log.v(LOG_TAG, "onScaleEnd");
		if (transcriptFragment != null) transcriptFragment.onPinchZoomEnd();
	}

	// Always intercept so that every touch event reaches this view's gesture detector.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}
   
}

package edu.zalnefen.cnse.android.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * <p>
 *     This class will collapse a view to nothing.
 * </p>
 *
 */
public class CollapseAnimation extends Animation {
	private final LinearLayout.LayoutParams layoutParams;
	private final int endHeight;
	private final View view;
    
    /**
     * Creates an instance of the collapse animation extension for the given view.
     * 
     * @param view The view to collapse
     */
    public CollapseAnimation(View view) {
    	// The parent must be a LinearLayout; otherwise this cast throws.
    	this.layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
    	// The view must already be measured, or the height is 0 and nothing visibly collapses.
    	this.endHeight = view.getMeasuredHeight();
    	this.view = view;
    }
    
    /**
     * This is to prepare the animation for usage.
     */
    public void prep() {
    	// Resetting the margin lets a reused instance start again from full height.
    	layoutParams.bottomMargin = 0;
    	view.setVisibility(View.VISIBLE);
    	view.requestLayout();
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        
        if (interpolatedTime < 1.0f) {
        	// A negative bottom margin pulls the following siblings up over the view; for example,
        	// a height of 200 at t=0.25 gives a margin of -50.
        	layoutParams.bottomMargin = -(int)(endHeight * interpolatedTime);
        	view.requestLayout();
        } else {
        	// The final frame snaps to exactly -endHeight and hides the view, so rounding cannot
        	// leave a sliver.
        	layoutParams.bottomMargin = -endHeight;
        	view.setVisibility(View.GONE);
            view.requestLayout();
        }
    }
}

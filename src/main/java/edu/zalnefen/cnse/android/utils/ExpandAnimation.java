package edu.zalnefen.cnse.android.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * This class is to fully expand an element and set it's visibility to VISIBLE.
 *
 */
public class ExpandAnimation extends Animation {
	private final LinearLayout.LayoutParams layoutParams;
	private final int endHeight;
    private final View view;
    
    /**
     * This is to create an instance of the ExpandAnimation for the given view.
     * 
     * @param view The view to act on for this expansion
     */
    public ExpandAnimation(ViewGroup view) {
    	// The parent must be a LinearLayout; otherwise this cast throws.
    	layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
    	// This is the laid-out height at construction; if the view has not been laid out yet, it
    	// is 0 and there is no visible motion.
    	endHeight = view.getHeight();
        this.view = view;
    }
    
    /**
     * This is to prepare the animation for usage.
     */
    public void prep() {
        // The view starts fully hidden behind the negative margin, and the first animation frame
        // requests the layout.
        layoutParams.bottomMargin = -endHeight;
    	view.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        
        if (interpolatedTime < 1.0f) {
        	// A height of 200 at t=0.5 gives a margin of -100.
        	layoutParams.bottomMargin = -endHeight + (int)(endHeight * interpolatedTime);
            view.requestLayout();
        } else {
            layoutParams.bottomMargin = 0;
            view.requestLayout();
        }
    }
}

/*
 * Sets the activity's toolbar as its support action bar, finds the capture, review, cloud,
 * main-menu and badge views inside it, and marks capture or review as the current tab. init must
 * run before any of the set...OnClickListener methods, because they use the views it stores. If
 * the action bar is null those views stay null. onResume creates a fresh NotificationBadgeLoader
 * bound to the badge and onPause stops and drops it, so calls follow the activity's resume/pause
 * pairing.
 */
package edu.zalnefen.cnse.cogi.android.mobile.toolbar;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.notificationbadge.NotificationBadgeLoader;

public class ToolbarManager {

    public static final String LOG_TAG = "ToolbarManager";
    final CogiFragmentActivity activity;
    private View captureButton;
    private View reviewButton;
    private View rightActionButton;
    private View homeButton;
    TextView badge;
    /**
     * Non-null only between onResume and onPause.
     */
    private NotificationBadgeLoader badgeLoader;

    public ToolbarManager(CogiFragmentActivity activity) {
        this.activity = activity;
    }

    public void init(boolean activeCapture) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        // When null, every view field stays null, and the listener setters would throw.
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.ab_binary);
            actionBar.setDisplayShowTitleEnabled(false);
            captureButton = toolbar.findViewById(R.id.capture);
            rightActionButton = toolbar.findViewById(R.id.menu_cloud);
            reviewButton = toolbar.findViewById(R.id.review);
            homeButton = toolbar.findViewById(R.id.main_menu);
            badge = (TextView) toolbar.findViewById(R.id.badge);
            // The badge starts hidden whenever init runs.
            badge.setVisibility(View.GONE);

            // Picks which tab is highlighted: its text becomes bold and both its text and its
            // pointer view are marked selected.
            if (activeCapture) {
                TextView captureText = (TextView) captureButton.findViewById(R.id.capture_text);
                // Passing the current typeface keeps the font family and only adds bold.
                captureText.setTypeface(captureText.getTypeface(), Typeface.BOLD);
                captureText.setSelected(true);
                toolbar.findViewById(R.id.capture_pointer).setSelected(true);
            } else {
                TextView reviewText = (TextView) reviewButton.findViewById(R.id.review_text);
                reviewText.setTypeface(reviewText.getTypeface(), Typeface.BOLD);
                reviewText.setSelected(true);
                toolbar.findViewById(R.id.review_pointer).setSelected(true);
            }
        }
    }

    public void onResume() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
            Log.d(LOG_TAG, "onResume");
        // The same badge view is passed for both loader arguments, and a new loader replaces any
        // previous one on each resume.
        badgeLoader = new NotificationBadgeLoader(activity, badge, badge);
        badgeLoader.onResume();
    }

    public void onPause() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
            Log.d(LOG_TAG, "onPause");
        // The null check makes onPause without a prior onResume, or a second onPause, do nothing.
        if (badgeLoader != null) {
            badgeLoader.onPause();
            badgeLoader = null;
        }
    }

    public void setHomeOnClickListener(View.OnClickListener listener) {
        // Throws a NullPointerException unless init has found the views first.
        homeButton.setOnClickListener(listener);
    }

    public void setReviewOnClickListener(View.OnClickListener listener) {
        reviewButton.setOnClickListener(listener);
    }

    public void setCaptureOnClickListener(View.OnClickListener listener) {
        captureButton.setOnClickListener(listener);
    }

    public void setRightActionOnClickListener(View.OnClickListener listener) {
        rightActionButton.setOnClickListener(listener);
    }
}

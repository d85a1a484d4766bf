/*
 * Base for one-screen feature promotions. Subclasses supply a YouTube video id and an analytics
 * screen name. The views with ids close_button, plans_and_pricing and watch_video are looked up
 * after super.onCreate, so the content view must already be set by then. onCreate wires these
 * views to closing the activity, opening PlanSelectionActivity with a change-plan action, and
 * starting YouTubeApiActivity with the video id as an extra. onResume is final, so every resume
 * logs the subclass screen name.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.CogiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection.PlanSelectionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.video.YouTubeApiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;

/**
 * Abstract activity to help inform users about new or interesting features.
 */

public abstract class SoloFeatureOnboardingActivity extends CogiActivity {

    ImageView closeButton;
    TextView plansButton;
    View watchVideo;

    /**
     * @return gets the video resource id to load the video.
     */
    protected abstract String getYouTubeVideoId();

    /**
     * @return the Google Analytics screen name to track this screen.
     */
    protected abstract String getGaScreenName();

    /**
     * Logs a marketing play-video event labelled with the video's embed address before opening the
     * separate player activity.
     */
    private void onClickWatchVideo() {
        FirebaseAnalyticsWrapper.sendTrackerWithLabel(this, FirebaseAnalyticsWrapper.AnalyticsCategory.MARKETING, FirebaseAnalyticsWrapper.AnalyticsAction.PLAY_VIDEO,
                "https://www.youtube.com/embed/" + getYouTubeVideoId());
        Intent intent = new Intent(this, YouTubeApiActivity.class);
        intent.putExtra("com.cogi.mobile.activity.youtube.extra.videoid", getYouTubeVideoId());
        startActivity(intent);
    }

    private void launchPlansAndPricing() {
        Intent intent = new Intent(this, PlanSelectionActivity.class);
        intent.setAction("com.cogi.mobile.planselection.action.changeplan");
        startActivity(intent);
    }

    /**
     * Protected so subclasses can replace the close behaviour; by default it finishes the
     * activity.
     */
    protected void onClickClose() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The casts require an ImageView and a TextView under these ids; a missing view makes the
        // listener setup throw.
        closeButton = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClose();
                onClickClose();
            }
        });

        plansButton = (TextView) findViewById(R.id.plans_and_pricing);
        plansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPlansAndPricing();
            }
        });

        watchVideo = findViewById(R.id.watch_video);
        watchVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWatchVideo();
            }
        });
    }

    /**
     * Final so subclasses cannot skip the screen tracking; they supply only the name.
     */
    @Override
    public final void onResume() {
        super.onResume();
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, getGaScreenName());
    }
}

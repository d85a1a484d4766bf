/*
 * Feature onboarding screen for the scribe feature. It gives the shared solo-feature onboarding
 * flow its own layout, video id and analytics screen name.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature;

import android.os.Bundle;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.SoloFeatureOnboardingActivity;

/**
 * Explains the premium scribe feature to the user.
 */
public class ScribeFeatureOnboardingActivity extends SoloFeatureOnboardingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setting the layout before super.onCreate means the base onCreate runs with this content
        // view in place.
        setContentView(R.layout.activity_scribe_feature_onboarding);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getGaScreenName() {
        return "Scribe Onboarding Splash";
    }

    @Override
    protected String getYouTubeVideoId() {
        return "cKZuXsokaCU";
    }
}

/*
 * Feature onboarding screen for cloud sync. It plugs its own layout, video id and analytics screen
 * name into the shared solo-feature onboarding flow.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud;

import android.os.Bundle;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.SoloFeatureOnboardingActivity;

/**
 * Explains the premium cloud sync feature to the user.
 */
public class CloudFeatureOnboardingActivity extends SoloFeatureOnboardingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate runs with this
        // content view already in place.
        setContentView(R.layout.activity_cloud_feature_onboarding);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getYouTubeVideoId() {
        return "nFcvWoSva5c";
    }

    @Override
    protected String getGaScreenName() {
        return "Cloud Onboarding Splash";
    }
}

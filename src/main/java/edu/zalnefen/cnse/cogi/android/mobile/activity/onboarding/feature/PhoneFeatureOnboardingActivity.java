/*
 * Feature onboarding screen for phone recording. It supplies its own layout, video id and
 * analytics screen name to the shared solo-feature onboarding flow.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature;

import android.os.Bundle;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.SoloFeatureOnboardingActivity;

/**
 * Explains the premium phone recording feature to the user.
 */
public class PhoneFeatureOnboardingActivity extends SoloFeatureOnboardingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the base class's onCreate runs with
        // this layout already attached.
        setContentView(R.layout.activity_phone_feature_onboarding);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getGaScreenName() {
        return "Phone Onboarding Splash";
    }

    @Override
    protected String getYouTubeVideoId() {
        return "1Ng5neLUqJg";
    }
}

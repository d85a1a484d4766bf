/*
 * Phone version of the onboarding screen: it supplies the phone layout to the base onboarding
 * activity and reports a "Phone Onboarding" screen view on each resume.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;

/**
 * Onboarding activity for phones.
 */
public class PhoneOnboardingActivity extends OnboardingActivity {

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Phone Onboarding");
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_phone_onboarding;
    }
}

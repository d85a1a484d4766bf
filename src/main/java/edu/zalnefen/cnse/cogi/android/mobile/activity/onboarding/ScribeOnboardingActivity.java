/*
 * Scribe variant of the onboarding activity, supplying only its layout resource and reporting a
 * named analytics screen view on every resume.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;

public class ScribeOnboardingActivity extends OnboardingActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume, so the screen is logged each time the activity returns to the
        // foreground.
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Scribe Onboarding");
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_scribe_onboarding;
    }
}

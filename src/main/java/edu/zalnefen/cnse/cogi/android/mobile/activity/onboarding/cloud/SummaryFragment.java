/*
 * Cloud variant of the onboarding summary page: it supplies the cloud summary layout and, once the
 * base onResume has set the button text and visibility, logs the screen view.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.FeatureOnboardingSummaryFragment;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;

public class SummaryFragment extends FeatureOnboardingSummaryFragment {

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(getContext(), "Cloud Onboarding Summary");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_onboarding_cloud_summary;
    }

}

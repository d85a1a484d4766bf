package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.phone;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.FeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.PagerActivity;

/**
 * Onboarding pager view activity, for phone.
 * <p/>
 * Extends FeatureOnboardingActivity in order to re-use the pager logic.
 * Pages contained here display phone specific images.
 */
public class PhoneFeatureOnboardingActivity extends FeatureOnboardingActivity {

    @Override
    protected PagerActivity.PagerActivityAdapter createAdapter(FragmentManager fm) {
        return new PhoneOnboardingViewAdapter(fm);
    }

    @Override
    protected int getFirstPageBackgroundResId() {
        // Shown behind the first page. Later pages use the blurred image below.
        return R.drawable.cogi_phone_hero;
    }

    @Override
    protected int getSubsequentPageBackgroundResId() {
        return R.drawable.background_phone_blurred;
    }

    /**
     * Custom PagerActivityAdapter for the Phone, this provides the correct Pages.
     */
    private class PhoneOnboardingViewAdapter extends PagerActivity.PagerActivityAdapter {

        PhoneOnboardingViewAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Page order is splash, two info pages, then the summary. The summary must stay last
            // so getCount can drop it for logged-in users.
            switch (i) {
                case 0:
                    return new SplashFragment();

                case 1:
                    return new InfoPage1Fragment();

                case 2:
                    return new InfoPage2Fragment();

                case 3:
                    return new SummaryFragment();
            }
            // Only reached for positions outside 0 to 3, which getCount does not expose.
            return null;
        }

        @Override
        public int getCount() {
            // skip the SummaryFragment when the user is already logged in
            return isUserLoggedIn() ? 3 : 4;
        }

    }

}

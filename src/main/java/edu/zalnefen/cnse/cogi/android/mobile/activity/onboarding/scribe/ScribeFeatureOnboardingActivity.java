package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.scribe;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.FeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.PagerActivity;

/** 
 * Onboarding pager view activity, for scribe.
 * <p/>
 * Extends FeatureOnboardingActivity in order to re-use the pager logic.
 * Pages contained here display scribe specific images.
 */
public class ScribeFeatureOnboardingActivity extends FeatureOnboardingActivity {

    @Override
    protected PagerActivity.PagerActivityAdapter createAdapter(FragmentManager fm) {
        return new ScribeOnboardingViewActivityAdapter(fm);
    }

    @Override
    protected int getFirstPageBackgroundResId() {
        // Shown behind the first page. Later pages use the blurred scribe image below.
        return R.drawable.cogi_scribe_hero;
    }

    @Override
    protected int getSubsequentPageBackgroundResId() {
        return R.drawable.background_scribe_blurred;
    }

    /**
     * Custom PagerActivityAdapter for Scribe, this provides the correct Pages.
     */
    private class ScribeOnboardingViewActivityAdapter extends PagerActivity.PagerActivityAdapter {

        ScribeOnboardingViewActivityAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Page order is splash, one info page, then the summary. The summary must stay last so
            // getCount can drop it for logged-in users.
            switch (i) {
                case 0:
                    return new SplashFragment();

                case 1:
                    return new InfoPage1Fragment();

                case 2:
                    return new SummaryFragment();

            }
            // Only reached for positions outside 0 to 2, which getCount does not expose.
            return null;
        }

        @Override
        public int getCount() {
            // skip the SummaryFragment when the user is already logged in
            return isUserLoggedIn() ? 2 : 3;
        }

    }

}

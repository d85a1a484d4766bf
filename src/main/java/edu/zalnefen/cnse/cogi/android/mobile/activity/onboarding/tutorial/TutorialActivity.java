/*
 * Tutorial pager with video support that shows up to four pages: a video splash, two layout pages
 * and, only for users who are not logged in, a last page about premium. The action of the
 * launching intent decides whether the toolbar offers skip (first-time experience) or close, and
 * this is checked again on every new intent. While the user is logged out, the page indicator is
 * hidden on the final page.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.PagerActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.PagerVideoActivity;

/**
 * A tutorial to give the user information about the product.
 */

public class TutorialActivity extends PagerVideoActivity {

    /**
     * Intent action that swaps the close control for skip; any other action, or none, gets close.
     */
    public static final String ACTION_FIRST_TIME_EXPERIENCE =
            "com.cogi.mobile.activity.tutorial.action.firsttime";

    @Override
    protected PagerActivity.PagerActivityAdapter createAdapter(FragmentManager fragmentManager) {
        return new TutorialFragmentPagerAdapter(fragmentManager, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView)findViewById(R.id.toolbar_text)).setText("");
        // Routes the launching intent through onNewIntent, so the skip-or-close choice is made the
        // same way on first launch and for later intents.
        if (getIntent() != null) {
            onNewIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null &&
            ACTION_FIRST_TIME_EXPERIENCE.equals(intent.getAction())) {
            showSkipInsteadOfClose();
        } else {
            showCloseInsteadOfSkip();
        }
    }

    @Override
    protected int getFirstPageBackgroundResId() {
        return R.drawable.background_tutorial;
    }

    @Override
    protected int getSubsequentPageBackgroundResId() {
        return R.drawable.background_tutorial_blurred;
    }

    @Override
    protected boolean shouldShowSignInButton() {
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        // Logged out, getCount is 4, so the last position is 3, the premium page, where the
        // indicator is hidden; positions 0 to 2 show it. Logged-in users get 3 pages and the
        // indicator is left untouched.
        if (!isUserLoggedIn()) {
            if (position == viewPagerAdapter.getCount() - 1) {
                pageIndicator.setVisibility(View.GONE);
            } else {
                pageIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    private class TutorialFragmentPagerAdapter extends PagerActivity.PagerActivityAdapter {

        Context context;

        TutorialFragmentPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SplashFragment();
                case 1:
                    return TutorialFragment.newInstance(R.layout.tutorial_1);
                case 2:
                    return TutorialFragment.newInstance(R.layout.tutorial_2);
                case 3:
                    // Reached only when getCount returns 4, that is while no user is logged in.
                    return TutorialLastPageFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return isUserLoggedIn() ? 3 : 4;
        }
    }
}

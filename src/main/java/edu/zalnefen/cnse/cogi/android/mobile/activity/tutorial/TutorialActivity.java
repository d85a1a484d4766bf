/*
 * Supplies the tutorial's pages and backgrounds to the slide-up pager base class: a sharp
 * background for the first page, a blurred one for every later page, and a four-page adapter. The
 * adapter builds pages 0 to 2 from plain layouts and page 3 from the last-page fragment that
 * offers account sign-up.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.SlideUpActivity;

public class TutorialActivity extends SlideUpActivity {
    @Override
    protected SlideUpFragmentPagerAdapter createAdapter(FragmentManager fm) {
        return new TutorialFragmentPagerAdapter(fm);
    }

    @Override
    protected int getFirstPageBackgroundResId() {
        return R.drawable.background_tutorial;
    }

    @Override
    protected int getSubsequentPageBackgroundResId() {
        return R.drawable.background_tutorial_blurred;
    }

    private static class TutorialFragmentPagerAdapter extends SlideUpFragmentPagerAdapter {
        public TutorialFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            TutorialFragment fragment;

            // Maps a pager position to its page. getCount reports 4, so the pager only asks for
            // positions 0 to 3, and any other position yields null.
            switch(position) {
                case 0:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_welcome);
                    break;
                case 1:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_1);
                    break;
                case 2:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_2);
                    break;
                case 3:
                    fragment = TutorialLastPageFragment.newInstance();
                    break;
                default:
                    fragment = null;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the number of cases in getItem. Raising it without adding a case makes
            // getItem return null for the new page.
            return 4;
        }
    }
}

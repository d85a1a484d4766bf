/*
 * First tutorial page: a video splash that supplies its layout, video id and analytics screen name
 * to the shared video splash fragment.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.tutorial;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.VideoSplashFragment;

public class SplashFragment extends VideoSplashFragment {

    @Override
    protected int getLayoutResource() {
        return R.layout.tutorial_splash;
    }

    @Override
    protected String getYouTubeVideoId() {
        return "lbXByTQ7uXI";
    }

    @Override
    protected String getGaScreenName() {
        return "Tutorial Top";
    }
}

/*
 * Configures the shared video splash page for the cloud flow by returning its analytics screen
 * name, its splash layout and the YouTube video ID that VideoSplashFragment works with.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.VideoSplashFragment;

public class SplashFragment extends VideoSplashFragment {

    @Override
    protected String getGaScreenName() {
        return "Cloud Onboarding Splash";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_onboarding_cloud_splash;
    }

    @Override
    protected String getYouTubeVideoId() {
        return "nFcvWoSva5c";
    }

}

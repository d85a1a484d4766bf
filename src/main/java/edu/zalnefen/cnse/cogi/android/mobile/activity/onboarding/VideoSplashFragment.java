/*
 * Base for pager pages that promote a video. Each page inflates its subclass layout, which must
 * contain a watch_video view, and logs its analytics screen on resume. When the host is a
 * PagerVideoActivity, resuming hands it this page's video id and the watch button plays the video
 * inline. Otherwise the button starts YouTubeApiActivity with the id as an extra.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.video.YouTubeApiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;

/**
 * Abstract fragment for OnboardingActivities to extend. Allows for analytics tracking and
 * connects to the video provider activities.
 */
public abstract class VideoSplashFragment extends Fragment {

    /**
     * Stays null unless the host activity is a PagerVideoActivity, and that choice decides how the
     * watch button plays the video.
     */
    private PagerVideoActivity videoActivity;

    protected abstract String getYouTubeVideoId();
    protected abstract String getGaScreenName();
    protected abstract int getLayoutResource();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // With any other host the cast throws a ClassCastException, which is caught here, so
            // the field stays null.
            videoActivity = (PagerVideoActivity) getActivity();
        } catch (Exception e) {
            // Host is not a PagerVideoActivity; videos open in a separate activity instead.
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        View watchVideo = view.findViewById(R.id.watch_video);
        watchVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWatchVideo();
            }
        });
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(getContext(), getGaScreenName());

        // Each time this page resumes, its id is passed to the shared host player through
        // setVideo.
        if (videoActivity != null) {
            videoActivity.setVideo(getYouTubeVideoId());
        }
    }

    /**
     * Logs the play event first, then plays in the host when it can, falling back to a separate
     * activity.
     */
    private void onClickWatchVideo() {
        FirebaseAnalyticsWrapper.sendTrackerWithLabel(getActivity(), FirebaseAnalyticsWrapper.AnalyticsCategory.MARKETING, FirebaseAnalyticsWrapper.AnalyticsAction.PLAY_VIDEO,
                "https://www.youtube.com/embed/" + getYouTubeVideoId());

        if (videoActivity != null) {
            videoActivity.playVideo();
        } else {
            Intent intent = new Intent(getActivity(), YouTubeApiActivity.class);
            intent.putExtra("com.cogi.mobile.activity.youtube.extra.videoid", getYouTubeVideoId());
            startActivity(intent);
        }
    }
}

/*
 * Shows a YouTube player fragment filling the activity's content view and initializes it with the
 * app's API key. The activity is its own initialization listener. On success it installs a state
 * listener and loads the video id taken from the launching intent. The end and error callbacks,
 * and an initialization failure, all log where needed and finish the activity. On recreation the
 * fragment manager already holds the fragment, so it is looked up rather than added again.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.video;

import android.os.Bundle;

import com.cogi.mobile.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;

/**
 * Plays one YouTube video full screen, given by EXTRA_VIDEO_ID, and closes when it ends or the
 * player cannot start.
 */
public class YouTubeApiActivity extends CogiFragmentActivity implements YouTubePlayer.OnInitializedListener {

    private static final String LOG_TAG = "YouTubeApiActivity";

    public static final String EXTRA_VIDEO_ID = "com.cogi.mobile.activity.youtube.extra.videoid";

    private String videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the intent lacks the extra; the player then initializes but the check in
        // onInitializationSuccess skips loading.
        videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);

        YouTubePlayerSupportFragment fragment;
        // A fresh start adds the fragment, and commitNow attaches it before initialize runs below.
        // After recreation the framework has already restored the fragment into
        // android.R.id.content, and adding another would stack a second player.
        if (savedInstanceState == null) {
            fragment = new YouTubePlayerSupportFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        } else {
            fragment = (YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        // Runs on both paths, so every new activity instance registers itself as the listener
        // again.
        fragment.initialize(getString(R.string.youtube_key), this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Only the end and error callbacks act; the other four are deliberately empty.
        player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onLoaded(String s) {
            }

            @Override
            public void onAdStarted() {
            }

            @Override
            public void onVideoStarted() {
            }

            @Override
            public void onVideoEnded() {
                finish();
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {
                // An error closes the screen the same way a finished video does, after logging the
                // reason.
                Log.w(LOG_TAG, "Video error: " + errorReason);
                finish();
            }
        });
        // A restored player keeps its video and position.
        if (!wasRestored && videoId != null) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Log.w(LOG_TAG, "Player failed to initialize: " + result);
        // Nothing is retried; the user is returned to the previous screen.
        finish();
    }
}

/*
 * Shows a YouTube player in a hidden container over a pager screen, reveals it when playVideo is
 * called, and hides it again on back, on a tap outside the player, or when the video ends. Player
 * setup is asynchronous: onCreate starts it, and onInitializationSuccess stores the player and
 * hooks its callbacks. setVideo and playVideo only reach the player once both a video id and the
 * player exist. The flags isCued, isLoaded, shouldPlayWhenLoaded and shouldBePlaying carry
 * requests across these callbacks, and they survive activity recreation through the saved instance
 * state together with the playback position.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding;

import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import com.cogi.mobile.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import edu.zalnefen.cnse.android.util.Log;

/**
 * Abstract class with provided support for YouTube videos fullscreen from other activities.
 */
public abstract class PagerVideoActivity extends PagerActivity implements YouTubePlayer.OnInitializedListener {

    private static final String LOG_TAG = "PagerVideoActivity";

    /**
     * Bundle keys are written in onSaveInstanceState only when a player exists and are read back
     * in onCreate; a missing key reads as 0 or false.
     */
    private static final String KEY_IS_CUED = "isCued";
    private static final String KEY_VIDEO_TIME = "millis";
    private static final String KEY_SHOULD_BE_PLAYING = "shouldBePlaying";

    /**
     * Holds the player fragment and is null when the layout has no such view, in which case
     * onCreate skips player setup and youTubePlayer stays null.
     */
    private View videoContainer;
    private YouTubePlayer youTubePlayer;

    /**
     * Set by the player's onLoaded callback and not reset in this class.
     */
    private boolean isLoaded = false;
    private boolean shouldPlayWhenLoaded = false;
    /**
     * True once cueVideo or loadVideo has been requested; it stops setupVideo from cueing again
     * and makes playVideo choose between play and load.
     */
    private boolean isCued;
    private boolean shouldBePlaying = false;
    /**
     * Restored playback position, applied only when player initialization reports wasRestored.
     */
    private int millis;
    private String videoId;

    @Override
    protected synchronized void onCreate(Bundle savedInsanceState) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreate, savedInsanceState: " + savedInsanceState);
        }

        // Restoring here lets the visibility chosen below match whether the video was on screen
        // before recreation.
        if (savedInsanceState != null) {
            millis = savedInsanceState.getInt(KEY_VIDEO_TIME);
            shouldBePlaying = savedInsanceState.getBoolean(KEY_SHOULD_BE_PLAYING);
            isCued = savedInsanceState.getBoolean(KEY_IS_CUED);
        }

        super.onCreate(savedInsanceState);
        videoContainer = findViewById(R.id.video_container);
        if (videoContainer != null) {
            videoContainer.setVisibility(View.GONE);
            videoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickOutOfVideo();
                }
            });

            YouTubePlayerSupportFragment youTubePlayerSupportFragment
                    = (YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);
            // The result arrives later on this activity through onInitializationSuccess or
            // onInitializationFailure.
            youTubePlayerSupportFragment.initialize(getString(R.string.youtube_key), this);

            if (shouldBePlaying) {
                videoContainer.setVisibility(View.VISIBLE);
            } else {
                videoContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the video is showing, back only closes the video; the next back press reaches
        // super.
        if (shouldBePlaying) {
            onClickOutOfVideo();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shared by the container click, back and video end. Rewinding to 0 makes the next playVideo
     * start from the beginning, and the orientation returns to portrait after playVideo allowed
     * free rotation.
     */
    private void onClickOutOfVideo() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onClickOutOfVideo");
        }

        if (videoContainer != null) {
            videoContainer.setVisibility(View.GONE);
            shouldPlayWhenLoaded = false;
            shouldBePlaying = false;
            if (youTubePlayer != null) {
                youTubePlayer.pause();
                youTubePlayer.seekToMillis(0);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Called by each resumed VideoSplashFragment. If the player is not ready yet,
     * onInitializationSuccess calls setupVideo once it is.
     */
    public synchronized void setVideo(String videoId) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "setVideo(" + videoId + "), isCued: " + isCued);
        }

        this.videoId = videoId;
        setupVideo();
    }

    private synchronized void setupVideo() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "setupVideo(), isCued: " + isCued + ", videoId: " + videoId + ", youTubePlayer: " + youTubePlayer);
        }
        // Nothing happens until both an id and a player exist, and nothing happens once a video
        // has been cued.
        if (videoId == null || youTubePlayer == null || isCued) {
            return;
        }

        // The video is pre-cued only on Wi-Fi or Ethernet. On any other network or with no
        // network, isCued stays false and playVideo fetches it with loadVideo instead. A null
        // ConnectivityManager leaves the state unchanged.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    || activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "On wifi or ethernet, will cue video.");
                }
                isCued = true;
                youTubePlayer.cueVideo(videoId);
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Not on wifi, will not cue video.");
                }
                isCued = false;
            }
        }
    }

    /**
     * Allows full sensor rotation and shows the container even when the player or id is missing. A
     * cued video is played, or queued until it is loaded; an uncued one is loaded directly.
     */
    public synchronized void playVideo() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "playVideo, isCued: " + isCued);
        }

        if (videoContainer != null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            videoContainer.setVisibility(View.VISIBLE);
            shouldBePlaying = true;

            if (videoId != null && youTubePlayer != null) {
                if (isCued) {
                    playLoadedVideo();
                } else {
                    isCued = true;
                    youTubePlayer.loadVideo(videoId);
                }
            }
        }
    }

    /**
     * Reached only when isCued is true. If onLoaded has not fired yet, the play request is
     * remembered and onSuccessfullyLoaded replays it.
     */
    private synchronized void playLoadedVideo() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "playLoadedVideo");
        }

        if (isLoaded) {
            youTubePlayer.play();
        } else {
            shouldPlayWhenLoaded = true;
        }
    }

    /**
     * Runs from onLoaded and consumes a pending play request at most once.
     */
    private synchronized void onSuccessfullyLoaded() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onSuccessfullyLoaded(), shouldPlayWhenLoaded: " + shouldPlayWhenLoaded);
        }

        isLoaded = true;
        if (shouldPlayWhenLoaded) {
            shouldPlayWhenLoaded = false;
            playLoadedVideo();
        }
    }

    /**
     * Runs from onError and retries loading only while the video is meant to be visible. If
     * re-initialization is needed, onInitializationSuccess replaces youTubePlayer with the new
     * player.
     */
    private synchronized void onFailedLoading() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onFailedLoading(), shouldBePlaying: " + shouldBePlaying);
        }

        if (shouldBePlaying && youTubePlayer != null && videoId != null) {
            try {
                youTubePlayer.loadVideo(videoId);
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, e.toString());

                // The player is no longer usable, so initialize it again.
                YouTubePlayerSupportFragment youTubePlayerSupportFragment
                        = (YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);
                youTubePlayerSupportFragment.initialize(getString(R.string.youtube_key), this);
            }
        }
    }

    @Override
    public synchronized void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onInitializationSuccess(..., " + wasRestored + "), videoId: " + videoId);
        }
        // The flags let the player handle orientation and system UI when it goes fullscreen.
        youTubePlayer = player;
        youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
        youTubePlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
        // Of these callbacks, only onLoaded, onVideoEnded and onError drive state; the others only
        // log.
        youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onLoading() {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "onLoading");
                }
            }

            @Override
            public void onLoaded(String s) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "onLoaded(" + s + ")");
                }
                onSuccessfullyLoaded();
            }

            @Override
            public void onAdStarted() {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "onAdStarted");
                }
            }

            @Override
            public void onVideoStarted() {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "onVideoStarted");
                }
            }

            @Override
            public void onVideoEnded() {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "onVideoEnded");
                }
                onClickOutOfVideo();
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "onError " + errorReason);
                }
                onFailedLoading();
            }
        });

        // A fresh player tries to pre-cue the video. A restored player seeks to the saved millis,
        // for example 42000 to resume at 42 seconds.
        if (!wasRestored) {
            setupVideo();
        } else {
            player.seekToMillis(millis);
        }
    }

    /**
     * On failure this only logs; youTubePlayer stays null, so setupVideo does nothing and
     * playVideo only shows the container.
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
            Log.w(LOG_TAG, "onInitializationFailure");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onSaveInstanceState");
        }
        if (youTubePlayer != null) {
            // The current position is taken from the live player, so it is only saved when the
            // player exists; otherwise onCreate keeps its defaults.
            outState.putInt(KEY_VIDEO_TIME, youTubePlayer.getCurrentTimeMillis());
            outState.putBoolean(KEY_SHOULD_BE_PLAYING, shouldBePlaying);
            outState.putBoolean(KEY_IS_CUED, isCued);
        }
    }

    /**
     * While the video is showing, this tells the base class not to lock small screens to portrait.
     */
    @Override
    protected boolean shouldLockToPortraitOnSmallScreens() {
        return !shouldBePlaying;
    }
}

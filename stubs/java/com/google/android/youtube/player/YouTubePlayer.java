/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer (not served; a video service is not rebuilt). Holds only
 * what activity/onboarding/PagerVideoActivity calls; the player that YouTubePlayerSupportFragment hands out shows the
 * id of the video it is given and plays nothing.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
	int FULLSCREEN_FLAG_CONTROL_ORIENTATION = 1;
	int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;

	enum ErrorReason {
		/**
		 * Only three reasons. The real enum has more, such as EMBEDDING_DISABLED and
		 * INTERNAL_ERROR.
		 */
		NETWORK_ERROR, NOT_PLAYABLE, UNKNOWN
	}

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	void cueVideo(String videoId);

	void loadVideo(String videoId);

	void play();

	void pause();

	void seekToMillis(int millis);

	int getCurrentTimeMillis();

	void setFullscreenControlFlags(int flags);

	void addFullscreenControlFlag(int flag);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}

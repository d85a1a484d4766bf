/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (not served; a video service is not
 * rebuilt), as an androidx Fragment because activity_pager.xml embeds it in a FragmentActivity. It plays nothing: it
 * shows the id of the video it was asked to cue or load, and reports that video as loaded.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
	private TextView label;
	private String videoId;
	private final Player player = new Player();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		label = new TextView(inflater.getContext());
		label.setGravity(Gravity.CENTER);
		label.setTextColor(0xffffffff);
		label.setMinHeight((int) (200 * getResources().getDisplayMetrics().density));
		showVideoId();
		return label;
	}

	@Override
	public void onDestroyView() {
		label = null;
		super.onDestroyView();
	}

	/** Hands the player to the listener on the main thread, as the real fragment does once it is ready. */
	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// developerKey is ignored and success is always reported. The real fragment may
				// call onInitializationFailure instead.
				listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
			}
		});
	}

	private void showVideoId() {
		if (label != null) {
			label.setText(videoId == null ? "" : "YouTube video " + videoId);
		}
	}

	private class Player implements YouTubePlayer {
		private YouTubePlayer.PlayerStateChangeListener listener;
		private int millis;

		@Override
		public void cueVideo(String id) {
			videoId = id;
			millis = 0;
			showVideoId();
			if (listener != null) {
				listener.onLoading();
				listener.onLoaded(id);
			}
		}

		@Override
		public void loadVideo(String id) {
			// Unlike the real player, loading does not start playback: it only cues, and play and
			// pause below do nothing.
			cueVideo(id);
		}

		@Override
		public void play() {
		}

		@Override
		public void pause() {
		}

		@Override
		public void seekToMillis(int millis) {
			this.millis = millis;
		}

		@Override
		public int getCurrentTimeMillis() {
			return millis;
		}

		@Override
		public void setFullscreenControlFlags(int flags) {
		}

		@Override
		public void addFullscreenControlFlag(int flag) {
		}

		@Override
		public void setPlayerStateChangeListener(YouTubePlayer.PlayerStateChangeListener listener) {
			this.listener = listener;
		}
	}
}

/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served): named only in
 * activity/onboarding/PagerVideoActivity's failure callback, which the stand-in player never calls.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	/**
	 * Only three results. The real enum has more, such as NETWORK_ERROR and DEVELOPER_KEY_INVALID,
	 * and an isUserRecoverableError method.
	 */
	SUCCESS, SERVICE_MISSING, INTERNAL_ERROR
}

/*
 * Stand-in for FirebaseCrashlytics (firebase-crashlytics 17/18 is not served; a crash-report service is not rebuilt).
 * Holds only what analytics/FirebaseAnalyticsWrapper calls and sends nothing.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void setCustomKey(String key, boolean value) {
	}

	public void log(String message) {
	}

	/**
	 * Drops the throwable, where Crashlytics logs a non-fatal event.
	 */
	public void recordException(Throwable throwable) {
	}
}

/*
 * Watches one session's content URI and passes each change to a Listener, with the session ID it
 * holds. Callers register and unregister it through start and stop with a Context. setSessionId
 * moves an active registration to the new session's URI. Methods that change state are
 * synchronized on the instance.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

public class SessionObserver extends ContentObserver {

	public static final String LOG_TAG = "SessionObserver";

	public static interface Listener {
		void onSessionDataChange(int sessionId);
	}

	private final Listener listener;
	private boolean isStarted = false;
	private int sessionId;

	public SessionObserver(Handler handler, Listener listener) {
		super(handler);
		this.listener = listener;
	}

	/**
	 * If the observer is started, it stops before the ID changes and starts again after, so the
	 * new registration uses the new URI. If it is not started, only the stored ID changes.
	 */
	public synchronized void setSessionId(int sessionId, Context context) {
		final boolean wasStarted = isStarted;
		if (isStarted)
			stop(context);
		this.sessionId = sessionId;
		if (wasStarted)
			start(context);
	}

	@Override
	public void onChange(boolean selfChange) {
		listener.onSessionDataChange(sessionId);
	}

	public synchronized void start(Context context) {
		// A negative session ID leaves the observer unregistered. A second call while started does
		// nothing. The false argument limits notifications to this exact URI, not its descendants.
		if (!isStarted && sessionId > -1) {
			isStarted = true;
			// 3 is the debug log level
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Registering content observer for Session " + sessionId);
			context.getContentResolver().registerContentObserver(
					ContentUris.withAppendedId(CogiContract.Session.URI, sessionId), false, this);
		}
	}

	public synchronized void stop(Context context) {
		if (isStarted) {
			isStarted = false;
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Unregistering content observer for Session " + sessionId);
			context.getContentResolver().unregisterContentObserver(this);
		}
	}

}

/*
 * Base for session states that hold a call, which must not be null. Hang-up and call-stop events
 * are final template methods: each broadcasts the call-stop intent, updates and saves the call,
 * logs analytics, requests a sync and clears the call notification, then defers to an abstract
 * in-call hook that picks the next state. Subclasses report isOffHook, which decides whether end
 * and start times are stamped.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;
import android.content.Intent;

import edu.zalnefen.cnse.cogi.android.mobile.analytics.Analytics;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.CogiPhoneCallNotification;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class InSessionInCallState extends InSessionState {

	private final Call call;

	public InSessionInCallState(Context context,
			RecordingController recordingController, User user, Notebook notebook,
			Session session, RecordingManager recordingManager, Call call) {
		super(context, recordingController, user, notebook, session, recordingManager);
		this.call = call;
		// A null call is rejected with IllegalArgumentException, which is raised after the
		// superclass constructor has already run.
		if (call == null)
			throw new IllegalArgumentException("Null call");
	}

	@Override
	public Call getCall() {
		return call;
	}

	/**
	 * A second call can't begin while one is held, so this always fails with TransitionException.
	 */
	@Override
	protected State onCallStartWhileInSession(Context context, Call call)
			throws TransitionException {
		throw new TransitionException("onCallStartWhileInSession called in "
				+ this.getClass().getSimpleName() + ", but it's already in a call.");
	}

	@Override
	protected State startAudioSnapshotWhileInSession(Context context)
			throws TransitionException {
		return new AudioSnapshotInCallInAppState(context,
				getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall());
	}

	@Override
	protected final State onPhoneOnHookWhileInSession(Context context)
			throws TransitionException {
		// Announce that the call has stopped
		context.sendBroadcast(new Intent(
				"com.cogi.service.broadcast.call.stop"));

		// The end time is written only when off hook; in the base, where isOffHook is false,
		// hanging up saves the sync state alone.
		call.setSyncState(Call.SyncState.UNSYNCD);
		if (isOffHook())
			call.setDeviceEndTime(System.currentTimeMillis());
		call.insertOrUpdate(context);

		Analytics.onEndPhoneCall(context, call, getUser());

		CogiSyncService.requestSync(getUser().getAccount(), null);
		CogiPhoneCallNotification.clear(context);
		
		return onPhoneOnHookWhileInSessionInCall(context);
	}

	@Override
	protected final State onPhoneOffHookWhileInSession(Context context)
			throws TransitionException {
		// The device time is stamped only on the first off-hook event; off-hook subclasses keep
		// the original value, which getBufferedTime relies on.
		if (!isOffHook()) {
			call.setDeviceTime(System.currentTimeMillis());
			call.insertOrUpdate(context);
		}
		return onPhoneOffHookWhileInSessionInCall(context);
	}

	@Override
	protected final State onCallStopWhileInSession(Context context)
			throws TransitionException {
		// Announce that the call has stopped
		context.sendBroadcast(new Intent(
				"com.cogi.service.broadcast.call.stop"));

		// Unlike hang-up, a call stop always stamps the end time, whatever the hook state.
		call.setDeviceEndTime(System.currentTimeMillis());
		call.setSyncState(Call.SyncState.UNSYNCD);
		call.insertOrUpdate(context);

		Analytics.onEndPhoneCall(context, call, getUser());

		CogiSyncService.requestSync(getUser().getAccount(), null);
		CogiPhoneCallNotification.clear(context);
		
		return onCallStopWhileInSessionInCall(context);
	}

	@Override
	protected void saveJSON(Context context, JSONObject object)
			throws JSONException {
		// The call id is written before the superclass adds its own fields; the JSON constructors
		// read it back as "callId".
		object.put("callId", call.getId());
		super.saveJSON(context, object);
	}

	/**
	 * Default for states not off hook; off-hook subclasses override this to true.
	 */
	protected boolean isOffHook() {
		return false;
	}

	protected abstract State onPhoneOnHookWhileInSessionInCall(Context context)
			throws TransitionException;

	protected abstract State onPhoneOffHookWhileInSessionInCall(Context context)
			throws TransitionException;

	protected abstract State onCallStopWhileInSessionInCall(Context context)
			throws TransitionException;

	@Override
	public boolean isLocalAudioBufferingRequired() {
		return false;
	}
}

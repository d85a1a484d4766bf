/*
 * Handles events for an active session during a call while the phone is off hook, no audio is
 * being buffered and the in-app alert variant was chosen. Each handler returns the next State:
 * ending the session or the call, hanging up, or a not-required buffering signal moves to another
 * state, while a session change rebuilds this same state around the new session. The call
 * bookkeeping (broadcast, end time, save, sync) runs in InSessionInCallState before the in-call
 * hooks here are reached.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;
import android.os.SystemClock;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InSessionInCallOffHookNotBufferingInAppState extends
		InSessionInCallOffHookState {

	protected InSessionInCallOffHookNotBufferingInAppState(Context context,
			RecordingController recordingController, User user, Notebook notebook,
			Session session, RecordingManager recordingManager, Call call) {
		super(context, recordingController, user, notebook, session, recordingManager, call);
	}
	
	/**
	 * Restores the state from saved JSON; both "sessionId" and "callId" must be present, because
	 * JSONObject.get throws JSONException for a missing key, and each value is cast to Integer
	 * before lookup. A new RecordingManager is made rather than restored.
	 */
	protected InSessionInCallOffHookNotBufferingInAppState(
			Context context, RecordingController recordingController,
			User user, Notebook notebook, JSONObject object)
			throws JSONException {
		super(context, recordingController, user, notebook, Session.get(context, (Integer) object
						.get("sessionId")), new RecordingManager(context), Call.get(context, (Integer) object.get("callId")));
	}

	@Override
	protected State stopCurrentSessionWhenInSession(Context context)
			throws TransitionException {
		return DefaultInCallOffHookState.create(getRecordingController(), getUser(), getNotebook(), getCall(), true);
	}

	/**
	 * Records the buffer start as uptime, then passes false to InSessionInCallOffHookState.create,
	 * which picks InSessionInCallOffHookNotBufferingState, so the call, session and phone state
	 * are kept and only the in-app variant is dropped.
	 */
	@Override
	protected State onBufferingNotRequiredWhileInSession(Context context) {
		getRecordingController().setBufferStartTime(SystemClock.uptimeMillis());
		RecordingManager manager = new RecordingManager(context);
		return InSessionInCallOffHookState.create(context, getRecordingController(),
				getUser(), getNotebook(), getSession(), manager, getCall(),
				false);
	}

	/**
	 * By the time this runs, InSessionInCallState has already stamped and saved the call's end;
	 * the new RecordingManager is handed to startBuffering and then to the returned
	 * InSessionBufferingState.
	 */
	@Override
	protected State onPhoneOnHookWhileInSessionInCall(Context context) {
		RecordingManager manager = new RecordingManager(context);
		getRecordingController().startBuffering(manager);
		return new InSessionBufferingState(context, getRecordingController(),
				getUser(), getNotebook(), getSession(), manager);
	}

	/**
	 * Passes true where the plain in-call state passes false, so the off-hook state built after
	 * the call ends receives the same variant flag.
	 */
	@Override
	protected State onCallStopWhileInSessionInCall(Context context)
			throws TransitionException {
		return InSessionOffHookState.create(context, getRecordingController(),
				getUser(), getNotebook(), getSession(), true);
	}

	@Override
	protected State changeSessionWhileInSession(Context context, Session session)
			throws TransitionException {
		return new InSessionInCallOffHookNotBufferingInAppState(context,
				getRecordingController(), getUser(), getNotebook(),
				session, new RecordingManager(context), getCall());
	}

	/**
	 * Both this and the buffering-enabled handler below leave the state unchanged.
	 */
	@Override
	protected State disableAudioBufferingAsScheduledWhileInSession(
			Context context) throws TransitionException {
		return this;
	}
	
	@Override
	protected State onBufferingEnabledWhileInSession(Context context) {
		return this;
	}
}

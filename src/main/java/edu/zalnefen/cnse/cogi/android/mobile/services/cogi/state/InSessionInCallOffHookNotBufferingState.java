/*
 * Handles events for an active session during a call with the phone off hook, no audio being
 * buffered and no in-app alert. Transitions mirror the in-app variant: hanging up restarts
 * buffering in InSessionBufferingState, ending the call moves to an off-hook session state, ending
 * the session moves to a default in-call off-hook state, and a session change rebuilds this class.
 * InSessionInCallState performs the call's end-of-call saving and sync request before the in-call
 * hooks here run.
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

public class InSessionInCallOffHookNotBufferingState extends
		InSessionInCallOffHookState {

	protected InSessionInCallOffHookNotBufferingState(Context context,
			RecordingController recordingController, User user, Notebook notebook,
			Session session, RecordingManager recordingManager, Call call) {
		super(context, recordingController, user, notebook, session, recordingManager, call);
	}
	
	/**
	 * Rebuilds the state from JSON written by saveJSON; the "sessionId" and "callId" values are
	 * cast to Integer, and a missing key makes JSONObject.get throw JSONException. The
	 * RecordingManager is always a fresh one.
	 */
	protected InSessionInCallOffHookNotBufferingState(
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
	 * Because create receives false, the result is another instance of this same class, with the
	 * buffer start time reset to the current uptime and a new RecordingManager.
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
	 * Starts buffering on a new RecordingManager, which the returned InSessionBufferingState then
	 * holds; the call was already closed out by the base class.
	 */
	@Override
	protected State onPhoneOnHookWhileInSessionInCall(Context context) {
		RecordingManager manager = new RecordingManager(context);
		getRecordingController().startBuffering(manager);
		return new InSessionBufferingState(context, getRecordingController(),
				getUser(), getNotebook(), getSession(), manager);
	}

	/**
	 * Passes false, unlike the in-app variant which passes true, when building the off-hook state
	 * that follows the call.
	 */
	@Override
	protected State onCallStopWhileInSessionInCall(Context context)
			throws TransitionException {
		return InSessionOffHookState.create(context, getRecordingController(),
				getUser(), getNotebook(), getSession(), false);
	}

	/**
	 * The call and controller carry over; only the session and a new RecordingManager differ.
	 */
	@Override
	protected State changeSessionWhileInSession(Context context, Session session)
			throws TransitionException {
		return new InSessionInCallOffHookNotBufferingState(context,
				getRecordingController(), getUser(), getNotebook(),
				session, new RecordingManager(context), getCall());
	}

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

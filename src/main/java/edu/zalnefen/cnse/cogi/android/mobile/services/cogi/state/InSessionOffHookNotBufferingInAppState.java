/*
 * Handles events for an active session with the phone off hook, no call yet, no buffering, and the
 * in-app alert variant. Audio snapshots are refused here, and a call stop is rejected. When a call
 * starts, the buffer start time is set to the current uptime, and the state moves to the in-app
 * in-call off-hook state with the same RecordingManager. Hanging up starts buffering on a new
 * RecordingManager and moves to InSessionBufferingState. A not-required signal switches to the
 * off-hook state built with the flag false. Settings changes only update the controller.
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

public class InSessionOffHookNotBufferingInAppState extends
		InSessionOffHookState {

	protected InSessionOffHookNotBufferingInAppState(Context context,
			RecordingController recordingController, User user, Notebook notebook,
			Session session, RecordingManager recordingManager) {
		super(context, recordingController, user, notebook, session, recordingManager);
	}

	/**
	 * Restores from JSON using the Integer "sessionId" value; a missing key throws JSONException,
	 * and the RecordingManager is made new.
	 */
	protected InSessionOffHookNotBufferingInAppState(Context context,
			RecordingController recordingController, User user, Notebook notebook,
			JSONObject object) throws JSONException {
		super(context, recordingController, user, notebook, Session.get(context,
				(Integer) object.get("sessionId")), new RecordingManager(context));
	}

	/**
	 * Ending the session passes true to DefaultOffHookState.create, the same flag used by the
	 * off-hook buffering state.
	 */
	@Override
	protected State stopCurrentSessionWhenInSession(Context context)
			throws TransitionException {
		return DefaultOffHookState.create(getRecordingController(), getUser(), getNotebook(),
				true);
	}

	/**
	 * Always throws TransitionException; snapshots become available only through the in-call state
	 * that starts with a call.
	 */
	@Override
	protected State startAudioSnapshotWhileInSession(Context context)
			throws TransitionException {
		// State doesn't support audio snapshots but will support them when a call starts.
		throw new TransitionException("Can't start a snapshot from a " + this.getClass().getSimpleName());
	}

	/**
	 * Passes false to InSessionOffHookState.create, so the result is built without the in-app flag
	 * while session and controller are kept.
	 */
	@Override
	protected State onBufferingNotRequiredWhileInSession(Context context) {
		return InSessionOffHookState.create(context, getRecordingController(),
				getUser(), getNotebook(), getSession(), false);
	}

	@Override
	protected State onBufferingEnabledWhileInSession(Context context) {
		return this;
	}

	/**
	 * No buffering runs, so the controller setting is updated without a restart; the audio source
	 * handler below follows the same rule.
	 */
	@Override
	protected State onBufferTimeChangeRequestWhileInSession(Context context,
			long bufferTime) {
		RecordingController recordingController = getRecordingController();
		recordingController.setBufferTime(bufferTime);
		return this;
	}

	@Override
	protected State onLocalAudioSourceChangeRequestWhileInSession(
			Context context, int localAudioSource) {
		RecordingController recordingController = getRecordingController();
		recordingController.setLocalAudioSource(localAudioSource);
		return this;
	}

	/**
	 * The uptime stamp is taken before the transition. Passing true makes
	 * InSessionInCallOffHookState.create return InSessionInCallOffHookNotBufferingInAppState,
	 * which holds the new call and this state's RecordingManager.
	 */
	@Override
	protected State onCallStartWhileInSession(Context context, Call call)
			throws TransitionException {
		getRecordingController().setBufferStartTime(SystemClock.uptimeMillis());
		return InSessionInCallOffHookState.create(context,
				getRecordingController(), getUser(), getNotebook(),
				getSession(), getRecordingManager(), call, true);
	}

	/**
	 * No call has started in this state, so a stop event always raises TransitionException.
	 */
	@Override
	protected State onCallStopWhileInSession(Context context)
			throws TransitionException {
		throw new TransitionException("onCallStopWhileInSession called when in " + this.getClass().getSimpleName()
				+ ", but the state would indicate that the call never started.");
	}

	/**
	 * A new RecordingManager is started by the controller and then owned by the returned
	 * InSessionBufferingState.
	 */
	@Override
	protected State onPhoneOnHookWhileInSession(Context context)
			throws TransitionException {
		RecordingManager recordingManager = new RecordingManager(context);
		getRecordingController().startBuffering(recordingManager);
		return new InSessionBufferingState(context, getRecordingController(), getUser(),
				getNotebook(), getSession(), recordingManager);
	}

	@Override
	protected State onPhoneOffHookWhileInSession(Context context)
			throws TransitionException {
		return this;
	}

	/**
	 * Keeps the in-app variant for the new session, with a new RecordingManager.
	 */
	@Override
	protected State changeSessionWhileInSession(Context context, Session session)
			throws TransitionException {
		return new InSessionOffHookNotBufferingInAppState(context, getRecordingController(), getUser(),
				getNotebook(), session, new RecordingManager(context));
	}

	@Override
	protected State disableAudioBufferingAsScheduledWhileInSession(
			Context context) throws TransitionException {
		return this;
	}

	/**
	 * Always false; nothing is waiting to buffer while the phone stays off hook.
	 */
	@Override
	public boolean isAudioBufferingPending() {
		return false;
	}
}

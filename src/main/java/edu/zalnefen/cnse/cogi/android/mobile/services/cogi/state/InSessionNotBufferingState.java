/*
 * Handles events for an active session with no call, the phone on hook and no audio buffering.
 * Enabling buffering starts the recording controller with the state's RecordingManager and moves
 * to InSessionBufferingState. Going off hook or starting a call leads to the matching off-hook or
 * in-call not-buffering state, and a call stop is rejected as impossible. Hang-up, scheduled
 * disabling and not-required signals keep the state unchanged, and buffer time and audio source
 * changes only update the controller.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InSessionNotBufferingState extends InSessionState {

	public InSessionNotBufferingState(Context context,
			RecordingController recordingController, User user, Notebook notebook,
			Session session, RecordingManager recordingManager) {
		super(context, recordingController, user, notebook, session, recordingManager);
	}

	/**
	 * Restores from JSON; "sessionId" must exist and hold an Integer, otherwise JSONException or
	 * ClassCastException is thrown. The RecordingManager is created new.
	 */
	protected InSessionNotBufferingState(Context context,
			RecordingController recordingController, User user, Notebook notebook, JSONObject object)
			throws JSONException {
		super(context, recordingController, user, notebook, Session.get(context, (Integer) object
				.get("sessionId")), new RecordingManager(context));
	}

	/**
	 * Leaving the session goes to the default not-buffering state; the session itself is not
	 * carried over.
	 */
	@Override
	protected State stopCurrentSessionWhenInSession(Context context)
			throws TransitionException {
		return new DefaultNotBufferingState(getRecordingController(), getUser(), getNotebook());
	}

	@Override
	public boolean isAudioBufferingPending() {
		return false;
	}

	/**
	 * Buffering starts on the RecordingManager this state already holds, and the same manager is
	 * passed on, so no new one is made here.
	 */
	@Override
	protected State onBufferingEnabledWhileInSession(Context context) {
		RecordingController recordingController = getRecordingController();
		recordingController.startBuffering(getRecordingManager());
		return new InSessionBufferingState(context, recordingController, getUser(), getNotebook(), getSession(),
				getRecordingManager());
	}

	@Override
	protected State onBufferingNotRequiredWhileInSession(Context context) {
		return this;
	}

	/**
	 * Only the controller setting changes; nothing is recording, so there is nothing to restart.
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
	 * Passes false to InSessionOffHookState.create for the off-hook state.
	 */
	@Override
	protected State onPhoneOffHookWhileInSession(Context context)
			throws TransitionException {
		return InSessionOffHookState.create(context,
				getRecordingController(), getUser(), getNotebook(), getSession(), false);
	}

	/**
	 * The new call and the current RecordingManager are handed to the in-call not-buffering state.
	 */
	@Override
	protected State onCallStartWhileInSession(Context context, Call call)
			throws TransitionException {
		return new InSessionInCallNotBufferingState(context,
				getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), call);
	}

	/**
	 * No call is held in this state, so a call stop always throws TransitionException.
	 */
	@Override
	protected State onCallStopWhileInSession(Context context)
			throws TransitionException {
		throw new TransitionException(
				"onCallStopWhileInSession called in "
						+ this.getClass().getSimpleName()
						+ ".  This shouldn't happen as the state indicates that it's not in a call.");
	}

	/**
	 * The RecordingManager is kept across the session change, unlike the in-call states, which
	 * make a new one.
	 */
	@Override
	protected State changeSessionWhileInSession(Context context, Session session)
			throws TransitionException {
		return new InSessionNotBufferingState(context,
				getRecordingController(), getUser(), getNotebook(), session,
				getRecordingManager());
	}

	@Override
	protected State disableAudioBufferingAsScheduledWhileInSession(
			Context context) throws TransitionException {
		return this;
	}

	@Override
	protected State onPhoneOnHookWhileInSession(Context context)
			throws TransitionException {
		return this;
	}
}

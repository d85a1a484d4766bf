/*
 * Handles events for an active session while the phone is off hook and audio buffering keeps
 * running. Changes to buffer time or local audio source restart buffering through the inherited
 * helpers instead of only updating settings. Hanging up or switching sessions stops buffering and
 * starts again on a new RecordingManager, moving to InSessionBufferingState or a new instance of
 * this class. Starting a call leaves this state in place, while a call stop is rejected.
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

public class InSessionOffHookBufferingState extends InSessionOffHookState {

	protected InSessionOffHookBufferingState(Context context,
			RecordingController recordingController, User user, Notebook notebook,
			Session session, RecordingManager recordingManager) {
		super(context, recordingController, user, notebook, session, recordingManager);
	}

	/**
	 * JSON restore needs an Integer "sessionId"; the RecordingManager is always created new rather
	 * than read back.
	 */
	protected InSessionOffHookBufferingState(Context context,
			RecordingController recordingController, User user, Notebook notebook,
			JSONObject object) throws JSONException {
		super(context, recordingController, user, notebook, Session.get(context,
				(Integer) object.get("sessionId")), new RecordingManager(context));
	}

	/**
	 * Ending the session passes true to DefaultOffHookState.create.
	 */
	@Override
	protected State stopCurrentSessionWhenInSession(Context context)
			throws TransitionException {
		return DefaultOffHookState.create(getRecordingController(), getUser(), getNotebook(), true);
	}

	@Override
	protected State startAudioSnapshotWhileInSession(Context context)
			throws TransitionException {
		return super.startAudioSnapshotWhileInSession(context);
	}

	@Override
	protected State onBufferingNotRequiredWhileInSession(Context context) {
		return this;
	}

	/**
	 * Buffering is active here, so the new buffer time takes effect through a restart instead of a
	 * plain setter.
	 */
	@Override
	protected State onBufferTimeChangeRequestWhileInSession(Context context,
			long bufferTime) {
		restartBufferingAudio(bufferTime);
		return this;
	}

	@Override
	protected State onBufferingEnabledWhileInSession(Context context) {
		return this;
	}

	/**
	 * The audio source change also restarts buffering, so the new source is used at once.
	 */
	@Override
	protected State onLocalAudioSourceChangeRequestWhileInSession(
			Context context, int localAudioSource) {
		restartBufferingAudioChangeLocalSource(localAudioSource);
		return this;
	}

	/**
	 * The call argument is not stored; the state and its buffering stay as they were.
	 */
	@Override
	protected State onCallStartWhileInSession(Context context, Call call)
			throws TransitionException {
		return this;
	}

	@Override
	protected State onCallStopWhileInSession(Context context)
			throws TransitionException {
		throw new TransitionException(
				"onCallStopWhileInSession called when in "
						+ this.getClass().getSimpleName()
						+ ", but the state would indicate that the call never started.");
	}

	/**
	 * The old buffering is stopped before a new RecordingManager is started, and that manager is
	 * passed into the returned state.
	 */
	@Override
	protected State onPhoneOnHookWhileInSession(Context context)
			throws TransitionException {
		stopBuffering();
		RecordingManager recordingManager = new RecordingManager(context);
		getRecordingController().startBuffering(recordingManager);
		return new InSessionBufferingState(context,
				getRecordingController(), getUser(), getNotebook(), getSession(), recordingManager);
	}

	@Override
	protected State onPhoneOffHookWhileInSession(Context context)
			throws TransitionException {
		return this;
	}

	/**
	 * Stops and restarts buffering on a new RecordingManager, then moves into the same class bound
	 * to the new session.
	 */
	@Override
	protected State changeSessionWhileInSession(Context context, Session session)
			throws TransitionException {
		stopBuffering();
		RecordingManager recordingManager = new RecordingManager(context);
		getRecordingController().startBuffering(recordingManager);
		return new InSessionOffHookBufferingState(context,
				getRecordingController(), getUser(), getNotebook(), session, recordingManager);
	}

	@Override
	protected State disableAudioBufferingAsScheduledWhileInSession(
			Context context) throws TransitionException {
		return this;
	}
	
	@Override
	public boolean isAudioBufferingPending() {
		return false;
	}
}

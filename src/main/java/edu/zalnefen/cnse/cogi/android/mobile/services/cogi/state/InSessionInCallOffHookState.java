/*
 * Shared base for in-call session states while the phone is off hook, plus a factory that chooses
 * the in-app or plain concrete variant from a flag. It fixes isOffHook to true, which makes
 * InSessionInCallState record an end time on hang-up and skip re-stamping the start time on a
 * repeated off-hook event. It also limits reported buffered audio to the time since the phone went
 * off hook, less the call's startup time.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

public abstract class InSessionInCallOffHookState extends InSessionInCallState {
	
	/**
	 * inAppAlert true yields InSessionInCallOffHookNotBufferingInAppState, false yields
	 * InSessionInCallOffHookNotBufferingState.
	 */
	public static State create(Context context,
			RecordingController recordingController, User user, Notebook notebook,
			Session session, RecordingManager recordingManager, Call call, boolean inAppAlert) {
		if (inAppAlert)
			return new InSessionInCallOffHookNotBufferingInAppState(context, recordingController, user, notebook, session, recordingManager, call);
		else
			return new InSessionInCallOffHookNotBufferingState(context, recordingController, user, notebook, session, recordingManager, call);
	}
	
	/**
	 * Read once from the call at construction; each new state instance reads it again.
	 */
	private final long callStartupTime;
	
	protected InSessionInCallOffHookState(Context context,
			RecordingController recordingController, User user, Notebook notebook,
			Session session, RecordingManager recordingManager, Call call) {
		super(context, recordingController, user, notebook, session, recordingManager, call);
		callStartupTime = call.getStartupTime(context);
	}

	/**
	 * Replaces the parent's AudioSnapshotInCallInAppState with the off-hook snapshot state,
	 * reusing the current RecordingManager.
	 */
	@Override
	protected State startAudioSnapshotWhileInSession(Context context)
			throws TransitionException {
			return new AudioSnapshotInCallOffHookInAppState(context,
					getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall());
	}

	@Override
	protected final State onBufferTimeChangeRequestWhileInSession(
			Context context, long bufferTime) {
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
	 * Example: now 100000, device time 40000, startup 5000 gives 55000; a controller value of
	 * 60000 is cut to 55000, while 30000 is returned as is. A negative difference is raised to 0,
	 * so the result is never below 0.
	 */
	@Override
	public long getBufferedTime() {
		// Current device time
		long maxBufferingPossible = System.currentTimeMillis();
		// Account for time since the phone went off hook
		maxBufferingPossible -= getCall().getDeviceTime();
		// Account for time the call took to startup
		maxBufferingPossible -= callStartupTime;
		if (maxBufferingPossible < 0)
			maxBufferingPossible = 0;
		// Get the amount of audio the recording controller has buffered
		long bufferedTime = getRecordingController().getBufferedTime();
		// Buffered time is the lower of the waiting buffered time and the max possible deployed buffering 
		return maxBufferingPossible < bufferedTime ? maxBufferingPossible : bufferedTime;
	}
	
	@Override
	public final boolean isAudioBufferingPending() {
		return false;
	}
	
	@Override
	protected final boolean isOffHook() {
		return true;
	}

	@Override
	protected final State onPhoneOffHookWhileInSessionInCall(Context context)
			throws TransitionException {
		return this;
	}

}

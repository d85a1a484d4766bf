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

/*
 * Default in-app state while a call is in progress, the phone is off hook and
 * audio is not buffering.
 */
public class DefaultInCallOffHookNotBufferingInAppState extends DefaultInCallOffHookState
{
	/**
	 * Constructor.
	 * 
	 * @param controller
	 *            The recording controller
	 * @param user
	 *            The user to use in this state
	 * @param notebook
	 *            The notebook to use in this state
	 * @param call
	 *            The call to use to establish this state
	 * 
	 */
	protected DefaultInCallOffHookNotBufferingInAppState(
			RecordingController controller, User user, Notebook notebook,
			Call call)
	{
		// The parent constructor throws IllegalArgumentException for a null call.
		super(controller, user, notebook, call);
	}

	/**
	 * Class creator method.
	 * 
	 * @param context
	 *            The context used to load the call
	 * @param controller
	 *            The recording controller
	 * @param user
	 *            The user this state relates to
	 * @param notebook
	 *            The notebook this state relates to
	 * @param object
	 *            The JSONObject holding the id of the call of this state
	 */
	protected DefaultInCallOffHookNotBufferingInAppState(Context context,
			RecordingController controller, User user, Notebook notebook,
			JSONObject object) throws JSONException
	{
		// The call id must be stored under "callId" as an Integer. A missing key throws
		// JSONException. A null from Call.get makes the parent constructor throw.
		super(controller, user, notebook,
				Call.get(context, (Integer) object.get("callId")));
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.DefaultInCallState#
	 * changeSessionInCall(android.content.Context,
	 * edu.zalnefen.cnse.cogi.android.mobile.data.Session)
	 */
	@Override
	protected State changeSessionInCall(Context context, Session session)
	{
		// Without a session the state stays as it is. The parent has already skipped linking.
		if (session == null) {
			return this;
		} else {
			// The buffer start time uses uptimeMillis, which counts from boot and excludes deep
			// sleep. Call times use currentTimeMillis, so the two clocks must not be compared.
			getRecordingController().setBufferStartTime(SystemClock.uptimeMillis());
			// Unlike the on-hook path, startBuffering is not called here. The fresh manager is
			// only passed on.
			RecordingManager manager = new RecordingManager(context);
			// true keeps the in-app variant in the new session state.
			return InSessionInCallOffHookState.create(context,
					getRecordingController(), getUser(), getNotebook(),
					session, manager, getCall(), true);
		}
	}

	/*
	 * @see
	 * edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#onBufferingNotRequired
	 * (android.content.Context)
	 */
	@Override
	public State onBufferingNotRequired(Context context)
	{
		// Buffering is no longer required, so change to the off hook in call
		// state that is not in app
		return DefaultInCallOffHookState.create(getRecordingController(),
				getUser(), getNotebook(), getCall(), false);
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * onBufferTimeChangeRequest(android.content.Context, long)
	 */
	@Override
	public State onBufferTimeChangeRequest(Context context, long bufferTime)
	{
		// Only the controller setting changes. The state stays the same.
		getRecordingController().setBufferTime(bufferTime);
		return this;
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * onLocalAudioSourceChangeRequest(android.content.Context, int)
	 */
	@Override
	public State onLocalAudioSourceChangeRequest(Context context, int source)
	{
		// Only the controller setting changes. The state stays the same.
		getRecordingController().setLocalAudioSource(source);
		return this;
	}

	/*
	 * @see
	 * edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.DefaultInCallState#onPhoneOffHookInCall
	 * (android.content.Context)
	 */
	@Override
	protected State onPhoneOffHookInCall(Context context)
	{
		// Already off hook, so stay in this state
		return this;
	}

	/*
	 * @see
	 * edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.DefaultInCallState#onPhoneOnHookInCall
	 * (android.content.Context)
	 */
	@Override
	protected State onPhoneOnHookInCall(Context context)
	{
		// Going on hook drops in-app mode. The parent has already stamped the end time, because
		// this state is off hook, and saved the call.
		return new DefaultNotBufferingState(getRecordingController(), getUser(),
				getNotebook());
	}

	/*
	 * @see
	 * edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.DefaultInCallState#onCallStopInCall
	 * (android.content.Context)
	 */
	@Override
	protected State onCallStopInCall(Context context)
	{
		// Nevermind the existence of a call so change to the default
		// in-app off-hook state
		return new DefaultOffHookNotBufferingInAppState(getRecordingController(),
				getUser(), getNotebook());
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#isAudioBuffering()
	 */
	@Override
	public boolean isAudioBuffering()
	{
		// Nothing buffers until a session starts.
		return false;
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * isAudioBufferingPending()
	 */
	@Override
	public boolean isAudioBufferingPending()
	{
		return false;
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * onBufferingEnabled(android.content.Context)
	 */
	@Override
	public State onBufferingEnabled(Context context)
	{
		// Already the in-app variant, so enabling buffering changes nothing.
		return this;
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * disableAudioBufferingAsScheduled(android.content.Context)
	 */
	@Override
	public State disableAudioBufferingAsScheduled(Context context)
			throws TransitionException
	{
		// No buffering is running, so a scheduled disable changes nothing.
		return this;
	}

} // end DefaultInCallOffHookNotBufferingInAppState class

package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CallReturnEnforcer;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Default state while a call is in progress, the phone is on hook and audio
 * is not buffering.
 */
public class DefaultInCallNotBufferingState extends DefaultInCallState
{
	/**
	 * Constructor.
	 * 
	 * @param controller
	 *            The recording controller
	 * @param user
	 *            The user associated with this state
	 * @param notebook
	 *            The notebook associated with this state
	 * @param call
	 *            The call associated with this state
	 */
	public DefaultInCallNotBufferingState(RecordingController controller,
			User user, Notebook notebook, Call call)
	{
		// The parent constructor throws IllegalArgumentException for a null call, so this state
		// always holds a call.
		super(controller, user, notebook, call);
	}

	/**
	 * Class creator method.
	 * 
	 * @param context
	 *            The context used to load the call
	 * @param controller
	 *            The recording controller object for this state
	 * @param user
	 *            The user associated with this state
	 * @param notebook
	 *            The notebook associated with this state
	 * @param object
	 *            The JSONObject holding the id of the call of this state
	 */
	public DefaultInCallNotBufferingState(Context context,
			RecordingController controller, User user, Notebook notebook,
			JSONObject object) throws JSONException
	{
		// The call id must be stored under "callId" as an Integer. A missing key throws
		// JSONException, and another number type fails the cast. If Call.get gives null, the
		// parent constructor throws IllegalArgumentException.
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
			throws TransitionException
	{
		// Without a session there is nothing to buffer, so the state stays as it is. The parent
		// has already skipped linking the session in that case.
		if (session == null) {
			return this;
		} else {
			
			// Start buffering audio
			RecordingManager manager = new RecordingManager(context);
			// Buffering starts on this manager before the new state is built. The same manager
			// instance is handed to that state.
			getRecordingController().startBuffering(manager);
			
			// The call is carried into the in-session state. This on-hook path builds that state
			// directly instead of going through an off-hook create method.
			return new InSessionInCallNotBufferingState(context,
						getRecordingController(), getUser(), getNotebook(),
						session, manager, getCall());
			}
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
		// Schedule the call return enforcer
		CallReturnEnforcer monitor = new CallReturnEnforcer(context);
		// The enforcer is scheduled before moving to the off-hook state. By now the parent has
		// already saved the device time on the call.
		monitor.schedule();

		// Transition to the off hook state
		return DefaultInCallOffHookState.create(getRecordingController(),
				getUser(), getNotebook(), getCall(), false);
	}

	/*
	 * @see
	 * edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.DefaultInCallState#onPhoneOnHookInCall
	 * (android.content.Context)
	 */
	@Override
	protected State onPhoneOnHookInCall(Context context)
	{
		// Transition to the default not buffering state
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
		// Transition to the default not buffering state
		return new DefaultNotBufferingState(getRecordingController(), getUser(),
				getNotebook());
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.DefaultInCallState#isOffHook()
	 */
	@Override
	public boolean isOffHook()
	{
		// On hook, so the parent's onPhoneOnHook does not set an end time on the call.
		return false;
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#isAudioBuffering()
	 */
	@Override
	public boolean isAudioBuffering()
	{
		// Nothing buffers here until a session starts. changeSessionInCall is the only place that
		// starts it.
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
		// Buffering events are ignored in this state. Only a session change starts buffering.
		return this;
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * disableAudioBufferingAsScheduled(android.content.Context)
	 */
	@Override
	public State disableAudioBufferingAsScheduled(Context context)
	{
		// No buffering is running, so a scheduled disable changes nothing.
		return this;
	}

	/*
	 * @see
	 * edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#onBufferingNotRequired
	 * (android.content.Context)
	 */
	@Override
	public State onBufferingNotRequired(Context context)
	{
		// Nothing is buffering, so there is nothing to stop.
		return this;
	}

} // end DefaultInCallNotBufferingState class

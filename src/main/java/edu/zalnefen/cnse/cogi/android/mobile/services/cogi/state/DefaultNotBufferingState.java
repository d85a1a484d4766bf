package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

/*
 * Default state while there is no call, the phone is on hook and audio is not
 * buffering.
 */
public class DefaultNotBufferingState extends DefaultState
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
	 */
	public DefaultNotBufferingState(RecordingController controller, User user,
			Notebook notebook)
	{
		// There is no call and the phone is on hook. Nothing runs until a session, off hook or
		// call start event arrives.
		super(controller, user, notebook);
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * changeSession(android.content.Context,
	 * edu.zalnefen.cnse.cogi.android.mobile.data.Session)
	 */
	@Override
	public State changeSession(Context context, Session session)
	{
		// No session, so stay in this default state
		if (session == null) {
			// Without a session there is nothing to buffer.
			return this;
		} else {
			// Start buffering and kick off in-session state
			RecordingManager manager = new RecordingManager(context);
			// Buffering starts before the new state is built, on the same manager that state
			// receives.
			getRecordingController().startBuffering(manager);

			// Only the on-hook, no-call path goes straight to buffering with a new session.
			return new InSessionBufferingState(context,
					getRecordingController(), getUser(), getNotebook(),
					session, manager);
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
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * onPhoneOffHook(android.content.Context)
	 */
	@Override
	public State onPhoneOffHook(Context context)
	{
		// false means an off hook outside a call goes to the not-in-app variant.
		return DefaultOffHookState.create(getRecordingController(), getUser(),
				getNotebook(), false);
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * onPhoneOnHook(android.content.Context)
	 */
	@Override
	public State onPhoneOnHook(Context context) throws TransitionException
	{
		// Nothing to do here since the phone was not off hook
		return this;
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * onCallStart(android.content.Context,
	 * edu.zalnefen.cnse.cogi.android.mobile.data.Call)
	 */
	@Override
	public State onCallStart(Context context, Call call)
			throws TransitionException
	{
		// Call start keeps the phone on hook and not buffering. A null call makes the new state's
		// constructor throw IllegalArgumentException.
		return new DefaultInCallNotBufferingState(getRecordingController(),
				getUser(), getNotebook(), call);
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
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#isAudioBuffering()
	 */
	@Override
	public boolean isAudioBuffering()
	{
		// Nothing buffers here until a session starts.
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
		// Buffering being enabled does not change this state. Only a session does.
		return this;
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * onBufferingNotRequired(android.content.Context)
	 */
	@Override
	public State onBufferingNotRequired(Context context)
	{
		return this;
	}

} // end DefaultNotBufferingState class

package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;

/*
 * Default in-app state while there is no call, the phone is off hook and audio
 * is not buffering.
 */
public class DefaultOffHookNotBufferingInAppState extends DefaultOffHookState
{
	/**
	 * Constructor.
	 * 
	 * @param controller
	 *            The recording controller associate with this state
	 * @param user
	 *            The user to associate with this state
	 * @param notebook
	 *            The notebook to associate with this state
	 */
	protected DefaultOffHookNotBufferingInAppState(
			RecordingController controller, User user, Notebook notebook)
	{
		// There is no call and the phone is off hook, in the in-app variant.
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
			// No RecordingManager is created on this path. InSessionOffHookState.create builds the
			// session state without one.
			return this;
		} else {
			// Kick off in-session state
			return InSessionOffHookState.create(context,
					getRecordingController(), getUser(), getNotebook(),
					session, true);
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
		// Buffering is no longer required, so change to the off hook state
		// that is not in app
		return DefaultOffHookState.create(getRecordingController(), getUser(),
				getNotebook(), false);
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
	public State onPhoneOffHook(Context context) throws TransitionException
	{
		// Already off hook, so stay in this state
		return this;
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * onPhoneOnHook(android.content.Context)
	 */
	@Override
	public State onPhoneOnHook(Context context)
	{
		// Going on hook leaves in-app mode and returns to the on-hook default.
		return new DefaultNotBufferingState(getRecordingController(), getUser(),
				getNotebook());
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#onCallStart(android.content.Context, edu.zalnefen.cnse.cogi.android.mobile.data.Call)
	 */
	@Override
	public State onCallStart(Context context, Call call)
			throws TransitionException
	{
		// true carries the in-app mode into the in-call state. A null call makes that constructor
		// throw.
		return DefaultInCallOffHookState.create(getRecordingController(),
				getUser(), getNotebook(), call, true);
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

} // end DefaultOffHookNotBufferingInAppState class

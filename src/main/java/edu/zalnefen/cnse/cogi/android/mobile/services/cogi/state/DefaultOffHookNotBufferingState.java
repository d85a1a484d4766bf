package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;

/*
 * Default state while there is no call, the phone is off hook and audio is not
 * buffering.
 */
public class DefaultOffHookNotBufferingState extends DefaultOffHookState
{
	/**
	 * Constructor.
	 * 
	 * @param controller
	 *            The recording controller
	 * @param user
	 *            The user to associate with this state
	 * @param notebook
	 *            The notebook to associate with this state
	 */
	protected DefaultOffHookNotBufferingState(RecordingController controller,
			User user, Notebook notebook)
	{
		// There is no call and the phone is off hook, not in app.
		super(controller, user, notebook);
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * changeSession(android.content.Context,
	 * edu.zalnefen.cnse.cogi.android.mobile.data.Session)
	 */
	@Override
	public State changeSession(Context context, Session session)
			throws TransitionException
	{
		// No session, so stay in this default state
		if (session == null) {
			// Without a session the state stays as it is. No manager is created on either branch.
			return this;
		} else {
			// Change to in session state
			return InSessionOffHookState.create(context,
					getRecordingController(), getUser(), getNotebook(),
					session, false);
		}
	}

	/*
	 * @see
	 * edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#onBufferingEnabled
	 * (android.content.Context)
	 */
	@Override
	public State onBufferingEnabled(Context context)
	{
		// Buffering was enabled, so change to the in-app off hook state
		return DefaultOffHookState.create(getRecordingController(), getUser(),
				getNotebook(), true);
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
	 * onPhoneOnHook(android.content.Context)
	 */
	@Override
	public State onPhoneOnHook(Context context) throws TransitionException
	{
		// Going on hook returns to the on-hook default. There is no call to close.
		return new DefaultNotBufferingState(getRecordingController(), getUser(),
				getNotebook());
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
		// false keeps the not-in-app variant. A null call makes that constructor throw
		// IllegalArgumentException.
		return DefaultInCallOffHookState.create(getRecordingController(),
				getUser(), getNotebook(), call, false);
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
	 * onBufferingNotRequired(android.content.Context)
	 */
	@Override
	public State onBufferingNotRequired(Context context)
	{
		// Already the not-in-app variant, so nothing changes.
		return this;
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * onPhoneOffHook(android.content.Context)
	 */
	@Override
	public State onPhoneOffHook(Context context) throws TransitionException
	{
		// A repeated off-hook event while already off hook changes nothing.
		return this;
	}

} // end DefaultOffHookNotBufferingState class

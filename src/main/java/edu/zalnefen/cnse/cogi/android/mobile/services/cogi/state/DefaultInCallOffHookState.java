package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;

/*
 * Base of the default states while a call is in progress and the phone is off
 * hook.
 */
public abstract class DefaultInCallOffHookState extends DefaultInCallState
{
	/**
	 * Class creator method.
	 * 
	 * @param controller
	 *            The recording controller
	 * @param user
	 *            The user this state works with
	 * @param notebook
	 *            The notebook this state works with
	 * @param call
	 *            The call the state should use to get started
	 * @param inApp
	 *            True if this state should be an in-app state
	 */
	public static State create(RecordingController controller, User user,
			Notebook notebook, Call call, boolean inApp)
	{

		// inApp picks the in-app subclass. Both variants start out not buffering.
		if (inApp) {
			return new DefaultInCallOffHookNotBufferingInAppState(controller,
					user, notebook, call);
		} else {
			return new DefaultInCallOffHookNotBufferingState(controller, user,
					notebook, call);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param controller
	 *            The recording controller
	 * @param user
	 *            The user associated with the object constructed using this
	 *            state
	 * @param notebook
	 *            The notebook associated with the object constructed using this
	 *            state
	 * @param call
	 *            The call to be used to construct this in call state
	 */
	protected DefaultInCallOffHookState(RecordingController controller,
			User user, Notebook notebook, Call call)
	{
		// The parent constructor throws IllegalArgumentException for a null call.
		super(controller, user, notebook, call);
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.DefaultInCallState#isOffHook()
	 */
	@Override
	protected final boolean isOffHook()
	{
		// This is final, so every off-hook in-call state gets its end time set when the parent
		// handles on hook.
		return true;
	}

} // end DefaultInCallOffHookState class

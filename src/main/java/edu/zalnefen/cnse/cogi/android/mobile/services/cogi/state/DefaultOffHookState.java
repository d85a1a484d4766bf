package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;

/*
 * Base of the default states while there is no call and the phone is off hook.
 */
public abstract class DefaultOffHookState extends DefaultState
{
	/**
	 * Class creator for the state class.
	 * 
	 * @param controller
	 *            The recording controller associate with this state
	 * @param user
	 *            The user to associate with this state
	 * @param notebook
	 *            The notebook to associate with this state
	 * @param inApp
	 *            True if the state is to be the in-app state
	 */
	public static State create(RecordingController controller, User user,
			Notebook notebook, boolean inApp)
	{
		// inApp picks the in-app subclass. Both variants have no call and start not buffering.
		if (inApp) {
			return new DefaultOffHookNotBufferingInAppState(controller, user,
					notebook);
		} else {
			return new DefaultOffHookNotBufferingState(controller, user,
					notebook);
		}
	}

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
	protected DefaultOffHookState(RecordingController controller, User user,
			Notebook notebook)
	{
		// This base adds no fields. Subclasses differ only in how they handle events.
		super(controller, user, notebook);
	}

} // end DefaultOffHookState class

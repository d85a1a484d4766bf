package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

/**
 * Base state for when there is a session in progress while the phone is
 * off hook.
 */
public abstract class InSessionOffHookState extends InSessionState {
    /**
     * Create an instance of this class.  This static factory should be used
     * so that the caller doesn't need to know which derived type of the class
     * they're getting.
     * @param context The context.
     * @param recordingController The recording controller.
     * @param user The user.
     * @param notebook The notebook that is associated with the session that
     * started.
     * @param session The session that is in progress.
     * @param bufferingEnabled <code>true</code> if audio buffering is enabled,
     * <code>false</code> otherwise.
     * @return The new state.
     */
    public static State create(Context context,
            RecordingController recordingController,
            User user, Notebook notebook, Session session,
            boolean bufferingEnabled) {
        // Callers only see State; which subclass they get depends solely on bufferingEnabled.
        State newState;
        if (bufferingEnabled)
        {
            // With true, the InApp variant is chosen. Every call builds a new RecordingManager, so
            // a manager held by the caller's current state is never reused.
            newState = new InSessionOffHookNotBufferingInAppState(
                    context, recordingController, user, notebook, session,
                    new RecordingManager(context));
        }
        else
        {
            // With false, InSessionOffHookNotBufferingState is chosen.
            newState = new InSessionOffHookNotBufferingState(
                    context, recordingController, user, notebook, session,
                    new RecordingManager(context));
        }

        return newState;
    }

    protected InSessionOffHookState(Context context,
            RecordingController recordingController, User user,
            Notebook notebook, Session session,
            RecordingManager recordingManager) {
        super(context, recordingController, user, notebook, session,
                recordingManager);
    }
}

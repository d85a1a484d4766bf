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

/**
 * This class represents when a phone call is in progress and audio recording
 * isn't enabled.
 */
public class InSessionOffHookNotBufferingState extends InSessionOffHookState {
    /**
     * Create a new instance of this class.
     * @param context The context
     * @param recordingController The recording controller
     * @param user The user
     * @param notebook The notebook associated with the session that was
     * started.
     * @param session The current session.
     * @param recordingManager The recording manager.
     */
    protected InSessionOffHookNotBufferingState(Context context,
            RecordingController recordingController, User user,
            Notebook notebook, Session session,
            RecordingManager recordingManager) {
        // The base constructor registers an observer on the session. A null session is accepted
        // and simply left unobserved.
        super(context, recordingController, user, notebook, session,
                recordingManager);
    }

    /**
     * Rebuilds this state from the JSON written by InSessionState.saveJSON, which stores the
     * session id under "sessionId".
     */
    protected InSessionOffHookNotBufferingState(Context context,
            RecordingController recordingController,
            User user, Notebook notebook, JSONObject data)
            throws JSONException {
        // org.json throws JSONException when "sessionId" is absent, and the cast throws
        // ClassCastException unless the stored value is an Integer. No recording manager is saved,
        // so a fresh one is built.
        this(context, recordingController, user, notebook,
                Session.get(context,
                        ((Integer) data.get("sessionId")).intValue()),
                new RecordingManager(context));
    }

    /**
     * Called when the current session must be stopped.
     * @param context The context.
     * @return The new state - do not pass <code>this</code>.
     * @throws TransitionException thrown if the state transition isn't valid.
     */
    @Override
    protected State stopCurrentSessionWhenInSession(Context context)
            throws TransitionException {
        // The next state is a default off-hook state with buffering off (false). Because it is a
        // new object, onExit unregisters the session observer. If that state reports no session,
        // onExit also deletes the current session when it holds no notes.
        return DefaultOffHookState.create(getRecordingController(), getUser(),
                getNotebook(), false);
    }

    /**
     * Called when audio buffering is enabled.
     * @param context The context.
     * @return The new state.
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        // Passing true makes the factory return InSessionOffHookNotBufferingInAppState for the
        // same session. The factory builds its own RecordingManager, so this state's manager is
        // not carried over.
        return InSessionOffHookState.create(context, getRecordingController(),
                getUser(), getNotebook(), getSession(), true);
    }

    /**
     * Called when the buffer time change is required.
     * @param context The context.
     * @param newTime The number of milliseconds to set the buffer time to.
     * @return This object.
     */
    @Override
    protected State onBufferTimeChangeRequestWhileInSession(Context context, long newTime) {
        // Nothing is buffering in this state, so the new time is only stored on the controller.
        // There is no restart, and returning this skips onExit cleanup.
        getRecordingController().setBufferTime(newTime);
        return this;
    }

    /**
     * @param context The context.
     * @param source The local audio source as listed in
     * {@link MediaRecorder.AudioSource}.
     * @return This object.
     */
    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(Context context, int source) {
        // As with the buffer time, the source is only stored for later use. The state and the
        // session observer stay as they are.
        getRecordingController().setLocalAudioSource(source);
        return this;
    }

    /**
     * Called when the phone is on hook while there's a session in progress.
     * @param context The context
     * @return The new state - do not pass <code>this</code>.
     */
    @Override
    protected State onPhoneOnHookWhileInSession(Context context)
            throws TransitionException {
        // The on-hook state gets a newly created RecordingManager rather than this state's
        // manager.
        RecordingManager manager = new RecordingManager(context);
        return new InSessionNotBufferingState(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), manager);
    }

    /**
     * Start an audio snapshot when in the current state.
     * @param context The context.
     * @return The new state to transition to.  This object will not be
     * <code>this</code>.
     * @throws TransitionException Thrown when there is a logical error in the
     * transition process.
     */
    @Override
    protected State startAudioSnapshotWhileInSession(Context context)
            throws TransitionException {
        // The exception is thrown before onExit runs, so the state, its observer and the session
        // stay unchanged.
        throw new TransitionException("Can't start a snapshot from a " +
                getClass().getSimpleName());
    }

    /**
     * Called when a call starts while in this state.
     * @param context The context.
     * @param call The call that started.
     * @return The new state to transition to.  This object will not be
     * <code>this</code>.
     * @throws TransitionException Thrown when there is a logical error in the
     * transition process.
     */
    @Override
    protected State onCallStartWhileInSession(Context context, Call call)
            throws TransitionException {
        // Records the call start on the uptime clock (milliseconds since boot, not counting deep
        // sleep) before entering the in-call state. InSessionState.onCallStart has already linked
        // the call to the session.
        getRecordingController().setBufferStartTime(
                SystemClock.uptimeMillis());
        // Buffering stays off for the call (false), and this state's recording manager is handed
        // on.
        return InSessionInCallOffHookState.create(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), getRecordingManager(), call, false);
    }

    /**
     * Called when a call stops while in this state.
     * @param context The context
     * @return The new state to transition to.  This object will not be
     * <code>this</code>.
     * @throws TransitionException Thrown when there is a logical error in the
     * transition process.
     */
    @Override
    protected State onCallStopWhileInSession(Context context)
            throws TransitionException {
        // No call is in progress here, so a stop is refused and the current state is kept.
        throw new TransitionException("onCallStopWhileInSession called when " +
                "in " +  getClass().getSimpleName() + ", but the state would " +
                "indicate that the call never started.");
    }

    /**
     * Called when the current session must be changed.
     * @param context The context.
     * @param newSession The session that will become the current session.
     * @return The new state - do not pass <code>this</code>.
     * @throws TransitionException thrown if the state transition isn't valid.
     */
    @Override
    protected State changeSessionWhileInSession(Context context,
            Session newSession) throws TransitionException {
        // A new instance rather than this, so onExit unregisters the observer from the old
        // session. The new constructor registers one on newSession. The old session is not deleted
        // because the next state has a session.
        return new InSessionOffHookNotBufferingState(context,
                getRecordingController(), getUser(), getNotebook(), newSession,
                getRecordingManager());
    }

    /**
     * Called to disable audio buffering in response to a scheduled transition.
     * Audio isn't buffered in this state, so nothing changes.
     * @param context The context.
     * @return This object.
     * @throws TransitionException Thrown if this state doesn't support the
     * requested transition.
     */
    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(Context context)
            throws TransitionException {
        return this;
    }

    /* (non-Javadoc)
     * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#isAudioBufferingPending()
     */
    @Override
    public boolean isAudioBufferingPending() {
        // Nothing is buffering and no disable is scheduled, so nothing is pending.
        return false;
    }

    /**
     * Audio isn't buffered in this state, so nothing changes.
     * @param context The context.
     * @return this object
     */
    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        return this;
    }

    /**
     * Already off hook, so a repeated off-hook event keeps this state.
     */
    @Override
    protected State onPhoneOffHookWhileInSession(Context context)
            throws TransitionException {
        return this;
    }
}

package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a base state that responds to a request to start a snapshot
 * by transitioning to {@link AudioSnapshotInAppState}.
 */
public abstract class InSessionState extends State {
    /**
     * The current session.
     */
    private final Session currentSession;

    /**
     * The recording manager for the current session.
     */
    private final RecordingManager recordingManager;

    /**
     * Used to observe the current session.
     */
    private final SessionObserver sessionObserver;

    /**
     * Create the instance of this class.
     * @param recordingController The recording controller.
     * @param user The current user.
     * @param currentSession The current session.
     * @param recordingManager The recording manager.
     */
    public InSessionState(Context context,
            RecordingController recordingController, User user,
            Notebook notebook, Session currentSession,
            RecordingManager recordingManager) {
        super(recordingController, user, notebook);
        this.currentSession = currentSession;
        this.recordingManager = recordingManager;
        // Each state instance owns one observer, and onExit unregisters exactly this one.
        this.sessionObserver = new SessionObserver(context, null);
        // Only a non-null session is observed. startNewSession, onCallStart and saveJSON all
        // dereference the session directly.
        if (currentSession != null) {
            currentSession.registerObserver(context, sessionObserver);
        }
    }

    /**
     * @return returns the current session.
     */
    @Override
    public final Session getSession() {
        return currentSession;
    }

    /**
     * Create a new session with the current notebook and change to it.
     * If the current session is empty, its start time is reset instead.
     * @param context The context.
     * @return Returns 'this' if the current session is empty, otherwise
     * returns the state for the new session.
     */
    @Override
    public final State startNewSession(Context context) throws TransitionException {
        // An empty session is reused rather than replaced. Its start time becomes now and its
        // transcriber becomes the user's name, or null without a user. Returning this means onExit
        // does nothing. This line requires a non-null current session.
        if (currentSession.isEmpty(context)) {
            if (Log.isLoggable("CogiService", Log.INFO)) {
                Log.i("CogiService", "startNewSession called, but the " +
                        "current session has no notes, so the current " +
                        "session's start time will be updated.");
            }
            User user = getUser();
            String transcriber = user != null ? user.getName() : null;
            currentSession.reset(context, System.currentTimeMillis(),
                    transcriber);
            currentSession.update(context);
            return this;
        }
        Notebook notebook = getNotebook();
        // Only a non-empty session needs a notebook for its successor. Without a notebook the
        // request is refused and the state is unchanged.
        if (notebook == null) {
            throw new TransitionException(context.getResources().getString(
                    R.string.error_no_notebook_for_session));
        }
        // Goes through changeSession so that onExit unregisters the observer from the old session.
        State newState = changeSession(context, notebook.newSession(context));
        return newState;
    }

    /**
     * Do something based on the request to stop the current session.
     * @param context The context.
     * @return The new state - do not pass <code>this</code>.
     * @throws TransitionException thrown if the state transition isn't valid.
     */
    @Override
    public final State stopCurrentSession(Context context)
            throws TransitionException {
        // Every public transition passes its subclass hook's result through onExit. A hook that
        // returns this keeps everything in place; any other object triggers session cleanup.
        return onExit(context, stopCurrentSessionWhenInSession(context));
    }

    /**
     * Called when {@link #stopCurrentSession(Context)} is called.
     * @param context The context.
     * @return The new state.
     * @throws TransitionException thrown if the state transition isn't valid.
     */
    protected abstract State stopCurrentSessionWhenInSession(Context context)
            throws TransitionException;

    /**
     * Change the current session to the given session.
     * @param context The context.
     * @param session The session that will become the current session.
     * @return The new state.
     * @throws TransitionException thrown if the state transition isn't valid.
     */
    @Override
    public final State changeSession(Context context, Session session)
            throws TransitionException {
        return onExit(context,
                changeSessionWhileInSession(context, session));
    }

    /**
     * Called when {@link #changeSession(Context, Session)} is called.
     * @param context The context.
     * @param session The session that will become the current session.
     * @return The new state.
     * @throws TransitionException thrown if the state transition isn't valid.
     */
    protected abstract State changeSessionWhileInSession(Context context,
            Session session) throws TransitionException;

    /**
     * Do something when requested to start an audio snapshot.
     * @param context The context.
     * @return The new state - do not pass <code>this</code>.
     * @throws TransitionException thrown if the state transition isn't valid.
     */
    @Override
    public final State startAudioSnapshot(Context context)
            throws TransitionException {
        return onExit(context, startAudioSnapshotWhileInSession(context));
    }

    /**
     * A subclass should override this if it wishes to respond differently to
     * a request to start an audio snapshot.
     * @param context The context.
     * @return The new state - do not pass <code>this</code>.
     * @throws TransitionException thrown if the state transition isn't valid.
     */
    protected State startAudioSnapshotWhileInSession(Context context)
            throws TransitionException {
        // The default snapshot state takes over the same session and recording manager.
        return new AudioSnapshotInAppState(context, getRecordingController(),
                getUser(), getNotebook(), currentSession,
                recordingManager);
    }

    /**
     * Called when a request to stop an audio snapshot is received.
     * @param context The context.
     * @return The new state.
     * @throws TransitionException thrown if the state transition isn't valid.
     */
    @Override
    public final State stopAudioSnapshot(Context context)
            throws TransitionException {
        return onExit(context, stopAudioSnapshotWhileInSession(context));
    }

    /**
     * A subclass should override this if it is capable of responding to
     * a snapshot request.
     * @param context The context object.
     * @return The new state.
     * @throws TransitionException thrown if the state transition isn't valid.
     */
    protected State stopAudioSnapshotWhileInSession(Context context)
            throws TransitionException {
        // By default a stop request keeps the current state, so it is a no-op unless a subclass
        // overrides it.
        return this;
    }

    /**
     * Called when audio buffering is enabled while in a session.
     * @param context The context object.
     * @return The new state.
     */
    @Override
    public final State onBufferingEnabled(Context context) {
        return onExit(context, onBufferingEnabledWhileInSession(context));
    }

    /**
     * Called when {@link #onBufferingEnabled(Context)} is called.
     * @param context The context object.
     * @return The new state.
     */
    protected abstract State onBufferingEnabledWhileInSession(Context context);

    /**
     * Called when audio buffering is no longer required while in a session.
     * @param context The context object.
     * @return The new state.
     */
    @Override
    public final State onBufferingNotRequired(Context context) {
        return onExit(context, onBufferingNotRequiredWhileInSession(context));
    }

    protected abstract State onBufferingNotRequiredWhileInSession(Context context);

    /**
     * Called when a change of the buffer time is requested.
     * @param context The context object.
     * @param newTime The new buffer time in milliseconds.
     * @return The new state.
     */
    @Override
    public final State onBufferTimeChangeRequest(Context context,
            long newTime) {
        return onExit(context,
                onBufferTimeChangeRequestWhileInSession(context, newTime));
    }

    /**
     * Called when {@link #onBufferTimeChangeRequest(Context, long)} is called.
     * @param context The context object.
     * @param bufferTime The new buffer time in milliseconds.
     * @return The new state.
     */
    protected abstract State onBufferTimeChangeRequestWhileInSession(
            Context context, long bufferTime);

    /**
     * Change the local audio source used for audio buffering.
     * @param context The context.
     * @param source The local audio source as listed in
     * {@link MediaRecorder.AudioSource}.
     * @return The new state.
     */
    @Override
    public final State onLocalAudioSourceChangeRequest(Context context,
            int source) {
        return onExit(context,
                onLocalAudioSourceChangeRequestWhileInSession(context, source));
    }

    protected abstract State onLocalAudioSourceChangeRequestWhileInSession(
            Context context, int source);

    /**
     * Disable audio buffering in response to a schedule that expired.
     * @param context The context.
     * @return The new state.
     * @throws TransitionException Thrown if this state doesn't support this
     * call.
     */
    @Override
    public final State disableAudioBufferingAsScheduled(Context context)
            throws TransitionException {
        return onExit(context,
                disableAudioBufferingAsScheduledWhileInSession(context));
    }

    /**
     * Called when the previously scheduled time to disable audio buffering
     * has expired.
     * @param context The context.
     * @return The new state.
     * @throws TransitionException Thrown if this state doesn't support this
     * call.
     */
    protected abstract State disableAudioBufferingAsScheduledWhileInSession(
            Context context) throws TransitionException;

    /* (non-Javadoc)
     * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#isLocalAudioBufferingRequired()
     */
    @Override
    public boolean isLocalAudioBufferingRequired() {
        // Every in-session state reports local buffering as required unless a subclass overrides
        // this.
        return true;
    }

    /**
     * Response to an event that indicates the phone has gone off hook.
     * @param context The context.
     * @return The new state.
     * @throws TransitionException Thrown if this state doesn't support this
     * call.
     */
    @Override
    public final State onPhoneOffHook(Context context)
            throws TransitionException {
        return onExit(context, onPhoneOffHookWhileInSession(context));
    }

    /**
     * Called when the phone goes off hook.
     * @param context The context.
     * @return The new state.
     * @throws TransitionException Thrown if this state doesn't support this
     * call.
     */
    protected abstract State onPhoneOffHookWhileInSession(Context context)
            throws TransitionException;

    /**
     * Called when the phone goes on hook while in a session.
     * @param context The context.
     * @return The new state.
     * @throws TransitionException Thrown if this state doesn't support this
     * call.
     */
    @Override
    public final State onPhoneOnHook(Context context)
            throws TransitionException {
        return onExit(context, onPhoneOnHookWhileInSession(context));
    }

    /**
     * Called when the phone goes on hook while in a session.
     * @param context The context.
     * @return The new state.
     * @throws TransitionException Thrown if this state doesn't support this
     * call.
     */
    protected abstract State onPhoneOnHookWhileInSession(Context context)
            throws TransitionException;

    /**
     * Do something in response to a call starting.  The call is linked to
     * the current session.
     * @param context The context.
     * @param call The call that started.  Must not be null.
     * @return The new state - do not pass <code>this</code>.
     * @throws TransitionException thrown if the state transition isn't valid.
     */
    @Override
    public final State onCallStart(Context context, Call call)
            throws TransitionException {
        // The call is linked before the subclass hook runs, so it stays linked to the session even
        // when the hook throws TransitionException.
        currentSession.linkCall(context, call);
        return onExit(context, onCallStartWhileInSession(context, call));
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
    protected abstract State onCallStartWhileInSession(Context context,
            Call call) throws TransitionException;

    /**
     * Do something in response to a call stopping.
     * @param context The context.
     * @return The new state - do not pass <code>this</code>.
     * @throws TransitionException thrown if the state transition isn't valid.
     */
    @Override
    public final State onCallStop(Context context)
            throws TransitionException {
        return onExit(context, onCallStopWhileInSession(context));
    }

    /**
     * Called when a call stops while in this state.
     * @param context The context
     * @return The new state to transition to.  This object will not be
     * <code>this</code>.
     * @throws TransitionException Thrown when there is a logical error in the
     * transition process.
     */
    protected abstract State onCallStopWhileInSession(Context context)
            throws TransitionException;

    /**
     * Retrieve the recording manager who is in charge of the current session.
     * @return The recording manager.
     */
    protected RecordingManager getRecordingManager() {
        return recordingManager;
    }

    /**
     * Restart audio buffering with the new buffer time set to the given
     * value.  This calls {@link #stopBuffering()}, sets the buffer time and
     * then starts audio buffering by calling {@link #startBuffering()}.
     */
    protected void restartBufferingAudio(long bufferTime) {
        // The time is changed between stop and start, so the restarted buffer uses the new value
        // and the running one never sees it.
        stopBuffering();
        getRecordingController().setBufferTime(bufferTime);
        startBuffering();
    }

    /**
     * Restart audio buffering with the new local audio source set to the
     * given value. This calls {@link #stopBuffering()}, sets the local audio
     * source and then starts audio buffering by calling
     * {@link #startBuffering()}.
     */
    protected void restartBufferingAudioChangeLocalSource(int localAudioSource) {
        stopBuffering();
        getRecordingController().setLocalAudioSource(localAudioSource);
        startBuffering();
    }

    /**
     * Stop buffering audio.
     */
    protected void stopBuffering() {
        // Stop and start both use the manager this state was built with. A state that hands a
        // different manager onward must stop the old one first.
        getRecordingController().stopBuffering(recordingManager);
    }

    /**
     * Start buffering audio.
     */
    protected void startBuffering() {
        getRecordingController().startBuffering(recordingManager);
    }

    /* (non-Javadoc)
     * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#isAudioBuffering()
     */
    @Override
    public boolean isAudioBuffering() {
        return recordingManager.isBuffering();
    }

    /**
     * This method must be called when exiting the state so that
     * any current session can be cleaned up.
     * @param state The state to transition to.
     * @return The state passed in.
     */
    private State onExit(Context context, State state) {
        // This is an identity check. Returning this means staying put, while a new instance of the
        // same class still counts as leaving.
        if (state != this) {
            if (currentSession != null) {
                // The observer is removed before any delete below, so deleting the session does
                // not reach this observer's onChange.
                currentSession.unregisterObserver(context, sessionObserver);
            }
            else {
                Log.w("CogiService",
                        "InSessionState.onExit, but currentSession is null.  " +
                        "This shouldn't happen.", new Exception());
            }
            // Cleanup only applies when the next state has no session. A session handed to another
            // session-bearing state is kept even if it is empty.
            if (state.getSession() == null) {
                if (currentSession != null &&
                        currentSession.isEmpty(context)) {
                    if (Log.isLoggable("CogiService", Log.INFO)) {
                        Log.i("CogiService", 
                                "Exiting InSessionState, the next state is " +
                                "null, and the current state is empty.  " +
                                "The current state will be deleted.");
                    }
                    // Only an empty session is deleted; a session with notes survives the exit.
                    currentSession.delete(context);
                }
                else if (currentSession == null) {
                    Log.w("CogiService",
                            "InSessionState.onExit transitioning out of " +
                            "InSessionState, but currentSession is null.  " +
                            "This shouldn't happen.", new Exception());
                }
            }
        }
        // Returns its argument unchanged so callers can write return onExit(...).
        return state;
    }

    /* (non-Javadoc)
     * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#saveJSON(android.content.Context, org.json.JSONObject)
     */
    @Override
    protected void saveJSON(Context context, JSONObject data)
            throws JSONException {
        // The key must match the "sessionId" read by the JSON constructors. This line requires a
        // non-null session.
        data.put("sessionId", currentSession.getId());
        super.saveJSON(context, data);
    }

    /**
     * Observer for the current session.
     */
    public class SessionObserver extends Session.Observer {
        private final Context context;

        public SessionObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
        }

        /* (non-Javadoc)
         * @see edu.zalnefen.cnse.cogi.android.mobile.data.Session.Observer#onChange(boolean, edu.zalnefen.cnse.cogi.android.mobile.data.Session)
         */
        @Override
        public void onChange(boolean selfChange, Session changedSession) {
            if (Log.isLoggable("CogiService", Log.DEBUG)) {
                Log.d("CogiService",
                        "SessionObserver.onChange, Session: " + changedSession +
                        ", selfChange: " + selfChange);
            }
            // Notifications for any session other than the current one are ignored.
            if (currentSession.getId() == changedSession.getId()) {
                // Re-reads the session by id to tell deletion apart from modification; a null
                // result is treated as deletion.
                Session updatedSession = Session.get(context,
                        changedSession.getId());
                // The session was deleted, so request that it be stopped.
                if (updatedSession == null) {
                    // onChange cannot return a new State, so the stop is requested by broadcast
                    // and the state change happens elsewhere.
                    Intent stopSessionIntent = new Intent(
                            "com.cogi.service.action.stopsession");
                    context.sendBroadcast(stopSessionIntent);
                }
                else {
                    // The session still exists, so the in-memory copy is refreshed to match the
                    // stored values.
                    currentSession.refresh(context);
                }
            }
        }
    }
}

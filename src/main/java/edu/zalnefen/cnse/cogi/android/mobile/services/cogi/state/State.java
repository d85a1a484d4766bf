package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.ssg.android.utils.prefs.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is the abstract base class for all the states in the Audio Buffering State Machine.
 */
public abstract class State {
    /**
     * The current user.
     */
    private User currentUser;
    /**
     * The current notebook.
     */
    private Notebook currentNotebook;

    /**
     * The primary RecordingController.
     */
    private final RecordingController recordingController;

    /**
     * Shared constructor.
     *
     * @param recordingController
     * @param user
     * @param notebook
     */
    public State(RecordingController recordingController, User user,
                 Notebook notebook) {
        // The controller is fixed for the life of the state, but the user and notebook may later
        // be replaced in place through changeUser and changeNotebook.
        this.currentUser = user;
        this.currentNotebook = notebook;
        this.recordingController = recordingController;
    }

    /**
     * Gets the current user.
     *
     * @return The current user.
     */
    public User getUser() {
        return currentUser;
    }

    /**
     * Gets the current notebook.
     *
     * @return The current notebook.
     */
    public Notebook getNotebook() {
        return currentNotebook;
    }

    /**
     * Gets the current Session, or null if there is none.
     *
     * @return The current Session.
     */
    public abstract Session getSession();

    /**
     * Gets the current Call, or null if there is none.
     *
     * @return The current Call.
     */
    public Call getCall() {
        // The base state never tracks a call. States that hold one override this.
        return null;
    }

    /**
     * Gets whether Audio is currently being buffered/streamed.
     *
     * @return
     */
    public abstract boolean isAudioBuffering();

    public abstract boolean isAudioBufferingPending();

    /**
     * Returns the buffered time reported by the RecordingController.
     *
     * @return
     */
    public long getBufferedTime() {
        // This value comes from the shared controller, so it is the same whichever state is
        // current.
        return recordingController.getBufferedTime();
    }

    /**
     * Gets whether there is an Audio Snapshot active.
     *
     * @return
     */
    public boolean isAudioSnapshotActive() {
        // The base state has no snapshot. Snapshot states override this together with
        // getSnapshotStartTime.
        return false;
    }

    /**
     * Gets the start time of the active Audio Snapshot.
     *
     * @return
     */
    public long getSnapshotStartTime() {
        // -1 means there is no snapshot start time. It pairs with isAudioSnapshotActive returning
        // false.
        return -1;
    }

    /**
     * Gets the current AudioNote, or null if there isn't one.
     *
     * @return
     */
    public AudioNote getAudioNote() {
        return null;
    }

    /**
     * Starts a new Session.
     *
     * @param context
     */
    public abstract State startNewSession(Context context)
            throws TransitionException;

    /**
     * Stops the Current Session.
     *
     * @param context
     * @throws TransitionException
     */
    public abstract State stopCurrentSession(Context context)
            throws TransitionException;

    /**
     * Changes the Session.
     *
     * @param context
     * @param session
     * @throws TransitionException
     */
    public abstract State changeSession(Context context, Session session)
            throws TransitionException;


    /**
     * Called on a Call State Change.
     *
     * @param context
     * @param call
     * @throws TransitionException
     */
    public abstract State onCallStart(Context context, Call call)
            throws TransitionException;

    /**
     * Called on a Call State Change.
     *
     * @param context
     * @throws TransitionException
     */
    public abstract State onCallStop(Context context)
            throws TransitionException;


    /**
     * Starts an Audio Snapshot.
     *
     * @param context
     * @throws TransitionException
     */
    public abstract State startAudioSnapshot(Context context)
            throws TransitionException;

    /**
     * Stops an Audio Snapshot.
     *
     * @param context
     * @throws TransitionException
     */
    public abstract State stopAudioSnapshot(Context context)
            throws TransitionException;

    /**
     * Called when the device goes off-hook.
     *
     * @param context
     * @throws TransitionException
     */
    public abstract State onPhoneOffHook(Context context)
            throws TransitionException;

    /**
     * Called when the device goes on-hook.
     *
     * @param context
     * @throws TransitionException
     */
    public abstract State onPhoneOnHook(Context context)
            throws TransitionException;

    /**
     * Called on requests to change the Local Audio Recording Source.
     *
     * @param context
     * @param source
     */
    public abstract State onLocalAudioSourceChangeRequest(Context context, int source);

    /**
     * Called whenever the duration of the audio buffer is changed.
     *
     * @param context
     * @param bufferSeconds The new duration of the audio buffer
     * @return the next state given duration change has been accepted.
     */
    public abstract State onBufferTimeChangeRequest(Context context, long bufferSeconds);

    /**
     * Called when we are to start buffering.
     *
     * @param context
     */
    public abstract State onBufferingEnabled(Context context);

    /**
     * Called if it is no longer necessary to buffer.
     *
     * @param context
     */
    public abstract State onBufferingNotRequired(Context context);

    /**
     * Returns true if buffering should be engaged locally.
     *
     * @return
     */
    public abstract boolean isLocalAudioBufferingRequired();

    /**
     * Called by the scheduled Disable Audio Buffering task.
     *
     * @param context
     * @return
     */
    public abstract State disableAudioBufferingAsScheduled(Context context)
            throws TransitionException;

    /**
     * Sets the current user.
     *
     * @param user User to set
     * @return
     */
    public final State changeUser(User user) throws TransitionException {
        // This changes this instance and returns it rather than making a new state, so callers can
        // treat it like any other transition. Nothing here throws, even though TransitionException
        // is declared.
        this.currentUser = user;
        return this;
    }

    /**
     * Sets the notebook for this state.
     *
     * @param notebook Sets the current notebook.
     * @return State
     */
    public final State changeNotebook(Notebook notebook) throws TransitionException {
        // This works like changeUser: it mutates in place and returns this.
        this.currentNotebook = notebook;
        return this;
    }

    /**
     * Returns the underlying RecordingController.
     *
     * @return
     */
    protected final RecordingController getRecordingController() {
        return recordingController;
    }

    /**
     * Schedules a pending change to not buffer.
     */
    protected void scheduleDisableAudioBuffering() {
        // The base state only forwards the request. Any delay or cancellation is up to the
        // controller.
        getRecordingController().scheduleDisableAudioBuffering();
    }

    /**
     * Persists the current State to the preferences.
     */
    public final void saveState(Context context) {
        // saveJSON writes the state preferences before the user name is saved. If it throws, the
        // user name is not saved. A null user is saved as a null name.
        try {
            JSONObject json = new JSONObject();
            saveJSON(context, json);
            ApplicationState.CurrentUser.save(context, currentUser != null ? currentUser.getName() : null);
        } catch (JSONException e) {
            Log.w("CogiService",
                    "JSONException attempting to save state.", e);
        }
    }

    /**
     * Saves the JSONObject data to the preferences.
     *
     * @param context
     * @param json
     * @throws JSONException
     */
    protected void saveJSON(Context context, JSONObject json) throws JSONException {
        // The class name is what StateTable matches on when restoring. Renaming or moving a state
        // class makes older saved data fall back to the default state.
        json.put(StateKey.CLASS_NAME, getClass().getName());
        Preferences.Editor ed = CogiPreferences.getPreferences(context).edit();
        // The JSON is turned into a string here. A subclass overriding saveJSON must put its own
        // fields before calling this, or they are not stored.
        ed.putString(StateKey.JSON_STATE, json.toString());
        ed.apply();
    }

    /**
     * Loads the persisted State from the preferences.
     *
     * @param context
     * @param controller
     * @param curUser
     * @param curNotebook
     * @return
     */
    public static State loadState(Context context,
                                  RecordingController controller, User curUser,
                                  Notebook curNotebook) {
        State curState = null;
        Preferences prefs = CogiPreferences.getPreferences(context);
        // If nothing has ever been saved, loading goes to the default not-buffering state.
        String stateString = prefs.getString(StateKey.JSON_STATE, null);
        if (stateString != null) {
            try {
                JSONObject json = new JSONObject(stateString);
                curState = StateTable.get(context, controller,
                        curUser, curNotebook, json);
            } catch (Exception e) {
                Log.w("CogiService", "Could not loadState", e);
                curState = new DefaultNotBufferingState(controller,
                        curUser, curNotebook);
            }
        } else {
            curState = new DefaultNotBufferingState(controller, curUser,
                    curNotebook);
        }
        return curState;
    }
}

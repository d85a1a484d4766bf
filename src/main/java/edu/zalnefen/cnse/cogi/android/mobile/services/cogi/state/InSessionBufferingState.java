package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State for which there is a session in progress and buffering audio is 
 * desired.
 */
public class InSessionBufferingState extends InSessionState {

    public InSessionBufferingState(
            Context context, RecordingController recordingController, 
            User user, Notebook notebook, Session session, 
            RecordingManager recordingManager) {
        super(context, recordingController, user, notebook, 
                session, recordingManager);
    }

    /**
     * Restores from JSON. "sessionId" must be an Integer, and a new RecordingManager replaces any
     * earlier one.
     */
    protected InSessionBufferingState(
            Context context, RecordingController recordingController,
            User user, Notebook notebook, JSONObject json) 
                    throws JSONException {
        this(context, recordingController, 
                user, notebook, 
                Session.get(context, (Integer) json.get("sessionId")), 
                new RecordingManager(context));
    }
    
    /**
     * {@inheritDoc}
     * go to DefaultNotBufferingState
     */
    @Override
    protected State stopCurrentSessionWhenInSession(Context context) 
            throws TransitionException {
        // Buffering is stopped before leaving so the recording does not run on without a session.
        stopBuffering();
        return new DefaultNotBufferingState(
                getRecordingController(), getUser(), getNotebook());
    }
    
    /**
     * {@inheritDoc}
     * this instance is already in this state.
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        return this;
    }
    
    /**
     * {@inheritDoc}
     * schedule disabling the buffering, go to 
     * InSessionBufferingNotRequiredState
     */
    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        // The disable is deferred, not done now. The next state keeps buffering until
        // disableAudioBufferingAsScheduledWhileInSession fires.
        scheduleDisableAudioBuffering();
        return new InSessionBufferingNotRequiredState(
                context, getRecordingController(), getUser(), getNotebook(), 
                getSession(), getRecordingManager());
    }

    /**
     * {@inheritDoc}
     * stay in this state, restart buffering with the new buffer time.
     */
    @Override
    protected State onBufferTimeChangeRequestWhileInSession(
            Context context, long newBufferTime) {
        // Buffering is running, so a new time needs a restart. The not-buffering states only store
        // it.
        restartBufferingAudio(newBufferTime);
        return this;
    }

    /**
     * {@inheritDoc}
     * stay in this state, only change the local audio source.
     */
    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(
            Context context, int newSource) {
        // The new source likewise takes effect through a restart of the running buffer.
        restartBufferingAudioChangeLocalSource(newSource);
        return this;
    }

    /**
     * {@inheritDoc}
     * go to InSessionOffHookState
     */
    @Override
    protected State onPhoneOffHookWhileInSession(Context context) 
            throws TransitionException {
        // true tells the off-hook state that buffering was wanted when the phone went off hook.
        stopBuffering();
        return InSessionOffHookState.create(context, getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), true);     
    }
    
    /**
     * {@inheritDoc}
     * stay in this state.
     */
    @Override
    protected State onPhoneOnHookWhileInSession(Context context) 
            throws TransitionException {
        return this;
    }
    
    /**
     * {@inheritDoc}
     * go to InSessionInCallBufferingState
     */
    @Override
    protected State onCallStartWhileInSession(Context context, Call call)
            throws TransitionException {
        // The same RecordingManager continues into the call state without a restart.
        return new InSessionInCallBufferingState(context, 
                getRecordingController(), getUser(), getNotebook(), 
                getSession(), getRecordingManager(), call);
    }
    
    /**
     * {@inheritDoc}
     * there should be no call when we're in this state, if there is one 
     * then someone made an incorrect assumption somewhere.
     */
    @Override
    protected State onCallStopWhileInSession(Context context) 
            throws TransitionException {
        throw new TransitionException("onCallStopWhileInSession called in " + 
                getClass().getSimpleName() + ".  This shouldn't happen as " +
                "the state indicates that it's not in a call.");
    }
    
    /**
     * {@inheritDoc}
     * no guarantee is made about which session the audio started in, so 
     * recording must be restarted.
     */
    @Override
    protected State changeSessionWhileInSession(
            Context context, Session session) 
                    throws TransitionException {
        // The old buffer is stopped first so no audio from the old session carries over. The new
        // manager is both started and handed to the new state.
        stopBuffering();
        RecordingManager recordingManager = new RecordingManager(context);
        getRecordingController().startBuffering(recordingManager);
        return new InSessionBufferingState(context, getRecordingController(), 
                getUser(), getNotebook(), session, recordingManager);
    }

    /**
     * {@inheritDoc}
     * ignore the request since buffering is desired.
     */
    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(
            Context context) throws TransitionException {
        // A disable scheduled earlier can arrive after buffering was re-enabled. Ignoring it keeps
        // buffering on.
        return this;
    }

    @Override
    public boolean isAudioBufferingPending() {
        // Buffering here is wanted, not merely pending a scheduled disable.
        return false;
    }
}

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
 * State for which there is a session in progress and buffering audio is not 
 * required, but buffering is still pending until the scheduled disable 
 * takes effect.
 */
public class InSessionBufferingNotRequiredState extends InSessionState {

    public InSessionBufferingNotRequiredState(
            Context context, RecordingController recordingController, 
            User user, Notebook notebook, Session session, 
            RecordingManager recordingManager) {
        super(context, recordingController, user, notebook, 
                session, recordingManager);
    }

    /**
     * Restores the state from JSON. "sessionId" must hold an Integer or the cast throws. A fresh
     * RecordingManager is always made rather than restored.
     */
    protected InSessionBufferingNotRequiredState(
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
        // Buffering keeps running until the scheduled disable fires. It must be stopped here or it
        // would outlive the session.
        stopBuffering();
        return new DefaultNotBufferingState(
                getRecordingController(), getUser(), getNotebook());
    }
    
    /**
     * {@inheritDoc}
     * go to InSessionBufferingState
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        // Buffering has not stopped yet, so re-enabling changes only the state. No startBuffering
        // call is made.
        return new InSessionBufferingState(context, 
                getRecordingController(), getUser(), getNotebook(), 
                getSession(), getRecordingManager());
    }
    
    /**
     * {@inheritDoc}
     * stay in this state.
     */
    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        // A disable is already scheduled, so staying here avoids scheduling a second one.
        return this;
    }

    /**
     * {@inheritDoc}
     * go to InSessionNotBufferingState
     */
    @Override
    protected State onBufferTimeChangeRequestWhileInSession(
            Context context, long newBufferTime) {
        // Buffering is stopped before the new time is set. It is not restarted, since it is no
        // longer required.
        stopBuffering();
        getRecordingController().setBufferTime(newBufferTime);
        return new InSessionNotBufferingState(
                context, getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), getRecordingManager());     
    }

    /**
     * {@inheritDoc}
     * go to InSessionNotBufferingState
     */
    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(
            Context context, int newSource) {
        // The source is changed only after buffering stops, and buffering stays off afterwards.
        stopBuffering();
        getRecordingController().setLocalAudioSource(newSource);
        return new InSessionNotBufferingState(
                context, getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), getRecordingManager());     
    }
    
    /**
     * {@inheritDoc}
     * go to InSessionNotBufferingState
     */
    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(
            Context context) throws TransitionException {
        // The disable scheduled on leaving InSessionBufferingState takes effect here.
        stopBuffering();
        return new InSessionNotBufferingState(
                context, getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), getRecordingManager());     
    }

    /**
     * {@inheritDoc}
     * go to InSessionOffHookState
     */
    @Override
    protected State onPhoneOffHookWhileInSession(Context context) 
            throws TransitionException {
        // The final argument is false here and true from InSessionBufferingState. That is the only
        // difference between the two off-hook transitions.
        stopBuffering();
        return InSessionOffHookState.create(context, getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), false);     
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
     * go to InSessionInCallBufferingNotRequiredState
     */
    @Override
    protected State onCallStartWhileInSession(Context context, Call call)
            throws TransitionException {
        // The same RecordingManager is handed on, so the pending buffering continues into the call
        // state.
        return new InSessionInCallBufferingNotRequiredState(context, 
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
        // This state assumes no call exists, so a call stop here is treated as a broken
        // precondition.
        throw new TransitionException("onCallStopWhileInSession called in " + 
                getClass().getSimpleName() + ".  This shouldn't happen as " +
                "the state indicates that it's not in a call.");
    }
    
    /**
     * {@inheritDoc}
     * stop buffering.  go to InSessionNotBufferingState for the new session.
     */
    @Override
    protected State changeSessionWhileInSession(
            Context context, Session session) 
                    throws TransitionException {
        // The old buffer is stopped, and a fresh RecordingManager is paired with the new session.
        stopBuffering();
        return new InSessionNotBufferingState(context, 
                getRecordingController(), getUser(), getNotebook(), 
                session, new RecordingManager(context));
    }

    @Override
    public boolean isAudioBufferingPending() {
        // True until the scheduled disable, a stop or a change request ends the buffering.
        return true;
    }
}

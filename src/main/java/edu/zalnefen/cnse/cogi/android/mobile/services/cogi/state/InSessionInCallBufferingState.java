/*
 * In-call state in which the recorder is meant to be buffering for the current session. Requests
 * that keep buffering either return this same instance or restart the recorder in place. A
 * not-required request only schedules the disable and hands the unchanged session,
 * RecordingManager and call to the pending state. Ending the call or hanging up keeps buffering by
 * moving to the call-free buffering state, while stopping the session or going off hook stops the
 * recorder first.
 */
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
 * State for which there is a session in progress, there is a call in 
 * progress and buffering is required.
 */
public class InSessionInCallBufferingState extends InSessionInCallState {

    public InSessionInCallBufferingState(Context context, 
            RecordingController recordingController,
            User user, Notebook notebook, Session session,
            RecordingManager recordingManager, Call call) {
        super(context, recordingController, 
                user, notebook, session, recordingManager, call);
    }

    /**
     * Restoring from JSON reuses the saved session and call ids but always creates a new
     * RecordingManager, and startBuffering is not called on it here.
     */
    protected InSessionInCallBufferingState(
            Context context, RecordingController recordingController,
            User user, Notebook notebook, JSONObject json) 
                    throws JSONException {
        this(context, recordingController, 
                user, notebook, 
                Session.get(context, (Integer) json.get("sessionId")), 
                new RecordingManager(context), 
                Call.get(context, (Integer) json.get("callId")));
    }
    
    /**
     * {@inheritDoc}
     * stop buffering.  go to DefaultInCallNotBufferingState
     */
    @Override
    protected State stopCurrentSessionWhenInSession(Context context) 
            throws TransitionException {
        stopBuffering();
        return new DefaultInCallNotBufferingState(
                getRecordingController(), getUser(), getNotebook(), 
                getCall());
    }
    
    /**
     * {@inheritDoc}
     * stay in this state.
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        // Already buffering, so the same instance is returned and the recorder is left running.
        return this;
    }

    /**
     * {@inheritDoc}
     * start the disable timer.  go to 
     * InSessionInCallBufferingNotRequiredState
     */
    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        // The disable is only scheduled. The recorder keeps running until the disable arrives,
        // which is why the next state still holds this RecordingManager.
        scheduleDisableAudioBuffering();
        return new InSessionInCallBufferingNotRequiredState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), getRecordingManager(), getCall());
    }
    
    /**
     * {@inheritDoc}
     * stay in this state, restart buffering with the new buffer time.
     */
    @Override
    protected State onBufferTimeChangeRequestWhileInSession(
            Context context, long newBufferTime) {
        // The new time goes to restartBufferingAudio and the state stays the same, whereas the
        // not-buffering state only records the time on the controller.
        restartBufferingAudio(newBufferTime);
        return this;
    }

    /**
     * {@inheritDoc}
     * stay in this state, just update the source.
     */
    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(
            Context context, int newSource) {
        restartBufferingAudioChangeLocalSource(newSource);
        return this;
    }
    
    /**
     * {@inheritDoc}
     * ignore the request since buffering is required.
     */
    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(
            Context context) throws TransitionException {
        // A disable scheduled earlier can still arrive after buffering was re-enabled, because
        // enabling from the not-required state does not cancel it. Returning this drops the
        // disable so buffering continues.
        return this;
    }

    /**
     * {@inheritDoc}
     * go to InSessionInCallOffHookState
     */
    @Override
    protected State onPhoneOffHookWhileInSessionInCall(Context context) 
            throws TransitionException {
        // After stopping, the buffer start time is reset to uptime and the off-hook state gets a
        // new RecordingManager, with true as the last argument where the other in-call states pass
        // false.
        stopBuffering();
        getRecordingController().setBufferStartTime(SystemClock.uptimeMillis());
        RecordingManager recordingManager = new RecordingManager(context);
        return InSessionInCallOffHookState.create(context, 
                getRecordingController(), 
                getUser(), getNotebook(), getSession(), recordingManager, 
                getCall(), true);
    }

    /**
     * {@inheritDoc}
     * go to InSessionBufferingState
     */
    @Override
    protected State onPhoneOnHookWhileInSessionInCall(Context context) {
        // Hanging up keeps the same RecordingManager, so the recorder started for this session
        // continues in the call-free buffering state.
        return new InSessionBufferingState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), getRecordingManager());
    }
    

    /**
     * {@inheritDoc}
     * go to InSessionBufferingState
     */
    @Override
    protected State onCallStopWhileInSessionInCall(Context context) 
            throws TransitionException {
        // A finished call leads to the same target as going on hook.
        return new InSessionBufferingState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), getRecordingManager());
    }
    
    /**
     * {@inheritDoc}
     * no guarantee is made about which session the audio started in, so 
     * recording must be restarted.
     */
    @Override
    protected State changeSessionWhileInSession(
            Context context, Session session) throws TransitionException {
        // The old buffer is stopped first. A new RecordingManager is then started for the new
        // session before the state is built, so the next state holds a running recorder.
        stopBuffering();
        RecordingManager recordingManager = new RecordingManager(context);
        getRecordingController().startBuffering(recordingManager);
        return new InSessionInCallBufferingState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), 
                session, recordingManager, getCall());
    }
    
    @Override
    public boolean isAudioBufferingPending() {
        return false;
    }
}

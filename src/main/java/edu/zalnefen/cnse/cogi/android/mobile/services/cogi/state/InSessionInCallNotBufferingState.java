/*
 * In-call state in which a session is open but nothing is being buffered. Buffer-time and source
 * changes are only stored on the RecordingController, and no recorder is restarted. The only
 * transition that starts the recorder is buffering being enabled. Going off hook schedules a
 * CallReturnEnforcer and moves to the off-hook state with a new RecordingManager, while ending the
 * call or hanging up moves to the call-free not-buffering state. Since no recorder runs, no
 * handler here calls stopBuffering.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;
import android.os.SystemClock;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CallReturnEnforcer;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State for which there is a session in progress, there is a call in progress 
 * and audio is not being buffered.
 */
public class InSessionInCallNotBufferingState extends InSessionInCallState {

    public InSessionInCallNotBufferingState(Context context, 
            RecordingController recordingController,
            User user, Notebook notebook, Session session,
            RecordingManager recordingManager, Call call) {
        super(context, recordingController, 
                user, notebook, session, recordingManager, call);
    }

    /**
     * A restored state gets a fresh RecordingManager that is not started, which matches a state
     * that does not buffer.
     */
    protected InSessionInCallNotBufferingState(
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
     * go to DefaultInCallNotBufferingState
     */
    @Override
    protected State stopCurrentSessionWhenInSession(Context context) 
            throws TransitionException {
        // The session's RecordingManager is dropped here, because the default in-call state keeps
        // only the controller, user, notebook and call.
        return new DefaultInCallNotBufferingState(
                getRecordingController(), getUser(), getNotebook(), 
                getCall());
    }
    
    /**
     * {@inheritDoc}
     * start recording.  go to InSessionInCallBufferingState
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        RecordingController recordingController = getRecordingController();
        // Buffering starts on this state's existing RecordingManager, and the same manager passes
        // to the buffering state so that state holds the running recorder.
        recordingController.startBuffering(getRecordingManager());
        return new InSessionInCallBufferingState(context, 
                recordingController, 
                getUser(), getNotebook(), 
                getSession(), getRecordingManager(), getCall());
    }

    /**
     * {@inheritDoc}
     * stay in this state.
     */
    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        return this;
    }
    
    /**
     * {@inheritDoc}
     * just update the buffer time, stay in this state.
     */
    @Override
    protected State onBufferTimeChangeRequestWhileInSession(
            Context context, long newBufferTime) {
        // Only the stored time changes. No recorder is running, so there is nothing to restart and
        // the state stays the same.
        getRecordingController().setBufferTime(newBufferTime);
        return this;
    }

    /**
     * {@inheritDoc}
     * just update the source, stay in this state.
     */
    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(
            Context context, int newSource) {
        getRecordingController().setLocalAudioSource(newSource);
        return this;
    }
    
    /**
     * {@inheritDoc}
     * ignore the request since we aren't buffering.
     */
    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(
            Context context) throws TransitionException {
        // A disable scheduled from the not-required state may arrive after a buffer-time or source
        // change has already moved here, since those changes do not cancel it. Returning this
        // ignores it.
        return this;
    }

    /**
     * {@inheritDoc}
     * go to InSessionInCallOffHookState
     */
    @Override
    protected State onPhoneOffHookWhileInSessionInCall(Context context) 
            throws TransitionException {
        // The CallReturnEnforcer is scheduled and the buffer start time is reset to uptime before
        // the off-hook state is created, with a new RecordingManager and false as its last
        // argument.
        new CallReturnEnforcer(context).schedule();
        getRecordingController().setBufferStartTime(SystemClock.uptimeMillis());
        return InSessionInCallOffHookState.create(context, 
                getRecordingController(), 
                getUser(), getNotebook(), getSession(), 
                new RecordingManager(context), 
                getCall(), false);
    }

    /**
     * {@inheritDoc}
     * go to InSessionNotBufferingState
     */
    @Override
    protected State onPhoneOnHookWhileInSessionInCall(Context context) {
        // Hanging up keeps the same session and unstarted RecordingManager and drops only the
        // call.
        return new InSessionNotBufferingState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), getSession(), 
                getRecordingManager());
    }

    /**
     * {@inheritDoc}
     * go to InSessionNotBufferingState
     */
    @Override
    protected State onCallStopWhileInSessionInCall(Context context) 
            throws TransitionException {
        // A finished call leads to the same target as going on hook.
        return new InSessionNotBufferingState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), getSession(), 
                getRecordingManager());
    }
    
    /**
     * {@inheritDoc}
     * not buffering, so just move to the new session.
     */
    @Override
    protected State changeSessionWhileInSession(
            Context context, Session session) throws TransitionException {
        // The new session gets a new RecordingManager instead of the old one, and startBuffering
        // is not called, so the next state is again idle for the same call.
        return new InSessionInCallNotBufferingState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), 
                session, new RecordingManager(context), getCall());
    }
    
    @Override
    public boolean isAudioBufferingPending() {
        // False, because nothing is buffering and no disable is being waited on.
        return false;
    }
}

/*
 * One node of the recording state machine: a session and a phone call are both active, and
 * buffering has been marked not required, but the recorder keeps running until the scheduled
 * disable arrives. Each handler returns the next state and passes along the same controller, user,
 * notebook, session, RecordingManager and call, so the recording setup survives the change.
 * Handlers that leave buffering call stopBuffering first. isAudioBufferingPending reports true,
 * which separates this state from the plain in-call buffering state.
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
 * and buffering audio is not required, but buffering is still pending until 
 * the scheduled disable takes effect.
 */
public class InSessionInCallBufferingNotRequiredState extends InSessionInCallState {

    public InSessionInCallBufferingNotRequiredState(Context context, 
            RecordingController recordingController,
            User user, Notebook notebook, Session session,
            RecordingManager recordingManager, Call call) {
        super(context, recordingController, 
                user, notebook, session, recordingManager, call);
    }

    /**
     * Rebuilds the state from saved JSON. The "sessionId" and "callId" entries are cast straight
     * to Integer, so a missing key raises JSONException and a non-Integer value raises
     * ClassCastException.
     */
    protected InSessionInCallBufferingNotRequiredState(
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
        // Buffering is stopped before leaving because the default in-call state keeps no session
        // or RecordingManager that could take over the recorder.
        stopBuffering();
        return new DefaultInCallNotBufferingState(
                getRecordingController(), getUser(), getNotebook(), 
                getCall());
    }
    
    /**
     * {@inheritDoc}
     * go to InSessionInCallBufferingState
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        // Re-enabling before the scheduled disable fires just switches back to the buffering
        // state. This state never stopped the recorder, so nothing is restarted and the same
        // RecordingManager carries on.
        return new InSessionInCallBufferingState(context, 
                getRecordingController(), 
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
     * stop buffering, update the buffer time.  go to 
     * InSessionInCallNotBufferingState
     */
    @Override
    protected State onBufferTimeChangeRequestWhileInSession(
            Context context, long newBufferTime) {
        // The running buffer is stopped before the new time is stored, and buffering is not
        // restarted. The state therefore drops to not buffering at once instead of waiting for the
        // scheduled disable, which that state ignores.
        stopBuffering();
        getRecordingController().setBufferTime(newBufferTime);
        return new InSessionInCallNotBufferingState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), getRecordingManager(), getCall());
    }

    /**
     * {@inheritDoc}
     * stop buffering and update the source.  go to 
     * InSessionInCallNotBufferingState
     */
    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(
            Context context, int newSource) {
        // Same pattern as the buffer-time change: stop, apply the new source, and land in the
        // not-buffering state without restarting.
        stopBuffering();
        getRecordingController().setLocalAudioSource(newSource);
        return new InSessionInCallNotBufferingState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), getRecordingManager(), getCall());
    }
    
    /**
     * {@inheritDoc}
     * stop buffering.  go to InSessionInCallNotBufferingState
     */
    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(
            Context context) throws TransitionException {
        // The scheduled disable has arrived, so buffering finally stops here.
        stopBuffering();
        return new InSessionInCallNotBufferingState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), getRecordingManager(), getCall());
    }

    /**
     * {@inheritDoc}
     * go to InSessionInCallOffHookState
     */
    @Override
    protected State onPhoneOffHookWhileInSessionInCall(Context context) 
            throws TransitionException {
        // Going off hook during a call stops this buffer, marks the buffer start time with the
        // uptime clock (milliseconds since boot, not counting deep sleep) and schedules a
        // CallReturnEnforcer. The off-hook state is then built with a fresh RecordingManager and
        // false as the last argument.
        stopBuffering();
        getRecordingController().setBufferStartTime(SystemClock.uptimeMillis());
        new CallReturnEnforcer(context).schedule();
        return InSessionInCallOffHookState.create(context, 
                getRecordingController(), 
                getUser(), getNotebook(), getSession(), 
                new RecordingManager(context), 
                getCall(), false);
    }

    /**
     * {@inheritDoc}
     * go to InSessionBufferingNotRequiredState
     */
    @Override
    protected State onPhoneOnHookWhileInSessionInCall(Context context) {
        // Hanging up drops only the call. The same session and RecordingManager move to the
        // call-free pending state, which is still waiting for the scheduled disable.
        return new InSessionBufferingNotRequiredState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), getRecordingManager());
    }

    /**
     * {@inheritDoc}
     * go to InSessionBufferingNotRequiredState
     */
    @Override
    protected State onCallStopWhileInSessionInCall(Context context) 
            throws TransitionException {
        // A finished call leads to the same target as going on hook.
        return new InSessionBufferingNotRequiredState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), 
                getSession(), getRecordingManager());
    }
    
    /**
     * {@inheritDoc}
     * stop buffering.  go to InSessionInCallNotBufferingState for the new session.
     */
    @Override
    protected State changeSessionWhileInSession(
            Context context, Session session) throws TransitionException {
        // The old buffer is stopped and the target is the not-buffering state, with a fresh
        // RecordingManager. No startBuffering call is made here.
        stopBuffering();
        return new InSessionInCallNotBufferingState(context, 
                getRecordingController(), 
                getUser(), getNotebook(), 
                session, new RecordingManager(context), 
                getCall());
    }
    
    /**
     * True tells callers that a disable is scheduled but buffering has not yet stopped.
     */
    @Override
    public boolean isAudioBufferingPending() {
        return true;
    }
}

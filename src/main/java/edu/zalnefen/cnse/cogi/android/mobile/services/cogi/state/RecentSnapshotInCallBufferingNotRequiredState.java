/*
 * Handles the phase just after an in-call snapshot when audio buffering is still running but has
 * been marked as no longer required. It inherits the snapshot note, its minimum next time and the
 * open writer from RecentSnapshotInCallState, and hands the same three objects on unchanged if
 * buffering is enabled again. Most other events stop buffering, close the writer, and then move to
 * a non-buffering in-session or default state. The scheduled-disable event also ends buffering
 * here, which is the step that RecentSnapshotInCallBufferingState sets up before it hands control
 * to this class.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;
import android.os.SystemClock;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CallReturnEnforcer;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

public class RecentSnapshotInCallBufferingNotRequiredState extends RecentSnapshotInCallState {

    protected RecentSnapshotInCallBufferingNotRequiredState(Context context, RecordingController controller, User user, Notebook notebook, Session session, RecordingManager recordingManager, Call call, CallAudioNote note,
            long minNextTime, SnapshotAudioWriter writer) {
        super(context, controller, user, notebook, session, recordingManager, call, note, minNextTime, writer);
    }

    /**
     * Reports true here, while the buffering sibling reports false for the same query.
     */
    @Override
    public boolean isAudioBufferingPending() {
        return true;
    }

    /**
     * Re-enabling buffering returns to the buffering sibling with the same note, minimum next time
     * and writer, so the snapshot window and file carry over and nothing is closed.
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        return new RecentSnapshotInCallBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall(), getNote(), getMinNextTime(),
                getWriter());
    }

    /**
     * Buffering is stopped and the writer closed before the new buffer time is stored. The
     * controller then holds the new value for later buffering, but this transition does not
     * restart buffering.
     */
    @Override
    protected State onBufferTimeChangeRequestWhileInSession(Context context, long newBufferTime) {
        stopBuffering();
        closeWriter(context);
        getRecordingController().setBufferTime(newBufferTime);
        return new InSessionInCallNotBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall());
    }

    /**
     * Follows the same stop, close and store order as a buffer time change, this time for the
     * local audio source, and leaves buffering off.
     */
    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(Context context, int newAudioSource) {
        stopBuffering();
        closeWriter(context);
        getRecordingController().setLocalAudioSource(newAudioSource);
        return new InSessionInCallNotBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall());
    }

    /**
     * Schedules the call-return enforcer first, then stops buffering and closes the writer before
     * recording a new buffer start time.
     */
    @Override
    protected State onPhoneOffHookWhileInSessionInCall(Context context) throws TransitionException {
        new CallReturnEnforcer(context).schedule();
        stopBuffering();
        closeWriter(context);
        // Uses uptimeMillis, the monotonic clock, whereas the snapshot window in the base classes
        // is compared against wall-clock time.
        getRecordingController().setBufferStartTime(SystemClock.uptimeMillis());
        // Passes false to the off-hook factory, while the buffering sibling passes true at this
        // point.
        return InSessionInCallOffHookState.create(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall(), false);
    }

    /**
     * A call stop leaves the in-call family, so the session stays but buffering ends with it.
     */
    @Override
    protected State onCallStopWhileInSessionInCall(Context context) throws TransitionException {
        stopBuffering();
        closeWriter(context);
        return new InSessionNotBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager());

    }

    /**
     * This is where the disable that the buffering sibling scheduled actually takes effect.
     */
    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(Context context) throws TransitionException {
        stopBuffering();
        closeWriter(context);
        return new InSessionInCallNotBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall());
    }

    /**
     * Repeated "not required" notices leave the state unchanged and schedule nothing.
     */
    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        return this;
    }

    @Override
    protected State onPhoneOnHookWhileInSessionInCall(Context context) {
        stopBuffering();
        closeWriter(context);
        return new InSessionNotBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager());
    }
    
    /**
     * Stopping the session keeps the call but drops the session and recording manager, which is
     * why the default state is built without them.
     */
    @Override
    protected State stopCurrentSessionWhenInSession(Context context) throws TransitionException {
        stopBuffering();
        closeWriter(context);
        return new DefaultInCallNotBufferingState(getRecordingController(), getUser(), getNotebook(), getCall());
    }

    /**
     * The old session's buffering and writer are closed, and the new session gets a fresh
     * RecordingManager with buffering left off.
     */
    @Override
    protected State changeSessionWhileInSession(Context context, Session newSession) throws TransitionException {
        stopBuffering();
        closeWriter(context);
        return new InSessionInCallNotBufferingState(context, getRecordingController(), getUser(), getNotebook(), newSession, new RecordingManager(context), getCall());
    }
}

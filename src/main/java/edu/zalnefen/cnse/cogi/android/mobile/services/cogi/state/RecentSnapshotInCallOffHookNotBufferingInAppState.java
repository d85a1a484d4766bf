/*
 * Handles an off-hook call shortly after a snapshot, where buffering is enabled but not running
 * while off hook. It keeps the note and minimum next time from RecentSnapshotInCallOffHookState
 * but has no writer. Going on hook or the call ending starts buffering on a new RecordingManager.
 * A snapshot request either reuses the recent note or starts a new one, depending on the clock.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

public class RecentSnapshotInCallOffHookNotBufferingInAppState extends RecentSnapshotInCallOffHookState {

    protected RecentSnapshotInCallOffHookNotBufferingInAppState(Context context, RecordingController controller, User user, Notebook notebook, Session session, RecordingManager recordingManager, Call call,
            CallAudioNote note, long minNextTime) {
        super(context, controller, user, notebook, session, recordingManager, call, note, minNextTime);
    }

    /**
     * Buffering is already marked as enabled here, so the event changes nothing.
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        return this;
    }

    /**
     * Buffering can resume once the phone is back on hook. A new RecordingManager is started and
     * handed to the session-level buffering state.
     */
    @Override
    protected State onPhoneOnHookWhileInSessionInCall(Context context) {
        RecordingManager recordingManager = new RecordingManager(context);
        getRecordingController().startBuffering(recordingManager);
        return new InSessionBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), recordingManager);
    }

    /**
     * Switches to the sibling that does not resume buffering on hook, carrying the same note and
     * time.
     */
    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        return new RecentSnapshotInCallOffHookNotBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall(), getNote(), getMinNextTime());
    }

    @Override
    protected State onCallStopWhileInSessionInCall(Context context) throws TransitionException {
        RecordingManager recordingManager = new RecordingManager(context);
        getRecordingController().startBuffering(recordingManager);
        return new InSessionBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), recordingManager);
    }

    /**
     * Strictly after minNextTime, a snapshot state is built without the note, so a new one starts.
     * At or before that time the note is passed along. For example, with minNextTime at 10,000 ms,
     * a request at 12,000 starts afresh, while requests at 9,000 or exactly 10,000 reuse the note.
     */
    @Override
    protected State startAudioSnapshotWhileInSession(Context context) throws TransitionException {
        if (System.currentTimeMillis() > getMinNextTime()) {
            return new AudioSnapshotInCallOffHookInAppState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall());
        }
        return new AudioSnapshotInCallOffHookInAppState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall(), getNote());
    }

    /**
     * Leaving the session keeps the off-hook, in-app, not-buffering condition for the call.
     */
    @Override
    protected State stopCurrentSessionWhenInSession(Context context) throws TransitionException {
        return new DefaultInCallOffHookNotBufferingInAppState(getRecordingController(), getUser(), getNotebook(), getCall());
    }

    /**
     * The new session gets its own RecordingManager, and the recent-snapshot note is not carried
     * into it.
     */
    @Override
    protected State changeSessionWhileInSession(Context context, Session newSession) throws TransitionException {
        return new InSessionInCallOffHookNotBufferingInAppState(context, getRecordingController(), getUser(), getNotebook(), newSession, new RecordingManager(context), getCall());
    }

}

/*
 * Handles an off-hook call shortly after a snapshot when buffering is not required. It holds the
 * note and minimum next time from RecentSnapshotInCallOffHookState. Ending the call or going on
 * hook returns to a non-buffering session state without starting any recording. If buffering is
 * enabled, the same data moves to RecentSnapshotInCallOffHookNotBufferingInAppState, which does
 * resume buffering on hook.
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

public class RecentSnapshotInCallOffHookNotBufferingState extends RecentSnapshotInCallOffHookState {

    protected RecentSnapshotInCallOffHookNotBufferingState(Context context, RecordingController controller, User user, Notebook notebook, Session session, RecordingManager recordingManager, Call call,
            CallAudioNote note, long minNextTime) {
        super(context, controller, user, notebook, session, recordingManager, call, note, minNextTime);
    }

    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        return this;
    }

    /**
     * Passes the note and minNextTime on, so the snapshot window continues in the in-app sibling.
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        return new RecentSnapshotInCallOffHookNotBufferingInAppState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall(), getNote(), getMinNextTime());
    }

    /**
     * No RecordingManager is started here, which is the difference from the in-app sibling's
     * on-hook path.
     */
    @Override
    protected State onPhoneOnHookWhileInSessionInCall(Context context) {
        return new InSessionNotBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager());
    }

    @Override
    protected State onCallStopWhileInSessionInCall(Context context) throws TransitionException {
        return new InSessionNotBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager());
    }

    /**
     * Uses a strict comparison. At exactly minNextTime, and before it, the note is passed so the
     * recent snapshot is continued. After it, a new snapshot starts without the note.
     */
    @Override
    protected State startAudioSnapshotWhileInSession(Context context) throws TransitionException {
        if (System.currentTimeMillis() > getMinNextTime()) {
            return new AudioSnapshotInCallOffHookState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall());
        }
        return new AudioSnapshotInCallOffHookState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall(), getNote());
    }

    /**
     * Ending the session keeps the call's off-hook, not-buffering condition in the default state.
     */
    @Override
    protected State stopCurrentSessionWhenInSession(Context context) throws TransitionException {
        return new DefaultInCallOffHookNotBufferingState(getRecordingController(), getUser(), getNotebook(), getCall());
    }

    /**
     * A new RecordingManager is created for the new session, and the note is dropped.
     */
    @Override
    protected State changeSessionWhileInSession(Context context, Session newSession) throws TransitionException {
        return new InSessionInCallOffHookNotBufferingState(context, getRecordingController(), getUser(), getNotebook(), newSession, new RecordingManager(context), getCall());
    }

}

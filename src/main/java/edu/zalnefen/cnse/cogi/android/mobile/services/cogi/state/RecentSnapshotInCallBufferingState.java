/*
 * Handles the phase just after an in-call snapshot while audio buffering is active. It holds the
 * snapshot note, the earliest wall-clock time for a separate new snapshot, and the open writer,
 * all inherited from RecentSnapshotInCallState. Each transition decides whether buffering
 * continues with a RecordingManager, whether the writer is closed, and which state follows. When
 * buffering is declared not required, it schedules a disable and hands the same objects to
 * RecentSnapshotInCallBufferingNotRequiredState. That state then ends buffering when the scheduled
 * disable arrives.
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

public class RecentSnapshotInCallBufferingState extends RecentSnapshotInCallState {

    public RecentSnapshotInCallBufferingState(Context context, RecordingController controller, User user, Notebook notebook, Session session, RecordingManager recordingManager, Call call, CallAudioNote note,
            long minNextTime, SnapshotAudioWriter writer) {
        super(context, controller, user, notebook, session, recordingManager, call, note, minNextTime, writer);
    }

    @Override
    public boolean isAudioBufferingPending() {
        return false;
    }

    /**
     * Buffering is already on, so an enable event is a no-op.
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        return this;
    }

    /**
     * The steps match the not-required sibling, except that true is passed to the off-hook
     * factory.
     */
    @Override
    protected State onPhoneOffHookWhileInSessionInCall(Context context) throws TransitionException {
        new CallReturnEnforcer(context).schedule();
        stopBuffering();
        closeWriter(context);
        getRecordingController().setBufferStartTime(SystemClock.uptimeMillis());
        return InSessionInCallOffHookState.create(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall(), true);
    }

    /**
     * Buffering keeps running for now. The scheduled disable later reaches the not-required state,
     * and that state stops buffering then.
     */
    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        scheduleDisableAudioBuffering();
        return new RecentSnapshotInCallBufferingNotRequiredState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall(), getNote(), getMinNextTime(),
                getWriter());
    }

    /**
     * Buffering is restarted rather than just stopped. A new RecordingManager is created after the
     * old buffering stops, and it is started with the new buffer time already stored. The same
     * manager is then handed to the next state, so that state owns the running buffer.
     */
    @Override
    protected State onBufferTimeChangeRequestWhileInSession(Context context, long newBufferTime) {
        stopBuffering();
        closeWriter(context);
        getRecordingController().setBufferTime(newBufferTime);
        RecordingManager recordingManager = new RecordingManager(context);
        getRecordingController().startBuffering(recordingManager);
        return new InSessionInCallBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), recordingManager, getCall());
    }

    /**
     * Uses the same restart sequence as a buffer time change, with the new local audio source
     * applied before buffering starts again.
     */
    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(Context context, int newAudioSource) {
        stopBuffering();
        closeWriter(context);
        getRecordingController().setLocalAudioSource(newAudioSource);
        RecordingManager recordingManager = new RecordingManager(context);
        getRecordingController().startBuffering(recordingManager);
        return new InSessionInCallBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), recordingManager, getCall());
    }

    /**
     * Buffering is still wanted in this state, so a scheduled disable that arrives here is
     * ignored.
     */
    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(Context context) throws TransitionException {
        return this;
    }

    /**
     * Only the snapshot writer is closed. Buffering keeps running, and the existing
     * RecordingManager passes to the session-level buffering state.
     */
    @Override
    protected State onPhoneOnHookWhileInSessionInCall(Context context) {
        closeWriter(context);
        return new InSessionBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager());
    }

    /**
     * Treated the same as going on hook: the writer closes and buffering carries on outside the
     * call.
     */
    @Override
    protected State onCallStopWhileInSessionInCall(Context context) throws TransitionException {
        closeWriter(context);
        return new InSessionBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager());
    }

    /**
     * Stopping the session ends buffering entirely, unlike the on-hook and call-stop paths.
     */
    @Override
    protected State stopCurrentSessionWhenInSession(Context context) throws TransitionException {
        stopBuffering();
        closeWriter(context);
        return new DefaultInCallNotBufferingState(getRecordingController(), getUser(), getNotebook(), getCall());
    }

    /**
     * Buffering is restarted on a new RecordingManager for the new session, and the writer is
     * closed only after that restart.
     */
    @Override
    protected State changeSessionWhileInSession(Context context, Session newSession) throws TransitionException {
        stopBuffering();
        RecordingManager recordingManager = new RecordingManager(context);
        getRecordingController().startBuffering(recordingManager);
        closeWriter(context);
        return new InSessionInCallBufferingState(context, getRecordingController(), getUser(), getNotebook(), newSession, recordingManager, getCall());
    }

}

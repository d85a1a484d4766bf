package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

/**
 * A recent snapshot state for when audio buffering is no longer required.
 */
public class RecentSnapshotBufferingNotRequiredState
        extends RecentSnapshotState {
    /**
     * Create an instance of this object.
     * @param context The context.
     * @param recordingController The recording controller.
     * @param user The user.
     * @param currentSession The current session.
     * @param recordingManager The recording manager.
     * @param note The note used to record the snapshot.
     * @param minNextTime The minimum next time that the time-lapse writer
     * can write out the next seek time for the snapshot writer.
     * @param writer The writer used to generate the snapshot audio file.
     */
    public RecentSnapshotBufferingNotRequiredState(Context context,
            RecordingController recordingController,
            User user, Notebook notebook,
            Session currentSession, RecordingManager recordingManager,
            AudioNote note, long minNextTime, SnapshotAudioWriter writer) {
        super(context, recordingController, user, notebook, currentSession,
                recordingManager, note, minNextTime, writer);
    }

    /**
     * Stays in this state while the snapshot is still recent, otherwise
     * closes the writer.
     */
    @Override
    protected State stopAudioSnapshotWhileInSession(Context context)
            throws TransitionException {
        // Repeated stop requests are ignored while the snapshot is recent. Once it is not, only
        // the writer is closed and buffering keeps running in the next state.
        if (isSnapshotStillRecent()) {
            return this;
        }
        else {
            closeWriter(context);
            return new InSessionBufferingNotRequiredState(context,
                    getRecordingController(), getUser(), getNotebook(),
                    getSession(), getRecordingManager());
        }
    }

    /**
     * We're stopping the session, so close off the snapshot with the writer
     * then transition to {@link DefaultNotBufferingState}.
     */
    @Override
    protected State stopCurrentSessionWhenInSession(Context context)
            throws TransitionException {
        // Buffering is still running until the scheduled disable fires, so it is stopped here
        // together with the writer.
        stopBuffering();
        closeWriter(context);
        return new DefaultNotBufferingState(getRecordingController(),
                getUser(), getNotebook());
    }

    /**
     * The session has been changed while buffering audio was enabled, but
     * actual audio recording is not.
     * @param context The context.
     * @param newSession The session that will become the current session.
     * @return The new state.
     */
    @Override
    protected State changeSessionWhileInSession(Context context,
            Session newSession)
            throws TransitionException {
        // The snapshot ends but buffering is not stopped. The same recording manager continues
        // with newSession, and the new state registers its own observer on it.
        closeWriter(context);
        return new InSessionBufferingNotRequiredState(context,
                getRecordingController(), getUser(), getNotebook(), newSession,
                getRecordingManager());
    }

    /**
     * Transition to the {@link RecentSnapshotBufferingState} when buffering
     * is enabled.
     * @return The new state.
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        // Note, minNextTime and writer are handed on, so the snapshot continues uninterrupted
        // while buffering becomes required again.
        return new RecentSnapshotBufferingState(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), getRecordingManager(), getNote(),
                getMinNextTime(), getWriter());
    }

    /**
     * @param context The context.
     * @param bufferTimeMillis The new buffer time in milliseconds.
     * @return The new state.
     */
    @Override
    protected State onBufferTimeChangeRequestWhileInSession(Context context,
            long bufferTimeMillis) {
        // A buffer time change ends both buffering and the snapshot instead of restarting them.
        // The next state is not buffering, and the new time waits on the controller.
        stopBuffering();
        getRecordingController().setBufferTime(bufferTimeMillis);
        closeWriter(context);
        return new InSessionNotBufferingState(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), getRecordingManager());
    }

    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(Context context,
            int source) {
        // Same outcome as a buffer time change: buffering and the snapshot end, and the source is
        // only stored.
        stopBuffering();
        closeWriter(context);
        getRecordingController().setLocalAudioSource(source);
        return new InSessionNotBufferingState(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), getRecordingManager());
    }

    /**
     * Disable audio buffering as expected in the schedule.
     */
    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(Context context)
            throws TransitionException {
        // The scheduled time has come, so buffering stops for good and the snapshot writer is
        // closed.
        stopBuffering();
        closeWriter(context);
        return new InSessionNotBufferingState(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), getRecordingManager());
    }

    @Override
    protected State onPhoneOffHookWhileInSession(Context context)
            throws TransitionException {
        // Off hook ends buffering and the snapshot. Passing false selects
        // InSessionOffHookNotBufferingState.
        stopBuffering();
        closeWriter(context);
        return InSessionOffHookState.create(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), false);
    }

    /**
     * A call has started, so close the snapshot writer and transition to
     * {@link InSessionInCallBufferingNotRequiredState}.
     * @param context The context.
     * @param call The call that started
     * @return The new state.
     * @throws TransitionException Thrown if this state doesn't support this
     * call.
     */
    @Override
    protected State onCallStartWhileInSession(Context context, Call call)
            throws TransitionException {
        // Only the writer is closed. Buffering continues in the in-call state with the same
        // recording manager.
        closeWriter(context);
        return new InSessionInCallBufferingNotRequiredState(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), getRecordingManager(), call);
    }

    @Override
    protected State onCallStopWhileInSession(Context context)
            throws TransitionException {
        throw new TransitionException("onCallStopWhileInSession called in " +
                getClass().getSimpleName() +
                ".  This shouldn't happen as the state indicates that " +
                "it's not in a call.");
    }


    /* (non-Javadoc)
     * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#isAudioBufferingPending()
     */
    @Override
    public boolean isAudioBufferingPending() {
        // Buffering still runs but is scheduled to stop, which counts as pending.
        return true;
    }

    /**
     * Buffering is already not required, so ignore.
     * @param context The context.
     * @return This object.
     */
    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        // A repeated not-required event keeps this state and does not schedule a second disable.
        return this;
    }
}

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
 * This class represents when a snapshot request has come in recently.
 * Audio buffering is still taking place.
 */
public class RecentSnapshotBufferingState extends RecentSnapshotState {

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
    public RecentSnapshotBufferingState(Context context,
            RecordingController recordingController, User user,
            Notebook notebook, Session currentSession,
            RecordingManager recordingManager,
            AudioNote note, long minNextTime, SnapshotAudioWriter writer)
    {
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
        // Repeated stop requests are ignored while the snapshot is recent. Once it is not, the
        // writer is closed and buffering continues in InSessionBufferingState.
        if (isSnapshotStillRecent()) {
            return this;
        }
        else {
            closeWriter(context);
            return new InSessionBufferingState(context,
                    getRecordingController(), getUser(), getNotebook(),
                    getSession(), getRecordingManager());
        }
    }

    /**
     * We're stopping the session, so close off the snapshot with the writer,
     * stop audio buffering, then transition to
     * {@link DefaultNotBufferingState}.
     */
    @Override
    protected State stopCurrentSessionWhenInSession(Context context)
            throws TransitionException {
        // The writer is closed before buffering stops, and the next state holds no session.
        closeWriter(context);
        stopBuffering();
        return new DefaultNotBufferingState(getRecordingController(),
                getUser(), getNotebook());
    }

    /**
     * The session has been changed while buffering audio was enabled.
     */
    @Override
    protected State changeSessionWhileInSession(Context context,
            Session newSession) throws TransitionException {
        // Buffering on the old manager is stopped and restarted on a new RecordingManager, which
        // goes with newSession. The old manager is not reused.
        closeWriter(context);
        stopBuffering();
        RecordingManager recordingManager =
                new RecordingManager(context);
        getRecordingController().startBuffering(recordingManager);
        return new InSessionBufferingState(context,
                getRecordingController(), getUser(), getNotebook(), newSession,
                recordingManager);
    }

    /**
     * Buffering is no longer required, so schedule disabling audio buffering
     * and keep the snapshot going.
     */
    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        // Buffering keeps running until the scheduled disable reaches the next state through
        // disableAudioBufferingAsScheduled. Until then the snapshot keeps its note, writer and
        // minNextTime.
        scheduleDisableAudioBuffering();
        return new RecentSnapshotBufferingNotRequiredState(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), getRecordingManager(), getNote(),
                getMinNextTime(), getWriter());
    }

    /* (non-Javadoc)
     * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.InSessionState#onBufferingEnabledWhileInSession(android.content.Context)
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        // Not applicable - already buffering audio.
        return this;
    }

    @Override
    protected State onBufferTimeChangeRequestWhileInSession(Context context,
            long newTime) {
        closeWriter(context);
        // The snapshot ends before the restart. restartBufferingAudio then stops, sets the time
        // and starts again on the same manager.
        restartBufferingAudio(newTime);
        return new InSessionBufferingState(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), getRecordingManager());
    }

    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(Context context,
            int source) {
        closeWriter(context);
        // The snapshot ends, then buffering restarts on the same manager with the new source.
        restartBufferingAudioChangeLocalSource(source);
        return new InSessionBufferingState(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), getRecordingManager());
    }

    @Override
    protected State onPhoneOffHookWhileInSession(Context context)
            throws TransitionException {
        // Buffering stops first. Passing true tells the factory buffering was enabled, so the
        // InApp off-hook variant is chosen.
        stopBuffering();
        closeWriter(context);
        return InSessionOffHookState.create(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), true);
    }

    /**
     * A call has started, so close the snapshot writer and transition to
     * {@link InSessionInCallBufferingState}.
     * @param context The context.
     * @param call The call that started
     * @return The new state.
     * @throws TransitionException Thrown if this state doesn't support this
     * call.
     */
    @Override
    protected State onCallStartWhileInSession(Context context, Call call)
            throws TransitionException {
        // Only the writer is closed. Buffering continues in the in-call buffering state with the
        // same manager.
        closeWriter(context);
        return new InSessionInCallBufferingState(context,
                getRecordingController(), getUser(), getNotebook(),
                getSession(), getRecordingManager(), call);
    }

    @Override
    protected State onCallStopWhileInSession(Context context)
            throws TransitionException {
        // Not in a call, so a stop is refused and this state is kept.
        throw new TransitionException("onCallStopWhileInSession called in " +
                getClass().getSimpleName() +
                ".  This shouldn't happen as the state indicates that " +
                "it's not in a call.");
    }

    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(Context context)
            throws TransitionException {
        // Buffering is still required here, so a scheduled disable that arrives is ignored.
        return this;
    }

    /* (non-Javadoc)
     * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#isAudioBufferingPending()
     */
    @Override
    public boolean isAudioBufferingPending() {
        // Buffering is active and no disable is scheduled from this state, so nothing is pending.
        return false;
    }
}

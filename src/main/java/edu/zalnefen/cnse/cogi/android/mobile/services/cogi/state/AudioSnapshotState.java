package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;
import android.content.Intent;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CallHighlightRestarterService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AudioSnapShotState represents the state where a user is recording an audio note outside of a call.
 */
public class AudioSnapshotState extends InSessionState {

    /**
     * Wall-clock start of the note in milliseconds. It is backdated by the buffered time when the
     * snapshot is created.
     */
    private final long startTime;
    private final AudioNote note;
    private final SnapshotAudioWriter snapshotAudioWriter;

    /**
     * Creates the state for an existing {@link AudioNote} and its writer.
     *
     * @param context  The context.
     * @param controller The RecordingController instance.
     * @param user     The user.
     * @param notebook Parent notebook.
     * @param session  Parent Session.
     * @param manager  RecordingManager.
     * @param note     The note being recorded.
     * @param snapshotAudioWriter The writer of the note's audio.
     */
    protected AudioSnapshotState(Context context, RecordingController controller, User user, Notebook notebook, Session session, RecordingManager manager,
            AudioNote note, SnapshotAudioWriter snapshotAudioWriter) {
        super(context, controller, user, notebook, session, manager);
        // The start is taken from the note, so a handed-over state keeps the original backdated
        // start.
        startTime = note.getStartTime();
        this.note = note;
        this.snapshotAudioWriter = snapshotAudioWriter;
    }

    /**
     * @param context  The context.
     * @param controller The RecordingController instance.
     * @param user     The user.
     * @param notebook Parent notebook.
     * @param session  Parent Session.
     * @param manager  RecordingManager.
     * @throws TransitionException If the note or its audio file cannot be created.
     */
    protected AudioSnapshotState(Context context, RecordingController controller, User user, Notebook notebook, Session session, RecordingManager manager)
            throws TransitionException {
        super(context, controller, user, notebook, session, manager);
        // Backdated by the full buffered time, with no call clamp. For example, now 100000 and
        // buffered 30000 give 70000.
        startTime = System.currentTimeMillis() - controller.getBufferedTime();
        // If the note would start before its session, the session start is moved back to the
        // note's start and saved.
        if (startTime < session.getStartTime()) {
            if (Log.isLoggable("CogiService", Log.WARN)) {
                Log.w("CogiService", "Backdating session start time to match note start time.");
            }
            session.setAndSaveStartTime(startTime, context);
        }
        // On a null note the transition fails before any writer is opened.
        note = (AudioNote) session.newNote(context, Note.Type.AUDIO, startTime);
        if (note == null) {
            throw new TransitionException("Could not create a new snapshot.");
        }
        try {
            snapshotAudioWriter = note.getWriter(context);
            if (Log.isLoggable("CogiService", Log.DEBUG)) {
                Log.d("CogiService", "Using SnapshotAudioWriter to write to " + snapshotAudioWriter.getFile().getAbsolutePath());
            }
        } catch (FileNotFoundException fnfe) {
            throw new TransitionException(context.getResources().getString(R.string.error_cannot_write_file));
        }


        // The maximum duration is in seconds, taken from the buffered time in milliseconds. For
        // example, 30000 gives 30.
        int maxDuration = (int) controller.getBufferedTime() / 1000;
        startRecordingSnapshot(maxDuration, context);
    }

    /**
     * Recreates an AudioSnapshotState from JSON.
     *
     * @param context The context.
     * @param controller The RecordingController instance.
     * @param user    User.
     * @param notebook     The parent notebook.
     * @param json    JSON.
     * @throws JSONException If one of the JSON keys is missing.
     * @throws FileNotFoundException If the audio file associated with the saved note is not found.
     */
    protected AudioSnapshotState(Context context, RecordingController controller, User user, Notebook notebook, JSONObject json)
            throws JSONException, FileNotFoundException {
        // Reads "sessionId" and "noteId", stored as Integer values. Recording is not restarted on
        // restore; only the writer is reopened.
        super(context, controller, user, notebook, Session.get(context, (Integer) json.get("sessionId")), new RecordingManager(context));
        AudioNote note = (AudioNote) AudioNote.get(context, (Integer) json.get("noteId"));
        startTime = note.getStartTime();
        this.note = note;
        snapshotAudioWriter = this.note.getWriter(context);
    }

    @Override
    protected State stopAudioSnapshotWhileInSession(Context context) throws TransitionException {
        // The duration is saved first, then the writer is closed, then buffering stops.
        stopSnapshot(context);
        closeAudioWriter(context);
        stopBuffering();

        return new InSessionNotBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager());
    }

    @Override
    public long getSnapshotStartTime() {
        return startTime;
    }

    @Override
    public AudioNote getAudioNote() {
        return note;
    }

    @Override
    protected State stopCurrentSessionWhenInSession(Context context) throws TransitionException {
        return stopAudioSnapshot(context).stopCurrentSession(context);
    }

    @Override
    protected State changeSessionWhileInSession(Context c, Session session) throws TransitionException {
        throw new TransitionException(c.getResources().getString(R.string.error_change_session_during_snapshot));
    }

    @Override
    protected State onBufferTimeChangeRequestWhileInSession(Context context, long newTime) {
        // A buffer time change request is dropped while the snapshot runs; the stored time is left
        // as it is.
        return this;
    }

    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(Context c, int localSource) {
        // A local audio source change request is dropped while the snapshot runs; the source is
        // left as it is.
        return this;
    }

    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        // The same note and open writer continue in the in-app variant.
        return new AudioSnapshotInAppState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), note, snapshotAudioWriter);
    }

    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        // The snapshot keeps running when buffering is no longer required.
        return this;
    }

    @Override
    protected State startAudioSnapshotWhileInSession(Context c) throws TransitionException {
        // There is already snapshot recording on going.
        return this;
    }

    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(Context context) throws TransitionException {
        throw new TransitionException("Audio buffering cannot be disabled during an audio snapshot.");
    }

    @Override
    protected State onPhoneOnHookWhileInSession(Context c) throws TransitionException {
        // ignore if on-hook
        return this;
    }

    @Override
    protected State onPhoneOffHookWhileInSession(Context c) throws TransitionException {

        // Going off hook ends this note. The service named below is then started, and the session
        // moves to an off-hook state that is not in-app.
        stopSnapshot(c);
        closeAudioWriter(c);
        stopBuffering();
        c.startService(new Intent(c, CallHighlightRestarterService.class));
        return InSessionOffHookState.create(c,
                getRecordingController(), getUser(), getNotebook(), getSession(), /* isInApp() = */ false);
    }

    @Override
    protected State onCallStartWhileInSession(Context c, Call call) throws TransitionException {
        // A call start ends this note and starts a new snapshot in the in-call state, using a
        // fresh RecordingManager.
        stopSnapshot(c);
        closeAudioWriter(c);
        stopBuffering();

        return new InSessionInCallNotBufferingState(c, getRecordingController(), getUser(), getNotebook(), getSession(), new RecordingManager(c), call)
                .startAudioSnapshot(c);
    }

    @Override
    protected State onCallStopWhileInSession(Context c) throws TransitionException {
        throw new TransitionException(
                "onCallStopWhileInSession called in " + getClass().getSimpleName() + ".  " +
                        "This shouldn't happen as the state indicates that it's not in a call.");
    }

    @Override
    protected void saveJSON(Context context, JSONObject json) throws JSONException {
        // The key must match the one read by the JSON constructor.
        json.put("noteId", note.getId());
        super.saveJSON(context, json);
    }

    protected AudioNote getNote() {
        return note;
    }

    protected SnapshotAudioWriter getAudioWriter() {
        return snapshotAudioWriter;
    }

    protected void closeAudioWriter(Context context) {
        try {
            snapshotAudioWriter.close(context);
        } catch (IOException ioe) {
            if (Log.isLoggable("CogiService", Log.WARN)) {
                Log.w("CogiService", "Failed to close audio writer: " + ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * Notify listeners that a snapshot starts and start writing it.
     *
     * @param maxDuration Max duration of snapshot in seconds
     * @param context     To send the broadcast
     */
    protected void startRecordingSnapshot(int maxDuration, Context context) {
        context.sendBroadcast(new Intent("com.cogi.service.broadcast.snapshot.start"));
        getRecordingManager().startSnapshot(snapshotAudioWriter, maxDuration);
    }

    protected void stopSnapshot(Context context) {
        getRecordingManager().stopSnapshot();
        context.sendBroadcast(new Intent("com.cogi.service.broadcast.snapshot.stop"));

        // The duration runs from the backdated start, so it includes the buffered audio. Analytics
        // gets whole seconds.
        note.setDuration((int) (System.currentTimeMillis() - startTime));
        note.update(context);
        FirebaseAnalyticsWrapper.sendTrackerWithAmountAndLabel(context,
                FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE,
                FirebaseAnalyticsWrapper.AnalyticsAction.END_AUDIO_NOTE,
                note.getDuration() / 1000, "Audio");
    }


    @Override
    public boolean isAudioBufferingPending(){
        // Buffering is never pending while a snapshot is recording.
        return false;
    }

    @Override
    public boolean isAudioSnapshotActive(){
        return true;
    }

}

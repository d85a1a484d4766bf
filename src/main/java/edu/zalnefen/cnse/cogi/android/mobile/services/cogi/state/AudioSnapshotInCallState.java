package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CallReturnEnforcer;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AudioSnapshotInCallState represents the state where an audio snapshot
 * is happening during a phone call.
 */
class AudioSnapshotInCallState extends InSessionInCallState {

    /**
     * Wall-clock start of the snapshot in milliseconds. Stopping the snapshot measures the note's
     * duration from this value.
     */
    private final long startTime;
    private final CallAudioNote note;
    /**
     * The writer stays open while the note is handed between snapshot states. It is closed only
     * when recording for this state ends.
     */
    private final SnapshotAudioWriter snapshotAudioWriter;

    /**
     * @param context   The context.
     * @param rc        Service reference for recording controls.
     * @param user      Owner.
     * @param notebook  Parent notebook.
     * @param session   Parent session.
     * @param rm        Audio recording controls.
     * @param call      The parent {@link Call}.
     * @throws TransitionException If the note or its audio file cannot be created.
     */
    AudioSnapshotInCallState(Context context, RecordingController rc, User user, Notebook notebook,
                             Session session, RecordingManager rm, Call call) throws TransitionException {
        super(context, rc, user, notebook, session, rm, call);
        // on the local device the note may not start before the call did
        long earliestPossibleStartTime = System.currentTimeMillis() - rc.getBufferedTime();
        long startupTime = call.getStartupTime(context);
        // The clamp to call start plus startup time applies only when the call is on the local
        // device. For a remote call, the backdated time is used even if it falls before the call
        // started.
        if (earliestPossibleStartTime < call.getDeviceTime() + startupTime && call.isOnLocalDevice(context)) {
            this.startTime = call.getDeviceTime() + startupTime;
        } else {
            this.startTime = earliestPossibleStartTime;
        }
        if (startTime < session.getStartTime()) {
            session.setAndSaveStartTime(startTime, context);
        }

        // On a null note the transition fails before any writer is opened or recording is started.
        note = (CallAudioNote) session.newNote(context, Note.Type.CALL_AUDIO, startTime);
        if (note == null) {
            throw new TransitionException("Could not create a new snapshot.");
        }

        // The note is linked to its call and saved before its writer is opened. If the file cannot
        // be opened, the saved note remains and the transition fails.
        try {
            note.setCall(call);
            note.update(context);
            snapshotAudioWriter = note.getWriter(context);
            if (Log.isLoggable("CogiService", Log.DEBUG)) {
                Log.d("CogiService", "Using SnapshotAudioWriter to write to " + snapshotAudioWriter.getFile().getAbsolutePath());
            }
        } catch (FileNotFoundException fnfe) {
            throw new TransitionException(context.getResources().getString(R.string.error_cannot_write_file));
        }


        // prepare and record in-call audio source, whether local or remote
        int maxDuration = (int) rc.getBufferedTime() / 1000;
        startRecordingSnapshot(maxDuration, context);
    }

    /**
     * Recreates an AudioSnapshotInCallState from JSON.
     *
     * @param context The context to use.
     * @param rc      Service reference for recording controls.
     * @param user    User to give the state.
     * @param notebook     The notebook to give to the audio note.
     * @param json    JSONObject encoding of the state instance.
     * @return A new {@link State} object built from the encoded state.
     * @throws Exception Thrown for parsing errors.
     */
    protected static State create(Context context, RecordingController rc, User user, Notebook notebook, JSONObject json)
            throws Exception {

        Session session = Session.get(context, (Integer) json.get("sessionId"));
        Call call = Call.get(context, (Integer) json.get("callId"));
        CallAudioNote note = (CallAudioNote) CallAudioNote.get(context, (Integer) json.get("callNoteId"));
        // The writer is reopened for the stored note, and getWriter may throw
        // FileNotFoundException. Recording is not restarted here.
        return new AudioSnapshotInCallState(context, rc, user, notebook, session, new RecordingManager(context), call, note, note.getWriter(context));
    }

    /**
     * This constructor takes over an existing note and an open writer. It sends no broadcast and
     * does not start recording.
     */
    AudioSnapshotInCallState(Context context, RecordingController rc, User user, Notebook notebook,
                             Session session, RecordingManager rm, Call call, CallAudioNote note,
                             SnapshotAudioWriter snapshotAudioWriter) {

        super(context, rc, user, notebook, session, rm, call);
        this.note = note;
        this.startTime = note.getStartTime();
        this.snapshotAudioWriter = snapshotAudioWriter;
    }

    @Override
    public final long getSnapshotStartTime() {
        return startTime;
    }

    @Override
    public AudioNote getAudioNote() {
        return note;
    }

    @Override
    protected State stopAudioSnapshotWhileInSession(Context c) throws TransitionException {
        // Recording is stopped and the duration saved before buffering stops and the writer
        // closes.
        stopSnapshot(c);
        stopBuffering();
        closeAudioWriter(c);
        return new InSessionInCallNotBufferingState(c, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall());
    }

    @Override
    protected State onPhoneOnHookWhileInSessionInCall(Context context) throws TransitionException {
        return onCallStop(context);
    }

    @Override
    protected State stopCurrentSessionWhenInSession(Context c) throws TransitionException {
        return stopAudioSnapshot(c).stopCurrentSession(c);
    }

    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        // The open writer is handed on, not closed.
        return new AudioSnapshotInCallInAppState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall(), note, snapshotAudioWriter);
    }

    @Override
    protected State onBufferTimeChangeRequestWhileInSession(Context c, long newTime) {
        // A buffer time change ends the snapshot. The new time is set only after buffering has
        // stopped, and the next state gets a new RecordingManager.
        stopSnapshot(c);
        stopBuffering();
        getRecordingController().setBufferTime(newTime);
        closeAudioWriter(c);

        return new InSessionInCallNotBufferingState(c, getRecordingController(), getUser(), getNotebook(), getSession(), new RecordingManager(c), getCall());
    }

    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(Context c, int localSource) {
        // A local audio source change ends the snapshot in the same order as a buffer time change.
        stopSnapshot(c);
        stopBuffering();
        getRecordingController().setLocalAudioSource(localSource);
        closeAudioWriter(c);

        return new InSessionInCallNotBufferingState(c, getRecordingController(), getUser(), getNotebook(), getSession(), new RecordingManager(c), getCall());

    }

    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(Context context) throws TransitionException {
        throw new TransitionException("Audio buffering cannot be disabled during an audio snapshot.");
    }

    @Override
    protected State onPhoneOffHookWhileInSessionInCall(Context context) throws TransitionException {

        // The enforcer is scheduled on every off-hook, for both local and remote calls.
        CallReturnEnforcer returnEnforcer = new CallReturnEnforcer(context);
        returnEnforcer.schedule();

        // On a local hold the note is not stopped. Buffering stops, the writer closes, and the
        // off-hook state continues the same note with its original start time.
        if (getCall().isOnLocalDevice(context)) {
            // hold local ... stop audio buffering.
            // audio buffering on-hold requires a transition.
            stopBuffering();
            closeAudioWriter(context);

            if (isInApp()) {
                return new AudioSnapshotInCallOffHookInAppState(context, getRecordingController(), getUser(), getNotebook(),
                                                                getSession(), getRecordingManager(), getCall(), note);
            } else {
                return new AudioSnapshotInCallOffHookState(context, getRecordingController(), getUser(), getNotebook(),
                                                           getSession(), getRecordingManager(), getCall(), note);
            }
        } else {
            // remotely held ... stop snapshot
            stopSnapshot(context);
            stopBuffering();
            closeAudioWriter(context);

            // Start the buffer time, then immediately transition to a state.
            getRecordingController().setBufferStartTime(SystemClock.uptimeMillis());
            return InSessionInCallOffHookState.create(context, getRecordingController(), getUser(), getNotebook(), getSession(),
                                                      new RecordingManager(context), getCall(), isInApp())
                    .startAudioSnapshot(context);
        }
    }

    @Override
    protected State onCallStopWhileInSessionInCall(Context c) throws TransitionException {

        // Same order as stopping a snapshot. Buffering is then restarted on a new
        // RecordingManager, and a new snapshot starts outside the call.
        stopSnapshot(c);
        stopBuffering();
        closeAudioWriter(c);

        // restart buffering with a new recording manager
        RecordingManager rm = new RecordingManager(c);
        getRecordingController().startBuffering(rm);

        return new InSessionBufferingState(c, getRecordingController(), getUser(), getNotebook(), getSession(), rm).startAudioSnapshot(c);
    }

    /**
     * Start recording the audio and notify the user.
     *
     * @param maxDuration Max duration of the snapshot in seconds.
     * @param context     The context.
     */
    final void startRecordingSnapshot(int maxDuration, Context context) {
        // Listeners are told before the writer starts receiving audio.
        context.sendBroadcast(new Intent("com.cogi.service.broadcast.snapshot.start"));
        getRecordingManager().startSnapshot(snapshotAudioWriter, maxDuration);
    }

    /**
     * Stop the snapshot and save its duration.
     * @param context context.
     */
    final void stopSnapshot(Context context) {
        // Recording stops before the stop broadcast and before the duration is saved.
        getRecordingManager().stopSnapshot();
        context.sendBroadcast(new Intent("com.cogi.service.broadcast.snapshot.stop"));

        // The duration runs from the possibly backdated start, in milliseconds. Analytics gets
        // whole seconds: 45500 becomes 45.
        note.setDuration((int) (System.currentTimeMillis() - startTime));
        note.update(context);
        FirebaseAnalyticsWrapper.sendTrackerWithAmountAndLabel(context,
                FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE,
                FirebaseAnalyticsWrapper.AnalyticsAction.END_AUDIO_NOTE,
                note.getDuration() / 1000, "Call");
    }

    protected final CallAudioNote getNote() {
        return note;
    }

    final SnapshotAudioWriter getAudioWriter() {
        return snapshotAudioWriter;
    }

    /**
     * An IOException on close is only logged, so the transition that called this still completes.
     */
    void closeAudioWriter(Context context) {
        try {
            snapshotAudioWriter.close(context);
        } catch (IOException ioe) {
            if (Log.isLoggable("CogiService", Log.WARN)) {
                Log.w("CogiService", "Failed to close audio writer: " + ioe.getMessage(), ioe);
            }
        }
    }

    @Override
    protected State changeSessionWhileInSession(Context c, Session session) throws TransitionException {

        // end the snapshot before switching to the new session
        stopAudioSnapshotWhileInSession(c);

        return new InSessionInCallNotBufferingState(c, getRecordingController(), getUser(), getNotebook(),
                                 session, new RecordingManager(c), getCall());
    }

    @Override
    protected State startAudioSnapshotWhileInSession(Context c) throws TransitionException {
        // There is already snapshot recording on going.
        return this;
    }

    @Override
    protected void saveJSON(Context context, JSONObject json) throws JSONException {
        json.put("callNoteId", note.getId());
        super.saveJSON(context, json);
    }

    @Override
    protected State onBufferingNotRequiredWhileInSession(Context c) {
        // the snapshot keeps running
        return this;
    }

    @Override
    public boolean isAudioSnapshotActive() {
        return true;
    }

    @Override
    public boolean isAudioBufferingPending(){
        // Buffering is never pending while a snapshot is recording.
        return false;
    }

    /**
     * This method informs the state if this instance is of the AudioSnapshotInCallInAppState state.
     * @return false by default. In sub-class must return true.
     */
    protected boolean isInApp(){
        // Selects the in-app off-hook state when the phone goes off hook on a local call.
        return false;
    }



}

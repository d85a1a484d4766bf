package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AudioSnapshotInCallOffHookState represents the state where an audio snapshot
 * is active while a phone call is off hook.
 */
class AudioSnapshotInCallOffHookState extends InSessionInCallOffHookState {

    /**
     * The startTime of this audio note.  It is backdated by the buffered time,
     * but never earlier than the start of the call.
     */
    private final long startTime;
    /**
     * The call note being recorded. Its id is stored under "callNoteId" so the state can be
     * rebuilt.
     */
    private final CallAudioNote note;

    /**
     * Creates the state for an existing {@link CallAudioNote}.
     *
     * @param context           {@link Context}
     * @param recordingController         RecordingController instance.
     * @param user              Owner
     * @param notebook          parent notebook
     * @param session           parent session
     * @param recordingManager            {@link RecordingManager}
     * @param call              {@link Call}
     * @param note              An active {@link CallAudioNote} that is being written.
     */
    AudioSnapshotInCallOffHookState(Context context, RecordingController recordingController, User user,
                                    Notebook notebook, Session session, RecordingManager recordingManager,
                                    Call call, CallAudioNote note) {

        super(context, recordingController, user, notebook, session, recordingManager, call);
        // The start time comes from the note, so a restored or handed-over state keeps the start
        // that was chosen when the note was created.
        this.startTime = note.getStartTime();
        this.note = note;
    }

    /**
     * @param context  The context.
     * @param recordingController RecordingController instance.
     * @param user     Owner.
     * @param notebook Parent notebook.
     * @param session  Parent session.
     * @param call     The parent {@link edu.zalnefen.cnse.cogi.android.mobile.data.Call}.
     */
    AudioSnapshotInCallOffHookState(Context context, RecordingController recordingController,
                                    User user, Notebook notebook, Session session,
                                    RecordingManager recordingManager, Call call) {
        super(context, recordingController, user, notebook, session, recordingManager, call);
        // the note may not start before the call did
        long earliestPossibleStartTime = System.currentTimeMillis() - recordingController.getBufferedTime();
        // The note is backdated by the buffered time but never before the call start plus its
        // startup time. For example, now 100000 and buffered 30000 give 70000. If the call started
        // at 80000 with a startup time of 2000, the note starts at 82000.
        long startupTime = call.getStartupTime(context);
        if (earliestPossibleStartTime < call.getDeviceTime() + startupTime) {
            this.startTime = call.getDeviceTime() + startupTime;
        } else {
            this.startTime = earliestPossibleStartTime;
        }
        if (startTime < session.getStartTime()) {
            session.setAndSaveStartTime(startTime, context);
        }
        // The note is created with the clamped start time. It is then linked to the call and
        // saved.
        note = (CallAudioNote) session.newNote(context, Note.Type.CALL_AUDIO, startTime);
        note.setCall(call);
        note.update(context);
    }

    /**
     * Recreates a AudioSnapshotInCallOffHookState from json.
     *
     * @param context          The context to use.
     * @param recordingController        RecordingController to give to the state instance.
     * @param user             User to give to the state instance.
     * @param notebook         Notebook to give to the state instance.
     * @param json             JSONObject encoding of the state.
     * @return A {@link State} instance.
     * @throws Exception Thrown for parsing errors.
     */
    protected static State create(Context context, RecordingController recordingController,
                                  User user, Notebook notebook, JSONObject json)
            throws Exception {

        // "sessionId", "callId" and "callNoteId" must all be present and stored as Integer values.
        // A missing key or another type throws, and create reports that as Exception.
        Session session = Session.get(context, (Integer) json.get("sessionId"));
        Call call = Call.get(context, (Integer) json.get("callId"));
        CallAudioNote note = (CallAudioNote) CallAudioNote.get(context, (Integer) json.get("callNoteId"));

        // Only ids are kept in the JSON, so a fresh RecordingManager is built on restore.
        return new AudioSnapshotInCallOffHookState(context, recordingController, user, notebook, session,
                                                   new RecordingManager(context), call, note);
    }

    @Override
    protected State stopAudioSnapshotWhileInSession(Context context) throws TransitionException {

        // The duration is saved before the note is handed on, so the coalescing state receives an
        // up-to-date note.
        stopSnapshot(context);

        if (HighlightPreferences.ShouldCoalesce.get(context)) {
            // This is a wall-clock deadline, not a delay: now plus the buffer time. For example,
            // now 100000 and a buffer time of 60000 give 160000.
            long delayInMillis = System.currentTimeMillis() + getRecordingController().getBufferTime();
            return new RecentSnapshotInCallOffHookNotBufferingState(
                context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall(),
                note, delayInMillis);
        } else {
            // The buffer start uses uptime, not wall-clock time. Do not compare it with the note
            // times, which come from currentTimeMillis.
            getRecordingController().setBufferStartTime(SystemClock.uptimeMillis());
            return new InSessionInCallOffHookNotBufferingState(
                context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall());
        }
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
    public long getBufferedTime() {
        long currentTime = System.currentTimeMillis();
        // The start is measured from the note's start time. That start can lie in the future when
        // it was clamped to call start plus startup time, so the result is floored at 0.
        long bufferedTime = currentTime - note.getStartTime();

        if (bufferedTime < 0) {
            return 0;
        }

        return bufferedTime;
    }

    @Override
    protected State stopCurrentSessionWhenInSession(Context context) throws TransitionException {
        // The snapshot is ended first, so the session is stopped from the state that follows the
        // snapshot.
        return stopAudioSnapshot(context).stopCurrentSession(context);
    }

    @Override
    protected State changeSessionWhileInSession(Context context, Session session) throws TransitionException {
        // The session cannot be switched while this snapshot is active.
        throw new TransitionException(context.getResources().getString(R.string.error_change_session_during_snapshot));
    }

    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        // The same note is passed on, so the snapshot continues in the in-app variant.
        return new AudioSnapshotInCallOffHookInAppState(context, getRecordingController(), getUser(), getNotebook(),
                                                        getSession(), getRecordingManager(), getCall(), note);
    }

    @Override
    protected State onPhoneOnHookWhileInSessionInCall(Context context) throws TransitionException {
        // Going on hook is handled exactly like the end of the call.
        return onCallStop(context);
    }

    @Override
    protected State onCallStopWhileInSessionInCall(Context context) throws TransitionException {
        // Order matters here. The note's duration is saved, buffering is stopped, then a new
        // RecordingManager starts buffering and a new snapshot starts outside the call.
        stopSnapshot(context);
        stopBuffering();

        RecordingManager recordingManager = new RecordingManager(context);
        getRecordingController().startBuffering(recordingManager);

        return new InSessionBufferingState(context, getRecordingController(), getUser(), getNotebook(), getSession(), recordingManager)
                .startAudioSnapshot(context);
    }

    /**
     * Stop the snapshot and save its duration, or delete the note
     * if the duration is negative.
     */
    void stopSnapshot(Context context) {
        // The stop broadcast is sent whether the note is kept or deleted.
        context.sendBroadcast(new Intent("com.cogi.service.broadcast.snapshot.stop"));

        // The duration is negative when the clamped start is still in the future. For example,
        // start 82000 and stop at 81000 give -1000, so the note is deleted.
        int duration = (int) (System.currentTimeMillis() - startTime);
        if (duration < 0) {
            note.delete(context);
            if (Log.isLoggable("CogiService", Log.INFO)) {
                Log.i("CogiService", "CallAudioSnapshot stopped, but the duration is negative (call hasn't been going long enough), so the CallAudioNote will be deleted.");
            }
        } else {
            note.setDuration(duration);
            note.update(context);
            if (Log.isLoggable("CogiService", Log.INFO)) {
                Log.i("CogiService", "Created CallAudioSnapshot " + note);
            }
        }
    }

    protected CallAudioNote getNote() {
        return note;
    }


    @Override
    protected void saveJSON(Context context, JSONObject json) throws JSONException {
        // The key must match the one read in create.
        json.put("callNoteId", note.getId());
        super.saveJSON(context, json);
    }

    /**
     * Starting again is a no-op; the current snapshot keeps recording.
     */
    @Override
    protected State startAudioSnapshotWhileInSession(Context context) throws TransitionException {
        // There is already snapshot recording on going.
        return this;
    }

    @Override
    protected State disableAudioBufferingAsScheduledWhileInSession(Context context) throws TransitionException {
        // disable ambient audio buffering not possible when in audio snapshot
        return this;
    }

    @Override
    public boolean isAudioSnapshotActive() {
        return true;
    }

    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        // The snapshot keeps running when buffering is no longer required.
        return this;
    }
}

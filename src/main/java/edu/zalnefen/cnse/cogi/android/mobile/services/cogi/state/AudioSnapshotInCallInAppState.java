/*
 * Handles the events that end or redirect a snapshot recorded during a call in a session while
 * buffering is on. Most handlers stop the snapshot and buffering, close the audio writer, and
 * return an in-session buffering or not-buffering state. The coalesce path instead keeps the note
 * and writer open for RecentSnapshotInCallBufferingState. Buffer-time and audio-source changes
 * restart buffering with a new RecordingManager. When the call ends, the state moves to ordinary
 * in-session buffering and starts a new snapshot. The static create method builds the state from
 * saved session, call and note ids.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import org.json.JSONObject;

public class AudioSnapshotInCallInAppState extends AudioSnapshotInCallState {

    public AudioSnapshotInCallInAppState(Context context,
                                         RecordingController controller,
                                         User user,
                                         Notebook notebook,
                                         Session session,
                                         RecordingManager recordingManager,
                                         Call call) throws TransitionException {
        super(context, controller, user, notebook, session, recordingManager, call);
    }

    protected AudioSnapshotInCallInAppState(Context context,
                                            RecordingController controller,
                                            User user,
                                            Notebook notebook,
                                            Session session,
                                            RecordingManager recordingManager,
                                            Call call,
                                            CallAudioNote note,
                                            SnapshotAudioWriter writer) {
        super(context, controller, user, notebook, session, recordingManager, call, note, writer);
    }

    protected static State create(Context context,
                                  RecordingController controller,
                                  User user,
                                  Notebook notebook,
                                  JSONObject config)
            throws Exception {
        // Reads "sessionId", "callId" and "callNoteId", each cast to Integer, loads the records,
        // and reopens the note's writer. Any failed lookup or cast propagates out as an Exception.
        Session session = Session.get(context, (Integer) config.get("sessionId"));
        Call call = Call.get(context, (Integer) config.get("callId"));
        CallAudioNote note = (CallAudioNote) CallAudioNote.get(context,
                (Integer) config.get("callNoteId"));
        RecordingManager recordingManager = new RecordingManager(context);
        return new AudioSnapshotInCallInAppState(context,
                controller,
                user,
                notebook,
                session,
                recordingManager,
                call,
                note,
                note.getWriter(context));
    }

    @Override
    protected State startAudioSnapshotWhileInSession(Context context) throws TransitionException {
        // A snapshot is already running, so a second start request leaves the state unchanged.
        return this;
    }

    @Override
    protected State stopAudioSnapshotWhileInSession(Context context) throws TransitionException {

        stopSnapshot(context);

        // With coalescing on, the note and writer stay open and the next state gets a deadline of
        // now plus the buffer time. For example, a 20000 ms buffer gives now plus 20 s.
        if (HighlightPreferences.ShouldCoalesce.get(context)) {
            long coalescenceTime = System.currentTimeMillis() +
                    getRecordingController().getBufferTime();
            return new RecentSnapshotInCallBufferingState(context,
                    getRecordingController(),
                    getUser(),
                    getNotebook(),
                    getSession(),
                    getRecordingManager(),
                    getCall(),
                    getNote(),
                    coalescenceTime,
                    getAudioWriter());
        } else {
            // Without coalescing, the writer is closed and buffering restarts on the same
            // RecordingManager with the current buffer time.
            closeAudioWriter(context);

            restartBufferingAudio(getRecordingController().getBufferTime());

            return new InSessionInCallBufferingState(context,
                    getRecordingController(),
                    getUser(),
                    getNotebook(),
                    getSession(),
                    getRecordingManager(),
                    getCall());
        }
    }

    @Override
    protected State onPhoneOnHookWhileInSessionInCall(Context context) {
        // Going on hook ends the snapshot, buffering and the writer. It returns a not-buffering
        // in-session state that keeps the same RecordingManager.
        stopSnapshot(context);
        stopBuffering();
        closeAudioWriter(context);
        return new InSessionNotBufferingState(context,
                getRecordingController(),
                getUser(),
                getNotebook(),
                getSession(),
                getRecordingManager());
    }

    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        // Returns the non-in-app in-call snapshot state and passes on the note and writer, so
        // recording continues.
        return new AudioSnapshotInCallState(context,
                getRecordingController(),
                getUser(),
                getNotebook(),
                getSession(),
                getRecordingManager(),
                getCall(),
                getNote(),
                getAudioWriter());
    }

    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        return this;
    }

    @Override
    protected State onBufferTimeChangeRequestWhileInSession(Context context, long bufferTime) {
        // Buffering is stopped before the new buffer time is set, then restarted with a new
        // RecordingManager that is handed to the returned state. The writer is closed only after
        // buffering has restarted.
        stopSnapshot(context);
        stopBuffering();
        getRecordingController().setBufferTime(bufferTime);
        RecordingManager rm = new RecordingManager(context);
        getRecordingController().startBuffering(rm);
        closeAudioWriter(context);
        return new InSessionInCallBufferingState(context,
                getRecordingController(),
                getUser(),
                getNotebook(),
                getSession(),
                rm,
                getCall());
    }

    @Override
    protected State onLocalAudioSourceChangeRequestWhileInSession(Context context, int localAudioSource) {
        // Follows the same order as a buffer-time change, except that the local audio source is
        // set between stopping and restarting buffering.
        stopSnapshot(context);
        stopBuffering();

        getRecordingController().setLocalAudioSource(localAudioSource);

        RecordingManager rm = new RecordingManager(context);
        getRecordingController().startBuffering(rm);
        closeAudioWriter(context);
        return new InSessionInCallBufferingState(context,
                getRecordingController(),
                getUser(),
                getNotebook(),
                getSession(),
                rm,
                getCall());
    }

    @Override
    protected State onCallStopWhileInSessionInCall(Context context) throws TransitionException {
        // When the call stops, buffering restarts on a new RecordingManager, and the returned
        // in-session buffering state starts a new snapshot at once.
        stopSnapshot(context);
        stopBuffering();
        closeAudioWriter(context);
        RecordingManager rm = new RecordingManager(context);
        getRecordingController().startBuffering(rm);
        return new InSessionBufferingState(context,
                getRecordingController(),
                getUser(),
                getNotebook(),
                getSession(),
                rm).startAudioSnapshot(context);
    }

    @Override
    protected boolean isInApp() {
        // Marks this class as the in-app variant.
        return true;
    }
}

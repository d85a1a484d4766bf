/*
 * Handles the events that end or redirect a snapshot recorded during an off-hook call within a
 * session. Unlike the other in-call snapshot states, these constructors take no audio writer.
 * Stopping the snapshot here moves to a not-buffering off-hook state instead of restarting
 * buffering. Ending the call or going on hook restarts buffering with a new RecordingManager and
 * starts a fresh snapshot in an in-session buffering state. The static create method builds the
 * state from saved ids.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;
import android.os.SystemClock;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import org.json.JSONObject;

public class AudioSnapshotInCallOffHookInAppState extends AudioSnapshotInCallOffHookState {

    public AudioSnapshotInCallOffHookInAppState(Context context,
                                                RecordingController controller,
                                                User user,
                                                Notebook notebook,
                                                Session session,
                                                RecordingManager rm,
                                                Call call) {
        super(context, controller, user, notebook, session, rm, call);
    }

    public AudioSnapshotInCallOffHookInAppState(Context context,
                                                RecordingController controller,
                                                User user,
                                                Notebook notebook,
                                                Session session,
                                                RecordingManager recordingManager,
                                                Call call,
                                                CallAudioNote note) {
        super(context, controller, user, notebook, session, recordingManager, call, note);
    }

    protected static State create(Context context,
                                  RecordingController controller,
                                  User user,
                                  Notebook notebook,
                                  JSONObject config)
            throws Exception {
        // Reads "sessionId", "callId" and "callNoteId" as Integer values, loads the session, call
        // and note, and builds the state with a new RecordingManager. Unlike the other in-call
        // create method, it does not reopen a writer.
        Session session = Session.get(context, (Integer) config.get("sessionId"));
        Call call = Call.get(context, (Integer) config.get("callId"));
        CallAudioNote note = (CallAudioNote) CallAudioNote.get(context,
                (Integer) config.get("callNoteId"));
        RecordingManager recordingManager = new RecordingManager(context);
        return new AudioSnapshotInCallOffHookInAppState(context,
                controller,
                user,
                notebook,
                session,
                recordingManager,
                call,
                note);
    }

    @Override
    protected State stopAudioSnapshotWhileInSession(Context context) throws TransitionException {
        stopSnapshot(context);

        // With coalescing on, the next state gets the note and a deadline of now plus the buffer
        // time. For example, 15000 ms gives now plus 15 s. Neither path restarts buffering.
        if (HighlightPreferences.ShouldCoalesce.get(context)) {
            long coalescenceTime = System.currentTimeMillis() +
                    getRecordingController().getBufferTime();
            return new RecentSnapshotInCallOffHookNotBufferingInAppState(context,
                    getRecordingController(),
                    getUser(),
                    getNotebook(),
                    getSession(),
                    getRecordingManager(),
                    getCall(),
                    getNote(),
                    coalescenceTime);
        } else {
            // Without coalescing, the controller's buffer start time is reset before the
            // not-buffering off-hook state is returned. This uses SystemClock.uptimeMillis, while
            // the coalescing deadline uses wall-clock time.
            getRecordingController().setBufferStartTime(SystemClock.uptimeMillis());
            return new InSessionInCallOffHookNotBufferingInAppState(context,
                    getRecordingController(),
                    getUser(),
                    getNotebook(),
                    getSession(),
                    getRecordingManager(),
                    getCall());
        }
    }

    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        // Returns the non-in-app off-hook snapshot state with the same note, so the snapshot
        // continues.
        return new AudioSnapshotInCallOffHookState(context,
                getRecordingController(),
                getUser(),
                getNotebook(),
                getSession(),
                getRecordingManager(),
                getCall(),
                getNote());
    }

    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        // Buffering is already marked as enabled for this variant, so the state stays the same.
        return this;
    }

    @Override
    protected State onCallStopWhileInSessionInCall(Context context) throws TransitionException {
        // Stops the snapshot and buffering, restarts buffering on a new RecordingManager, and
        // begins a new snapshot in InSessionBufferingState. The next state is whatever
        // startAudioSnapshot returns.
        stopSnapshot(context);
        stopBuffering();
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
    protected State onPhoneOnHookWhileInSessionInCall(Context context) throws TransitionException {
        // Going on hook follows exactly the same steps as the call ending: restart buffering, then
        // start a fresh snapshot outside the call.
        stopSnapshot(context);
        stopBuffering();
        RecordingManager rm = new RecordingManager(context);
        getRecordingController().startBuffering(rm);
        return new InSessionBufferingState(context,
                getRecordingController(),
                getUser(),
                getNotebook(),
                getSession(),
                rm).startAudioSnapshot(context);
    }
}

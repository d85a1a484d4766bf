/*
 * Handles the events that end or redirect an in-session audio snapshot recorded while buffering is
 * on, and returns the next State object for each event. Each handler first stops the snapshot. It
 * then either passes the open note and writer to a coalescing state, or closes the writer and
 * restarts buffering before returning a plain buffering state. Call and off-hook events stop the
 * snapshot, the writer and buffering before moving to a call state. The JSON constructor builds an
 * instance from saved session and note ids.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;
import android.content.Intent;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CallHighlightRestarterService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioSnapshotInAppState extends AudioSnapshotState {

    public AudioSnapshotInAppState(Context context, RecordingController controller, User user,
                                   Notebook notebook, Session session, RecordingManager recordingManager) throws TransitionException {
        super(context, controller, user, notebook, session, recordingManager);
    }

    protected AudioSnapshotInAppState(Context context, RecordingController controller, User user,
                                      Notebook notebook, Session session, RecordingManager recordingManager,
                                      AudioNote note, SnapshotAudioWriter audioWriter) {
        super(context, controller, user, notebook, session, recordingManager, note, audioWriter);
    }

    /**
     * Builds the state from a saved config holding "sessionId" and "noteId", and both values must
     * be Integer for the casts to succeed. The note is looked up twice, once for the note argument
     * and once to get its writer. A fresh RecordingManager is created rather than reused.
     */
    protected AudioSnapshotInAppState(Context context, RecordingController controller, User user,
                                      Notebook notebook, JSONObject config) throws JSONException, FileNotFoundException {
        super(context, controller, user, notebook,
                Session.get(context, (Integer) config.get("sessionId")),
                new RecordingManager(context),
                (AudioNote) AudioNote.get(context, (Integer) config.get("noteId")),
                ((AudioNote) AudioNote.get(context, (Integer) config.get("noteId"))).getWriter(context));
    }

    @Override
    protected State stopAudioSnapshotWhileInSession(Context context) throws TransitionException {
        stopSnapshot(context);

        // With coalescing on, the note and writer stay open and go to RecentSnapshotBufferingState
        // with a deadline one buffer length away. For example, a buffer time of 30000 ms gives now
        // plus 30 s. The writer is not closed on this path.
        if (HighlightPreferences.ShouldCoalesce.get(context)) {
            long coalescenceTime = System.currentTimeMillis() +
                    getRecordingController().getBufferTime();
            return new RecentSnapshotBufferingState(context,
                    getRecordingController(),
                    getUser(),
                    getNotebook(),
                    getSession(),
                    getRecordingManager(),
                    getNote(),
                    coalescenceTime,
                    getAudioWriter());
        } else {
            // Without coalescing, the writer is closed before buffering restarts with the
            // controller's current buffer time. The returned InSessionBufferingState therefore
            // holds no note.
            closeAudioWriter(context);
            restartBufferingAudio(getRecordingController().getBufferTime());

            return new InSessionBufferingState(context,
                    getRecordingController(),
                    getUser(),
                    getNotebook(),
                    getSession(),
                    getRecordingManager());
        }
    }

    /**
     * Returns the base AudioSnapshotState with the same note and writer, so the snapshot keeps
     * recording in the non-in-app variant.
     */
    @Override
    protected State onBufferingNotRequiredWhileInSession(Context context) {
        return new AudioSnapshotState(context,
                getRecordingController(),
                getUser(),
                getNotebook(),
                getSession(),
                getRecordingManager(),
                getNote(),
                getAudioWriter());
    }

    /**
     * Buffering is already on in this state, so the state stays the same.
     */
    @Override
    protected State onBufferingEnabledWhileInSession(Context context) {
        return this;
    }

    @Override
    protected State onPhoneOffHookWhileInSession(Context context) throws TransitionException {
        // The snapshot, the writer and buffering are all stopped before the restarter service is
        // started and the off-hook state is created.
        stopSnapshot(context);
        closeAudioWriter(context);
        stopBuffering();

        //Start the call highlight restarter service.
        context.startService(new Intent(context, CallHighlightRestarterService.class));

        return InSessionOffHookState.create(context,
                getRecordingController(),
                getUser(),
                getNotebook(),
                getSession(),
                true);
    }

    @Override
    protected State onCallStartWhileInSession(Context context, Call call) throws TransitionException {
        stopSnapshot(context);
        closeAudioWriter(context);
        stopBuffering();
        // Builds a new in-call buffering state with its own RecordingManager. Buffering is
        // restarted on it before startAudioSnapshot runs, and the state that call returns becomes
        // the next state.
        InSessionInCallBufferingState inCallState = new InSessionInCallBufferingState(context,
                getRecordingController(),
                getUser(),
                getNotebook(),
                getSession(),
                new RecordingManager(context),
                call);
        inCallState.restartBufferingAudio(getRecordingController().getBufferTime());
        return inCallState.startAudioSnapshot(context);
    }
}

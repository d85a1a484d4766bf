/*
 * Provides the shared base for in-call states that follow a snapshot while the snapshot writer
 * stays open. It stores the note, the minimum next time and the SnapshotAudioWriter, and
 * subclasses pass these unchanged between buffering variants. A snapshot request either extends
 * the recent snapshot into a coalescing state or closes the writer and starts normally. Subclasses
 * call closeWriter on each path that leaves this family.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class RecentSnapshotInCallState extends InSessionInCallState {
    private final CallAudioNote note;
    private final long minNextTime;
    private final SnapshotAudioWriter writer;

    protected RecentSnapshotInCallState(Context context, RecordingController controller, User user, Notebook notebook, Session session, RecordingManager recordingManager, Call call, CallAudioNote note,
            long minNextTime, SnapshotAudioWriter writer) {
        super(context, controller, user, notebook, session, recordingManager, call);
        this.note = note;
        this.minNextTime = minNextTime;
        this.writer = writer;
    }

    @Override
    public AudioNote getAudioNote() {
        return note;
    }

    /**
     * Final, so every in-call recent-snapshot state chooses between coalescing and a new snapshot
     * in the same way.
     */
    @Override
    final protected State startAudioSnapshotWhileInSession(Context context) throws TransitionException {
        // After the window ends, the writer must be closed before the inherited snapshot logic
        // runs, because no coalescing state will take it over.
        if (System.currentTimeMillis() > minNextTime) {
            closeWriter(context);
            return super.startAudioSnapshotWhileInSession(context);
        }
        try {
            // Inside the window, the note and the open writer are handed to the coalescing state,
            // which continues writing the same snapshot. Constructing that state can fail with
            // FileNotFoundException.
            return new CoalesceSnapshotInCallState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), getCall(), note, writer);
        } catch (FileNotFoundException e) {
            Log.w("CogiService", "Failed creating CoalesceSnapshotState", e);
            // The low-level exception is turned into a TransitionException carrying the localized
            // cannot-write-file message.
            throw new TransitionException(context.getResources().getString(R.string.error_cannot_write_file));
        }
    }

    protected SnapshotAudioWriter getWriter() {
        return writer;
    }

    /**
     * Close failures are logged only when WARN is loggable and are never rethrown, so the caller's
     * state transition still goes ahead.
     */
    protected void closeWriter(Context context) {
        try {
            writer.close(context);
        } catch (IOException e) {
            if (Log.isLoggable("CogiService", Log.WARN)) {
                Log.w("CogiService", "Failed to close audio writer: " + e.getMessage(), e);
            }
        }
    }

    protected CallAudioNote getNote() {
        return note;
    }

    protected long getMinNextTime() {
        return minNextTime;
    }

    /**
     * This is the default for the family. Both concrete subclasses shown override it with their
     * own buffering or non-buffering session states.
     */
    @Override
    protected State changeSessionWhileInSession(Context context, Session newSession) throws TransitionException {
        return new InSessionInCallOffHookNotBufferingInAppState(context, getRecordingController(), getUser(), getNotebook(), newSession, new RecordingManager(context), getCall());
    }

}

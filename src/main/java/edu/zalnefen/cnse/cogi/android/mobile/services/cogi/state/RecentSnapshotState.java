/*
 * Provides the session-level base for states that follow a snapshot outside a call, holding the
 * note, the minimum next time and the open SnapshotAudioWriter. A snapshot request inside the
 * window coalesces into the same note and writer, and after the window it closes the writer and
 * defers to InSessionState. Helpers report whether the window is still open and how long it has
 * left, for subclasses to use.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class RecentSnapshotState extends InSessionState {
    private final AudioNote note;
    private final long minNextTime;
    private final SnapshotAudioWriter writer;

    protected RecentSnapshotState(Context context, RecordingController controller, User user, Notebook notebook, Session session, RecordingManager recordingManager, AudioNote note, long minNextTime,
            SnapshotAudioWriter writer) {
        super(context, controller, user, notebook, session, recordingManager);
        this.note = note;
        this.minNextTime = minNextTime;
        this.writer = writer;
    }
    
    @Override
    protected State startAudioSnapshotWhileInSession(Context context) throws TransitionException {
        // The boundary is strict here. At exactly minNextTime a request still coalesces, even
        // though isSnapshotStillRecent already returns false at that moment.
        if (System.currentTimeMillis() > minNextTime) {
            closeWriter(context);
            return super.startAudioSnapshotWhileInSession(context);
        }
        try {
            // The existing note and writer pass to the coalescing state. If its constructor throws
            // FileNotFoundException, that becomes a TransitionException with the localized
            // cannot-write-file message.
            return new CoalesceSnapshotState(context, getRecordingController(), getUser(), getNotebook(), getSession(), getRecordingManager(), note, writer);
        } catch (FileNotFoundException e) {
            Log.w("CogiService", "Failed creating CoalesceSnapshotState", e);
            throw new TransitionException(context.getResources().getString(R.string.error_cannot_write_file));
        }
    }

    /**
     * Going on hook leaves a recent snapshot state unchanged.
     */
    @Override
    protected State onPhoneOnHookWhileInSession(Context context) throws TransitionException {
        return this;
    }

    @Override
    public AudioNote getAudioNote() {
        return note;
    }

    protected AudioNote getNote() {
        return note;
    }

    protected SnapshotAudioWriter getWriter() {
        return writer;
    }

    /**
     * An IOException on close is logged only when WARN is loggable and is then dropped, so callers
     * can continue their transition.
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
    
    protected long getMinNextTime() {
        return minNextTime;
    }
    
    /**
     * True only while the clock is strictly before minNextTime.
     */
    protected boolean isSnapshotStillRecent() {
        return System.currentTimeMillis() < minNextTime;
    }
    
    /**
     * Counts down to zero and goes negative once the window has passed. For example, with
     * minNextTime at 8,000 and the clock at 9,500, it returns -1,500.
     */
    protected long getTimeToNoLongerRecent() {
        return minNextTime - System.currentTimeMillis();
    }
    
    /**
     * Moves to an in-call off-hook state for the new session with a fresh RecordingManager. The
     * call comes from getCall in the inherited state.
     */
    @Override
    protected State changeSessionWhileInSession(Context context, Session newSession) throws TransitionException {
        return new InSessionInCallOffHookNotBufferingInAppState(context, getRecordingController(), getUser(), getNotebook(), newSession, new RecordingManager(context), getCall());
    }

}

/*
 * Provides the shared base for off-hook in-call states that follow a recent snapshot. It stores
 * the snapshot note and the wall-clock time before which the snapshot still counts as recent.
 * Subclasses use these values to choose their next state, and the stored note is also what
 * getAudioNote returns.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

public abstract class RecentSnapshotInCallOffHookState extends InSessionInCallOffHookState {
    private final CallAudioNote note;
    private final long minNextTime;

    protected RecentSnapshotInCallOffHookState(Context context, RecordingController controller, User user, Notebook notebook, Session session, RecordingManager recordingManager, Call call, CallAudioNote note,
            long minNextTime) {
        super(context, controller, user, notebook, session, recordingManager, call);
        this.note = note;
        this.minNextTime = minNextTime;
    }

    @Override
    public long getBufferedTime() {
        // Before minNextTime, the reported time is measured from the note's start, and this needs
        // a non-null note. For example, with a note starting at 1,000, minNextTime at 5,000 and
        // the clock at 4,000, it reports 3,000. At or after 5,000 the inherited value is used.
        if (System.currentTimeMillis() < minNextTime) {
            return System.currentTimeMillis() - note.getStartTime();
        }
        return super.getBufferedTime();
    }

    @Override
    public AudioNote getAudioNote() {
        return note;
    }

    protected long getMinNextTime() {
        return minNextTime;
    }

    protected CallAudioNote getNote() {
        return note;
    }

    /**
     * Final, so no off-hook subclass reacts to a scheduled buffering disable. Buffering is not
     * running in these states anyway.
     */
    @Override
    protected final State disableAudioBufferingAsScheduledWhileInSession(Context context) throws TransitionException {
        return this;
    }

}

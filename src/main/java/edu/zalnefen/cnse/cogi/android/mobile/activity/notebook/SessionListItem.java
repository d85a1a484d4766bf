/*
 * Wraps a Session for the list adapter and caches counts and a sync state computed from its notes,
 * so row code can read them without querying. Until updateCachedValues runs, the getters return
 * zero counts, false and a null sync state.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.notebook;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;

import java.util.List;

/**
 * List item to encapsulate a session, for use in array adapters.
 */
class SessionListItem implements ListItem {
    private final Session session;
    private int audioNoteCount;
    private int imageNoteCount;
    private boolean hasTranscriptOrAsr;
    private Session.TotalSyncState syncState;

    SessionListItem(Session session) {
        this.session = session;
    }

    /**
     * Counts audio and call-audio notes, then image and video notes. The transcript flag looks
     * only at the first audio-type note: for example, with three audio notes where the first has
     * ASR, it is true. With no audio notes, the flag keeps its previous value, which starts as
     * false.
     */
    void updateCachedValues(Context context) {
        List<? extends Note> notes = session.getNotes(context,
                new Note.Type[]{Note.Type.AUDIO, Note.Type.CALL_AUDIO});
        audioNoteCount = notes.size();

        imageNoteCount = session.getNotes(context,
                new Note.Type[]{Note.Type.IMAGE, Note.Type.VIDEO}).size();

        if(audioNoteCount > 0) {
            AudioNote note = (AudioNote)notes.get(0);
            hasTranscriptOrAsr = note.hasTranscript(context) || note.hasAsr(context);
        }

        syncState = session.getTotalSyncState(context);
    }

    Session getSession() {
        return session;
    }

    int getAudioNoteCount() {
        return audioNoteCount;
    }

    int getImageNoteCount() {
        return imageNoteCount;
    }

    boolean hasTranscriptOrAsr() {
        return hasTranscriptOrAsr;
    }

    Session.TotalSyncState getSyncState() {
        return syncState;
    }

    /**
     * Always true, so adapter click handlers can cast such items to SessionListItem.
     */
    @Override
    public boolean isSession() {
        return true;
    }
}

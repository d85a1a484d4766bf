package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

// Common to transcript content fragments to describe the current scroll position in the content.
public class TranscriptScrollPosition {

    public final int audioNoteId; // The audio note ID, if available.
    public final int timeOffset;  // The current session timeOffset position.

    /**
     * Fixed pair handed from the outgoing content fragment to its replacement when the view
     * switches.
     */
    public TranscriptScrollPosition(int audioNoteId, int timeOffset) {
        this.audioNoteId = audioNoteId;
        this.timeOffset = timeOffset;
    }
}

package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

// Parent class for fragments which have no scroll content.
public class TranscriptNoContentFragment extends TranscriptContentFragment {

    // No-content fragments have a null scroll position.
    @Override
    public final TranscriptScrollPosition getScrollPosition() {
        // Final, so no subclass can report a position; the next fragment gets null.
        return null;
    }
}

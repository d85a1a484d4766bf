/*
 * Receives the content's current time offset as the user scrolls; TranscriptFragment implements
 * it.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

public interface TranscriptScrollingController {
    void onScroll(int timeOffset);
}

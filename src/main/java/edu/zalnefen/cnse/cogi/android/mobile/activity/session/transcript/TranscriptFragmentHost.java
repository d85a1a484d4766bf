/*
 * Declares how a host hands out the controller that receives transcript scroll offsets.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

public interface TranscriptFragmentHost {
    TranscriptScrollingController getTranscriptScrollingController();
}

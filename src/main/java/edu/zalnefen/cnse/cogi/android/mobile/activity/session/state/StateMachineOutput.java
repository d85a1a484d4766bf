/*
 * Receives the machine's results: audio list rows, and play-all resumes.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.state;

public interface StateMachineOutput {

    void setAudioListHeight(int items);

    void resumePlayAll();
}

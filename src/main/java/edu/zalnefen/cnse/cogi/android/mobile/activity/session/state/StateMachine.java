/*
 * Drives the session screen's tab states from fragment callbacks. Each event method swaps in the
 * state returned by the current state's matching method and logs the old and new class names. It
 * then has the new state push its audio list height to the output; refresh repeats only this
 * output step. Every public method is synchronized on the machine, so events and the refreshes
 * triggered from the pictures-and-video state run one at a time.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.state;

import android.os.Bundle;
import android.util.Log;

import edu.zalnefen.cnse.cogi.android.mobile.activity.session.AudioNoteListFragment;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.PicsAndVideoFragment;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.SessionTabsFragmentListener;

public class StateMachine implements SessionTabsFragmentListener, AudioNoteListFragment.Listener {

    public final static String LOG_TAG = "SessionActSM";

    /**
     * Current state; it starts as the default state and is replaced after every event.
     */
    private State state;
    private final StateMachineOutput output;

    public StateMachine(StateMachineOutput output) {
        // Each state keeps this machine so it can build successor states and call refresh.
        this.state = new DefaultState(this, false);
        this.output = output;
    }

    @Override
    public synchronized void onPicsAndVideoShown(PicsAndVideoFragment fragment) {
        final State oldState = this.state;
        this.state = oldState.onPicsAndVideoShown(fragment);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPicsAndVideoShown" + " [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
        }
        state.output(output);
    }

    @Override
    public synchronized void onNotesShown() {
        final State oldState = this.state;
        this.state = oldState.onNotesShown();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onNotesShown" + " [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
        }
        state.output(output);
    }

    @Override
    public synchronized void onTranscriptionShown() {
        final State oldState = this.state;
        this.state = oldState.onTranscriptionShown();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onTranscriptionShown" + " [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
        }
        state.output(output);
    }

    @Override
    public synchronized void onAudioNoteCountUpdate(int audioNoteCount) {
        final State oldState = this.state;
        // Keeps the current state but stores the new count, then recomputes the height from it.
        // For example, 3 notes in the transcription state still give a height of 1.
        this.state = oldState.onAudioNoteCountUpdate(audioNoteCount);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onAudioNoteCountUpdate" + " [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
        }
        state.output(output);
    }

    @Override
    public synchronized void onPlayAllCompleted() {
        final State oldState = this.state;
        this.state = oldState.onPlayAllCompleted();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPlayAllCompleted" + " [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
        }
        state.output(output);
    }

    /**
     * Called by PicsAndVideoState when its fragment's counts change, so the height follows them
     * without a state change.
     */
    public synchronized void refresh() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "refresh()" + " [" + state.getClass().getSimpleName() + "]");
        }
        state.output(output);
    }

    public synchronized void resumePlayAll() {
        // Asks the output to resume play-all only while it has not run to completion; once
        // onPlayAllCompleted has set the flag, this call does nothing.
        if(!state.isPlayAllFinished()) {
            output.resumePlayAll();
        }
    }

    public synchronized void onCreate(Bundle savedInstanceState) {
        final State oldState = this.state;
        // Restores only the play-all flag; unlike the event methods, it pushes no output.
        this.state = oldState.onCreate(savedInstanceState);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreate" + " [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
        }
    }

    public synchronized void onSaveInstanceState(Bundle outState) {
        state.onSaveInstanceState(outState);
    }
}

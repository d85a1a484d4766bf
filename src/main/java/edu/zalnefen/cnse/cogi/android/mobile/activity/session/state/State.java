/*
 * Base class for the session tab states. Each tab event goes through a final method that lets the
 * subclass pick the next state and copies the play-all flag into it. It then runs the old state's
 * onExit hook with that state before returning it to the machine. Count updates and play-all
 * completion change this instance in place and return it. The play-all flag is also saved to and
 * restored from the Android instance-state Bundle.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.state;

import android.os.Bundle;

import edu.zalnefen.cnse.cogi.android.mobile.activity.session.PicsAndVideoFragment;

public abstract class State {

    private final StateMachine stateMachine;
    /**
     * Number of audio notes; each new state takes it from the state it replaces.
     */
    private int audioNoteCount = 0;
    /**
     * Passed on to the new state on each transition, so the value survives state changes.
     */
    private boolean isPlayAllFinished = false;

    private final static String KEY_STATE_PLAY_ALL_FINISHED = "com.cogi.activity.session.key.playallfinished";

    public State(StateMachine stateMachine, int audioNoteCount) {
        this.stateMachine = stateMachine;
        this.audioNoteCount = audioNoteCount;
    }

    final State onPicsAndVideoShown(PicsAndVideoFragment fragment) {
        return onExit(carryPlayAllFinished(onPicsAndVideoShownTransition(fragment)));
    }

    final State onNotesShown() {
        return onExit(carryPlayAllFinished(onNotesShownTransition()));
    }

    final State onTranscriptionShown() {
        return onExit(carryPlayAllFinished(onTranscriptionShownTransition()));
    }

    private State carryPlayAllFinished(State newState) {
        // Skipped when the transition keeps the same instance, where the flag is already right, or
        // when it returns null.
        if (newState != null && newState != this) {
            newState.isPlayAllFinished = this.isPlayAllFinished;
        }
        return newState;
    }

    final State onAudioNoteCountUpdate(int audioNoteCount) {
        this.audioNoteCount = audioNoteCount;
        return onExit(this);
    }

    final State onPlayAllCompleted() {
        this.isPlayAllFinished = true;
        return onExit(this);
    }

    int getAudioNoteCount() {
        return audioNoteCount;
    }

    protected final StateMachine getStateMachine() {
        return this.stateMachine;
    }

    final boolean isPlayAllFinished() {
        return this.isPlayAllFinished;
    }

    public final State onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key falls back to the current value, so a Bundle without it leaves the
            // flag unchanged.
            isPlayAllFinished = savedInstanceState.getBoolean(KEY_STATE_PLAY_ALL_FINISHED, isPlayAllFinished);
        }
        return this;
    }

    public final void onSaveInstanceState(Bundle state) {
        state.putBoolean(KEY_STATE_PLAY_ALL_FINISHED, isPlayAllFinished);
    }

    /**
     * Hook run on the outgoing state with its successor; the default does nothing and returns the
     * successor.
     */
    protected State onExit(State newState) {
        return newState;
    }

    protected abstract State onNotesShownTransition();

    protected abstract State onPicsAndVideoShownTransition(PicsAndVideoFragment fragment);

    protected abstract State onTranscriptionShownTransition();

    protected abstract void output(StateMachineOutput output);
}

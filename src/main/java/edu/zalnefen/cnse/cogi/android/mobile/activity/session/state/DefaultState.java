/*
 * Starting state of the session tab machine: it sends nothing to the output, and on the first tab
 * shown it hands off to that tab's state, passing its audio note count along.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.state;

import edu.zalnefen.cnse.cogi.android.mobile.activity.session.PicsAndVideoFragment;

/**
 *   Initial state for the state machine
 */
class DefaultState extends State {

    DefaultState(StateMachine stateMachine, boolean isPlayAllFinished) {
        // Starts the audio note count at 0; the real count arrives later through
        // onAudioNoteCountUpdate.
        super(stateMachine, 0);
    }

    @Override
    protected State onPicsAndVideoShownTransition(PicsAndVideoFragment fragment) {
        return new PicsAndVideoState(getStateMachine(), getAudioNoteCount(), fragment);
    }

    @Override
    protected State onNotesShownTransition() {
        return new NotesState(getStateMachine(), getAudioNoteCount());
    }

    @Override
    protected State onTranscriptionShownTransition() {
        return new TranscriptionState(getStateMachine(), getAudioNoteCount());
    }

    @Override
    protected void output(StateMachineOutput output) {

    }
}

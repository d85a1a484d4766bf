/*
 * State for the notes tab: it moves to the pictures-and-video or transcription state when those
 * tabs are shown, stays put when notes is shown again, and caps the audio list at two rows.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.state;

import android.util.Log;

import edu.zalnefen.cnse.cogi.android.mobile.activity.session.PicsAndVideoFragment;

class NotesState extends State {

    private final static int MAX_AUDIO_NOTES_DISPLAY = 2;

    NotesState(StateMachine stateMachine, int audioNoteCount) {
        super(stateMachine, audioNoteCount);
    }

    @Override
    protected State onPicsAndVideoShownTransition(PicsAndVideoFragment fragment) {
        return new PicsAndVideoState(getStateMachine(), getAudioNoteCount(), fragment);
    }

    @Override
    protected State onTranscriptionShownTransition() {
        return new TranscriptionState(getStateMachine(), getAudioNoteCount());
    }

    @Override
    protected void output(StateMachineOutput output) {

        if (Log.isLoggable(StateMachine.LOG_TAG, Log.VERBOSE)) {
            Log.v(StateMachine.LOG_TAG, "NotesState.output");
        }

        // Shows every note up to the cap of two: 1 note gives a height of 1, and 4 notes give 2.
        if(getAudioNoteCount() < MAX_AUDIO_NOTES_DISPLAY) {
            output.setAudioListHeight(getAudioNoteCount());
        } else {
            output.setAudioListHeight(MAX_AUDIO_NOTES_DISPLAY);
        }
    }

    @Override
    protected State onNotesShownTransition() {
        // Returning the same instance keeps its audio note count and play-all flag unchanged.
        return this;
    }
}

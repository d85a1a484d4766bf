/*
 * State for the transcription tab: it moves to the notes or pictures-and-video state when those
 * tabs are shown, stays itself on a repeated transcription event, and limits the audio list to one
 * row.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.state;

import android.util.Log;

import edu.zalnefen.cnse.cogi.android.mobile.activity.session.PicsAndVideoFragment;

public class TranscriptionState extends State {

    private final static int MAX_AUDIO_NOTES_DISPLAY = 1;

    protected TranscriptionState(StateMachine stateMachine, int audioNoteCount) {
        super(stateMachine, audioNoteCount);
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
    protected void output(StateMachineOutput output) {

        if (Log.isLoggable(StateMachine.LOG_TAG, Log.VERBOSE)) {
            Log.v(StateMachine.LOG_TAG, "TranscriptionState.output, audioNoteCount: " + getAudioNoteCount());
        }

        // Caps the height at one row: 0 notes give 0, and 3 notes give 1.
        if(getAudioNoteCount() < MAX_AUDIO_NOTES_DISPLAY) {
            output.setAudioListHeight(getAudioNoteCount());
        } else {
            output.setAudioListHeight(MAX_AUDIO_NOTES_DISPLAY);
        }
    }

    @Override
    protected State onTranscriptionShownTransition() {
        // Keeping this instance leaves the audio note count and play-all flag as they are.
        return this;
    }
}

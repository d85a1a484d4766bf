/*
 * State for the pictures-and-video tab, which also listens to that tab's fragment for changes in
 * its media count. The constructor registers this state as the fragment's listener and reads the
 * current counts. Each change callback stores the new counts and asks the state machine to
 * refresh, which calls output again. When the machine moves to a different state, onExit
 * unregisters the listener, so a replaced state no longer triggers refreshes.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.state;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.PicsAndVideoFragment;

class PicsAndVideoState extends State implements PicsAndVideoFragment.Listener {

    private final static int MAX_AUDIO_NOTES_DISPLAY = 2;
    private final PicsAndVideoFragment fragment;

    /**
     * Media count last reported by the fragment; a value of -1 makes output set no height at all.
     */
    private int imgCount;
    private boolean hasContactTagImages;

    PicsAndVideoState(StateMachine stateMachine, int audioNoteCount, PicsAndVideoFragment fragment) {
        super(stateMachine, audioNoteCount);
        this.fragment = fragment;
        fragment.setListener(this);
        imgCount = fragment.getCountPicsAndVideo();
        hasContactTagImages = fragment.hasContactTagImages();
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
        if (Log.isLoggable(StateMachine.LOG_TAG, Log.VERBOSE)) {
            Log.v(StateMachine.LOG_TAG, "PicsAndVideoState.output, imgCount: " + imgCount + ", audioNoteCount: " + getAudioNoteCount() + ", hasContactTagImages: " + hasContactTagImages);
        }

        // With media present, or with contact-tag images, the list is capped at two rows; with
        // neither, all notes show. For example, 5 notes and 0 images give 5, while 5 notes and 3
        // images give 2.
        if(imgCount != -1) {
            final int audioNoteCount = getAudioNoteCount();
            if (imgCount < 1) {
                if (hasContactTagImages) {
                    if (audioNoteCount < MAX_AUDIO_NOTES_DISPLAY) {
                        output.setAudioListHeight(audioNoteCount);
                    } else {
                        output.setAudioListHeight(MAX_AUDIO_NOTES_DISPLAY);
                    }
                } else {
                    output.setAudioListHeight(getAudioNoteCount());
                }
            } else {
                if (audioNoteCount < MAX_AUDIO_NOTES_DISPLAY) {
                    output.setAudioListHeight(audioNoteCount);
                } else {
                    output.setAudioListHeight(MAX_AUDIO_NOTES_DISPLAY);
                }
            }
        }
    }

    @Override
    protected State onPicsAndVideoShownTransition(PicsAndVideoFragment fragment) {
        // Staying in this instance keeps the fragment listener registered, because onExit only
        // clears it for a different state.
        return this;
    }

    @Override
    public synchronized void onChangeCountPicsAndVideo(int imgCount, boolean hasContactTagImages) {
        if (Log.isLoggable(StateMachine.LOG_TAG, Log.DEBUG)) {
            Log.d(StateMachine.LOG_TAG, "PicsAndVideoState.onChangeCountPicsAndVideo(" + imgCount + ")");
        }
        this.imgCount = imgCount;
        this.hasContactTagImages = hasContactTagImages;
        getStateMachine().refresh();
    }

    @Override
    protected State onExit(State newState) {
        // Count updates and play-all completion also pass this state through here, so this check
        // keeps the listener attached unless the state is really replaced.
        if(newState != this) {
            fragment.setListener(null);
        }
        return newState;
    }
}

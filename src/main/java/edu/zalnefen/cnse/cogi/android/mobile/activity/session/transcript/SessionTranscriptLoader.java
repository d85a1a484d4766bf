/*
 * Loads the session's audio and call-audio notes off the main thread, wraps each in an
 * AudioNoteTranscript, and builds session-wide status at the same time: whether any note is
 * transcribing or lacks a transcript, whether every note has ASR, the earliest transcript upload
 * time and the largest remaining transcript hours. These values live in fields that doInBackground
 * fills and onPostExecute reads, then passes with the list to the fragment's onNotesLoaded unless
 * the task was cancelled.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

import android.content.Context;
import android.os.AsyncTask;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;

import java.util.ArrayList;
import java.util.List;

class SessionTranscriptLoader extends AsyncTask<Void, Void, ArrayList<AudioNoteTranscript>> {
	
	private static final String LOG_TAG = "SessTranscriptLdr";
	
	private final Context context;
    private final Session session;
	private final TranscriptFragment fragment;
	private boolean sessionTranscribing = false;
	/**
	 * Starts at Long.MAX_VALUE so the first note's upload time always replaces it; if the session
	 * has no audio notes, Long.MAX_VALUE is what reaches the fragment.
	 */
	private long mediaUploadedTime = Long.MAX_VALUE;
    /**
     * -1 marks "no value"; any note with zero or more hours replaces it, and with no notes -1 is
     * passed on.
     */
    private int transcriptHoursRemaining = -1;
    private boolean sessionMissingTranscripts = false;
    private boolean sessionHasAsr = false;
    
    SessionTranscriptLoader (Context context, TranscriptFragment fragment, Session session) {
		this.context = context;
		this.session = session;
		this.fragment = fragment;
	}
    
	
	@Override
	protected ArrayList<AudioNoteTranscript> doInBackground(Void... params) {
		ArrayList<AudioNoteTranscript> results = new ArrayList<AudioNoteTranscript>();
		// Cancellation is checked before and after the note query so a cancelled task skips both
		// the query and the per-note work.
		if (!isCancelled()) {
			List notes = session.getNotes(context, new Note.Type[]{Note.Type.AUDIO, Note.Type.CALL_AUDIO});
			if (!isCancelled()) {
				sessionTranscribing = false;
				// Starts true because it is ANDed with each note's ASR flag, so an empty session
				// reports true.
				sessionHasAsr = true;
				for (Note note : (List<Note>) notes) {
					
					// The cast relies on getNotes returning only AudioNote objects for the AUDIO
					// and CALL_AUDIO types.
					AudioNote audioNote = (AudioNote) note;
					AudioNoteTranscript transcript = new AudioNoteTranscript(audioNote, context);
					results.add(transcript);
					
					boolean hasTranscript = transcript.hasTranscript();
					boolean isTranscribing = audioNote.isTranscribing(context);
					// Keeps the smallest upload time; for notes at 500 and 300 the result is 300.
					if (audioNote.getTranscriptUploadedTime() < mediaUploadedTime) {
						mediaUploadedTime = audioNote.getTranscriptUploadedTime();
					}
					int remainingHours = audioNote.getTranscriptHoursRemaining();
					// Keeps the largest remaining-hours value across notes.
					if (remainingHours >  transcriptHoursRemaining) {
						transcriptHoursRemaining = remainingHours;
					}
					
					sessionTranscribing |= isTranscribing;
                    sessionMissingTranscripts |= !hasTranscript;
					sessionHasAsr &= transcript.hasAsr();
					
					if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
						if (hasTranscript) {
							Log.d(LOG_TAG, audioNote.getId() + " has transcript, '" + audioNote.getTranscriptText(context) + "', for note, " + audioNote.getId());
						}
						else {
							if (audioNote.getType() == Note.Type.AUDIO) {
								String value = "";
								if (audioNote.getTranscriptAttachment(context) != null) {
									value += "has attachment, ";
								}
								else {
									value += "no attachment, ";
								}
								
								value += "transcript state: " + audioNote.getTranscriptionState(context);
								
								Log.d(LOG_TAG, audioNote.getId() + " does not have transcript: " + value);
							}
						}
						
						if (isTranscribing) {
							Log.d(LOG_TAG, audioNote.getId() + " is transcribing");
						}
						
						if (transcript.hasAsr()) {
							Log.d(LOG_TAG, audioNote.getId() + " asr: " + transcript.getAsr());
						}
						else {
							Log.d(LOG_TAG, audioNote.getId() + " has no asr.");
						}
					}
				}
			}
		}
		return results;
	}
	
	@Override
	protected void onPostExecute(ArrayList<AudioNoteTranscript> result) {
		if (!isCancelled()) {
			fragment.onNotesLoaded(result, sessionMissingTranscripts, sessionTranscribing, mediaUploadedTime, transcriptHoursRemaining, sessionHasAsr);
		}
	}
	
}

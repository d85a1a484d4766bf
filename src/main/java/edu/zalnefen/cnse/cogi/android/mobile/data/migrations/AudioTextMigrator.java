/*
 * Renumbers the audio and call-audio notes of every session and moves custom titles into the note
 * text. run first gathers the sessions of all notebooks into one list so it knows the total. It
 * then migrates each session's audio notes and reports progress once per session. Within a session
 * a running counter starting at 0 follows the numbers found in default titles and numbers the
 * other notes after them.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data.migrations;

import android.content.Context;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This migrator looks through each session and migrates audio title fields to be note text.
 *
 */
public class AudioTextMigrator extends Migrator {
	private static final String LOG_TAG = "AudioTextMigrator";
	
	/* Matches a single digit. The first match marks where the clip number starts. */
	private static final Pattern CLIP_NUMBER_PATTERN = Pattern.compile("[0-9]");
	
	private final Pattern defaultTitlePattern;
	private final Context context;
	
	public AudioTextMigrator(Context context) {
		this.context = context;
		// The pattern is built once from the localized label and accepts only a whole title of the
		// form "<label> <digits>".
		defaultTitlePattern = Pattern.compile("^"
				+ context.getString(R.string.note_label_audio) + " "
				+ "[0-9]+$");
	}

	@Override
	public void run() {
		if (Log.isLoggable(LOG_TAG, Log.INFO))
			Log.i(LOG_TAG, "Migrating audio note titles");
		
		List<Session> sessions = new ArrayList<Session>();
		List<Notebook> notebooks = Notebook.getAll(context);
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, notebooks.size() + " notebooks to migrate.");
		
		for(Notebook notebook : notebooks){
			List<Session> notebookSessions = notebook.getSessions(context);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Notebook, " + notebook.getId() + " has " + notebookSessions.size() + " sessions.");
			
			for(Session session : notebookSessions){
				sessions.add(session);
			}
		}
		
		int numSessions = sessions.size();
		int currentSessionIdx = 0;
		if (Log.isLoggable(LOG_TAG, Log.INFO))
			Log.i(LOG_TAG, numSessions + " sessions with audio to migrate.");
		// Reports 0 of the total before any session is processed.
		notifyProgress(currentSessionIdx, numSessions);
		
		final Note.Type[] AUDIO_NOTE_TYPES = new Note.Type[]{
				Note.Type.AUDIO,
				Note.Type.CALL_AUDIO
			};
		
		for(Session session : sessions){
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Migrating text for audio notes in session " + session.getId());
			
			List<? extends Note> notes = session.getNotes(context, AUDIO_NOTE_TYPES);
			
			migrateNotesInSession(notes);
			
			currentSessionIdx++;
			notifyProgress(currentSessionIdx, numSessions);
		}
	}
	
	/**
	 * Example: titles "<label> 3", "Lecture", "<label> 7" become "3", then "4" with content
	 * "Lecture", then "7". Each session starts again from 0 because noteIdx is local to this call.
	 */
	void migrateNotesInSession(List<? extends Note> notes){
		int noteIdx = 0;
		for (Note note : notes) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Migrating note, " + note.getTitle() + ", noteIdx = " + noteIdx);
			
			Matcher m = defaultTitlePattern.matcher(note.getTitle());
			if (m.matches()){
				Matcher clipNumberMatcher = CLIP_NUMBER_PATTERN.matcher(note.getTitle());
				// find always succeeds here because a full match contains digits, but it returns
				// the first digit in the title, so a label that contains a digit makes the
				// substring unparseable.
				clipNumberMatcher.find();
				try{
					int titleIdx = Integer.parseInt(note.getTitle().substring(clipNumberMatcher.start()));
					
					// now change the title
					noteIdx = titleIdx;
				}catch(NumberFormatException e){
					Log.w(LOG_TAG, "Couldn't parse default title, " + note.getTitle());
					// An unparseable number, such as one too large for an int, falls back to the
					// next number in sequence.
					noteIdx++;
				}
				
				note.setTitle(Integer.toString(noteIdx));
			}else{
				// not a default title: move it into the content and number the clip.
				noteIdx++;
				
				note.setContent(note.getTitle());
				note.setTitle(Integer.toString(noteIdx));
			}
			
			// Every note is saved, whether or not its title changed.
			note.update(context);
		}
	}
	
}

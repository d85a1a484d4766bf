/*
 * Finds every note whose type is AUDIO or CALL_AUDIO and moves each one's audio file into private
 * storage, reporting progress to an optional listener. The run queries the notes, parses them,
 * then migrates them one by one.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

import java.util.List;

public class AudioMigrator 
	implements Runnable 
{
	/**
	 * Interface definition for a callback to be invoked to indicate
	 * migration progress. 
	 */
	public interface ProgressListener {
		public void onProgress (final int progress, final int max);
	}
	
	
	public static final String LOG_TAG = "AudioMigrator";
	
	private Context context;
	private ProgressListener listener;
	
	
	public AudioMigrator (final Context context) {
		this.context = context;
	}
	
	
	/**
	 * Sets the listener which will receive migration progress update events.
	 * 
	 * @param listener The progress listener.
	 */
	public void setListener (final ProgressListener listener) {
		this.listener = listener;
	}
	
	
	@Override
	public void run () {
		if ( Log.isLoggable(LOG_TAG, Log.INFO) ) {
			Log.i(LOG_TAG, "Running audio migrator");
		}
		
		ContentResolver resolver = context.getContentResolver();
		
		Cursor c = 
			resolver.query(
				CogiContract.Note.URI, 
				null, 
				"type=? OR type=?", 
				new String[] {
					Note.Type.AUDIO.toString(), 
					Note.Type.CALL_AUDIO.toString()
				}, 
				null);
		// The finally block closes the cursor even when parsing or a migration throws.
		try {		
			List<Note> audioNotes = Note.parseMutliple(c);
			if ( listener != null ) {
				listener.onProgress(0, audioNotes.size());
			}
			
			int progress = 0;
			for ( Note note : audioNotes ) {
				if ( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
					Log.d(LOG_TAG, "Migrating audio for " + note.getId());
				}
				
				// Each parsed note must be an AudioNote, or the cast throws and the remaining
				// notes are skipped.
				AudioNote audioNote = (AudioNote) note;
				audioNote.migrateAudioFileToPrivate(context);
				
				progress++;
				if ( listener != null ) {
					listener.onProgress(progress, audioNotes.size());
				}
			}
			
			// This repeats the last report. With three notes the listener sees (0,3), (1,3),
			// (2,3), (3,3), (3,3), and with none it sees (0,0) twice.
			if ( listener != null ) {
				listener.onProgress(progress, audioNotes.size());
			}
		} finally {
			if ( c != null ) {
				c.close();
			}
		}
	}
	
}

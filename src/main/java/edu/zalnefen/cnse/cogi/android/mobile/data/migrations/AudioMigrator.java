/*
 * Moves the audio file of every audio and call-audio note to the path the note itself chooses,
 * then points the note at the new file. run queries the notes through the content resolver, parses
 * them and hands each one to migrateAudioFileToPrivate. It reports progress to the inherited
 * listener before the loop, after each note and once more at the end. A file is copied with file
 * channels, and only a complete copy leads to deleting the old file, rescanning its path and
 * saving the new content URI on the note.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data.migrations;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class AudioMigrator extends Migrator {
	
	public static final String LOG_TAG = "AudioMigrator";

	private Context context;
	
	public AudioMigrator(Context context){
		this.context = context;
	}
	
	@Override
	public void run() {
		if (Log.isLoggable(LOG_TAG, Log.INFO))
			Log.i(LOG_TAG, "Running audio migrator");
		
		// The selection matches both note types, and the cursor is closed in the finally block
		// even if parsing or a migration throws.
		ContentResolver cr = this.context.getContentResolver();
		Cursor cursor = cr.query(CogiContract.Note.URI, null, "type=? OR type=?", new String[] {
						Note.Type.AUDIO.toString(), Note.Type.CALL_AUDIO.toString() }, null);
		try{
			List<Note> notes = Note.parseMutliple(cursor);
			
			int numMigrated = 0;
			if (listener != null){
				listener.onProgress(numMigrated, notes.size());
			}
			
			for (Note note : notes) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)){
					Log.d(LOG_TAG, "Migrating audio for " + note.getId());
				}
				
				// The cast requires that parsing returns AudioNote objects for these two types.
				migrateAudioFileToPrivate(this.context, (AudioNote) note);
				
				numMigrated++;
				if (listener != null){
					listener.onProgress(numMigrated, notes.size());
				}
			}
			
			// This repeats the last report, so a listener sees the final count twice; with no
			// notes it sees 0 of 0 twice.
			if (listener != null){
				listener.onProgress(numMigrated, notes.size());
			}
		}finally{
			if (cursor != null)
				cursor.close();
		}
	}
	
	public void migrateAudioFileToPrivate(Context context, AudioNote note){
		if (!TextUtils.isEmpty(note.getUri())){
			File oldFile = AudioNote.getFileFromUri(context, Uri.parse(note.getUri()));
			if (oldFile.exists()){
				// The extension picks the file type and defaults to WAV: "clip.mp3" gives MP3,
				// while "clip" and ".mp3" (dot at index 0) stay WAV. The match is case-sensitive,
				// so "clip.MP3" is WAV too.
				int dot = oldFile.getName().lastIndexOf('.');
				AudioNote.FileType fileType = AudioNote.FileType.WAV;
				if (dot > 0){
					String extension = oldFile.getName().substring(dot + 1);
					if ("mp3".equals(extension)){
						fileType = AudioNote.FileType.MP3;
					}else if ("wav".equals(extension)){
						fileType = AudioNote.FileType.WAV;
					}
				}

				File newFile = note.getNewAudioFile(context, fileType);
				
				// Equal paths mean the audio is already at its target, so nothing is copied or
				// deleted.
				if (!oldFile.getAbsolutePath().equals(newFile.getAbsolutePath())){
					if (Log.isLoggable(LOG_TAG, Log.DEBUG))
						Log.d(LOG_TAG, "Migrating audio file from " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
					
					boolean copied = false;
					FileInputStream fis = null;
					FileOutputStream fos = null;
					try{
						 fis = new FileInputStream(oldFile);
						 fos = new FileOutputStream(newFile);
						
						FileChannel src = fis.getChannel();
						FileChannel dest = fos.getChannel();

						long size = src.size();
						long position = 0;
						// transferTo may move fewer bytes than asked, so the loop resumes from
						// position; a zero or negative count ends it early, and copied is true
						// only when every byte was moved, e.g. 1000 of 1000.
						while (position < size){
							long count = src.transferTo(position, size - position, dest);
							if (count <= 0){
								break;
							}
							position += count;
						}
						copied = position == size;
					} catch (FileNotFoundException e) {
						Log.w(LOG_TAG, "Could not find audio file", e);
					} catch (IOException e) {
						Log.w(LOG_TAG, "Could not copy audio file", e);
					} finally{
						if (fis != null)
							try { fis.close(); } catch (Exception e) { }
						if (fos != null)
							try { fos.close(); } catch (Exception e) { }
					}
					
					if (copied){
						if (!oldFile.getAbsolutePath().equals(newFile.getAbsolutePath())){
							// The old file is removed only after a full copy, and the media
							// scanner is then told about the old path so the media store can
							// notice it is gone.
							if (oldFile.delete()){
								if (Log.isLoggable(LOG_TAG, Log.DEBUG)){ Log.d(LOG_TAG, "Deleted old audio file, " + oldFile.getAbsolutePath()); }
								MediaScannerConnection.scanFile(context,
										new String[]{ oldFile.getAbsolutePath() },
										null,
										null);
							}else{
								Log.w(LOG_TAG, "Failed to delete old audio file, " + oldFile.getAbsolutePath());
							}
						}else{
							Log.w(LOG_TAG, "Migrated file to itself...we really don't want to delete it.");
						}
						
						
						// Only a successful copy switches the note's URI to the new file's content
						// URI and persists it; a failed copy leaves the note and the old file as
						// they were.
						note.setUri(AudioNote.getContentUriFromAudioFile(context, newFile).toString());
						note.update(context);
					}
				}else{
					if (Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "Audio already migrated for " + oldFile.getAbsolutePath()); }
				}
			}else{
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)){ Log.d(LOG_TAG, "Old audio file, " + oldFile.getAbsolutePath() + ", doesn't exist."); }
			}
		}else{
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)){ Log.d(LOG_TAG, "Note has empty URI, nothing to migrate. " + this.toString()); }
		}
	}
}

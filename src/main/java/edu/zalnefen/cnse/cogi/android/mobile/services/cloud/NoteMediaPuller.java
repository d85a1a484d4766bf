/*
 * Loads a note by id and pulls its media from the backend through MediaPuller, choosing the image
 * or audio path from the note's type. Each path picks one attachment, pulls it into a local file
 * and saves the note only when that file exists afterwards. Any exception, including one from a
 * note that is not found, is logged and swallowed, so call always returns null.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.content.Context;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Uses a MediaPuller to pull the media associated with the note.
 *
 */
public class NoteMediaPuller implements Callable<Void> {
	public static final String LOG_TAG = "NoteMediaPuller";
	
	private final int noteId;
	private final User user;
    private final Context context;
	
	public NoteMediaPuller(final Context context, final User user, final int noteId) {
		this.noteId = noteId;
		this.user = user;
        this.context = context;
	}

	/**
	 * Notes of any type other than AUDIO, IMAGE or CALL_AUDIO are left untouched. CALL_AUDIO notes
	 * are cast to CallAudioNote and take the audio path, which the pullAudio(AudioNote) signature
	 * accepts.
	 */
	@Override
	public Void call() {
		try{
			final Note note = Note.get(context, noteId);
			switch(note.getType()){
			case AUDIO:
				pullAudio((AudioNote)note);
				break;
			case IMAGE:
				pullImage((ImageNote)note);
				break;
			case CALL_AUDIO:
				pullAudio((CallAudioNote)note);
				break;
			}
		}
		catch(final Exception e){
			if( Log.isLoggable(LOG_TAG, Log.WARN)){
				Log.w(LOG_TAG, "Exception pulling media for "+noteId, e);
			}
		}
		return null;
	}
	
	/**
	 * Only the first attachment of kind "attachment_image" is pulled, into the note's full-sized
	 * image file. The URI created before the pull is set again after refresh, so that URI is what
	 * update saves.
	 */
	void pullImage(final ImageNote note){
		if( Log.isLoggable(LOG_TAG,Log.DEBUG)){
			Log.d(LOG_TAG, "Pulling image data for "+note.getUuid());
		}
		
		Attachment attachment = null;
		
		final List<Attachment> attachments = note.getAttachments(context, "attachment_image");
		if(attachments.size() > 0 ){
			attachment = attachments.get(0);
		}
		
		if( attachment != null ){
			note.createUri(context);
			final String contentUri = note.getUri();

            final MediaPuller puller = new MediaPuller(context, user, attachment.getId(), note.getFullSizedImageFile());
            final File pulledFile = puller.call();

            // A null result or a file that does not exist means the pull failed, and the note is
            // not changed.
            if (pulledFile != null && pulledFile.exists()) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Image successfully pulled for " + note.getUuid());
                }
                note.refresh(context);
                note.setUri(contentUri);
                note.update(context, false);
            }
		}
		else if( Log.isLoggable(LOG_TAG,Log.DEBUG)){
			Log.d(LOG_TAG, "No attachment for image note, "+note.getUuid());
		}
	}
	
	/**
	 * Pulls the note's compressed audio attachment into a new MP3 file. On success the
	 * attachment's content becomes that file's content URI and is saved, then the note is
	 * refreshed and updated; without such an attachment only a debug message is logged.
	 */
	void pullAudio(final AudioNote note){
		if( Log.isLoggable(LOG_TAG,Log.DEBUG)){
			Log.d(LOG_TAG, "Pulling audio data for "+note.getUuid());
		}
		
		final Attachment attachment;

        final Attachment recordingAttachment = note.getCompressedAudioAttachment(context);
		if( recordingAttachment != null ){
            attachment = recordingAttachment;
		}
        else {
            attachment = null;
        }

		if(attachment != null ){
			
			final AudioNote audioNote = note;
			final File localAudioFile = audioNote.getNewAudioFile(context, AudioNote.FileType.MP3);
			final MediaPuller puller = new MediaPuller(context, user, attachment.getId(), localAudioFile );
			
			final File pulledFile = puller.call();
			if( pulledFile != null && pulledFile.exists()){
				attachment.setContent(AudioNote.getContentUriFromAudioFile(context, localAudioFile).toString());
				attachment.update(context);
				
				if( Log.isLoggable(LOG_TAG,Log.DEBUG)){
					Log.d(LOG_TAG, "Image successfully pulled for "+note.getUuid());
				}
				note.refresh(context);
				note.update(context, false);
			}
		}
		else if( Log.isLoggable(LOG_TAG,Log.DEBUG)){
			Log.d(LOG_TAG, "No attachment for image note, "+note.getUuid());
		}
	}
}

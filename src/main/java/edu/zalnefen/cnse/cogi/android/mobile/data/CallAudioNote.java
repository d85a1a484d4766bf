package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The core class that represents a CallAudioNote in the database.
 */
public class CallAudioNote extends AudioNote
{
	/**
	 * Attachment purpose for the available call audio waveform drawing.
	 */
	private static final String ATTACHMENT_PURPOSE_CALL_WAVEFORM_AVAILABLE = "waveform_call_available";
	
	/**
	 * Attachment purpose for the played call audio waveform drawing to represent the CallAudioNote.
	 */
	private static final String ATTACHMENT_PURPOSE_CALL_WAVEFORM_PLAYED = "waveform_call_played";
	
	/**
	 * Attachment purpose for the playing call audio waveform drawing to represent the CallAudioNote.
	 */
	private static final String ATTACHMENT_PURPOSE_CALL_WAVEFORM_PLAYING = "waveform_call_playing";
	
	/**
	 * Attachment purpose for the call audio to represent the CallAudioNote.
	 */
	public static final String ATTACHMENT_PURPOSE_CALL_AUDIO = "call_audio";
	
	/**
	 * Value of the "shouldOrder" column once transcription has been ordered.
	 */
	public static final int SHOULD_ORDER_IS_ORDERED = 2;
	
	/**
	 * Value of the "shouldOrder" column when transcription should be ordered.
	 */
	final static int SHOULD_ORDER_VAL = 1;
	
	/**
	 * The prefix to use for the call audio file name.
	 */
	private static final String AUDIO_FILE_PREFIX = "call_";
	
	/**
	 * The Call that this note is linked to.
	 */
	private transient Call call;
	
	/**
	 * Creates a CallAudioNote from its stored values.
	 */
	CallAudioNote(int id, String title, long startTime, long updateTime, long transcriptRequestTime, long transcriptUploadedTime, int duration, 
			String uri, String content, SyncState syncState, String uuid)
	{
		super(id, title, startTime, updateTime, transcriptRequestTime, transcriptUploadedTime, duration, Type.CALL_AUDIO, uri, content, syncState, uuid, false, false);
	}
	
	/**
	 * Creates a new provisional cached version of a CallAudioNote that has only a start time.
	 */
	public CallAudioNote(long created)
	{
		super(created, Note.Type.CALL_AUDIO);
	}
	
	/**
	 * Creates a new provisional cached version of a CallAudioNote that has only a UUID.
	 */
	public CallAudioNote(String uuid)
	{
		super(uuid, Note.Type.CALL_AUDIO);
	}
	
	/**
	 * Sets the call for this CallAudioNote.
	 * @param call the call.
	 */
	public void setCall(Call call)
	{
		this.call = call;
	}
	
	/**
	 * Gets the call this note is connected to
	 * @param context
	 * @return the call
	 */
	public Call getCall(Context context)
	{
		// Looked up lazily and cached. A null result is not cached, so the lookup repeats on every
		// call.
		if(call == null) call = Call.getForNote(context, getId());
		return call;
	}
	
	/* (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.data.Note#resetSync(android.content.Context)
	 */
	@Override
	void resetSync(Context context)
	{
		// Without a context the attachment states are not reset, but the superclass reset still
		// runs.
		if(context != null)
		{
			List<Attachment> attachments = getAttachments(context, ATTACHMENT_PURPOSE_CALL_AUDIO);
			for(Attachment attachment : attachments) attachment.resetState(context);
		}
		super.resetSync(context);
	}
	
	@Override
	public int update(Context context)
	{
		// The Call link is rewritten on every update while a Call is cached. Without one, the note
		// is still saved.
		if(call != null)
		{
			if(call.linkNote(context, this.getId()))
			{
				if(Log.isLoggable("CogiNote", Log.DEBUG)) Log.d("CogiNote", "Linked CallAudioNote, " + this.getId() + ", to Call, " + call.getId());
			}
			else Log.w("CogiNote", "Failed to link CallAudioNote, " + this + ", to Call, " + call);
		}
		else if(Log.isLoggable("CogiNote", Log.WARN)) Log.w("CogiNote", "No Call in CallAudioNote, " + this.getId() + ", at update.");
		return super.update(context);
	}
	
	@Override
	public void refresh(Context context)
	{
		super.refresh(context);
		// Loads the Call only if none is cached; an already cached Call is not reloaded.
		this.getCall(context);
	}

	@Override
	public int delete(Context context, boolean markForSync)
	{
		// The count of unlinked Call references is only logged; the result is the superclass
		// delete count.
		int rowsDeleted = 0;
		Call call = getCall(context);
		if(call != null)
		{
			rowsDeleted = call.unlinkNote(context, getId());
			if(Log.isLoggable("CogiNote", Log.DEBUG)) Log.d("CogiNote", "Removed " + rowsDeleted + " references to CallAudioNote, " + this.getId() + ", for Call, " + call.getId() + ".");
		}
		// Call waveform attachments are removed here; the superclass delete is not relied on for
		// these purposes.
		deleteWaveform(context, ATTACHMENT_PURPOSE_CALL_WAVEFORM_AVAILABLE);
		deleteWaveform(context, ATTACHMENT_PURPOSE_CALL_WAVEFORM_PLAYED);
		deleteWaveform(context, ATTACHMENT_PURPOSE_CALL_WAVEFORM_PLAYING);
		return super.delete(context, markForSync);
	}
	
	/**
	 * Deletes the call audio files and their attachments for this CallAudioNote, keeping the file notThisFile.
	 * @param context
	 * @param notThisFile a file not to delete, may be null.
	 */
	private void deleteCallAudio(Context context, File notThisFile)
	{
		if(Log.isLoggable("CogiNote", Log.INFO)) Log.i("CogiNote", "deleteCallAudio for " + getId() + ", notThisFile: " + notThisFile);
		List<Attachment> attachments = getAttachments(context, ATTACHMENT_PURPOSE_CALL_AUDIO);
		for(Attachment attachment : attachments)
		{
			File file = getAudio(context, attachment);
			if(file != null && file.exists() && (notThisFile == null || !notThisFile.equals(file)))
			{
				if(!file.delete())
				{
					Log.w("CogiNote", "Failed to delete call audio file, " + attachment.getContent());
				}
				else if(Log.isLoggable("CogiNote", Log.DEBUG)) Log.d("CogiNote", "Deleted call audio file, " + attachment.getContent());
			}
			// The attachment record is removed even when the file is kept, is missing, or fails to
			// delete.
			attachment.delete(context);
		}
	}
	
	@Override
	public boolean canOrderTranscription(Context context)
	{
		boolean canOrder = false;
		TranscriptionState tState = getTranscriptionState(context);
		switch(tState)
		{
			case UNKNOWN:
			case NOT_REQUESTED:
			case MERGED_NOT_REQUESTED:
			case MERGED_NOT_COMPLETE:
				canOrder = !isOrderring(context);
				break;
			default:
				break;
		}
		return canOrder;
	}
	
	@Override
	public boolean orderTranscript(Context context)
	{
		// Needs a linked Call, because the order flag is stored on the Call-note link row, not on
		// the note.
		Call call = this.getCall(context);
		if(call == null) return false;
		
		ContentResolver resolver = context.getContentResolver();
		Uri callNotesUri = ContentUris.withAppendedId(CogiContract.Call.URI, call.getId()).buildUpon().appendPath("notes").build();
		
		ContentValues values = new ContentValues();
		values.put("shouldOrder", SHOULD_ORDER_VAL);
		long now = System.currentTimeMillis();
		// Both times are written before the link row is updated. They stay set even when the
		// update matches no rows and this returns false.
		setTranscriptRequestTimeUpdateDB(context, now);
		setTranscriptUploadedTimeUpdateDB(context, now);
		// Only the link row for this note is flagged, so other notes on the same Call are not
		// ordered.
		int count = resolver.update(callNotesUri, values, "noteId=?", new String[]{Integer.toString(this.getId())});
		
		return count > 0;
	}
	
	/* (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.data.Note#isTranscribing(android.content.Context)
	 */
	@Override
	public boolean isTranscribing(Context context)
	{
		boolean transcribing = false;
		TranscriptionState tState = getTranscriptionState(context);
		switch(tState)
		{
			case IN_PROGRESS:
			case MERGED_NOT_COMPLETE:
			case MERGED_NOT_REQUESTED:
				transcribing = true;
				break;
			default:
				transcribing = isOrderring(context);
				break;
		}
		
		return transcribing;
	}
	
	/**
	 * Determines whether the CallAudioNote is currently waiting to order transcription.
	 * @param context
	 * @return if it is waiting to order transcription.
	 */
	private boolean isOrderring(Context context)
	{
		boolean ordering = false;
		
		Uri.Builder builder = ContentUris.withAppendedId(CogiContract.Note.URI, getId()).buildUpon();
    	builder.appendPath("calls");
		
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(builder.build(), null, null, null, null);
		if(cursor != null)
			try
			{
				if(cursor.moveToFirst())
				{
					int shouldOrderColumnIndex = cursor.getColumnIndex("shouldOrder");
					if(!cursor.isNull(shouldOrderColumnIndex))
					{
						int shouldOrder = cursor.getInt(shouldOrderColumnIndex);
						if(shouldOrder == SHOULD_ORDER_VAL || shouldOrder == SHOULD_ORDER_IS_ORDERED)
							ordering = true;
					}
				}
			}
			finally
			{
				cursor.close();
			}
    	
    	return ordering;
	}

	/* (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.data.Note#getTranscriptionState(android.content.Context)
	 */
	@Override
	public TranscriptionState getTranscriptionState(Context context)
	{
		TranscriptionState tState = TranscriptionState.UNKNOWN;
		
		Uri.Builder builder = ContentUris.withAppendedId(CogiContract.Note.URI, getId()).buildUpon();
    	builder.appendPath("calls");
		
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(builder.build(), null, null, null, null);
		if(cursor != null)
			try
			{
				if(cursor.moveToFirst())
				{
					int transcriptStateColumnIndex = cursor.getColumnIndex("transcriptState");
					if(!cursor.isNull(transcriptStateColumnIndex))
					{
						String transcriptState = cursor.getString(transcriptStateColumnIndex);
						// The stored string must match a TranscriptionState constant name exactly,
						// or valueOf throws IllegalArgumentException.
						tState = TranscriptionState.valueOf(transcriptState);
					}
				}
			}
			finally
			{
				cursor.close();
			}
		
		return tState;
	}
    
    /* (non-Javadoc)
     * @see edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote#hasWaveform(android.content.Context)
     */
    @Override
    public boolean hasWaveform(Context context)
    {
    	boolean hasWaveform = false;
    	List<Attachment> audioAttachments = getAttachments(context, ATTACHMENT_PURPOSE_CALL_AUDIO);
    	if(audioAttachments.size() > 0)
    	{
    		List<Attachment> waveformAttachments = getAttachments(context, ATTACHMENT_PURPOSE_CALL_WAVEFORM_AVAILABLE);
    		if(waveformAttachments.size() > 0 && waveformAttachments.get(0).getContent() != null && waveformAttachments.get(0).getContent().length() > 0) hasWaveform = true;
    		else generateWaveforms(context);
    	}
    	else hasWaveform = super.hasWaveform(context);
    	return hasWaveform;
    }
    
    /* (non-Javadoc)
     * @see edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote#getWaveformAvailable(android.content.Context)
     */
    @Override
    public Bitmap getWaveformAvailable(Context context)
    {
    	Bitmap waveform = null;
    	// Call waveforms are used only when the call audio file actually exists on disk. Otherwise
    	// the plain audio waveforms of the superclass are used.
    	if(hasCallAudio(context)) waveform = getWaveform(context, ATTACHMENT_PURPOSE_CALL_WAVEFORM_AVAILABLE);
    	else waveform = super.getWaveformAvailable(context);
    	return waveform;
    }
    
    /* (non-Javadoc)
     * @see edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote#getWaveformPlayed(android.content.Context)
     */
    @Override
    public Bitmap getWaveformPlayed(Context context)
    {
    	Bitmap waveform = null;
    	if(hasCallAudio(context)) waveform = getWaveform(context, ATTACHMENT_PURPOSE_CALL_WAVEFORM_PLAYED);
    	else waveform = super.getWaveformPlayed(context);
    	return waveform;
    }
    
    /* (non-Javadoc)
     * @see edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote#getWaveformPlaying(android.content.Context)
     */
    @Override
    public Bitmap getWaveformPlaying(Context context)
    {
    	Bitmap waveform = null;
    	if(hasCallAudio(context)) waveform = getWaveform(context, ATTACHMENT_PURPOSE_CALL_WAVEFORM_PLAYING);
    	else waveform = super.getWaveformPlaying(context);
    	return waveform;
    }
	
	/**
	 * Saves the waveform available bitmap to disk so that we don't have to re-draw it every time the CallAudioNote is displayed.
	 * @param context
	 * @param waveformBitmap
	 * @return whether the bitmap was saved to disk.
	 * @throws IOException if the bitmap could not be saved to disk.
	 */
	public boolean saveCallWaveformAvailable(Context context, Bitmap waveformBitmap) throws IOException
	{
		return saveWaveform(context, waveformBitmap, ATTACHMENT_PURPOSE_CALL_WAVEFORM_AVAILABLE);
	}
	
    /**
     * Saves the waveform played bitmap to disk so that we don't have to re-draw it every time the CallAudioNote is displayed.
     * @param context
     * @param waveformBitmap
     * @return whether the bitmap was saved to disk.
     * @throws IOException if the bitmap could not be saved to disk.
     */
	public boolean saveCallWaveformPlayed(Context context, Bitmap waveformBitmap) throws IOException
	{
		return saveWaveform(context, waveformBitmap, ATTACHMENT_PURPOSE_CALL_WAVEFORM_PLAYED);
	}
	
    /**
     * Saves the waveform playing bitmap to disk so that we don't have to re-draw it every time the CallAudioNote is displayed.
     * @param context
     * @param waveformBitmap
     * @return whether the bitmap was saved to disk.
     * @throws IOException if the bitmap could not be saved to disk.
     */
	public boolean saveCallWaveformPlaying(Context context, Bitmap waveformBitmap) throws IOException
	{
		return saveWaveform(context, waveformBitmap, ATTACHMENT_PURPOSE_CALL_WAVEFORM_PLAYING);
	}
	
	/* (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote#getWaveformFileName(java.lang.String)
	 */
	@Override
	protected String getWaveformFileName(String attachmentPurpose)
	{
		String waveformFileName;
		if(ATTACHMENT_PURPOSE_CALL_WAVEFORM_AVAILABLE.equals(attachmentPurpose)) waveformFileName = "acwf_" + this.getId() + "_" + System.currentTimeMillis() + "_avl.png";
		else if(ATTACHMENT_PURPOSE_CALL_WAVEFORM_PLAYED.equals(attachmentPurpose)) waveformFileName = "acwf_" + this.getId() + "_" + System.currentTimeMillis() + "_pld.png";
		else if(ATTACHMENT_PURPOSE_CALL_WAVEFORM_PLAYING.equals(attachmentPurpose)) waveformFileName = "acwf_" + this.getId() + "_" + System.currentTimeMillis() + "_ply.png";
		else waveformFileName = super.getWaveformFileName(attachmentPurpose);
		return waveformFileName;
	}
    
	@Override
	public boolean hasAudio(Context context)
	{
		boolean hasAudio;
        List<Attachment> audioAttachments = getAttachments(context, ATTACHMENT_PURPOSE_CALL_AUDIO);
        if(audioAttachments.size() > 0)
        {
        	hasAudio = false;
	    	Attachment attachment = audioAttachments.get(0);
	    	if(attachment != null && attachment.getContent() != null && !attachment.getContent().isEmpty())
	    	{
	            File file = getAudio(context, audioAttachments.get(0));
	            if(file != null && file.exists()) hasAudio = true;
	            
	            // When the content is set but the file is gone, this returns false without falling
	            // back to the superclass audio.
	            if(!hasAudio)
	    		{
	    			if(Log.isLoggable("CogiNote", Log.WARN))  Log.w("CogiNote", "CallAudioNote, " + getId() + ", has an audio attachment with content, but no file.");
	    			sliceAudio(context);
	    		}
	    	}
	    	else
	    	{
	    		// An attachment with empty content is treated like no attachment: slicing starts
	    		// and the superclass decides.
	    		if(Log.isLoggable("CogiNote", Log.WARN))  Log.w("CogiNote", "CallAudioNote, " + getId() + ", has an audio attachment, but it has no content.");
	    		sliceAudio(context);
	    		hasAudio = super.hasAudio(context);
	    	}
        }
        else
    	{
    		sliceAudio(context);
    		hasAudio = super.hasAudio(context);
    	}
        return hasAudio;
	}
	
	@Override
	public boolean isAudioOnSdCard(Context context)
	{
        List<Attachment> audioAttachments = getAttachments(context, ATTACHMENT_PURPOSE_CALL_AUDIO);
        boolean isOnSd = false;
        if(audioAttachments.size() > 0)
    	{
    		String content = audioAttachments.get(0).getContent();
    		if(content != null) isOnSd = isAudioFileOnSdCard(context, Uri.parse(content));
    	}
        else isOnSd = super.isAudioOnSdCard(context);
    	return isOnSd;
	}
	
	/**
	 * Checks to see whether or not the CallAudioNote has a valid call audio.
	 * @param context
	 * @return whether or not it has a valid call audio or not.
	 */
	private boolean hasCallAudio(Context context)
	{
		boolean hasCallAudio = false;
		
		List<Attachment> attachments = getAttachments(context, ATTACHMENT_PURPOSE_CALL_AUDIO);
		if(attachments.size() > 0)
		{
			Attachment attachment = attachments.get(0);
			if(attachment != null && attachment.getContent() != null && !attachment.getContent().isEmpty())
			{
	            File file = getAudio(context, attachments.get(0));
	            if(file != null && file.exists()) hasCallAudio = true;
			}
		}
		
		return hasCallAudio;
	}
	
	@Override
	public Attachment getCompressedAudioAttachment(Context context)
	{
		Attachment attachment = null;
    	if(context != null)
    	{
	        List<Attachment> audioAttachments = getAttachments(context, ATTACHMENT_PURPOSE_CALL_AUDIO);
	        if(audioAttachments.size() > 0)
	        {
	    		attachment = audioAttachments.get(0);
	    	}
    	}
		return attachment;
	}
	
	/* (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote#createCompressedAudioAttachmentFromCloud(android.content.Context, java.lang.String)
	 */
	@Override
	public Attachment createCompressedAudioAttachmentFromCloud(Context context, String backendId)
	{
		// The attachment is inserted at once with the backend id as its content, marked as having
		// changes on the backend.
		Attachment attachment = new Attachment(getId(), ATTACHMENT_PURPOSE_CALL_AUDIO, backendId, Attachment.SyncState.HAS_CHANGES_ON_BACKEND);
		attachment.insert(context);
		return attachment;
	}
	
	@Override
	public boolean hasCompressedAudio(Context context)
	{
		return true;
	}
	
	@Override
	public Uri getAudioUri(Context context)
	{
		Uri audioUri = null;
		
        List<Attachment> audioAttachments = getAttachments(context, ATTACHMENT_PURPOSE_CALL_AUDIO);
    	if(audioAttachments.size() > 0 && audioAttachments.get(0).getContent() != null)
    	{
    		audioUri = Uri.parse(audioAttachments.get(0).getContent());
    		if(audioUri.getScheme() == null)
    		{
    			audioUri = Uri.fromFile(new File(audioAttachments.get(0).getContent()));
    		}
    	}
    	else audioUri = super.getAudioUri(context);
    	return audioUri;
	}
	
	/**
	 * Gets the CallAudioNote's call audio file if is has one.
	 * @param context
	 * @return the audio file or null if there's no call audio.
	 */
	public File getCallAudio(Context context)
	{
		File file = null;
		List<Attachment> attachments = getAttachments(context, ATTACHMENT_PURPOSE_CALL_AUDIO);
		if(attachments.size() > 0) file = getAudio(context, attachments.get(0));
		return file;
	}
	
	/**
	 * Gets the audio file referred to by an audio attachment.
	 * @param context
	 * @param attachment
	 * @return the audio file or null if the audio attachment doesn't have audio associated with it.
	 */
	private File getAudio(Context context, Attachment attachment)
	{
		if(attachment.getContent() == null) return null;
		return getFileFromUri(context, Uri.parse(attachment.getContent()));
	}
	
	/**
	 * Sets the call audio for this CallAudioNote.
	 * @param context
	 * @param callAudio the call audio.
	 * @param duration the duration of the call.
	 */
	public void setCallAudio(Context context, File callAudio, int duration)
	{
		// Old call audio goes first, but callAudio itself is spared in case it is already
		// attached. All old attachment records are removed either way.
		deleteCallAudio(context, callAudio);
		Uri audioUri = getContentUriFromAudioFile(context, callAudio);
		Attachment audioAttachment = addAttachment(context, 0, ATTACHMENT_PURPOSE_CALL_AUDIO);
		audioAttachment.setContent(audioUri.toString());
		audioAttachment.update(context);
		
		this.setDuration(duration);
		// Saving the note also relinks it to its cached Call through update().
		this.update(context);
	}
	
	/**
	 * Gets a new call audio<code>File</code> that can be used to store some call audio.
	 * @param context
	 * @return the new file.
	 */
	public File getNewCallAudioFile(Context context)
	{
		// The "call_" prefix separates call audio files from other audio in the same directory.
		return new File(getNewAudioFileDir(context), AUDIO_FILE_PREFIX + getFileName(FileType.MP3));
	}
	
	/**
	 * Slices the call audio to obtain the audio for this note.
	 */
	private void sliceAudio(Context context)
	{
		Call myCall = getCall(context);
		// Without a Call, slicing is simply skipped, and later audio checks will retry it.
		if(myCall != null) myCall.sliceAudio(context);
		else if(Log.isLoggable("CogiNote", Log.DEBUG)) Log.d("CogiNote", "CallAudioNote, " + getId() + ", has call which doesn't have call audio pulled yet, so we won't start slicing data yet.");
	}
	
	/**
	 * Checks run in a fixed order: compressed audio, then the waveform vector, then the transcript
	 * if there is one. The first part not DONE decides the result.
	 */
	@Override
	Session.TotalSyncState getTotalSyncState(Context context)
	{
		Session.TotalSyncState totalState;
		
		Attachment compressedAudioAttachment = getCompressedAudioAttachment(context);
		// With no compressed audio attachment yet, the Call's sync state decides. Any Call state
		// not listed below falls through to the waveform check as though the audio were done.
		if(compressedAudioAttachment == null)
		{
			Call call = getCall(context);
			// A note whose Call cannot be found can never finish syncing, so this is reported as
			// ERROR, not IN_PROGRESS.
			if(call == null) return Session.TotalSyncState.ERROR;
			switch(call.getSyncState())
			{
				case CAPTURING:
				case UNSYNCD:
				case PUSHED:
				case PULLED:
				case HAS_HIGHLIGHT_DATA:
					return Session.TotalSyncState.IN_PROGRESS;
				case UNSYNCABLE:
					return Session.TotalSyncState.ERROR;
			}
		}
		else
		{
			totalState = compressedAudioAttachment.getSyncState().toTotalSyncState();
			if(totalState != Session.TotalSyncState.DONE) return totalState;
		}
		
		Attachment waveformVectorAttachment = getWaveformVectorAttachment(context);
		// A missing waveform vector attachment counts as not yet synced, not as an error.
		if(waveformVectorAttachment == null) return Session.TotalSyncState.IN_PROGRESS;
		else
		{
			totalState = waveformVectorAttachment.getSyncState().toTotalSyncState();
			if(totalState != Session.TotalSyncState.DONE) return totalState;
		}
		
		// A transcript is only checked when the note has one, so notes never transcribed can still
		// reach DONE.
		if(hasTranscript(context))
		{
			Attachment transcriptAttachment = getTranscriptAttachment(context);
			if(transcriptAttachment == null) return Session.TotalSyncState.IN_PROGRESS;
			else
			{
				totalState = transcriptAttachment.getSyncState().toTotalSyncState();
				if(totalState != Session.TotalSyncState.DONE) return totalState;
			}
		}
		return Session.TotalSyncState.DONE;
	}
}

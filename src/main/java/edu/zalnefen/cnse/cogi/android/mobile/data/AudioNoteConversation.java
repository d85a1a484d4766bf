/*
 * Maps audio-note conversation rows, and the audio chunk rows under each conversation, between a
 * content provider and in-memory objects. Static factories either insert a row and wrap the id the
 * provider returns, or query by id, by note, or by account plus state, building each object
 * through parse. Setters change only the in-memory copy; nothing reaches storage until update is
 * called, which writes every column back by _id. Chunks are addressed under the conversation's URI
 * with its id and "chunk" appended, and carry their own two-value status separate from the
 * conversation's. Both status enums and the transcription state are stored as constant names and
 * read back with valueOf.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioNoteConversation {
	/**
	 * 86,400,000 ms. getResyncableDuration subtracts it from the current time, so only
	 * UNSYNCABLE_DURATION rows whose lastSync is older than that are picked up again.
	 */
	public static final long DURATION_TIMEOUT = 24*60*60*1000L; //one day
	
	/**
	 * Stored in the syncState column as the constant's name and read back with valueOf, so
	 * renaming a constant makes rows stored under the old name fail to parse.
	 */
	public static enum SyncStatus { DEFAULT, CHUNKED, HAS_CONVERSATION, UPLOADED, CONVERSATION_COMPLETED, HAS_DURATION, HAS_HIGHLIGHT, HAS_HIGHLIGHT_ID, NO_AUDIO_FILE, UNSYNCABLE_DURATION }
	
	/**
	 * One stored audio file belonging to a conversation. Every provider call it makes targets the
	 * URI formed from the conversation URI, the conversation id and the path segment "chunk".
	 */
	public static class Chunk {
		public static final String DIR = "chunks";
		/**
		 * isRawChunk treats any path containing this marker as a raw chunk, e.g. "rec.chunk.3".
		 */
		public static final String PRE_EXTENSION = ".chunk.";
		
		/**
		 * Inside Chunk, the name SyncStatus resolves to the nested two-value enum, not the
		 * conversation's enum. The new row id is parsed from the returned URI; a null URI gives
		 * null.
		 */
		public static Chunk insert(ContentResolver resolver, long audioNoteConversationId, int chunkNumber, String audioFile, SyncStatus syncStatus) {
			ContentValues values = new ContentValues();
			values.put("audioNoteConvId", audioNoteConversationId);
			values.put("chunkNumber", chunkNumber);
			values.put("audioFile", audioFile);
			values.put("syncState", syncStatus.toString());
			Uri uri = resolver.insert(ContentUris.withAppendedId(CogiContract.AudioNoteConversation.URI, audioNoteConversationId).buildUpon().appendPath("chunk").build(), values);
			if(uri != null)
				return new Chunk(ContentUris.parseId(uri), audioNoteConversationId, chunkNumber, audioFile, syncStatus);

			return null;
		}
		
		public static List<Chunk> getByAudioNoteConversation(Context context, long audioNoteConversationId) {
			return getByAudioNoteConversation(context, audioNoteConversationId, null);
		}
		
		/**
		 * A null syncStatus returns every chunk of the conversation; otherwise only chunks in that
		 * state. A null context gives an empty list. No sort order is passed, so rows come in the
		 * provider's default order rather than by chunkNumber.
		 */
		public static List<Chunk> getByAudioNoteConversation(Context context, long audioNoteConversationId, SyncStatus syncStatus) {
			List<Chunk> chunks = new ArrayList<Chunk>();
			if(context != null) {
				ContentResolver resolver = context.getContentResolver();
				
				String selection;
				String[] selectionArgs;
				
				// The conversation id is matched both in the URI and in the selection.
				if(syncStatus != null) {
					selection = "audioNoteConvId=?" +
								" AND syncState=?";
					selectionArgs = new String[] { Long.toString(audioNoteConversationId), syncStatus.toString() };
				} else {
					selection = "audioNoteConvId=?";
					selectionArgs = new String[] { Long.toString(audioNoteConversationId) };
				}
				
				Cursor cursor = resolver.query(ContentUris.withAppendedId(CogiContract.AudioNoteConversation.URI, audioNoteConversationId).buildUpon().appendPath("chunk").build(), null, selection, selectionArgs, null);
				
				if(cursor != null) {
					try {
						// The cursor is closed in finally even when parse throws partway through
						// the rows.
						while(cursor.moveToNext())
							chunks.add(parse(cursor));
					} finally {
						cursor.close();
					}
				}
			}
			
			return chunks;
		}
		
		/**
		 * Columns are looked up by name, so the projection must include all five. A syncState
		 * value that names no Chunk.SyncStatus constant makes valueOf throw
		 * IllegalArgumentException.
		 */
		private static Chunk parse(Cursor cursor) {
			return new Chunk(
					cursor.getLong(cursor.getColumnIndex("_id")),
					cursor.getLong(cursor.getColumnIndex("audioNoteConvId")),
					cursor.getInt(cursor.getColumnIndex("chunkNumber")),
					cursor.getString(cursor.getColumnIndex("audioFile")),
					SyncStatus.valueOf(cursor.getString(cursor.getColumnIndex("syncState"))));
		}
		
		private long id;
		private long audioNoteConversationId;
		private int chunkNumber;
		private String audioFile;
		private SyncStatus syncStatus;
		
		private Chunk(long id, long audioNoteConversationId, int chunkNumber, String audioFile, SyncStatus syncStatus) {
			this.id = id;
			this.audioNoteConversationId = audioNoteConversationId;
			this.chunkNumber = chunkNumber;
			this.audioFile = audioFile;
			this.syncStatus = syncStatus;
		}
		
		/**
		 * Rewrites all four columns of the row matching this chunk's id and reports true when at
		 * least one row changed; a null context gives false without touching storage.
		 */
		public boolean update(Context context) {
			if(context != null) {
				ContentResolver resolver = context.getContentResolver();
				ContentValues values = new ContentValues();
				values.put("audioNoteConvId", audioNoteConversationId);
				values.put("chunkNumber", chunkNumber);
				values.put("audioFile", audioFile);
				values.put("syncState", syncStatus.toString());
				return resolver.update(ContentUris.withAppendedId(CogiContract.AudioNoteConversation.URI, audioNoteConversationId).buildUpon().appendPath("chunk").build(), values, "_id=?", new String[] { Long.toString(id) }) > 0;
			}
			return false;
		}
		
		/**
		 * Returns true only when the file is gone and the row was deleted. An empty or null
		 * audioFile leaves fileDeleted false, so the result is false even though the row is still
		 * removed.
		 */
		public boolean delete(Context context) {
			boolean fileDeleted = false;
			if(!TextUtils.isEmpty(audioFile)) {
				File file = new File(audioFile);
				// A file that no longer exists counts as deleted, so calling delete twice does not
				// fail on the file side.
				if(!file.exists() || file.delete())
					fileDeleted = true;
			}
			
			if(context != null) {
				// the database row is removed even when the file could not be deleted
				int deleted = context.getContentResolver().delete(ContentUris.withAppendedId(CogiContract.AudioNoteConversation.URI, audioNoteConversationId).buildUpon().appendPath("chunk").build(), "_id=?", new String[] { Long.toString(id) });
				if(fileDeleted && deleted > 0)
					return true;
			}
			
			return false;
		}
		
		public long getId() {
			return id;
		}
		
		public int getChunkNumber() {
			return chunkNumber;
		}
		
		public File getFile() {
			return new File(audioFile);
		}
		
		public boolean isRawChunk() {
			return audioFile.contains(PRE_EXTENSION);
		}
		
		public String getMimeType() {
			// Takes the text after the last dot, lowercased: "a.chunk.WAV" gives "wav" and
			// "audio/wav". With no dot, lastIndexOf returns -1, so the whole name is compared. Any
			// other extension gives null.
			String extension = audioFile.substring(audioFile.lastIndexOf('.') + 1).toLowerCase();
			if("wav".equals(extension))
				return "audio/wav";
			if("mp3".equals(extension))
				return "audio/mpeg";
			if("aac".equals(extension))
				return "audio/x-aac";
			if("amr".equals(extension))
				return "audio/amr";
			return null;
		}
		
		/**
		 * Declared inside Chunk, this enum shadows the conversation-level SyncStatus for all code
		 * within Chunk, including insert and parse.
		 */
		public static enum SyncStatus { DEFAULT, UPLOADED }
		
		public SyncStatus getSyncStatus() {
			return syncStatus;
		}
		
		public void setSyncStatus(SyncStatus status) {
			syncStatus = status;
		}
	}
	
	/**
	 * New rows start in DEFAULT with transcription state UNKNOWN and shouldOrder 1, and the
	 * returned object mirrors those values with no conversation id, no highlight id and zero
	 * duration and times.
	 */
	public static AudioNoteConversation insert(Context context, long audioNoteId) {
		if(context != null) {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("audioNoteId", audioNoteId);
			values.put("syncState", SyncStatus.DEFAULT.toString());
			values.put("transcriptionState", TranscriptionState.UNKNOWN.toString());
			values.put("shouldOrder", 1);
			Uri uri = resolver.insert(CogiContract.AudioNoteConversation.URI, values);
			if(uri != null) {
				long id = ContentUris.parseId(uri);
				// A negative id from parseId is treated as a failed insert, so null is returned.
				if(id >= 0)
					return new AudioNoteConversation(id, audioNoteId, null, null, SyncStatus.DEFAULT, TranscriptionState.UNKNOWN, true, 0, 0, 0);
			}
		}
		return null;
	}
	
	/**
	 * Returns null when the context is null or no row exists for the id; only the first row of the
	 * cursor is used.
	 */
	public static AudioNoteConversation get(Context context, long id) {
		AudioNoteConversation conversation = null;
		if(context != null) {
			Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(CogiContract.AudioNoteConversation.URI, id), null, null, null, null);
			if(cursor != null) {
				try {
					if(cursor.moveToFirst())
						conversation = parse(cursor);
				} finally {
					cursor.close();
				}
			}
		}
		return conversation;
	}
	
	/**
	 * Unlike get, this dereferences context without a null check. It returns every conversation
	 * for the note, and an empty list if there are none.
	 */
	public static List<AudioNoteConversation> getForNote(Context context, long audioNoteId) {
		ArrayList<AudioNoteConversation> conversations = new ArrayList<AudioNoteConversation>(1);
		Cursor cursor = context.getContentResolver().query(CogiContract.AudioNoteConversation.URI, null, "audioNoteId=?", new String[] { Long.toString(audioNoteId) }, null);
		if(cursor != null) {
			try {
				while(cursor.moveToNext())
					conversations.add(parse(cursor));
			} finally {
				cursor.close();
			}
		}
		return conversations;
	}
	
	/**
	 * The username query parameter on the URI carries the account name to the provider. Example:
	 * at now = 100,000,000 ms the cutoff is 13,600,000, so only UNSYNCABLE_DURATION rows with
	 * lastSync below that are returned.
	 */
	public static List<AudioNoteConversation> getResyncableDuration(ContentResolver resolver, Account account) {
		List<AudioNoteConversation> conversations = new ArrayList<AudioNoteConversation>();
		Cursor cursor = resolver.query(
				CogiContract.AudioNoteConversation.URI.buildUpon().appendQueryParameter("username", account.name).build(),
				null,
				"audio_note_conversation.syncState=?" +
				" AND audio_note_conversation.lastSync<?",
				new String[] { SyncStatus.UNSYNCABLE_DURATION.toString(), Long.toString((System.currentTimeMillis()-DURATION_TIMEOUT)) },null);
		if(cursor != null) {
			try {
				while(cursor.moveToNext())
					conversations.add(parse(cursor));
			} finally {
				cursor.close();
			}
		}
		return conversations;
	}
	
	/**
	 * Same account scoping as above, filtered on one exact sync state; syncStatus must be
	 * non-null.
	 */
	public static List<AudioNoteConversation> getForAccount(ContentResolver resolver, Account account, SyncStatus syncStatus) {
		List<AudioNoteConversation> conversations = new ArrayList<AudioNoteConversation>();
		Cursor cursor = resolver.query(
				CogiContract.AudioNoteConversation.URI.buildUpon().appendQueryParameter("username", account.name).build(),
				null,
				"audio_note_conversation.syncState=?",
				new String[] { syncStatus.toString() },
				null);
		if(cursor != null) {
			try {
				while(cursor.moveToNext())
					conversations.add(parse(cursor));
			} finally {
				cursor.close();
			}
		}
		return conversations;
	}
	
	/**
	 * Selects conversations in HAS_HIGHLIGHT_ID whose transcription state is null or any of five
	 * not-yet-finished states, including IN_PROGRESS and MERGED_NOT_COMPLETE.
	 */
	public static List<AudioNoteConversation> getExpectingTranscriptionForAccount(ContentResolver resolver, Account account) {
		List<AudioNoteConversation> conversations = new ArrayList<AudioNoteConversation>();
		Cursor cursor = resolver.query(
				CogiContract.AudioNoteConversation.URI.buildUpon().appendQueryParameter("username", account.name).build(),
				null,
				"audio_note_conversation.syncState=? AND " +
				"(audio_note_conversation.transcriptionState IS NULL OR " +
				"audio_note_conversation.transcriptionState=? OR " +
				"audio_note_conversation.transcriptionState=? OR " +
				"audio_note_conversation.transcriptionState=? OR " +
				"audio_note_conversation.transcriptionState=? OR " +
				"audio_note_conversation.transcriptionState=?)",
				new String[] {
					SyncStatus.HAS_HIGHLIGHT_ID.toString(),
					TranscriptionState.UNKNOWN.toString(),
					TranscriptionState.NOT_REQUESTED.toString(),
					TranscriptionState.MERGED_NOT_REQUESTED.toString(),
					TranscriptionState.MERGED_NOT_COMPLETE.toString(),
					TranscriptionState.IN_PROGRESS.toString() },
				null);
		if(cursor != null) {
			try {
				while(cursor.moveToNext())
					conversations.add(parse(cursor));
			} finally {
				cursor.close();
			}
		}
		return conversations;
	}
	
	/**
	 * A narrower form of the previous query: only the three states before a request is made, and
	 * only rows with shouldOrder stored as 1, so rows already IN_PROGRESS or MERGED_NOT_COMPLETE
	 * are excluded.
	 */
	public static List<AudioNoteConversation> getShouldOrderTranscriptForAccount(ContentResolver resolver, Account account) {
		List<AudioNoteConversation> conversations = new ArrayList<AudioNoteConversation>();
		Cursor cursor = resolver.query(
				CogiContract.AudioNoteConversation.URI.buildUpon().appendQueryParameter("username", account.name).build(),
				null,
				"audio_note_conversation.syncState=? AND " +
				"(audio_note_conversation.transcriptionState IS NULL OR " +
				"audio_note_conversation.transcriptionState=? OR " +
				"audio_note_conversation.transcriptionState=? OR " +
				"audio_note_conversation.transcriptionState=?) AND " +
				"audio_note_conversation.shouldOrder=?",
				new String[] {
					SyncStatus.HAS_HIGHLIGHT_ID.toString(),
					TranscriptionState.UNKNOWN.toString(),
					TranscriptionState.NOT_REQUESTED.toString(),
					TranscriptionState.MERGED_NOT_REQUESTED.toString(),
					Integer.toString(1) },
				null);
		if(cursor != null) {
			try {
				while(cursor.moveToNext())
					conversations.add(parse(cursor));
			} finally {
				cursor.close();
			}
		}
		return conversations;
	}
	
	/**
	 * shouldOrder becomes true only when the stored integer equals exactly 1. The lastSync column
	 * feeds lastSyncTime. Both enum columns go through valueOf, so each must hold a constant's
	 * exact name.
	 */
	private static AudioNoteConversation parse(Cursor cursor) {
		return new AudioNoteConversation(
				cursor.getLong(cursor.getColumnIndex("_id")),
				cursor.getLong(cursor.getColumnIndex("audioNoteId")), 
				cursor.getString(cursor.getColumnIndex("conversationId")),
				cursor.getString(cursor.getColumnIndex("highlightId")),
				SyncStatus.valueOf(cursor.getString(cursor.getColumnIndex("syncState"))),
				TranscriptionState.valueOf(cursor.getString(cursor.getColumnIndex("transcriptionState"))),
				cursor.getInt(cursor.getColumnIndex("shouldOrder"))==1,
				cursor.getInt(cursor.getColumnIndex("recordedDuration")),
				cursor.getLong(cursor.getColumnIndex("lastSync")),
				cursor.getLong(cursor.getColumnIndex("lastSyncStateTime")));
	}
	
	private long id;
	private long audioNoteId;
	private String conversationId;
	private String highlightId;
	private SyncStatus syncStatus;
	private TranscriptionState transcriptionState;
	private boolean shouldOrderTranscript;
	private int recordedDuration;
	private long lastSyncTime;
	private long lastSyncStateTime;
	
	
	/**
	 * Private, so instances come only from insert or parse and always carry a row id.
	 */
	private AudioNoteConversation(long id, long audioNoteId, String conversationId, String highlightId, SyncStatus syncStatus, TranscriptionState transcriptionState, boolean shouldOrderTranscript, int recordedDuration, long lastSync, long lastSyncStateTime) {
		this.id = id;
		this.audioNoteId = audioNoteId;
		this.conversationId = conversationId;
		this.highlightId = highlightId;
		this.syncStatus = syncStatus;
		this.transcriptionState = transcriptionState;
		this.shouldOrderTranscript = shouldOrderTranscript;
		this.recordedDuration = recordedDuration;
		this.lastSyncTime = lastSync;
		this.lastSyncStateTime = lastSyncStateTime;
	}
	
	public SyncStatus getSyncStatus() {
		return syncStatus;
	}
	
	public TranscriptionState getTranscriptionState() {
		return transcriptionState;
	}
	
	public void setTranscriptionState(TranscriptionState state) {
		transcriptionState = state;
	}
	
	public boolean shouldOrderTranscript() {
		return shouldOrderTranscript;
	}
	
	public void setShouldOrderTranscript(boolean shouldOrderTranscript) {
		this.shouldOrderTranscript = shouldOrderTranscript;
	}
	
	public long getId() {
		return id;
	}
	
	public long getAudioNoteId() {
		return audioNoteId;
	}
	
	/**
	 * Sets lastSyncTime with the new status but leaves lastSyncStateTime unchanged; that one has
	 * its own setter.
	 */
	public void setSyncStatus(SyncStatus syncStatus, long syncTime) {
		this.syncStatus = syncStatus;
		setLastSyncTime(syncTime);
	}
	
	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}
	
	public String getConversationId() {
		return conversationId;
	}
	
	public int getRecordedDuration() {
		return recordedDuration;
	}
	
	public void setRecordedDuration(int seconds) {
		recordedDuration = seconds;
	}
	
	public void setHighlightId(String highlightId) {
		this.highlightId = highlightId;
	}
	
	public String getHighlightId() {
		return highlightId;
	}
	
	public long getLastSyncTime() {
		return lastSyncTime;
	}
	
	public void setLastSyncTime(long time) {
		lastSyncTime = time;
	}
	
	public long getLastSyncStateTime() {
		return lastSyncStateTime;
	}
	
	public void setLastSyncStateTime(long time) {
		lastSyncStateTime = time;
	}
	
	/**
	 * Overwrites every stored column with the current field values and returns the number of rows
	 * matched by _id, or 0 for a null context. Setter changes made before this call are lost if it
	 * is skipped.
	 */
	public int update(Context context) {
		if(context != null) {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("audioNoteId", audioNoteId);
			values.put("conversationId", conversationId);
			values.put("highlightId", highlightId);
			values.put("syncState", syncStatus.toString());
			values.put("transcriptionState", transcriptionState.toString());
			// Written as a boolean here, while insert writes the integer 1; parse reads the column
			// as an int and treats only 1 as true.
			values.put("shouldOrder", shouldOrderTranscript);
			values.put("recordedDuration", recordedDuration);
			values.put("lastSync", lastSyncTime);
			values.put("lastSyncStateTime", lastSyncStateTime);

			return resolver.update(CogiContract.AudioNoteConversation.URI, values, "_id=?", new String[] { Long.toString(id) });
		}
		return 0;
	}
	
	
	/**
	 * Loads the owning note through AudioNote.get, with the note id narrowed to int, and stores
	 * the current time on it through the note's own update method.
	 */
	public void updateTranscriptUploadedTime(Context context){
		AudioNote audioNote = (AudioNote) AudioNote.get(context, (int)getAudioNoteId());
		audioNote.setTranscriptUploadedTimeUpdateDB(context, System.currentTimeMillis());
	}
	
	/**
	 * Reads the time from a freshly loaded note rather than from any field of this object.
	 */
	public long getTranscriptUploadedTime(Context context){
		AudioNote audioNote = (AudioNote) AudioNote.get(context, (int)getAudioNoteId());
		return audioNote.getTranscriptUploadedTime();
	}
	
	/**
	 * Delegates to Chunk with this conversation's id, so the conversation must already have a
	 * stored row.
	 */
	public List<Chunk> getChunks(Context context) {
		return Chunk.getByAudioNoteConversation(context, id);
	}
	
	public List<Chunk> getChunks(Context context, Chunk.SyncStatus status) {
		return Chunk.getByAudioNoteConversation(context, id, status);
	}

	@Override
	public String toString() {
		return "AudioNoteConversation [id=" + id + ", audioNoteId="
				+ audioNoteId + ", conversationId=" + conversationId
				+ ", highlightId=" + highlightId + ", syncStatus=" + syncStatus
				+ ", transcriptionState=" + transcriptionState
				+ ", shouldOrderTranscript=" + shouldOrderTranscript
				+ ", recordedDuration=" + recordedDuration + "]";
	}
}

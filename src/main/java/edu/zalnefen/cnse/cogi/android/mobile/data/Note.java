/*
 * Maps a note to a single row behind CogiContract.Note.URI, and can rebuild it from a cursor or a
 * Parcel. The stored type name picks which subclass is built, such as AudioNote, ImageNote or
 * TextNote. Setters change only the in-memory fields; update, updateUri and the UpdateDB setters
 * write them back, keyed by _id. Most writes then mark every linked session as changed, using the
 * noteId rows in NOTE_IN_SESSION. Attachments are read and removed by noteId. Listeners reach a
 * row through one lazily created ContentObserver per instance. getTranscriptHoursRemaining turns
 * the request and upload times into an hour countdown.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Base note record and, through CREATOR and parse, the factory for its typed subclasses. The base
 * versions of the share, media, sync and attachment hooks return empty or default values.
 */
public class Note implements Event, Parcelable {
	public static final String LOG_TAG = "CogiNote";

	public static final int UNKNOWN_NOTE_ID = -1;
	/**
	 * Each constant is stored by its name() in the type column and in parcels, and read back with
	 * valueOf. Renaming or removing a constant makes rows or parcels that still hold the old name
	 * throw IllegalArgumentException when read.
	 */
	public enum Type {
		TEXT,
		AUDIO,
		CALL_AUDIO,
		IMAGE,
		VIDEO
	};
	/**
	 * Stored by name in the syncState column and in parcels, the same way as Type; UNSYNCD is its
	 * only value.
	 */
	public enum SyncState {
		UNSYNCD
	};

	/**
	 * Returned from describeContents.
	 */
	private static final int SERIALIZATION_VERSION = 2;

	static final String MEDIA_SUB_DIR = "Cogi";
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so adding a field means
	 * changing both methods in step. TEXT and VIDEO come back as a plain Note here, while parse
	 * builds a TextNote for TEXT.
	 */
	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		public Note createFromParcel(Parcel p) {
			int id = p.readInt();
			String title = p.readString();
			long startTime = p.readLong();
			long updateTime = p.readLong();
			long transcriptRequestTime = p.readLong();
			long transcriptUploadedTime = p.readLong();
			int duration = p.readInt();
			Type type = Type.valueOf(p.readString());
			String uri = p.readString();
			String content = p.readString();
			SyncState syncState = SyncState.valueOf(p.readString());
			String uuid = p.readString();
			// Booleans travel as ints, 1 for true and 0 for false, to match writeToParcel.
			boolean isGap = (p.readInt() != 0);
			boolean isAudioless = (p.readInt() != 0);
			
			// The CallAudioNote constructor takes no gap or audioless flags, and the ImageNote one
			// takes no transcript times or duration. For those types, the values read above are
			// dropped.
			switch (type) {
			case AUDIO:
				return new AudioNote(id, title, startTime, updateTime, transcriptRequestTime, transcriptUploadedTime, duration, uri, content, syncState, uuid, isGap, isAudioless);
			case CALL_AUDIO:
				return new CallAudioNote(id, title, startTime, updateTime, transcriptRequestTime, transcriptUploadedTime, duration, uri, content, syncState, uuid);
			case IMAGE:
				return new ImageNote(id, title, startTime, updateTime, uri, content, syncState, uuid);
			default:
				return new Note(id, title, startTime, updateTime, transcriptRequestTime, transcriptUploadedTime, duration, type, uri, content, syncState, uuid, isGap, isAudioless);
			}
		}
		
		public Note[] newArray(int size) {
			return new Note[size];
		}
	};

	// Transcripts are expected to arrive in 24 hours.
	private static final long TRANSCRIPT_EXPECTATION_HOURS = 24L * 60L * 60L * 1000L;
	// Extra time (2 hours) allowed for the backend to process uploaded transcripts.
	private static final long BACKEND_TRANSCRIPT_PROCESSING_ALLOWANCE = 2L * 60L * 60L * 1000L;

	/**
	 * Created on the first registerObserver or unregisterObserver call and shared by every
	 * Observer added to this instance, not to the row.
	 */
	private transient InternalObserver observer;
	private int id;
	private String title;
	private long startTime;
	private long updateTime;
	private long transcriptRequestTime;
	private long transcriptUploadedTime;
	private int duration;
	private Type type;
	private String uri;
	private String content;
	private SyncState syncState;
	private String uuid;
	private boolean isGap;
	private boolean isAudioless;

	/**
	 * Builds a new note with both start and update time set to eventTime, zero transcript times
	 * and duration, null content, UNSYNCD state and a fresh random UUID. The gap and audioless
	 * flags keep Java's default of false.
	 */
	public Note(int id, String title, long eventTime, Type type, String uri) {
		this.id = id;
		this.title = title;
		startTime = eventTime;
		updateTime = eventTime;
		transcriptRequestTime = 0;
		transcriptUploadedTime = 0;
		duration = 0;
		this.type = type;
		this.uri = uri;
		content = null;
		syncState = SyncState.UNSYNCD;
		uuid = UUID.randomUUID().toString();
	}

	/**
	 * Sets only id 0, an empty title, the type, UNSYNCD and the given uuid. Times and duration
	 * stay 0, and uri and content stay null.
	 */
	public Note(String uuid, Type type) {
		this.id = 0;
		this.title = "";
		this.type = type;
		this.syncState = SyncState.UNSYNCD;
		this.uuid = uuid;
	}

	/**
	 * Full field-by-field constructor, used by CREATOR and by parse for types with no dedicated
	 * subclass.
	 */
	public Note(int id, String title, long startTime, long updateTime, long transcriptRequestTime,
			long transcriptUploadedTime, int duration, Type type, String uri, String content, SyncState syncState,
			String uuid, boolean isGap, boolean isAudioless) {
		this.id = id;
		this.title = title;
		this.startTime = startTime;
		this.updateTime = updateTime;
		this.duration = duration;
		this.transcriptRequestTime = transcriptRequestTime;
		this.transcriptUploadedTime = transcriptUploadedTime;
		this.type = type;
		this.uri = uri;
		this.content = content;
		this.syncState = syncState;
		this.uuid = uuid;
		this.isGap = isGap;
		this.isAudioless = isAudioless;
	}

	/**
	 * Overwrites every field except id and syncState. This lets refresh reload a row into this
	 * instance while keeping its identity and any registered observer.
	 */
	private void copyFrom(Note note) {
		title = note.title;
		startTime = note.startTime;
		updateTime = note.updateTime;
		transcriptRequestTime = note.transcriptRequestTime;
		transcriptUploadedTime = note.transcriptUploadedTime;
		duration = note.duration;
		type = note.type;
		uri = note.uri;
		content = note.content;
		uuid = note.uuid;
		isGap = note.isGap;
		isAudioless = note.isAudioless;
	}

	public Event.Type getEventType() {
		return Event.Type.NOTE;
	}

	/**
	 * The event timeline places a note at its start time.
	 */
	public long getEventTime() {
		return getStartTime();
	}

	public String getEventTitle(Context context) {
		return getTitle();
	}

	void setId(int val) {
		id = val;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String val) {
		title = val;
	}

	/**
	 * Builds a title from a per-type label and a running number. IMAGE counts from 0 and all other
	 * types count from 1, and each note of the same kind in the session adds one. With two IMAGE
	 * notes in the session the number is 2, and the title is the default_note_name_format template
	 * filled with the image label and 2. AUDIO and CALL_AUDIO have no label, so their title is
	 * just the number.
	 */
	public void setTitleToDefault(Context context, Session session) {
		final Resources r = context.getResources();

		// Image notes start counting at zero, all others at one.
		int number = 1;

		String description;
		switch (getType()) {
		case AUDIO:
		case CALL_AUDIO:
			description = null;
			break;
		case IMAGE:
			description = r.getString(R.string.note_label_image);
			number = 0;
			break;
		case TEXT:
			description = r.getString(R.string.note_label_text);
			break;
		case VIDEO:
			description = r.getString(R.string.note_label_video);
			break;
		default:
			description = "Note";
			break;
		}

		// With no session nothing is counted, so the number stays at its start value of 0 or 1.
		if (session != null) {
			List<? extends Note> notes = session.getNotes(context);
			switch (getType()) {
			case AUDIO:
			case CALL_AUDIO:
				// AUDIO and CALL_AUDIO share one sequence. A session holding one AUDIO and one
				// CALL_AUDIO note gives the next audio note the number 3.
				for (Note note : notes) {
					switch (note.getType()) {
					case AUDIO:
					case CALL_AUDIO:
						number += 1;
						break;
					default:
						// Pass.
						break;
					}
				}
				break;
			default:
				for (Note note : notes) {
					if (note.getType().equals(getType())) {
						number += 1;
					}
				}
			}
		}
		// A null description is the sign of an audio type, which gets the bare number.
		if (description != null) {
			String template = r.getString(R.string.default_note_name_format);
			title = String.format(template, description, number);
		} else {
			title = Integer.toString(number);
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long time) {
		startTime = time;
	}

	public long getTranscriptRequestTime() {
		return transcriptRequestTime;
	}

	void setTranscriptRequestTimeUpdateDB(Context context, long time) {
		setTranscriptRequestTimeUpdateDB(context, time, true);
	}

	/**
	 * The field is always set. The row and the session marks are only written when context is
	 * non-null. Sessions are marked before the row count is checked, so they are marked even when
	 * no row matched the id.
	 */
	public void setTranscriptRequestTimeUpdateDB(Context context, long time, boolean updateSession) {
		transcriptRequestTime = time;
		if (context != null) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "updating transcriptRequestTime for note, " + id);
			}
			ContentValues cv = new ContentValues();
			cv.put("transcriptRequestTime", time);
			int rowsUpdated = context.getContentResolver().update(CogiContract.Note.URI, cv,
					"_id = ?", new String[] { Long.toString(id) });
			if (updateSession) {
				markSessionDataChanged(context);
			}
			if (rowsUpdated == 1) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Note with id, " + id + " updated transcriptRequestTime");
				}
			} else {
				Log.w(LOG_TAG, "failed to update transcriptRequestTime Note with id " + id);
			}
		}
	}

	public long getTranscriptUploadedTime() {
		return transcriptUploadedTime;
	}

	/**
	 * Writes to the transcriptUploadTime column, the same name that update, getContentValues and
	 * parse use. Linked sessions are always marked when a context is given.
	 */
	void setTranscriptUploadedTimeUpdateDB(Context context, long time) {
		transcriptUploadedTime = time;
		if (context != null) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "updating transcriptUploadedTime time for note, " + id + " to " + time);
			}
			ContentValues cv = new ContentValues();
			cv.put("transcriptUploadTime", time);
			int rowsUpdated = context.getContentResolver().update(CogiContract.Note.URI, cv,
					"_id = ?", new String[] { Long.toString(id) });
			markSessionDataChanged(context);
			if (rowsUpdated == 1) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Note with id, " + id + ", transcriptUploadedTime updated to " + time);
				}
			} else {
				Log.w(LOG_TAG, "failed to update transcriptUploadedTime for Note with id " + id);
			}
		}
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int val) {
		duration = val;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type val) {
		type = val;
	}

	public String getUri() {
		return uri;
	}

	/**
	 * The base version has nothing to share and returns an empty list.
	 */
	public ArrayList<Uri> getShareUris(Context context) {
		return new ArrayList<Uri>(0);
	}

	public void setUri(String val) {
		uri = val;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String val) {
		content = val;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Gives the note a new random UUID in memory at once. It persists only that column and marks
	 * linked sessions when context is non-null.
	 */
	public void resetUuid(Context context) {
		uuid = UUID.randomUUID().toString();
		if (context != null) {
			ContentValues values = new ContentValues();
			values.put("uuid", uuid);
			context.getContentResolver().update(CogiContract.Note.URI, values, "_id = ?",
					new String[] { Integer.toString(id) });
			markSessionDataChanged(context);
		}
	}

	public boolean getIsGap() {
		return isGap;
	}

	public void setIsGap(boolean val) {
		isGap = val;
	}

	public boolean getIsAudioless() {
		return isAudioless;
	}

	public void setIsAudioless(boolean val) {
		isAudioless = val;
	}
	
	/**
	 * The base version appends nothing to shared text.
	 */
	public String getShareTextAppend(Context c) {
		return "";
	}

	/**
	 * The base version has no sync state to reset.
	 */
	void resetSync(Context context) {
	}

	/**
	 * The base version always reports ERROR.
	 */
	Session.TotalSyncState getTotalSyncState(Context context) {
		return Session.TotalSyncState.ERROR;
	}

	@Override
	public String toString() {
		// Prints only id, title, times, duration, uri, content and uuid; type, sync state and the
		// flags are left out.
		String output = this.getClass().getSimpleName() + " [";
		output = output + "id: " + id;
		output = output + ", title: \"" + title + "\"";
		output = output + ", startTime: " + startTime;
		output = output + ", updateTime: " + updateTime;
		output = output + ", duration: " + duration;
		output = output + ", uri: " + uri;
		output = output + ", content: \"" + content + "\"";
		output = output + ", uuid: \"" + uuid + "\"";
		output = output + "]";
		return output;
	}

	/**
	 * Same as update(context, true), so linked sessions are marked after the write.
	 */
	public int update(Context context) {
		return update(context, true);
	}
	/**
	 * Writes every mutable column for the row with this id; _id and type are not written. Returns
	 * the matched row count, where 1 is expected, or -1 when context is null, which is distinct
	 * from 0 rows matched.
	 */
	public int update(Context context, boolean markSessionDataChanged) {
		if (context != null) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "updating Note in DB...");
				Log.d(LOG_TAG, this.toString());
			}
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("updateTime", updateTime);
			values.put("transcriptRequestTime", transcriptRequestTime);
			values.put("transcriptUploadTime", transcriptUploadedTime);
			values.put("duration", duration);
			values.put("startTime", startTime);
			values.put("uri", uri);
			values.put("content", content);
			values.put("syncState", syncState.toString());
			values.put("uuid", uuid);
			values.put("isGap", isGap);
			values.put("isAudioless", isAudioless);

			int count = context.getContentResolver().update(CogiContract.Note.URI, values,
					"_id = ?", new String[] { Integer.toString(id) });
			if (count == 1) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Note with id, " + id + " updated");
				}
			} else {
				Log.w(LOG_TAG, "failed to update Note with id " + id);
			}
			if (markSessionDataChanged) {
				markSessionDataChanged(context);
			}
			return count;
		}
		return -1;
	}

	/**
	 * Persists only the uri column. Unlike update, it does not mark linked sessions.
	 */
	int updateUri(Context context) {
		if (context != null) {
			ContentValues values = new ContentValues();
			values.put("uri", uri);

			int count = context.getContentResolver().update(CogiContract.Note.URI, values,
					"_id = ?", new String[] { Integer.toString(id) });
			if (count == 1) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Note's uri with id, " + id + " updated");
				}
			} else {
				Log.w(LOG_TAG, "failed to update Note's uri with id " + id);
			}
			return count;
		}
		return -1;
	}

	/**
	 * Reloads the row with this id and copies its fields in through copyFrom. If the row is gone,
	 * the in-memory values are left unchanged and only a warning is logged.
	 */
	public void refresh(Context context) {
		Note refreshedNote = Note.get(context, id);
		if (refreshedNote != null) {
			copyFrom(refreshedNote);
		} else {
			Log.w(LOG_TAG, "Note with id, " + id + ", has requested a refresh, but it wasn't found in the database.");
		}
	}

	/**
	 * Unlike update, this includes _id and the type name, so the values describe the whole row.
	 */
	ContentValues getContentValues() {
		ContentValues val = new ContentValues();
		val.put("_id", id);
		val.put("title", title);
		val.put("startTime", startTime);
		val.put("updateTime", updateTime);
		val.put("transcriptRequestTime", transcriptRequestTime);
		val.put("transcriptUploadTime", transcriptUploadedTime);
		val.put("duration", duration);
		// The enum name is stored as the value in the DB.
		val.put("type", type.toString());
		val.put("uri", uri);
		val.put("content", content);
		val.put("syncState", syncState.toString());
		val.put("uuid", uuid);
		val.put("isGap", isGap);
		val.put("isAudioless", isAudioless);
		return val;
	}

	/**
	 * Final, so every caller of the one-argument form also deletes the attachment files.
	 */
	public final int delete(Context context) {
		return delete(context, true);
	}

	/**
	 * Deletes the row by _id. Only when exactly one row was removed does it also drop the session
	 * links and this note's attachments, passing deleteAssociatedFiles on to Attachment.delete.
	 * Requires a non-null context, unlike update.
	 */
	public int delete(Context context, boolean deleteAssociatedFiles) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "deleting Note in DB...");
			Log.d(LOG_TAG, this.toString());
		}
		int count = context.getContentResolver().delete(CogiContract.Note.URI,
				"_id = ?", new String[] { Integer.toString(id) });
		if (count == 1) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Note deleted");
			}
			// delete relations with Sessions
			unlinkSessions(context);

			// delete relations with associated Attachments
			Attachment.delete(context, id, deleteAssociatedFiles);

		} else {
			Log.w(LOG_TAG, "Failed to delete Note");
		}
		return count;
	}

	/**
	 * Returns null when the provider gives no cursor or no row with that _id. The cursor is always
	 * closed.
	 */
	public static Note get(Context context, int noteId) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "searching Note in DB with id: " + noteId);
		}
		Cursor cursor = context.getContentResolver().query(CogiContract.Note.URI, null, "_id = ?",
				new String[] { Integer.toString(noteId) }, null);
		Note note = null;
		if (cursor != null) {
			try {
				// _id selects at most one row, so only the first is parsed.
				if (cursor.moveToNext()) {
					note = parse(cursor);
					if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
						Log.d(LOG_TAG, "Note found: " + note.toString());
					}
				} else {
					Log.w(LOG_TAG, "Note not found with id, " + noteId);
				}
			} finally {
				cursor.close();
			}
		}
		return note;
	}

	/**
	 * Reads from the cursor's current row without moving it. The type column's name picks the
	 * subclass, and each subclass constructor receives only the columns it takes. An unknown type
	 * or sync-state name makes valueOf throw.
	 */
	public static Note parse(Cursor cursor) {
		Note note = null;
		final int idColumn = cursor.getColumnIndex("_id");
		final int titleColumn = cursor.getColumnIndex("title");
		final int timeColumn = cursor.getColumnIndex("startTime");
		final int updateTimeColumn = cursor.getColumnIndex("updateTime");
		final int transcriptRequestTimeColumn = cursor.getColumnIndex("transcriptRequestTime");
		final int transcriptUploadedTimeColumn = cursor.getColumnIndex("transcriptUploadTime");
		final int durationColumn = cursor.getColumnIndex("duration");
		final int typeColumn = cursor.getColumnIndex("type");
		final int uriColumn = cursor.getColumnIndex("uri");
		final int contentColumn = cursor.getColumnIndex("content");
		final int syncStateColumn = cursor.getColumnIndex("syncState");
		final int uuidColumn = cursor.getColumnIndex("uuid");
		final int isGapColumn = cursor.getColumnIndex("isGap");
		final int isAudiolessColumn = cursor.getColumnIndex("isAudioless");
		// The type column holds the enum name.
		switch (Type.valueOf(cursor.getString(typeColumn))) {
		case TEXT: {
			note = new TextNote(
					cursor.getInt(idColumn),
					cursor.getString(titleColumn),
					cursor.getLong(timeColumn),
					cursor.getLong(updateTimeColumn),
					cursor.getString(uriColumn),
					cursor.getString(contentColumn),
					SyncState.valueOf(cursor.getString(syncStateColumn)),
					cursor.getString(uuidColumn)
					);
			break;
		}
		case IMAGE: {
			note = new ImageNote(
					cursor.getInt(idColumn),
					cursor.getString(titleColumn),
					cursor.getLong(timeColumn),
					cursor.getLong(updateTimeColumn),
					cursor.getString(uriColumn),
					cursor.getString(contentColumn),
					SyncState.valueOf(cursor.getString(syncStateColumn)),
					cursor.getString(uuidColumn)
					);
			break;
		}
		case AUDIO: {
			note = new AudioNote(
					cursor.getInt(idColumn),
					cursor.getString(titleColumn),
					cursor.getLong(timeColumn),
					cursor.getLong(updateTimeColumn),
					cursor.getLong(transcriptRequestTimeColumn),
					cursor.getLong(transcriptUploadedTimeColumn),
					cursor.getInt(durationColumn),
					cursor.getString(uriColumn),
					cursor.getString(contentColumn),
					SyncState.valueOf(cursor.getString(syncStateColumn)),
					cursor.getString(uuidColumn),
					cursor.getInt(isGapColumn) != 0,
					cursor.getInt(isAudiolessColumn) != 0
					);
			break;
		}
		case CALL_AUDIO: {
			note = new CallAudioNote(
					cursor.getInt(idColumn),
					cursor.getString(titleColumn),
					cursor.getLong(timeColumn),
					cursor.getLong(updateTimeColumn),
					cursor.getLong(transcriptRequestTimeColumn),
					cursor.getLong(transcriptUploadedTimeColumn),
					cursor.getInt(durationColumn),
					cursor.getString(uriColumn),
					cursor.getString(contentColumn),
					SyncState.valueOf(cursor.getString(syncStateColumn)),
					cursor.getString(uuidColumn)
					);

			break;
		}
		// Reached only by VIDEO, since every other Type has its own case.
		default: {
			note = new Note(
					cursor.getInt(idColumn),
					cursor.getString(titleColumn),
					cursor.getLong(timeColumn),
					cursor.getLong(updateTimeColumn),
					cursor.getLong(transcriptRequestTimeColumn),
					cursor.getLong(transcriptUploadedTimeColumn),
					cursor.getInt(durationColumn),
					Type.valueOf(cursor.getString(typeColumn)),
					cursor.getString(uriColumn),
					cursor.getString(contentColumn),
					SyncState.valueOf(cursor.getString(syncStateColumn)),
					cursor.getString(uuidColumn),
					cursor.getInt(isGapColumn) != 0,
					cursor.getInt(isAudiolessColumn) != 0
					);
		}
		}
		return note;
	}

	/**
	 * Parses each row from the cursor's current position to the end. The caller keeps ownership of
	 * the cursor and must close it.
	 */
	public static List<Note> parseMutliple(Cursor cursor) {
		List<Note> notes = new ArrayList<Note>();
		while (cursor.moveToNext()) {
			Note note = Note.parse(cursor);
			if (note != null) {
				notes.add(note);
			}
		}
		return notes;
	}

	/**
	 * Reads this note's rows in the NOTE_IN_SESSION link table and returns their session ids, one
	 * per link row. A note in no session gives an empty list.
	 */
	public List<Integer> getSessionIds(Context context) {
		// search for the relations between the note and the
		// Sessions from the DB.
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "searching Sessions in DB related to Note with ID: " + id);
		}
		Cursor cursor = context.getContentResolver().query(CogiContract.NOTE_IN_SESSION.uri, null,
				"noteId = ?", new String[] { Integer.toString(id) }, null);

		List<NoteInSession> relations;
		try {
			relations = NoteInSession.parseMutliple(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (NoteInSession noteInSession : relations) {
			ids.add(noteInSession.getSessionId());
		}
		return ids;
	}

	/**
	 * Removes every NOTE_IN_SESSION row for this note and returns how many went. Zero is logged as
	 * a warning but not treated as an error.
	 */
	private int unlinkSessions(Context context) {
		// delete the relations between the note and the
		// Sessions from the DB.
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "deleting Session-Note relations in DB: " + id);
		}
		int count = context.getContentResolver().delete(CogiContract.NOTE_IN_SESSION.uri,
				"noteId = ?", new String[] { Integer.toString(id) });
		if (count > 0) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Session-Note relation deleted: " + count);
			}
		} else {
			Log.w(LOG_TAG, "No Session-Note relation deleted");
		}

		return count;
	}

	/**
	 * Returns all attachments for this note, whatever their purpose.
	 */
	private List<Attachment> getAttachments(Context context) {
		Cursor cursor = context.getContentResolver().query(CogiContract.ATTACHMENT.uri, null,
				"noteId = ?", new String[] { Integer.toString(id) }, null);
		try {
			return Attachment.parseMultiple(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public List<Attachment> getAttachments(Context context, String purpose) {
		return getAttachments(context, new String[] { purpose });
	}

	/**
	 * Builds an OR group over the purposes. For {"a","b"}, the selection is noteId=? AND
	 * (purpose=? OR purpose=?) with the arguments [id,"a","b"]. An empty array gives just noteId=?
	 * with [id].
	 */
	private List<Attachment> getAttachments(Context context, String[] purposes) {
		String selectionString = "noteId" + "=" + "?";
		String[] selectionArgs = new String[purposes.length + 1];
		selectionArgs[0] = Integer.toString(id);

		if (purposes.length > 0) {
			selectionString += " AND (" + "purpose" + "=" + "?";
			selectionArgs[1] = purposes[0];
		}

		// selectionArgs[0] holds the note id, so purpose i goes at index i + 1.
		for (int i = 1; i < purposes.length; i++) {
			selectionString += " OR " + "purpose" + "=" + "?";
			selectionArgs[i + 1] = purposes[i];
		}
		if (purposes.length > 0) {
			selectionString += ")";
		}
		final Cursor cursor = context.getContentResolver().query(CogiContract.ATTACHMENT.uri, null, selectionString,
				selectionArgs, null);
		try {
			return Attachment.parseMultiple(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The base version has no media attachments and returns a new empty list.
	 */
	public List<Attachment> getMediaAttachments(Context context) {
		return new LinkedList<Attachment>();
	}

	/**
	 * Creates an attachment with a null third field and a random UUID, then inserts it. Returns
	 * the attachment when insert reports a value of 0 or more, or null otherwise.
	 */
	Attachment addAttachment(Context context, int type, String purpose) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "adding new Attachment to DB...");
		}
		Attachment attachment = new Attachment(id, type, purpose, null, UUID.randomUUID().toString());

		if (attachment.insert(context) >= 0) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Attachment added to note, " + id + ": " + attachment.toString());
			}
			return attachment;
		} else {
			Log.w(LOG_TAG, "Failed to add attachment to note, " + id);
			return null;
		}
	}

	void removeAttachment(Context context, Attachment attachment) {
		attachment.delete(context);
	}

	/**
	 * Loads every attachment of the note and filters by purpose in memory, deleting each match one
	 * by one.
	 */
	void removeAttachments(Context context, String purpose) {
		final List<Attachment> attachments = getAttachments(context);
		for (final Attachment attachment : attachments) {
			if (attachment.getPurpose().equals(purpose)) {
				removeAttachment(context, attachment);
			}
		}
	}

	@Override
	public int describeContents() {
		return SERIALIZATION_VERSION;
	}

	/**
	 * The write order here is the read order in CREATOR. Type and syncState go as their names, and
	 * the booleans as 1 or 0.
	 */
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(id);
		p.writeString(title);
		p.writeLong(startTime);
		p.writeLong(updateTime);
		p.writeLong(transcriptRequestTime);
		p.writeLong(transcriptUploadedTime);
		p.writeInt(duration);
		p.writeString(type.toString());
		p.writeString(uri);
		p.writeString(content);
		p.writeString(syncState.toString());
		p.writeString(uuid);
		p.writeInt(isGap ? 1 : 0);
		p.writeInt(isAudioless ? 1 : 0);
	}

	/**
	 * Callback for changes to one note's row. With a Handler, onChange runs on that handler's
	 * thread; without one, it runs on the thread that delivered the content notification.
	 */
	public abstract static class Observer {
		private final Handler handler;

		public Observer(Handler handler) {
			this.handler = handler;
		}

		public Observer() {
			this.handler = null;
		}

		public abstract void onChange(final boolean selfChange, Note note);

		/**
		 * Posts a Runnable when a handler was given, otherwise calls onChange directly. Either
		 * way, the Note passed in is the instance the observer was registered on.
		 */
		private void runOnChange(final boolean selfChange, final Note note) {
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						onChange(selfChange, note);
					}
				});
			} else {
				onChange(selfChange, note);
			}
		}
	}

	/**
	 * Synchronized so that two threads cannot each create their own InternalObserver. A null
	 * listener throws before any state changes.
	 */
	public synchronized void registerObserver(Context context, Observer noteObserver) {
		if (noteObserver == null) {
			throw new NullPointerException("Note observer cannot be null.");
		}
		if (observer == null) {
			observer = new InternalObserver(null);
		}
		observer.registerObserver(context, noteObserver);
	}

	/**
	 * Passes the listener to the shared InternalObserver, creating it first if none exists yet.
	 */
	public synchronized void unregisterObserver(Context context, Observer noteObserver) {
		if (observer == null) {
			observer = new InternalObserver(null);
		}
		observer.unregisterObserver(context, noteObserver);
	}

	/**
	 * Inner class, so it reads the enclosing note's id and title and hands Note.this to each
	 * listener. Its observers set is the only record of who is listening.
	 */
	private class InternalObserver extends ContentObserver {
		private final transient Set<Observer> observers = new HashSet<Observer>();

		InternalObserver(Handler handler) {
			super(handler);
		}

		/**
		 * Fans one provider notification out to every registered listener.
		 */
		@Override
		public void onChange(boolean selfChange) {
			if (observers.size() > 0) {
				for (Observer observer : observers) {
					observer.runOnChange(selfChange, Note.this);
				}
			} else {
				Log.w(LOG_TAG, "There are no observers registered for this note, "
						+ "so the contentobserver shouldn't be registered, but the onChange has been called.");
			}
		}

		private void register(Context context) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Registering content observer for Note " + id + ", '" + title + "'");
			}
			// Watches only the URI with this note's id appended, with descendants not included.
			// The id at registration time is the one watched.
			context.getContentResolver().registerContentObserver(ContentUris.withAppendedId(CogiContract.Note.URI, id),
					false, this);
		}

		private void unregister(Context context) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Unregistering content observer for Note " + id + ", '" + title + "'");
			}
			context.getContentResolver().unregisterContentObserver(this);
		}

		/**
		 * Registers with the ContentResolver only when the first listener arrives. The HashSet
		 * stores the same listener at most once.
		 */
		void registerObserver(Context context, Observer noteObserver) {
			if (observers.size() < 1) {
				register(context);
			}
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Adding observer for Note " + id + ", '" + title + "'");
			}
			observers.add(noteObserver);
		}

		/**
		 * Unregisters from the ContentResolver whenever the set is empty after the removal.
		 */
		void unregisterObserver(Context context, Observer noteObserver) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removing observer for Note " + id + ", '" + title + "'");
			}
			observers.remove(noteObserver);
			if (observers.size() < 1) {
				unregister(context);
			}
		}
	}

	/**
	 * True when at least one attachment of this note has the given purpose.
	 */
	boolean hasAttachments(Context context, String purpose) {
		final List<Attachment> attachments = getAttachments(context, purpose);

		if (attachments.isEmpty()) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Note: " + id + ", NO attachments");
			}
			return false;
		} else {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Note: " + id + ", HAS attachments");
			}
			return true;
		}
	}

	/**
	 * Returns hours until the transcript is due, or -1 when none was requested or it is overdue.
	 * For example, a request made 1.5 hours ago with nothing uploaded leaves 22.5 hours. That is
	 * not below the 22-hour threshold, so toHours gives 22 and the result is 23.
	 */
	public int getTranscriptHoursRemaining() {
		// A request time of zero means no transcript was requested.
		if (transcriptRequestTime == 0) {
			return -1;
		}
		// Milliseconds left until the request time plus the expected delay, so the value is
		// negative once that time has passed.
		final long latestPossibleTranscriptTime = transcriptRequestTime + TRANSCRIPT_EXPECTATION_HOURS
				- System.currentTimeMillis();
		long transcriptRemaining = latestPossibleTranscriptTime;

		final long uploadedTranscriptTime;
		if (transcriptUploadedTime != 0) {
			uploadedTranscriptTime = transcriptUploadedTime + TRANSCRIPT_EXPECTATION_HOURS
					- System.currentTimeMillis();

			// Use the upload-based estimate once it exceeds the request-based
			// one by more than the processing allowance.
			if (uploadedTranscriptTime - latestPossibleTranscriptTime > BACKEND_TRANSCRIPT_PROCESSING_ALLOWANCE) {
				// Example: a request made 10 hours ago and an upload made 5 hours ago give 14 and
				// 19 hours left. The 5-hour gap is over the 2-hour allowance, so the upload-based
				// 19 hours is used.
				transcriptRemaining = uploadedTranscriptTime;
			}
		} else {
			// 0 stands for no upload and enables the fixed 24-hour answer below.
			uploadedTranscriptTime = 0;
		}

		// Nothing uploaded yet and more than the processing allowance has
		// passed since the request: report a full day.
		if (uploadedTranscriptTime == 0
				&& transcriptRemaining < TRANSCRIPT_EXPECTATION_HOURS - BACKEND_TRANSCRIPT_PROCESSING_ALLOWANCE) {
			// Example: a request made 3 hours ago leaves 21 hours. That is below 24 minus 2 hours,
			// so 24 is returned, as it is for any older request with no upload.
			return 24;
		}

		// Past the expected time with an upload recorded.
		if (transcriptRemaining <= 0) {
			return -1;
		}

		// If the time remaining is less than an hour, we'll round up to
		// one hour. (Integer division by 1 hour, rounded up.)
		return (int) ((TimeUnit.MILLISECONDS.toHours(transcriptRemaining) + 1));
	}

	/**
	 * Marks each session linked to this note as changed, one provider call per link, after first
	 * querying the links.
	 */
	public void markSessionDataChanged(Context c) {
		final List<Integer> sessionIds = getSessionIds(c);
		// This id is a session id and shadows the note's own id field inside the loop.
		for (final Integer id : sessionIds) {
			Session.markSessionDataChanged(c, id);
		}
	}
}

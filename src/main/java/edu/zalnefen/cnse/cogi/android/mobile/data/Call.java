/*
 * Models one phone call record and moves it between content-provider rows, Parcels and live
 * objects, and offers finders that pick calls by account and sync stage. Every finder queries the
 * call URI and turns rows into objects through parse or parseMultiple, closing the cursor in a
 * finally block. insertOrUpdate writes every field back and takes the row id from the returned
 * URI. Which finder returns a call depends on syncState, conversationId, callServerSessionId and
 * duration, so a call moves from one finder's result to another's once those fields change and are
 * stored. Notes link to a call through a notes sub-path of the call's URI, and the audio lives in
 * a file named after the id.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.services.notes.AudioNoteMaintenanceService;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Call implements Parcelable {
	
	public static final String LOG_TAG = "Call";
	
	// how far before a device time to look for a matching call
	private static final long CALL_WINDOW = 1000 * 60 * 1;
	
	/**
	 * describeContents returns this value; the Parcel layout carries no version field, so readers
	 * rely only on the read order matching the write order.
	 */
	private static final int SERIALIZATION_VERSION = 2;
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; a field added in one place must
	 * be added at the same position in the other, or every later field is read from the wrong
	 * offset.
	 */
	public static final Creator<Call> CREATOR = new Parcelable.Creator<Call>() {
		
		@Override
		public Call createFromParcel(Parcel in) {
			int id = in.readInt();
			String accountName = in.readString();
			String callServerSessionId = in.readString();
			String fromNumber = in.readString();
			String toNumber = in.readString();
			int sessionId = in.readInt();
			long deviceTime = in.readLong();
			String conversationId = in.readString();
			// valueOf throws on a string that is not a constant name. writeToParcel writes
			// syncState.toString(), which is the constant name because the enum does not override
			// it.
			SyncState syncState = SyncState.valueOf(in.readString());
			int duration = in.readInt();
			long deviceEndTime = in.readLong();
			String audioUri = in.readString();
			long lastSyncTime = in.readLong();
			// Any nonzero byte counts as true.
			Boolean deviceStorageLow = in.readByte() != 0;

			// Goes through the private full constructor so that an empty audio URI string is
			// turned into null, as on the cursor path.
			return new Call(id, accountName, callServerSessionId, fromNumber, toNumber, sessionId, deviceTime,
					conversationId, syncState, duration, deviceEndTime, audioUri, lastSyncTime, deviceStorageLow);
		}
		
		@Override
		public Call[] newArray(int size) {
			return new Call[size];
		}
		
	};
	
	public int describeContents() {
		return SERIALIZATION_VERSION;
	}
	
	/**
	 * Constants are stored by name in the syncState column and in Parcels, so renaming one makes
	 * valueOf fail on rows already stored. The finders below select by these names: UNSYNCD for
	 * place and unpushed calls, PUSHED for the cut-time query, PULLED or HAS_HIGHLIGHT_IDS for
	 * highlight scanning, and UNSYNCABLE on its own.
	 */
	public enum SyncState {
		CAPTURING, UNSYNCD, PUSHED, PULLED, HAS_HIGHLIGHT_IDS, HAS_HIGHLIGHT_DATA, UNSYNCABLE
	}
	
	/**
	 * A value of -1 means the call has not been stored yet; insertOrUpdate leaves _id out in that
	 * case and adopts the id the provider returns.
	 */
	private int id;
	/**
	 * Null for calls built by the three-argument-number constructor; a null or non-null value
	 * decides whether getPlaceCallsWithoutConversationIds or getMakeCallsWithoutConversationIds
	 * can return the call.
	 */
	private final String callServerSessionId;
	private final String accountName;
	private final String fromNumber;
	private final String toNumber;
	private int sessionId;
	private String conversationId;
	private long deviceTime;
	private long lastSyncTime;
	private SyncState syncState;
	/**
	 * Zero or less marks a call as durationless; getDurationlessCalls and getSyncableUnpushedCalls
	 * split UNSYNCD calls on this field.
	 */
	private int duration;
	private long deviceEndTime;
	private String audioUri;	
    /**
     * Stored as the integer column noSyncStorageLow, 1 for true and 0 for false.
     */
    private boolean noSyncLowSpace;
    
    /**
     * callServerSessionId is null here, and sessionId, times and duration keep their default 0
     * until set.
     */
    public Call(final String accountName, final String fromNumber, final String toNumber, SyncState syncState) {
        this.id = -1;
        this.accountName = accountName;
        this.fromNumber = fromNumber;
        this.callServerSessionId = null;
        this.toNumber = toNumber;
        this.syncState = syncState;
    }

	public Call(final String accountName, final String callServerSessionId, final String fromNumber,
	        final String toNumber, SyncState syncState) {
		this.id = -1;
		this.accountName = accountName;
		this.callServerSessionId = callServerSessionId;
		this.fromNumber = fromNumber;
		this.toNumber = toNumber;
		this.syncState = syncState;
	}

	/**
	 * Shared by the Parcel and cursor paths. Fields set here are not checked, but an empty
	 * audioUri is normalised to null, so "" read back from a row comes out as null.
	 */
	private Call(int id, final String accountName, final String callServerSessionId, final String fromNumber,
			final String toNumber, int sessionId, long deviceTime, String conversationId, SyncState syncState,
			int duration, long deviceEndTime, String audioUri, long lastSyncTime, Boolean deviceSyncStorageLow) {
		
		this.id = id;
		this.accountName = accountName;
		this.callServerSessionId = callServerSessionId;
		this.fromNumber = fromNumber;
		this.toNumber = toNumber;
		this.sessionId = sessionId;
		this.deviceTime = deviceTime;
		this.conversationId = conversationId;
		this.syncState = syncState;
		this.deviceEndTime = deviceEndTime;
		this.duration = duration;
		this.lastSyncTime = lastSyncTime;
		this.noSyncLowSpace = deviceSyncStorageLow;
		if (!TextUtils.isEmpty(audioUri)) {
			this.audioUri = audioUri;
		} else {
			this.audioUri = null;
		}
	}
	
	public void setDeviceEndTime(long deviceEndTime) {
		this.deviceEndTime = deviceEndTime;
	}
	
	public long getDeviceEndTime() {
		return this.deviceEndTime;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public int getDuration() {
		return this.duration;
	}
	
	public void setAudioUri(String audioUri) {
		this.audioUri = audioUri;
	}
	
	/**
	 * Reads the cursor's current row without moving it, so the caller must position the cursor
	 * first. A null syncState column makes valueOf throw.
	 */
	static Call parse(final Cursor cursor) {
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		String callServerSessionId = cursor.getString(cursor.getColumnIndex("callServerSessionId"));
		String accountName = cursor.getString(cursor.getColumnIndex("accountName"));
		String fromNumber = cursor.getString(cursor.getColumnIndex("fromNumber"));
		String toNumber = cursor.getString(cursor.getColumnIndex("toNumber"));
		int sessionId = cursor.getInt(cursor.getColumnIndex("sessionId"));
		long deviceTime = cursor.getLong(cursor.getColumnIndex("deviceTime"));
		String conversationId = cursor.getString(cursor.getColumnIndex("conversationId"));
		SyncState syncState = SyncState.valueOf(cursor.getString(cursor.getColumnIndex("syncState")));
		int duration = cursor.getInt(cursor.getColumnIndex("duration"));
		long deviceEndTime = cursor.getLong(cursor.getColumnIndex("deviceEndTime"));
		String audioUri = cursor.getString(cursor.getColumnIndex("audioUri"));
		long lastSyncTime = cursor.getLong(cursor.getColumnIndex("lastSyncTime"));
		// Only the value 1 counts as true; any other integer, including 0, gives false.
		Boolean devStorageLow = (cursor.getInt(cursor.getColumnIndex("noSyncStorageLow")) == 1) ? true : false;
		return new Call(id, accountName, callServerSessionId, fromNumber, toNumber, sessionId, deviceTime,
				conversationId, syncState, duration, deviceEndTime, audioUri,
				lastSyncTime, devStorageLow);
	}
	
	/**
	 * getStartupTime picks 5000 ms when toNumber is a local device number (a joined call) and
	 * 30000 ms otherwise.
	 */
	private static final long ASSUMED_CALL_STARTUP_TIME_PLACE_CALL = 30 * 1000; // 30 sec
	private static final long ASSUMED_CALL_STARTUP_TIME_JOINED = 5 * 1000; // 5 sec
	public long getStartupTime(Context context) {
		return (isJoinedUnmanagedCall(context) ? ASSUMED_CALL_STARTUP_TIME_JOINED : ASSUMED_CALL_STARTUP_TIME_PLACE_CALL);
	}
	
	/**
	 * Column indexes are looked up once, then moveToNext walks from the current position; a
	 * freshly queried cursor starts before the first row, so every row is read. An empty cursor
	 * gives an empty list. The caller still owns the cursor and closes it.
	 */
	static List<Call> parseMultiple(final Cursor cursor) {
		List<Call> calls = new LinkedList<Call>();

		int idColumnIndex = cursor.getColumnIndex("_id");
		int callServerSessionIdColumnIndex = cursor.getColumnIndex("callServerSessionId");
		int fromNumberColumnIndex = cursor.getColumnIndex("fromNumber");
		int toNumberColumnIndex = cursor.getColumnIndex("toNumber");
		int sessionIdColumnIndex = cursor.getColumnIndex("sessionId");
		int deviceTimeColumnIndex = cursor.getColumnIndex("deviceTime");
		int conversationIdColumnIndex = cursor.getColumnIndex("conversationId");
		int accountNameColumnIndex = cursor.getColumnIndex("accountName");
		int syncStateColumnIndex = cursor.getColumnIndex("syncState");
		int durationColumnIndex = cursor.getColumnIndex("duration");
		int deviceEndTimeIndex = cursor.getColumnIndex("deviceEndTime");
		int audioUriIndex = cursor.getColumnIndex("audioUri");
		int lastSyncTimeIndex = cursor.getColumnIndex("lastSyncTime");
		int deviceStorageLowIndex = cursor.getColumnIndex("noSyncStorageLow");
		while (cursor.moveToNext()) {
			Boolean devStorageLow = (cursor.getInt(deviceStorageLowIndex) == 1) ? true : false;
			calls.add(new Call(cursor.getInt(idColumnIndex), cursor.getString(accountNameColumnIndex), cursor
					.getString(callServerSessionIdColumnIndex), cursor.getString(fromNumberColumnIndex), cursor
					.getString(toNumberColumnIndex), cursor.getInt(sessionIdColumnIndex), cursor
					.getLong(deviceTimeColumnIndex), cursor.getString(conversationIdColumnIndex), SyncState
					.valueOf(cursor.getString(syncStateColumnIndex)), cursor.getInt(durationColumnIndex), cursor
					.getLong(deviceEndTimeIndex), cursor.getString(audioUriIndex), cursor.getLong(lastSyncTimeIndex),
                    devStorageLow));
		}
		return calls;
	}

	/**
	 * Queries the note's calls sub-path, for example notes/7/calls for note 7, and returns the
	 * first call found, or null when the query returns no cursor or no rows.
	 */
	static Call getForNote(final Context context, final int noteId) {
		Uri callNotesUri =
				ContentUris.withAppendedId(CogiContract.Note.URI, noteId).buildUpon()
						.appendPath("calls").build();
		Cursor cursor  = context.getContentResolver().query(callNotesUri, null, null, null, null);
        Call call = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    call = Call.parse(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return call;
	}
	
	/**
	 * Always goes through insert. When the id is already known, _id is sent with the values, so
	 * the provider receives the existing key; how it treats a clash is up to the provider.
	 */
	public int insertOrUpdate(final Context context) {
		int devStorageLow = noSyncLowSpace ? 1 : 0;
		ContentValues values = new ContentValues();
		values.put("callServerSessionId", callServerSessionId);
		values.put("fromNumber", fromNumber);
		values.put("toNumber", toNumber);
		values.put("sessionId", sessionId);
		values.put("deviceTime", deviceTime);
		values.put("conversationId", conversationId);
		values.put("accountName", accountName);
		values.put("syncState", syncState.toString());
		values.put("deviceEndTime", deviceEndTime);
		values.put("duration", duration);
		values.put("audioUri", audioUri);
		values.put("lastSyncTime", lastSyncTime);
		values.put("noSyncStorageLow", devStorageLow);
		if (id >= 0) {
			values.put("_id", id);
		}

		Uri uri = context.getContentResolver().insert(CogiContract.Call.URI, values);
		
		// On a null URI the id is left as it was, so a new call keeps -1. parseInt throws if the
		// last path segment is not a number.
		if (uri != null) {
			id = Integer.parseInt(uri.getLastPathSegment());
		}
		return id;
	}
	
	/**
	 * Returns the number of rows the provider deleted. An unsaved call with id -1 targets the path
	 * segment -1.
	 */
	public int delete(final Context context) {
		return context.getContentResolver().delete(ContentUris.withAppendedId(CogiContract.Call.URI, id), null, null);
	}

	/**
	 * Returns the first row whose _id matches, or null when nothing matches or the query returns
	 * no cursor.
	 */
	public static Call get(final Context context, int id) {
		Call call = null;
		Cursor cursor = context.getContentResolver().query(CogiContract.Call.URI, null, "_id=?",
                new String[] {Integer.toString(id)}, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				call = Call.parse(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return call;
	}
	
	/**
	 * Selects by the server session id; if several rows share it, the one the provider returns
	 * first wins.
	 */
	public static Call get(final Context context, final String callServerSessionId) {
		Call call = null;
		Cursor cursor = context.getContentResolver().query(CogiContract.Call.URI, null,
				"callServerSessionId=?",
                new String[] {callServerSessionId}, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				call = Call.parse(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return call;
	}

    /**
     * Both bounds are exclusive. Example: deviceTime 1,000,000 gives the range 940,000 to
     * 1,001,000, so calls up to one minute before and just under one second after qualify. "limit
     * 1" rides on the sort clause, so the list holds at most the newest match, or nothing.
     */
    public static List<Call> getCallsByTimeframe(final Context context, long deviceTime) {
        ContentResolver cp = context.getContentResolver();
        String selection = "deviceTime > ? AND deviceTime < ? ";

        String[] args = {Long.toString(deviceTime - CALL_WINDOW), Long.toString(deviceTime + 1000)};
        String orderBy = "deviceTime DESC limit 1";
        Cursor c = cp.query(CogiContract.Call.URI, null, selection, args, orderBy);

        try {
            return Call.parseMultiple(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
	
	/**
	 * Returns all calls stored on the device, newest first.
	 */
	public static List<Call> getAllCalls(Context context) {
		Cursor cursor = context.getContentResolver().query(CogiContract.Call.URI, null,
				null, null, "deviceTime desc");
		try {
			return Call.parseMultiple(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Selects calls for the account that already have a server session id but no conversation id
	 * yet, excluding those marked UNSYNCABLE or CAPTURING.
	 */
	public static List<Call> getMakeCallsWithoutConversationIds(final ContentResolver contentResolver, final Account account) {
        final String[] selectionArgs = new String[] {
                account.name,
                SyncState.UNSYNCABLE.toString(),
                SyncState.CAPTURING.toString(),
        };
		final Cursor cursor = contentResolver.query(
		        CogiContract.Call.URI,
                null,
                "conversationId IS NULL AND " +
                        "accountName=? AND " +
                        "callServerSessionId IS NOT NULL AND " +
                        "syncState <> ? AND " +
                        "syncState <> ?",
                selectionArgs,
                null);

		try {
		    return Call.parseMultiple(cursor);
		} finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		}
	}
	
    /**
     * The counterpart for calls without a server session id: only UNSYNCD rows that still lack a
     * conversation id.
     */
    public static List<Call> getPlaceCallsWithoutConversationIds(final ContentResolver contentResolver, final Account account) {
        final String[] selectionArgs = new String[] {
                account.name,
                SyncState.UNSYNCD.toString(),
        };
        final Cursor cursor = contentResolver.query(
                CogiContract.Call.URI,
                null,
                "conversationId IS NULL AND " +
                        "accountName=? AND " +
                        "callServerSessionId IS NULL AND " +
                        "syncState=?",
                selectionArgs,
                null);

        try {
            return Call.parseMultiple(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

	/**
	 * UNSYNCD calls that have a conversation id but a NULL or non-positive duration.
	 * getSyncableUnpushedCalls returns the remaining UNSYNCD calls with a conversation id, so
	 * together the two queries split that set on duration.
	 */
	public static List<Call> getDurationlessCalls(final ContentResolver contentResolver, final Account account) {
        final String[] selectionArgs = new String[] {
                account.name,
                SyncState.UNSYNCD.toString()
        };
		final Cursor cursor = contentResolver.query(
		        CogiContract.Call.URI,
                 null,
                 "conversationId IS NOT NULL AND " +
                         "accountName=? AND " +
                         "syncState=? AND " +
                         "(duration IS NULL OR duration <= 0)",
                 selectionArgs,
                 null);
		try {
		    return Call.parseMultiple(cursor);
		} finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		}
	}

	/**
	 * Requires a conversation id, UNSYNCD state and a positive duration, the exact complement of
	 * getDurationlessCalls on the duration test.
	 */
	public static List<Call> getSyncableUnpushedCalls(final ContentResolver contentResolver, final Account account) {
		final String[] selectionArgs = new String[] {
		        account.name,
                SyncState.UNSYNCD.toString()
		};
		final Cursor cursor = contentResolver.query(
		        CogiContract.Call.URI,
		         null,
		         "conversationId IS NOT NULL AND " +
		                 "accountName=? AND " +
		                 "syncState=? AND " +
		                 "duration IS NOT NULL AND " +
		                 "duration > 0",
		                 selectionArgs,
		                 null);
		try {
		    return Call.parseMultiple(cursor);
		} finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		}
	}

	/**
	 * Returns PUSHED calls with a conversation id whose deviceTime is strictly later than cutTime;
	 * the query does not look at audioUri.
	 */
	public static List<Call> getSyncdCallsWithoutAudio(final ContentResolver contentResolver,
			final Account account, long cutTime) {
        final String[] selectionArgs = new String[] {
                account.name,
                SyncState.PUSHED.toString(),
                Long.toString(cutTime)
        };
		Cursor cursor = contentResolver.query(
		        CogiContract.Call.URI,
		        null,
		        "conversationId IS NOT NULL AND " +
                        "accountName=? AND " +
                        "syncState=? AND " +
                        "deviceTime>?",
                selectionArgs,
                null);
		try {
		    return Call.parseMultiple(cursor);
		} finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		}
	}

    /**
     * Filters only on account and UNSYNCABLE state; conversation and session ids are not checked.
     */
    public static List<Call> getUnsyncableCalls(final ContentResolver contentResolver, final Account account) {
        final String[] selectionArgs = new String[] {
                account.name,
                SyncState.UNSYNCABLE.toString()
        };
        Cursor cursor = contentResolver.query(CogiContract.Call.URI, 
                null,
                "accountName=? AND " +
                        "syncState=?",
                selectionArgs,
                null);
        try {
            return Call.parseMultiple(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

	/**
	 * Get pulled calls that should be scanned for hlids.
	 */
	public static List<Call> getPushedCalls(final ContentResolver contentResolver, final Account account) {
        // Matches HAS_HIGHLIGHT_IDS as well as PULLED, and requires a conversation id.
        final String[] selectionArgs = new String[] {
                account.name,
                SyncState.PULLED.toString(),
                SyncState.HAS_HIGHLIGHT_IDS.toString()
        };
        
		Cursor cursor = contentResolver.query(CogiContract.Call.URI,
                null,
                "conversationId IS NOT NULL AND " +
                        "accountName=? AND " +
                        "(syncState=? OR " +
                        "syncState=?)",
                selectionArgs,
                null);

		try {
		    return Call.parseMultiple(cursor);
		} finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		}
	}

	/**
	 * Get the server-side note ids (highlight ids) for notes that need
	 * transcriptions to be requested.
	 */
	public static List<String> getHighlightsToRequestTranscriptions(
			final ContentResolver contentResolver, Account account) {
		// The account argument appears only in the debug message; the query has no account
		// condition.
		final List<String> ids = new LinkedList<String>();
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.w(LOG_TAG, "getting highlights to transcript for account, " + account + ", but highlights for "
					+ "all accounts will be returned.");
		}
		
		// Reads the raw call-notes URI and projects only highlightId, keeping rows with
		// shouldOrder set to 1, a non-null highlightId, and a transcript state other than
		// TRANSCRIBED or IN_PROGRESS.
		final Cursor cursor = contentResolver.query(CogiContract.Call.Notes.URI_RAW,
				// columns
                new String[] {"highlightId"},
                // where clause
                "shouldOrder=? AND " +
                            "transcriptState<> ? AND " +
                            "transcriptState<> ? AND " +
                            "highlightId IS NOT NULL",
                // replacement args
                new String[] {
                        Integer.toString(1 /* true */),
                        TranscriptionState.TRANSCRIBED.toString(),
                        TranscriptionState.IN_PROGRESS.toString()},
                null);
		
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Index 0 is highlightId, the only projected column.
					ids.add(cursor.getString(0));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return ids;
	}
	
	public int getId() {
		return id;
	}
	
	public boolean isOnLocalDevice(Context context) {
		// should return true if this is a call this device placed
		// or a 'join' for this phone number
		return PhoneNumber.isLocalDevicePhoneNumber(context, fromNumber)
            || PhoneNumber.isLocalDevicePhoneNumber(context, toNumber);
	}
	
	/**
	 * Checks only toNumber; isOnLocalDevice also accepts fromNumber.
	 */
	public boolean isJoinedUnmanagedCall(Context context) {
		return PhoneNumber.isLocalDevicePhoneNumber(context, toNumber);
	}
	
	public String getCallServerSessionId() {
		return callServerSessionId;
	}
	
	public String getFromNumber() {
        return fromNumber;
    }

    public String getToNumber() {
        return toNumber;
    }
    
    public int getSessionId() {
        return sessionId;
    }

    public String getConversationId() {
        return conversationId;
    }

    /**
     * Package-private, so only code in this package can change the session id.
     */
    void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public long getDeviceTime() {
        return deviceTime;
    }
    
    public void setDeviceTime(long callDeviceTime) {
    	this.deviceTime = callDeviceTime;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }
    
    public void setSyncState(Call.SyncState state) {
        this.syncState = state;
    }

    public SyncState getSyncState() {
        return this.syncState;
    }

	public long getLastSyncTime() {
		return this.lastSyncTime;
	}
    
    public void setLastSyncTime(long time) {
    	this.lastSyncTime = time;
  	}

    
    public boolean getNoSyncLowSpace() {
    	return this.noSyncLowSpace;
    }
    
    public void setNoSyncLowSpace(boolean devLowSpace) {
    	this.noSyncLowSpace = devLowSpace;
    }

	/**
	 * Whether or not the audio for this call has been fully downloaded.
	 */
	public boolean hasAudioPulled() {
		// UNSYNCD, PUSHED, CAPTURING and UNSYNCABLE all fall to the default case and give false.
		switch (syncState) {
		case HAS_HIGHLIGHT_DATA:
		case HAS_HIGHLIGHT_IDS:
		case PULLED:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Needs a stored id, because the link row is inserted under calls/<id>/notes; returns true
	 * when the provider returned a URI.
	 */
	boolean linkNote(final Context context, final int noteId) {
		Uri uri = ContentUris.withAppendedId(CogiContract.Call.URI, getId()).buildUpon()
				.appendPath("notes").build();
		ContentValues values = new ContentValues();
		values.put("noteId", noteId);
		
		return context.getContentResolver().insert(uri, values) != null;
	}
	
	/**
	 * Returns the number of link rows deleted, 0 when the note was not linked.
	 */
	int unlinkNote(final Context context, final int noteId) {
		Uri uri = ContentUris.withAppendedId(CogiContract.Call.URI, getId()).buildUpon()
				.appendPath("notes").build();
		return context.getContentResolver().delete(uri, "noteId=?",
                new String[] {Integer.toString(noteId)});
	}

	/**
	 * Writes highlightId on this call's link row for the note; true when at least one row changed.
	 */
	public boolean updateLinkedNoteHighlightId(final Context context, Note note,
                                               int highlightId) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(CogiContract.Call.URI, getId()).buildUpon()
				.appendPath("notes").build();
		ContentValues values = new ContentValues();
		values.put("highlightId", highlightId);

		return cr.update(uri, values, "noteId=?",
                new String[] {Integer.toString(note.getId())}) > 0;
	}

	/**
	 * Example: a note with upload time 0 moved to IN_PROGRESS gets its upload and request times
	 * set to the same instant; moving it to TRANSCRIBED sets neither. The note timestamps are
	 * written before the link row update, so they stay written even when the update later reports
	 * no change.
	 */
	public boolean updateLinkedNoteTranscriptionState(final Context context, final Note note,
                                                      final TranscriptionState newState) {
		final ContentResolver cr = context.getContentResolver();
		final Uri uri = ContentUris.withAppendedId(CogiContract.Call.URI, getId()).buildUpon()
				.appendPath("notes").build();
		final ContentValues values = new ContentValues();
		values.put("transcriptState", newState.toString());

        // if the upload time was never recorded for this note, record it now
        if ((note.getTranscriptUploadedTime() == 0) && (
                (newState == TranscriptionState.IN_PROGRESS) ||
                (newState == TranscriptionState.MERGED_NOT_COMPLETE) ||
                (newState == TranscriptionState.MERGED_NOT_REQUESTED))) {
            long now = System.currentTimeMillis();
            note.setTranscriptUploadedTimeUpdateDB(context, now);

            // the transcription counts as requested at the same time
            note.setTranscriptRequestTimeUpdateDB(context, now);
        }
		return cr.update(uri, values, "noteId=?",
                new String[] {Integer.toString(note.getId())}) > 0;
	}
	
	/**
	 * Gets all notes associated with this call.
	 */
	public List<Note> getNotes(final Context context) {
		// The path built here equals calls/<id>/notes, the same one the link methods use.
		final Cursor cursor = context.getContentResolver().query(
		        CogiContract.Call.URI.buildUpon()
		            .appendPath(Integer.toString(id))
		            .appendPath("notes").build(),
                null,
                null,
                null,
                null);
		try {
			return Note.parseMutliple(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Gets all unpushed notes associated with this call.
	 */
	public List<Note> getUnpushedNotes(final Context context) {
		// Filters link rows by the note's own SyncState, so only UNSYNCD notes are returned.
		final Cursor cursor = context.getContentResolver().query(
		        CogiContract.Call.URI.buildUpon()
		            .appendPath(Integer.toString(id))
		            .appendPath("notes").build(),
                null,
                "syncState=?",
                new String[] {Note.SyncState.UNSYNCD.toString()},
                null);
		try {
			return Note.parseMutliple(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Does nothing unless hasAudioPulled is true. The call travels as a Parcel extra, so the
	 * service works on a copy rebuilt through CREATOR, not on this object.
	 */
	public void sliceAudio(final Context context) {
		if (hasAudioPulled()) {
			final Intent intent = new Intent(context, AudioNoteMaintenanceService.class);
			intent.setAction("edu.zalnefen.cnse.cogi.android.mobile.services.notes.slice_call");
			intent.putExtra("call", this);
			context.startService(intent);
		}
	}
	
	private final static String AUDIO_DIR = "Cogi/calls";
	/**
	 * Gets the file that should contain the recording for this call.
	 */
	// TODO: Make sure we don't call this method on the main thread
	// since it includes File I/O
	public File getAudioFile(final Context context, boolean allowReadOnly) {
		final String externalStorage = Environment.getExternalStorageState();
		File baseDir = null;
		/* If reading a cached version of the file from a read-only mount
		 * point is acceptable, allow it
		 */
		if(Environment.MEDIA_MOUNTED.equals(externalStorage)
				|| (allowReadOnly && Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorage))) {
			baseDir = context.getExternalFilesDir(null);
		} else {
			baseDir = context.getFilesDir();
		}
		final File recordingBaseDir = new File(baseDir, AUDIO_DIR);
		if (!recordingBaseDir.exists()) {
			if (!recordingBaseDir.mkdirs() && Log.isLoggable(LOG_TAG, Log.WARN)) {
				Log.w(LOG_TAG, "Failed to make audio dirs for call", new RuntimeException());
			}
		}
		final File file = new File(recordingBaseDir, getId() + ".mp3");
		return file;
	}
	
    @Override
    public void writeToParcel(final Parcel out, final int flag) {
		int devStorageLow = noSyncLowSpace ? 1 : 0;
		out.writeInt(id);
		out.writeString(accountName);
		out.writeString(callServerSessionId);
		out.writeString(fromNumber);
		out.writeString(toNumber);
		out.writeInt(sessionId);
		out.writeLong(deviceTime);
		out.writeString(conversationId);
		// syncState must be non-null here, or toString throws.
		out.writeString(syncState.toString());
		out.writeInt(duration);
		out.writeLong(deviceEndTime);
		out.writeString(audioUri);
		out.writeLong(lastSyncTime);
		out.writeInt(devStorageLow);
	}
	
	@Override
	public String toString() {
		// The three time fields are shown through Date, so a value of 0 prints as the epoch.
		return "Call [id=" + id + ", callServerSessionId=" + callServerSessionId + ", accountName=" + accountName
				+ ", fromNumber=" + fromNumber + ", toNumber=" + toNumber + ", sessionId=" + sessionId
				+ ", deviceTime=" + new Date(deviceTime) + ", conversationId=" + conversationId + ", syncState="
				+ syncState + ", duration: " + duration + ", deviceEndTime=" + new Date(deviceEndTime) + ", audioUri=" + audioUri
					+ ", lastSyncTime=" + new Date(lastSyncTime) + " sync delayed b/c low storage=" + Boolean.toString(noSyncLowSpace) + "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accountName == null) ? 0 : accountName.hashCode());
		result = prime * result + (int) (deviceTime ^ (deviceTime >>> 32));
		result = prime * result + ((fromNumber == null) ? 0 : fromNumber.hashCode());
		result = prime * result + ((toNumber == null) ? 0 : toNumber.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Call other = (Call) obj;
		
		// id is not compared
		
		if (accountName == null) {
			if (other.accountName != null) {
				return false;
			}
		} else if (!accountName.equals(other.accountName)) {
			return false;
		}
		
		if (deviceTime != other.deviceTime) {
			return false;
		}
		
		if (fromNumber == null) {
			if (other.fromNumber != null) {
				return false;
			}
		} else if (!fromNumber.equals(other.fromNumber)) {
			return false;
		}
		
		if (toNumber == null) {
			if (other.toNumber != null) {
				return false;
			}
		} else if (!toNumber.equals(other.toNumber)) {
			return false;
		}
		
		return true;
	}

    /**
     * Tests membership in the three constant numbers. A null argument makes TreeSet.contains throw
     * NullPointerException under natural ordering.
     */
    public static boolean isCogiNumber(String fromNumber) {
        return COGI_NUMBERS.contains(fromNumber);
    }

	final static String MEMO_NUMBER = "5555550148";
	final static String MAKE_CALL_NUMBER = "5555550145";
    public static final String PLACE_CALL_NUMBER = "5555550189";
    /**
     * Filled by the static block below; the three strings are compile-time constants, so they hold
     * their values when that block runs.
     */
    private static final Set<String> COGI_NUMBERS = new TreeSet<String>();
    static {
    	COGI_NUMBERS.add(MAKE_CALL_NUMBER);
    	COGI_NUMBERS.add(PLACE_CALL_NUMBER);
    	COGI_NUMBERS.add(MEMO_NUMBER);
    }

}

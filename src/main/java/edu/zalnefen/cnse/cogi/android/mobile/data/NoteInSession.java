/*
 * Immutable pairing of a note id and a session id with an update time. It can be read from a
 * cursor row and passed between Android components as a Parcelable. writeToParcel and CREATOR must
 * handle the fields in the same order. parse looks columns up by name, so any projection
 * containing noteId, sessionId and updateTime works.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class NoteInSession implements Parcelable {
	private static final int SERIALIZATION_VERSION = 0;

	private final int noteId;
	private final int sessionId;
	private final long updateTime;

	public NoteInSession(int noteId, int sessionId, long updateTime) {
		this.noteId = noteId;
		this.sessionId = sessionId;
		this.updateTime = updateTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as int, int, long. createFromParcel reads in exactly this order, so reordering
		// either side corrupts the values.
		dest.writeInt(noteId);
		dest.writeInt(sessionId);
		dest.writeLong(updateTime);
	}
	
    public static final Parcelable.Creator<NoteInSession> CREATOR = new Parcelable.Creator<NoteInSession>() {
        public NoteInSession createFromParcel(Parcel in) {
        	int noteId = in.readInt();
        	int sessionId = in.readInt();
    		long updateTime = in.readLong();
    		
            return new NoteInSession(noteId, sessionId, updateTime);
        }

        public NoteInSession[] newArray(int size) {
            return new NoteInSession[size];
        }
    };
    
    public static NoteInSession parse(Cursor c) {
    	int iNoteId = c.getColumnIndex("noteId");
    	int iSessionId = c.getColumnIndex("sessionId");
    	int iUpdateTime = c.getColumnIndex("updateTime");
    	
    	int noteId = c.getInt(iNoteId);
    	int sessionId = c.getInt(iSessionId);
    	long updateTime = c.getLong(iUpdateTime);
    	
    	return new NoteInSession(noteId, sessionId, updateTime);
    }
    
    /**
     * Starts from the cursor's current position and advances with moveToNext, so a fresh cursor is
     * read from its first row. The caller still owns the cursor and must close it.
     */
    public static List<NoteInSession> parseMutliple(Cursor c) {
    	List<NoteInSession> nisList = new ArrayList<NoteInSession>();
    	
		while(c.moveToNext()) {
			NoteInSession nis = NoteInSession.parse(c);
			if(nis != null)
				nisList.add(nis);
		}
		
		return nisList;
    }

	public int getNoteId() {
		return noteId;
	}

	public int getSessionId() {
		return sessionId;
	}

	public long getUpdateTime() {
		return updateTime;
	}
}

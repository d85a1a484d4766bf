/*
 * Wraps one stored chunk of an attachment's media as a row reached through the content resolver,
 * plus a file on disk. insert, getByAttachment and get build instances, and both queries read rows
 * through parse, so column names and the enum-name form of the sync status must match between
 * writes and reads. A caller loads or creates a chunk and may change its status with
 * setSyncStatus, but must then call update to store that change. delete removes both the file and
 * the row.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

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

public class MediaChunk {

    public static final String DIR = "media_chunks";
    public static final String EXTENSION = ".chunk";

    public enum SyncStatus {
        DEFAULT, //backed up only in local device
        UPLOADED //to web server
    }

    private long id;
    private long attachmentId;
    private int chunkNumber;
    private String chunkFile;
    private SyncStatus syncStatus;

    /**
     * Private so instances come only from insert or parse, each carrying the row id that update
     * and delete use.
     */
    private MediaChunk(long id, long attachmentId, int chunkNumber, String chunkFile, SyncStatus syncStatus) {
        this.id = id;
        this.attachmentId = attachmentId;
        this.chunkNumber = chunkNumber;
        this.chunkFile = chunkFile;
        this.syncStatus = syncStatus;
    }

    /**
     * Returns null when the resolver gives back no URI; otherwise the new row id is parsed from
     * the numeric last path segment of the returned URI, e.g. a URI ending in /5 yields id 5.
     */
    public static MediaChunk insert(ContentResolver resolver, long attachmentId, int chunkNumber, String chunkFile, SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        values.put("attachmentId", attachmentId);
        values.put("chunkNumber", chunkNumber);
        values.put("chunkFile", chunkFile);
        // Stored as the enum name, which parse turns back into a SyncStatus with valueOf.
        values.put("syncState", syncStatus.toString());

        Uri result = resolver.insert(CogiContract.MediaChunk.URI, values);
        return result != null ? new MediaChunk(ContentUris.parseId(result), attachmentId, chunkNumber, chunkFile, syncStatus) : null;
    }

    public static List<MediaChunk> getByAttachment(Context context, long attachmentId) {
        // Passing null as the status drops the sync-state filter, so every chunk of the attachment
        // is returned.
        return getByAttachment(context, attachmentId, null);
    }

    public static List<MediaChunk> getByAttachment(Context context, long attachmentId, SyncStatus syncStatus) {
        List<MediaChunk> list = new ArrayList<>();
        // A null context or a null cursor yields an empty list rather than null.
        if (context != null) {
            ContentResolver resolver = context.getContentResolver();

            // The selection and the args array are built in step: the first placeholder always
            // takes attachmentId, and the second, present only with a status, takes the status
            // name. For example, attachment 7 with UPLOADED gives "attachmentId=? AND syncState=?"
            // with {"7", "UPLOADED"}.
            String query = "";
            String[] args;
            if (syncStatus == null)
                query += "attachmentId" + "=?";
            else {
                query += "attachmentId" + "=?";
                query += " AND " + "syncState" + "=?";
            }

            if (syncStatus == null) {
                args = new String[]{Long.toString(attachmentId)};
            } else {
                args = new String[]{Long.toString(attachmentId), syncStatus.toString()};
            }

            Cursor cursor = resolver.query(CogiContract.MediaChunk.URI, null, query, args, null);
            if(cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        list.add(MediaChunk.parse(cursor));
                    }
                } finally {
                    // Closed in finally so that a parse failure partway through still releases the
                    // cursor.
                    cursor.close();
                }
            }
        }
        return list;
    }

    public static MediaChunk get(Context context, long mediaChunkId) {
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(CogiContract.MediaChunk.URI, mediaChunkId), null, null, null, null);
        try {
            MediaChunk mediaChunk = null;
            // An id with no matching row leaves the result null.
            if (cursor.moveToFirst()) {
                mediaChunk = MediaChunk.parse(cursor);
            }
            return mediaChunk;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private static MediaChunk parse(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long attachmentId = cursor.getLong(cursor.getColumnIndex("attachmentId"));
        int chunkNumber = cursor.getInt(cursor.getColumnIndex("chunkNumber"));
        String filePath = cursor.getString(cursor.getColumnIndex("chunkFile"));
        // valueOf throws IllegalArgumentException if the stored text is not exactly a SyncStatus
        // name.
        MediaChunk.SyncStatus syncStatus = SyncStatus.valueOf(cursor.getString(cursor.getColumnIndex("syncState")));

        return new MediaChunk(id, attachmentId, chunkNumber, filePath, syncStatus);
    }

    public boolean update(Context context){
        boolean result = false;
        if(context != null){
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("attachmentId", attachmentId);
            values.put("chunkNumber", chunkNumber);
            values.put("chunkFile", chunkFile);
            values.put("syncState", syncStatus.toString());

            // Writes every field back to the row addressed by this chunk's id. True means at least
            // one row changed, and a null context returns false without writing.
            int count = resolver.update(ContentUris.withAppendedId(CogiContract.MediaChunk.URI, this.id), values, null, null);
            result = count > 0;
        }
        return result;
    }

    public boolean delete(Context context){
        boolean fileDeleted = false;
        if(!TextUtils.isEmpty(chunkFile)){
            File file = new File(chunkFile);
            // A file already gone from disk counts as deleted, so in that case the result depends
            // only on the row removal.
            if(file.exists())
                fileDeleted = file.delete();
            else
                fileDeleted = true;
        }

        boolean dbDeleted = false;
        if(context != null){
            int count = context.getContentResolver().delete(ContentUris.withAppendedId(CogiContract.MediaChunk.URI, this.id), null, null);
            dbDeleted = count > 0;
        }

        // Returns true only if both the file step and the row deletion succeed; the row is still
        // deleted even when the file deletion failed.
        return fileDeleted && dbDeleted;
    }

    public long getId() {
        return id;
    }
    
	public int getChunkNumber(){
		return chunkNumber;
	}

    public File getFile(){
        return new File(chunkFile);
    }

    public SyncStatus getSyncStatus(){
        return syncStatus;
    }

    /**
     * Changes only this object; update must be called to store the new status.
     */
    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Attachment getAttachment(Context context){
        return Attachment.get(context, (int) attachmentId);
    }
}

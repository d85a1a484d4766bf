/*
 * Reads and writes app notifications stored behind a content provider, one row per notification
 * with an _id, uuid, message, description and time. The static methods are the way in: getAll and
 * getCount query the table, post inserts or overwrites the row for a uuid, and clear deletes rows
 * by uuid. Instances only expose getters and hold the values as they were when the object was
 * built.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

import java.util.LinkedList;
import java.util.List;

public class Notification {
    private final long id;
    private String uuid, message, description;
    private long time;

    /**
     * Fixed uuids that callers pass to post and clear, so that posting the same condition again
     * updates its row instead of adding another.
     */
    public interface KnownUuid {
        String SYNC_DISABLED = "5f20ef39-98c2-4a29-9d76-8068259a1e3b";
        String NOT_LOGGED_IN = "0d7df167-aef0-40d7-80b3-116a1548cc71";
    }

    public static List<Notification> getAll(Context applicationContext) {
        List<Notification> notifications = new LinkedList<>();
        ContentResolver cr = applicationContext.getContentResolver();

        // Column order in this projection fixes the indices read below: 0 _id, 1 uuid, 2 message,
        // 3 description, 4 time, so reorder both together. With no selection or sort order, rows
        // come back in the provider's default order.
        Cursor cursor = cr.query(CogiContract.Notification.URI, new String[]{
                                "_id",
                                "uuid",
                                "message",
                                "description",
                                "time"
                        },
                null, null, null);

        // ContentResolver.query can return null; the list then stays empty instead of throwing.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    notifications.add(new Notification(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getLong(4)));
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a row throws.
                cursor.close();
            }
        }

        return notifications;
    }

    public static int getCount(Context applicationContext) {
        ContentResolver cr = applicationContext.getContentResolver();

        // Only _id is projected because just the row count is needed; a null cursor counts as 0.
        Cursor cursor = cr.query(CogiContract.Notification.URI, new String[]{
                                "_id"
                        },
                null, null, null);

        if (cursor != null) {
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Upserts by uuid: a row with the same uuid has its message, description and time overwritten
     * and keeps its _id and uuid, otherwise a new row is inserted. The returned object is built
     * from the arguments, not read back from the provider.
     */
    public static Notification post(Context applicationContext, String uuid, String message, String description, long time) {
        ContentResolver cr = applicationContext.getContentResolver();
        Notification created;

        // First check if there is an existing record to update
        Cursor cursor = cr.query(
                CogiContract.Notification.URI,
                new String[]{"_id"},
                "uuid=?", new String[]{uuid},
                null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Update existing notification
                final long id = cursor.getInt(0);

                final ContentValues values = new ContentValues();
                values.put("message", message);
                values.put("description", description);
                values.put("time", time);
                // The update targets the one row by appending its _id to the table URI, so no
                // selection is needed.
                final Uri uri = ContentUris.withAppendedId(CogiContract.Notification.URI, id);
                cr.update(uri, values, null, null);

                created = new Notification(id, uuid, message, description, time);
            } else {
                final ContentValues values = new ContentValues();
                values.put("uuid", uuid);
                values.put("message", message);
                values.put("description", description);
                values.put("time", time);
                Uri insertResult = cr.insert(CogiContract.Notification.URI, values);

                // The new row id is taken from the last path segment of the URI that insert
                // returned.
                created = new Notification(ContentUris.parseId(insertResult), uuid, message, description, time);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return created;
    }

    /**
     * Deletes every row whose uuid matches; if no row matches, nothing happens.
     */
    public static void clear(Context applicationContext, String uuid) {
        ContentResolver cr = applicationContext.getContentResolver();
        cr.delete(
                CogiContract.Notification.URI,
                "uuid=?", new String[]{uuid});
    }

    private Notification(long id, String uuid, String message, String description, long time) {
        this.id = id;
        this.uuid = uuid;
        this.message = message;
        this.description = description;
        this.time = time;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }
}

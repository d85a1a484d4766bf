/*
 * Reads and writes rows of the session share table through the ContentResolver. create inserts a
 * row and wraps the new ID, getForSession builds one object per row matching a session, and
 * deleteSharesForSession removes those rows. Each instance holds the values from the moment it was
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

import java.util.ArrayList;
import java.util.List;

public class SessionShare {
	private long id;
	private int sessionId;
	private String uuid;

	public static SessionShare create(int sessionId, String shareUuid, Context context) {
		final ContentResolver resolver = context.getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("sessionId", sessionId);
		values.put("uuid", shareUuid);
		final Uri rowUri = resolver.insert(CogiContract.SessionShare.URI, values);
		// The new row ID is the numeric last segment of the URI the provider returns for the
		// insert.
		final long id = ContentUris.parseId(rowUri);
		return new SessionShare(id, sessionId, shareUuid);
	}

	public static List<SessionShare> getForSession(Context context, int sessionId) {
		final List<SessionShare> out = new ArrayList<SessionShare>();
		// The session ID is bound as a selection argument. A null cursor leaves the returned list
		// empty.
		final Cursor cursor = context.getContentResolver().query(CogiContract.SessionShare.URI, null,
				"sessionId=?", new String[] { Integer.toString(sessionId) }, null);
		if (cursor != null) {
			try {
				final int idIndex = cursor.getColumnIndex("_id");
				final int sessionIdIndex = cursor.getColumnIndex("sessionId");
				final int uuidIndex = cursor.getColumnIndex("uuid");
				while (cursor.moveToNext()) {
					out.add(new SessionShare(cursor.getLong(idIndex), cursor.getInt(sessionIdIndex), cursor
							.getString(uuidIndex)));
				}
			} finally {
				// Closing the cursor in finally releases it even if reading a column throws.
				cursor.close();
			}

		}
		return out;
	}

	public SessionShare(long id, int sessionId, String uuid) {
		this.id = id;
		this.sessionId = sessionId;
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Returns the provider's count of deleted rows, which is 0 for a session with no shares.
	 */
	public static int deleteSharesForSession(Context context, int sessionId) {
		return context.getContentResolver().delete(CogiContract.SessionShare.URI,
				"sessionId=?", new String[] { Integer.toString(sessionId) });
	}
}

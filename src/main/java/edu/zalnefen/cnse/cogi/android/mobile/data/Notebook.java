/*
 * Represents a notebook row (id, title, creator) and manages its many-to-many links to sessions
 * through the content resolver. update, insert and delete write the row, and delete also clears
 * all of the notebook's session links. newSession and newSessionFromCloud insert a session and
 * then link it, while removeSession deletes a session and then unlinks it. searchSessions runs
 * four session queries against notebook-specific content URIs and merges the results by session
 * id. Instances also cross process boundaries as Parcelables, written and read in id, title,
 * creator order.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Notebook
 * 
 * Convenience class to encapsulate a notebook as a container for a collection
 * of sessions.
 */
public class Notebook implements Parcelable {

	public static final String LOG_TAG = "CogiNotebook";
	
	private static final int SERIALIZATION_VERSION = 1;

	/**
	 * Set by the constructor and overwritten by insert with the id the provider assigns.
	 */
	private int id;
	private String title;
	private String creator;

	public Notebook(int id, String title, String creator) {
		this.id = id;
		this.title = title;
		this.creator = creator;
	}

	public int getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return "Notebook [id=" + this.id + ", title=" + this.title
				+ ", creator=" + this.creator + "]";
	}

	/**
	 * Writes title and creator to the row matching this id and returns the row count. Any count
	 * other than exactly one is logged as a warning but still returned.
	 */
	public int update(Context ctx) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "updating Notebook in DB...");
			Log.d(LOG_TAG, this.toString());
		}
		ContentValues values = new ContentValues();
		values.put("title", this.title);
		values.put("creator", this.creator);
		int rowsAffected = ctx.getContentResolver().update(
				CogiContract.NOTEBOOK.uri, values, "_id = ?",
				new String[] { Integer.toString(this.id) });
		if (rowsAffected == 1) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Notebook updated");
		} else
			Log.w(LOG_TAG, "Failed to update Notebook with ID, " + id);

		return rowsAffected;
	}

	public int insert(Context ctx) {
		ContentValues values = new ContentValues();
		values.put("title", this.title);
		values.put("creator", this.creator);

		Uri uri = ctx.getContentResolver().insert(CogiContract.NOTEBOOK.uri,
				values);
		// The new row id is read from the last path segment of the returned URI and stored in this
		// object, so later update and delete calls target the new row.
		int newNotebookId = Integer.parseInt(uri.getLastPathSegment());

		this.id = newNotebookId;
		return newNotebookId;
	}

	public int delete(Context ctx) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "deleting Notebook in DB...");
			Log.d(LOG_TAG, this.toString());
		}
		int rowsDeleted = ctx
				.getContentResolver()
				.delete(CogiContract.NOTEBOOK.uri, "_id = ?",
						new String[] { Integer.toString(this.id) });
		// Session links are removed only after exactly one notebook row was deleted; any other
		// count leaves the links in place.
		if(rowsDeleted == 1) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Notebook deleted");
			//remove links to sessions
			this.unlinkSessions(ctx);
		}
		else
			Log.w(LOG_TAG, "Failed to delete Notebook");
		
		return rowsDeleted;
	}

	public static Notebook get(Context ctx, int notebookId) {
		if ( Log.isLoggable(LOG_TAG, Log.DEBUG) )
			Log.d(LOG_TAG, "searching Notebook in DB with id: " + notebookId);
		
		Cursor c = ctx.getContentResolver().query(CogiContract.NOTEBOOK.uri,
				null, "_id = ?", new String[] { Integer.toString(notebookId) }, null);
		Notebook notebook = null;
		try {
			// Only the first matching row is used; with no match the method logs a warning and
			// returns null.
			if (c.moveToNext()) {
				notebook = Notebook.parse(c);
				if (Log.isLoggable(LOG_TAG, Log.DEBUG))
					Log.d(LOG_TAG, "Notebook found: " + notebook.toString());
			} else {
				Log.w(Notebook.LOG_TAG, "Notebook with id, " + notebookId + ", not found");
			}
		} finally {
			c.close();
		}
		return notebook;
	}
	
	public static List<Notebook> getAll(Context ctx) {
		List<Notebook> results = new ArrayList<Notebook>();
		Cursor c = ctx.getContentResolver().query(CogiContract.NOTEBOOK.uri, null, null, null, null);
		try {
			while(c.moveToNext()) {
				results.add(Notebook.parse(c));
			}
		}
		finally {
			c.close();
		}
		return results;
	}
	
	/**
	 * Columns are found by name, so the cursor may hold extra columns in any order.
	 */
	static Notebook parse(Cursor c) {
		int iId = c.getColumnIndex("_id");
		int iTitle = c.getColumnIndex("title");
		int iCreator = c.getColumnIndex("creator");

		int id = c.getInt(iId);
		String title = c.getString(iTitle);
		String creator = c.getString(iCreator);

		return new Notebook(id, title, creator);
	}
	
	/**
	 * searchSessions
	 * 
	 * Get Sessions that contain qualifier, ordered by time. With a null
	 * qualifier, all Sessions of this Notebook are returned.
	 * @param qualifier	Text to search in Session.
	 * @return List of Sessions
	 */
	public List<Session> searchSessions(Context ctx, String qualifier) {
		if(qualifier != null) {
			List<Session> results;
			// Keyed by session id so that a session found by several of the four queries appears
			// only once. A later query's object replaces an earlier one with the same id.
			SparseArray<Session> rawResults = new SparseArray<Session>();
			
			List<Session> textResults = this.getSessionsWithTaggedText(ctx,
					qualifier);
			for (Session s : textResults) {
				rawResults.put(s.getId(), s);
			}
			Set<Contact> taggedContacts = this.getTaggedContacts(ctx);
			List<Contact> matchedContacts = new LinkedList<Contact>();
			// The contact search is done here in memory. Every contact tagged in this notebook is
			// tested for a case-insensitive substring match on its tag display text, and only the
			// matching contacts are passed to getSessionsWithContactTags.
			for (Contact c : taggedContacts) {
				if(c != null) {
					// Pattern.quote makes regex characters in the qualifier literal, so "a.b"
					// matches only that text and not "axb". The surrounding ".*" turns the
					// whole-string match of matches into a substring test.
					if (c.getTagDisplayText().toLowerCase()
							.matches(".*" + Pattern.quote(qualifier.toLowerCase()) + ".*"))
						matchedContacts.add(c);
				} else {
					Log.w(LOG_TAG,
							"Contact is null in taggedContacts in "
									+ "Notebook.searchSessions.");
				}
			}
			textResults = this.getSessionsWithContactTags(ctx, matchedContacts);
			for (Session s : textResults) {
				rawResults.put(s.getId(), s);
			}
			textResults = this.getSessionsWithMatchingNotes(ctx, qualifier);
			for (Session s : textResults) {
				rawResults.put(s.getId(), s);
			}
			textResults = this.getSessionsWithMatchingText(ctx, qualifier);
			for (Session s : textResults) {
				rawResults.put(s.getId(), s);
			}

			// determine order of sessions
			results = new ArrayList<Session>(rawResults.size());
			// SparseArray returns its values in ascending id order, so the sort below sets the
			// final order.
			for (int i = 0; i < rawResults.size(); i++) {
				results.add(rawResults.valueAt(i));
			}
			
			Collections.sort(results, Session.TIME_COMPARATOR);

			return results;
		} else {
			// A null qualifier skips all filtering and returns getSessions unchanged, in the order
			// the provider returns.
			return getSessions(ctx);
		}
	}
	
	/**
	 * getSessions
	 * 
	 * Get all Sessions in this Notebook.
	 * @return List of Sessions
	 */
	public List<Session> getSessions(Context context) {
		List<Session> results = new LinkedList<Session>();

		Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("edu.zalnefen.cnse.android.cogi");
		builder.appendPath("notebook");
		builder.appendPath(Integer.toString(this.getId()));
		builder.appendPath("sessions");

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(builder.build(), null, null, null, null);
		// A null cursor yields an empty list.
		if (cursor != null) {
			try {
				List<Session> sessions = Session.parseMultiple(cursor);
				for (Session session : sessions) {
					results.add(session);
				}
			} finally {
				cursor.close();
			}
		}
		return results;
	}

	/**
	 * getSessionsWithMatchingText
	 * 
	 * Get Sessions that have matching text inside them. Used to implement a
	 * generalized search capability.
	 * 
	 * @param qualifier
	 *            Text to search in Session.
	 * 
	 * @return List of Sessions that have a match. With a null qualifier no
	 *         text filter is applied.
	 */
	public List<Session> getSessionsWithMatchingText(Context context,
			String qualifier) {
		List<Session> results = new LinkedList<Session>();

		Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("edu.zalnefen.cnse.android.cogi");
		builder.appendPath("notebook");
		builder.appendPath(Integer.toString(this.getId()));
		builder.appendPath("sessions");
		// The qualifier is wrapped in percent signs, the SQL LIKE wildcard form, so "cat" is sent
		// as "%cat%". appendQueryParameter encodes the value for the URI.
		if (qualifier != null)
			builder.appendQueryParameter(
					"sessionText", "%" + qualifier
							+ "%");

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(builder.build(), null, null, null, null);
		try {
			List<Session> sessions = Session.parseMultiple(cursor);
			for (Session session : sessions) {
				results.add(session);
			}
		} finally {
			cursor.close();
		}
		return results;
	}

	/**
	 * getSessionsWithMatchingNotes
	 * 
	 * Get Sessions that have matching text inside one or more of its Notes.
	 * Used to implement a generalized search capability.
	 * 
	 * @param qualifier
	 *            Text to search in Notes.
	 * 
	 * @return List of Sessions that have a note match. With a null qualifier
	 *         no text filter is applied.
	 */
	public List<Session> getSessionsWithMatchingNotes(Context context,
			String qualifier) {
		List<Session> sessions = new LinkedList<Session>();
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
		uriBuilder.authority("edu.zalnefen.cnse.android.cogi");
		uriBuilder.appendPath("notebook");
		uriBuilder.appendPath(Integer.toString(this.getId()));
		uriBuilder.appendPath("sessions");
		// Uses the same wildcard wrapping as getSessionsWithMatchingText, sent under the noteText
		// parameter name.
		if (qualifier != null)
			uriBuilder
					.appendQueryParameter(
							"noteText",
							"%" + qualifier + "%");
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uriBuilder.build(), null, null, null,
				null);
		try {
			List<Session> s = Session.parseMultiple(cursor);
			for (Session session : s)
				sessions.add(session);
		} finally {
			cursor.close();
		}

		return sessions;
	}

	/**
	 * getSessionsWithTaggedText
	 * 
	 * Get Sessions that have matching text inside one or more of their tagged
	 * items. Used to implement a generalized search capability.
	 * 
	 * @param qualifier
	 *            Text to search in tagged items.
	 * 
	 * @return List of Sessions that have a tag match. With a null qualifier
	 *         no text filter is applied.
	 */
	public List<Session> getSessionsWithTaggedText(Context context,
			String qualifier) {
		List<Session> sessions = new LinkedList<Session>();
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
		uriBuilder.authority("edu.zalnefen.cnse.android.cogi");
		uriBuilder.appendPath("notebook");
		uriBuilder.appendPath(Integer.toString(this.getId()));
		uriBuilder.appendPath("sessions");
		// Uses the same wildcard wrapping, sent under the taggedText parameter name.
		if (qualifier != null)
			uriBuilder.appendQueryParameter(
					"taggedText", "%" + qualifier
							+ "%");
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uriBuilder.build(), null, null, null,
				null);
		try {
			List<Session> s = Session.parseMultiple(cursor);
			for (Session session : s)
				sessions.add(session);
		} finally {
			cursor.close();
		}

		return sessions;
	}

	/**
	 * getSessionsWithContactTags
	 * 
	 * Get Sessions that are tagged with one of a list of Contacts. Used to
	 * implement a contact-specific search.
	 * 
	 * @param matchedContacts
	 *            Contacts to match.
	 * @return List of Sessions matching one or more of the supplied Contacts.
	 *         Empty if no Contacts are supplied.
	 */
	public List<Session> getSessionsWithContactTags(
			Context context, List<Contact> matchedContacts) {
		List<Session> sessions = new LinkedList<Session>();
		// With no contacts, no query is made and the empty list is returned.
		if (matchedContacts.size() > 0) {
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
			uriBuilder.authority("edu.zalnefen.cnse.android.cogi");
			uriBuilder.appendPath("notebook");
			uriBuilder.appendPath(Integer.toString(this.getId()));
			uriBuilder.appendPath("sessions");
			// One taggedContact parameter is appended per contact, e.g. contacts 4 and 9 give
			// ?taggedContact=4&taggedContact=9.
			for (Contact c : matchedContacts) {
				uriBuilder.appendQueryParameter(
						"taggedContact",
						Long.toString(c.getId()));
			}
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(uriBuilder.build(), null, null, null,
					null);
			try {
				// Replaces the empty list with the parsed list directly rather than copying into
				// it.
				sessions = Session.parseMultiple(cursor);
			} finally {
				cursor.close();
			}
		}
		return sessions;
	}

	/**
	 * Reads the objectId column of .../notebook/{id}/taggedContacts and loads each contact with
	 * Contact.get. Ids for which Contact.get returns null are skipped, and the set drops repeats
	 * as judged by Contact's equals and hashCode.
	 */
	public Set<Contact> getTaggedContacts(Context context) {
		Set<Contact> contacts = new HashSet<Contact>();
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
		uriBuilder.authority("edu.zalnefen.cnse.android.cogi");
		uriBuilder.appendPath("notebook");
		uriBuilder.appendPath(Integer.toString(this.getId()));
		uriBuilder.appendPath("taggedContacts");
		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver
				.query(uriBuilder.build(), null, null, null, null);
		try {
			// The column index is looked up once before the loop because it is the same for every
			// row.
			int iObjId = cursor.getColumnIndex("objectId");
			while (cursor.moveToNext()) {
				long objId = cursor.getLong(iObjId);
				Contact c = Contact.get(context, objId);
				if (c != null)
					contacts.add(c);
			}
		} finally {
			cursor.close();
		}

		return contacts;
	}

	/**
	 * getMostRecentSession
	 * 
	 * Retrieve the first session listed for this notebook.
	 * @return Session instance, or null if there are none.
	 */
	public Session getMostRecentSession(Context context) {
		List<Session> sessions = this.getSessions(context);
		// An empty notebook yields null; otherwise the result is the first element in the order
		// getSessions returns.
		if(sessions.size() > 0)
			return sessions.get(0);
		else
			return null;
	}
	
	public Session newSession(Context ctx) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "creating new Session in Notebook for "
					+ this.creator);
		// The session is built for the notebook creator's user at the current time and given its
		// default title before insert, so the stored row already carries that title.
		Session newSession = Session.createInstance(User.get(ctx, this.creator),
				System.currentTimeMillis());
		newSession.setTitleToDefault(ctx);
		int newSessionId = newSession.insert(ctx);
		// Linking needs the id that the insert produced, so it happens only after a non-negative
		// id comes back. On failure nothing is linked and null is returned.
		if (newSessionId >= 0) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Session created, " + newSession.toString());
			// added new session to this notebook
			Notebook.linkSession(ctx, this.id, newSession.getId());
			return newSession;
		} else {
			Log.w(LOG_TAG, "failed to add Session");
			return null;
		}
	}

	public Session newSessionFromCloud(Context context,
			String uuid) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "creating new Session in Notebook with UUID "
					+ uuid + "...");
		// A placeholder keyed by the cloud UUID is inserted and linked the same way as in
		// newSession, but no default title is set.
		Session newSession = Session.createPlaceholder(User.get(context,
				this.creator), uuid);
		int newSessionId = newSession.insert(context);
		if (newSessionId >= 0) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Session placeholder created, "
						+ newSession.toString());
			// added new session to this notebook
			Notebook.linkSession(context, this.id, newSession.getId());
			return newSession;
		} else {
			Log.w(LOG_TAG, "failed to add new session from cloud Session");
			return null;
		}
	}

	public void removeSession(Context context, Session session) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "removing Session from Notebook...");
		// The link is removed only when exactly one session row was deleted, so a failed delete
		// leaves the notebook-session link intact.
		int rowsDeleted = session.delete(context);
		if (rowsDeleted == 1) {
			Notebook.unlinkSession(context, this.id, session.getId());
		}
	}

	public static int linkSession(Context ctx, int notebookId, int sessionId) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "adding Notebook-Session relation to DB: "
					+ notebookId + "-" + sessionId);
		ContentValues values = new ContentValues();
		values.put("notebookId", notebookId);
		values.put("sessionId", sessionId);
		Uri uri = ctx.getContentResolver().insert(
				CogiContract.SESSION_IN_NOTEBOOK.uri, values);
		// A null URI becomes -1, the failure value; otherwise the new link row id from the last
		// path segment is returned.
		int newLinkId = uri == null ? -1 : Integer.parseInt(uri.getLastPathSegment());
		if (newLinkId > -1) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Notebook-Session relation added: " + newLinkId);
		} else {
			Log.w(LOG_TAG, "failed to add Notebook-Session relation");
		}
		return newLinkId;
	}

	public static int unlinkSession(Context context, int notebookId,
			int sessionId) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "deleting Notebook-Session relation in DB: "
					+ notebookId + "-" + sessionId);
		// Both ids are bound, so only the link between this pair is removed; other notebooks
		// linked to the same session keep their links.
		int rowsDeleted = context.getContentResolver().delete(
				CogiContract.SESSION_IN_NOTEBOOK.uri,
				"notebookId = ? AND sessionId = ?",
				new String[] { Integer.toString(notebookId),
						Integer.toString(sessionId) });
		if (rowsDeleted == 1) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Notebook-Session relation deleted");
		} else {
			Log.w(LOG_TAG, "failed to delete Notebook-Session relation");
		}

		return rowsDeleted;
	}

	/**
	 * unlinkSessions
	 * 
	 * Delete all relationships for this Notebook to Sessions in the M:M look-up
	 * table.
	 * 
	 * @param context
	 *            Android Context.
	 * @return Number of relationships deleted.
	 */
	public int unlinkSessions(Context context) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "deleting Notebook-Session relations in DB: "
					+ this.id);
		// Deletes every link row of this notebook, whatever the session. A count of zero is only
		// logged as a warning.
		int rowsDeleted = context.getContentResolver().delete(
				CogiContract.SESSION_IN_NOTEBOOK.uri,
				"notebookId = ?",
				new String[] { Integer.toString(this.id) });
		if (rowsDeleted > 0) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "Notebook-Session relation deleted: "
						+ rowsDeleted);
		} else {
			Log.w(LOG_TAG, "No Notebook-Session relation deleted");
		}

		return rowsDeleted;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as int, string, string. CREATOR reads in the same order, so both sides must
		// change together.
		dest.writeInt(this.id);
		dest.writeString(title);
		dest.writeString(creator);
	}

	public static final Parcelable.Creator<Notebook> CREATOR = new Parcelable.Creator<Notebook>() {
		public Notebook createFromParcel(Parcel in) {
			int id = in.readInt();
			String title = in.readString();
			String creator = in.readString();
			return new Notebook(id, title, creator);
		}

		public Notebook[] newArray(int size) {
			return new Notebook[size];
		}
	};
}

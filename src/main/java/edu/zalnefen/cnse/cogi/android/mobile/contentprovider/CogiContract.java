/*
 * Holds the shared vocabulary of one content provider: its authority, content URIs and
 * UriMatcher-style path patterns, table and column names, table schemas as TableProvider objects,
 * and ready-made SQL strings. Nested classes group these per entity, such as notebook, session,
 * note, call and audio conversation. Queries use positional '?' placeholders that are bound in the
 * order they appear in the text. Some searches are split into an opening part, a repeatable term
 * and a closing part for the caller to join. Every query under Notebook skips deleted sessions and
 * sessions whose sync state is NEW_IN_CLOUD.
 */
package edu.zalnefen.cnse.cogi.android.mobile.contentprovider;

import android.content.ContentResolver;
import android.net.Uri;

import edu.zalnefen.cnse.android.dbutil.Column;
import edu.zalnefen.cnse.android.dbutil.TableProvider;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.Event;
import edu.zalnefen.cnse.cogi.android.mobile.data.Tag;

public final class CogiContract {
	static final String DB_NAME = "cogi";
	public static final String SCHEME = "content";
	public static final String AUTHORITY = "edu.zalnefen.cnse.android.cogi";
	static final String RAW_PATH = "raw";
	public static final Uri RAW_URI = Uri.parse(SCHEME + "://" + AUTHORITY
			+ "/" + RAW_PATH);

	/**
	 * CONTENT names a column called "uri", not "content", so SQL must use the constant rather than
	 * the word. The sync queries in Note filter on NOTE_ID, PURPOSE, SYNC_STATE and CONTENT.
	 */
	public interface AttachmentColumns {
		public static final String ID = "_id";
		public static final String NOTE_ID = "noteId";
		public static final String POSITION = "position";
		public static final String PURPOSE = "purpose";
		public static final String CONTENT = "uri";
		public static final String UUID = "uuid";
		public static final String SYNC_STATE = "syncState";
		public static final String LAST_SYNC_TIME = "lastSyncTime";
	}

	public interface NotebookColumns {
		public static final String ID = "_id";
		public static final String TITLE = "title";
		public static final String CREATOR = "creator";
	}

	public interface SessionInNotebookColumns {
		public static final String ID = "_id";
		public static final String SESSION_ID = "sessionId";
		public static final String NOTEBOOK_ID = "notebookId";
	}

	/**
	 * Link table between notes and sessions. Every query here that finds the notes of a session,
	 * or the session of a note, joins through it.
	 */
	public interface NoteInSessionColumns {
		public static final String ID = "_id";
		public static final String SESSION_ID = "sessionId";
		public static final String NOTE_ID = "noteId";
		public static final String UPDATE_TIME = "updateTime";
	}

	public interface TextColumns {
		public static final String ID = "_id";
		public static final String TEXT = "text";
	}

	/**
	 * OBJECT_ID is read in two ways. With the text tag type it is joined to text._id. With the
	 * contact type it is returned as is, as a contact id.
	 */
	public interface TagColumns {
		public static final String ID = "_id";
		public static final String SESSION_ID = "sessionId";
		public static final String TYPE = "type";
		public static final String OBJECT_ID = "objectId";
		public static final String TIME = "time";
	}

	/**
	 * These names are spliced directly into the SQL below, and the TableProvider schemas take the
	 * same strings. Changing one here changes both the schema and every query that uses it.
	 */
	public interface TableNames {
		public static final String ATTACHMENT = "attachment";
		public static final String ACQUISITION_SOURCE = "acquisition_source";
		public static final String NOTEBOOK = "notebook";
		public static final String SESSION = "session";
		public static final String SESSION_IN_NOTEBOOK = "session_in_notebook";
		public static final String NOTE_IN_SESSION = "note_in_session";
		public static final String NOTE = "note";
		public static final String TAG = "tag";
		public static final String CALL = "call";
		public static final String NOTE_IN_CALL = "note_in_call";
		public static final String TEXT = "text";
		public static final String AUDIO_NOTE_CONVERSATION = "audio_note_conversation";
		public static final String AUDIO_NOTE_CONVERSATION_CHUNK = "audio_note_conv_chunk";
		public static final String MEDIA_CHUNK = "media_chunk";
		public static final String NOTIFICATION = "notification";
		public static final String SESSION_SHARE = "session_share";
	}

	/**
	 * Each Column pairs a column name with the SQL type text for it, and _id is an
	 * autoincrementing integer key. The table name is passed both as the second and as the last
	 * constructor argument.
	 */
	public static final TableProvider NOTEBOOK = new TableProvider(AUTHORITY,
			TableNames.NOTEBOOK, new Column[] {
					new Column(NotebookColumns.ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
					new Column(NotebookColumns.TITLE, "TEXT"),
					new Column(NotebookColumns.CREATOR, "TEXT") },
			TableNames.NOTEBOOK);

	/**
	 * Attachment schema. Rows point to their note through noteId, and a note may have attachments
	 * with different purpose values. The media queries in Note select one purpose at a time
	 * through a bound argument.
	 */
	public static final TableProvider ATTACHMENT = new TableProvider(AUTHORITY,
			TableNames.ATTACHMENT,
			new Column[] {
					new Column(AttachmentColumns.ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
					new Column(AttachmentColumns.NOTE_ID, "INTEGER"),
					new Column(AttachmentColumns.POSITION, "INTEGER"),
					new Column(AttachmentColumns.PURPOSE, "TEXT"),
					new Column(AttachmentColumns.CONTENT, "TEXT"),
					new Column(AttachmentColumns.UUID, "TEXT"),
					new Column(AttachmentColumns.SYNC_STATE, "TEXT"),
					new Column(AttachmentColumns.LAST_SYNC_TIME, "LONG") },
			TableNames.ATTACHMENT);

	/**
	 * Only the two id columns are listed, with no _id entry. The Notebook queries find a
	 * notebook's sessions by filtering this table on NOTEBOOK_ID.
	 */
	public static final TableProvider SESSION_IN_NOTEBOOK = new TableProvider(
			AUTHORITY, TableNames.SESSION_IN_NOTEBOOK, new Column[] {
					new Column(SessionInNotebookColumns.SESSION_ID, "INTEGER"),
					new Column(SessionInNotebookColumns.NOTEBOOK_ID, "INTEGER") },
			TableNames.SESSION_IN_NOTEBOOK);

	/**
	 * Link rows also carry updateTime. The join queries never read it; they only match NOTE_ID and
	 * SESSION_ID.
	 */
	public static final TableProvider NOTE_IN_SESSION = new TableProvider(
			AUTHORITY, TableNames.NOTE_IN_SESSION, new Column[] {
					new Column(NoteInSessionColumns.NOTE_ID, "INTEGER"),
					new Column(NoteInSessionColumns.SESSION_ID, "INTEGER"),
					new Column(NoteInSessionColumns.UPDATE_TIME, "LONG") },
			TableNames.NOTE_IN_SESSION);

	/**
	 * Holds the strings that text tags point to. Queries join tag.objectId to text._id.
	 */
	public static final TableProvider TEXT = new TableProvider(AUTHORITY,
			TableNames.TEXT, new Column[] {
					new Column(TextColumns.ID, "INTEGER PRIMARY KEY AUTOINCREMENT"),
					new Column(TextColumns.TEXT, "TEXT") }, TableNames.TEXT);

	public static abstract class AcquisitionSources {
		static final String URI_PATH_BASE = "acquisition-sources";
		public static final Uri URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(
				URI_PATH_BASE).build();

		public interface Columns {
			public static final String ID = "_id";
			public static final String USERNAME = "username";
			public static final String DATA = "data";
		}
	}

	public static abstract class Users {
		static final String URI_PATH_BASE = "user";
		public static final Uri URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(
				URI_PATH_BASE).build();

		public interface Contacts {
			/**
			 * Row cap for both recent-tag queries. Texts.QUERY_RECENT reuses it, so one change
			 * moves both limits.
			 */
			public static final int MAX_RECENT_TAGS = 20;

			/**
			 * Declared in an interface, so it is public even without the keyword. It binds one
			 * argument, the tag type. GROUP BY objectId with ORDER BY MAX(time) DESC ranks each
			 * object by its latest tag. For example, an object tagged at times 5 and 9 sorts by 9,
			 * ahead of one last tagged at 7. DISTINCT adds nothing after the GROUP BY, which
			 * already yields one row per objectId.
			 */
			static final String QUERY_RECENT = "SELECT DISTINCT objectId"
					+ " FROM tag" + " WHERE type=?" + " GROUP BY objectId"
					+ " ORDER BY MAX(time) DESC LIMIT " + MAX_RECENT_TAGS;
		}

		public interface FrequentPhoneNumbers {
			public static final String URI_PATH_APPEND = "frequentPhoneNumber";
			/**
			 * Gives "user/frequentPhoneNumber", the same path that URI below builds through
			 * Users.URI.buildUpon().
			 */
			public static final String URI_PATH = Users.URI_PATH_BASE + "/"
					+ URI_PATH_APPEND;
			public static final Uri URI = Users.URI.buildUpon().appendPath(
					URI_PATH_APPEND).build();

			/**
			 * Binds two arguments in order: the account name, then a number to leave out. The
			 * second must not be NULL, because "!= NULL" evaluates to NULL and no row would pass.
			 * Calls with a NULL toNumber are dropped before grouping. Each remaining number is
			 * counted and ranked by that count, ties broken by deviceTime, at most 100 rows. ORDER
			 * BY refers to the alias count defined in the select list.
			 */
			static final String QUERY_CALLS_WITH_TO_NUMBERS = "SELECT "
					+ Call.Columns.TO_NUMBER //
					+ ", COUNT(" + Call.Columns.TO_NUMBER + ") AS count" //
					+ ", " + Call.Columns.DEVICE_TIME //
					+ " FROM " + TableNames.CALL //
					+ " WHERE " + Call.Columns.ACCOUNT_NAME + " = ?"//
						+ " AND " + Call.Columns.TO_NUMBER + " IS NOT NULL" //
						+ " AND " + Call.Columns.TO_NUMBER + "!= ?" //
					+ " GROUP BY " + Call.Columns.TO_NUMBER //
					+ " ORDER BY count DESC" //
					+ ", " + Call.Columns.DEVICE_TIME + " DESC" //
					+ " LIMIT 100";

			static final String PARAM_ACCOUNT_NAME = "accountName";
		}

		public interface Texts {
			/**
			 * Binds one argument, the tag type. It returns whole text rows (text.*) rather than
			 * tag rows. Grouping by text id lists each text once, ordered by its newest tag time
			 * and capped at Contacts.MAX_RECENT_TAGS. TYPE and TIME are unqualified and are meant
			 * to name the tag columns.
			 */
			static final String QUERY_RECENT = "SELECT DISTINCT "
					+ TableNames.TEXT + ".*" + " FROM " + TableNames.TAG
					+ " INNER JOIN " + TableNames.TEXT + " ON "
					+ TableNames.TAG + ".objectId = " + TableNames.TEXT
					+ "." + TextColumns.ID + " WHERE " + TagColumns.TYPE
					+ "=?" + " GROUP BY " + TableNames.TEXT + "." + TextColumns.ID
					+ " ORDER BY MAX(" + TagColumns.TIME + ") DESC LIMIT "
					+ Contacts.MAX_RECENT_TAGS;
		}
	}

	public static abstract class Notebook {
		public static final String URI_PATH_BASE = "notebook";
		public static final Uri URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(
				URI_PATH_BASE).build();

		public interface Sessions {
			/**
			 * Binds one argument, the notebook id. It returns the notebook's session rows, newest
			 * startTime first, skipping rows with isDeleted other than 0 or sync state
			 * NEW_IN_CLOUD. The data-package Session is written out in full because this
			 * contract's own nested Session class hides that simple name inside this file.
			 */
			static final String QUERY_ALL = "SELECT " + //
					TableNames.SESSION + ".*" + //
					" FROM " + //
					TableNames.SESSION + " INNER JOIN "
							+ SESSION_IN_NOTEBOOK.tableName //
							+ " ON " + SessionInNotebookColumns.ID + " = "
							+ SessionInNotebookColumns.SESSION_ID //
							+ " WHERE " + SessionInNotebookColumns.NOTEBOOK_ID
							+ " = ?" //
							+ " AND " + TableNames.SESSION + "." + Session.Columns.IS_DELETED + " == 0" //
							+ " AND " + TableNames.SESSION + "." + Session.Columns.SYNC_STATE + " <> '"
							+ edu.zalnefen.cnse.cogi.android.mobile.data.Session.SyncState.NEW_IN_CLOUD + "'" //
							+ " ORDER BY " + Session.Columns.START_TIME
							+ " DESC";
			public static final String URI_QUERY_PATH_TAG = "sessions";
			/**
			 * Binds three arguments in order: notebook id, a LIKE pattern for note titles, and a
			 * LIKE pattern for note contents. Patterns are used exactly as given, so a substring
			 * match needs '%' on both sides, e.g. '%plan%'. The path runs note → note_in_session →
			 * session → session_in_notebook. DISTINCT collapses a session matched by several notes
			 * into one row. There is no ORDER BY, so the database chooses the row order.
			 */
			static final String QUERY_SEARCH_NOTE_TEXT = "SELECT DISTINCT "
					+ TableNames.SESSION + ".*" +
					" FROM " + TableNames.NOTE +
					" INNER JOIN " + NOTE_IN_SESSION.tableName +
					" ON " + NOTE_IN_SESSION.tableName + "." + NoteInSessionColumns.NOTE_ID + " = " + TableNames.NOTE + "." + Note.Columns.ID +
					" INNER JOIN " + TableNames.SESSION +
					" ON " + TableNames.SESSION + "." + Session.Columns.ID + " = " + NOTE_IN_SESSION.tableName + "." + NoteInSessionColumns.SESSION_ID +
					" INNER JOIN " + SESSION_IN_NOTEBOOK.tableName +
					" ON " + SESSION_IN_NOTEBOOK.tableName + "." + SessionInNotebookColumns.SESSION_ID + "=" + TableNames.SESSION + "." + Session.Columns.ID +
					" WHERE " + SESSION_IN_NOTEBOOK.tableName + "." + SessionInNotebookColumns.NOTEBOOK_ID + "=?" +
					" AND (" + TableNames.NOTE + "." + Note.Columns.TITLE + " LIKE ? " +
					" OR " + TableNames.NOTE + "." + Note.Columns.CONTENT + " LIKE ?)" +
					" AND " + TableNames.SESSION + "." + Session.Columns.IS_DELETED + "=0" +
					" AND " + TableNames.SESSION + "." + Session.Columns.SYNC_STATE + " <> '"
							+ edu.zalnefen.cnse.cogi.android.mobile.data.Session.SyncState.NEW_IN_CLOUD
							+ "'";
			/**
			 * Opening of a search assembled as START + one or more TERMs + END. START ends with "
			 * AND (" and each TERM carries no connector, so the caller must insert OR or AND
			 * between terms. With no terms the text would end in "AND ()", which is not valid SQL.
			 * Arguments are the notebook id, then one pattern per term. Example: two terms joined
			 * with "OR " give "(text.text LIKE ? OR text.text LIKE ? )" with arguments
			 * [notebookId, '%a%', '%b%'].
			 */
			static final String QUERY_SEARCH_TEXT_TAG_START = "SELECT DISTINCT "
					+ TableNames.SESSION + ".*" +
					" FROM " + TableNames.TEXT +
					" INNER JOIN " + TableNames.TAG +
					" ON " + TableNames.TAG + "." + TagColumns.OBJECT_ID + " = " + TableNames.TEXT + "." + TextColumns.ID +
					" INNER JOIN " + TableNames.SESSION +
					" ON " + TableNames.SESSION + "." + Session.Columns.ID + " = " + TableNames.TAG + "." + TagColumns.SESSION_ID +
					" INNER JOIN " + SESSION_IN_NOTEBOOK.tableName +
					" ON " + SESSION_IN_NOTEBOOK.tableName + "." + SessionInNotebookColumns.SESSION_ID + "=" + TableNames.SESSION + "." + Session.Columns.ID +
					" WHERE " + SESSION_IN_NOTEBOOK.tableName + "." + SessionInNotebookColumns.NOTEBOOK_ID + "=?" +
					" AND " + TableNames.SESSION + "." + Session.Columns.IS_DELETED + "=0" +
					" AND " + TableNames.SESSION + "." + Session.Columns.SYNC_STATE + " <> '"
							+ edu.zalnefen.cnse.cogi.android.mobile.data.Session.SyncState.NEW_IN_CLOUD
							+ "'" +
					" AND " + TableNames.TAG + "." + TagColumns.TYPE + "='"
							+ Tag.Type.TEXT + "'" +
					" AND (";
			/**
			 * The trailing space lets a connector such as "OR " follow directly.
			 */
			static final String QUERY_SEARCH_TEXT_TAG_TERM = TableNames.TEXT
					+ "." + TextColumns.TEXT + " LIKE ? ";
			/**
			 * Closes the group opened by START; no ordering follows, so result order is
			 * unspecified.
			 */
			static final String QUERY_SEARCH_TEXT_TAG_END = ")";
			/**
			 * Binds two arguments: the notebook id, then a LIKE pattern matched against session
			 * titles only. Of the searches it is the only one that sorts, newest startTime first.
			 */
			static final String QUERY_SEARCH_SESSION_TEXT = "SELECT DISTINCT "
					+ TableNames.SESSION + ".*" +
					" FROM " + TableNames.SESSION +
					" INNER JOIN " + SESSION_IN_NOTEBOOK.tableName +
					" ON " + SessionInNotebookColumns.ID + " = " + SessionInNotebookColumns.SESSION_ID +
					" WHERE " + SessionInNotebookColumns.NOTEBOOK_ID + " = ?" +
					" AND " + TableNames.SESSION + "." + Session.Columns.TITLE + " LIKE ? " +
					" AND " + TableNames.SESSION + "." + Session.Columns.IS_DELETED + "=0" +
					" AND " + TableNames.SESSION + "." + Session.Columns.SYNC_STATE + " <> '"
							+ edu.zalnefen.cnse.cogi.android.mobile.data.Session.SyncState.NEW_IN_CLOUD
							+ "'" +
					" ORDER BY " + Session.Columns.START_TIME + " DESC";
			/**
			 * Binds one argument, the notebook id. It returns each live session in the notebook
			 * that has at least one contact tag, whichever contact that is. The tag type is
			 * written into the string, not bound.
			 */
			static final String QUERY_SEARCH_CONTACT_TAG = "SELECT DISTINCT "
					+ TableNames.SESSION + ".*" +
					" FROM " + TableNames.TAG +
					" INNER JOIN " + TableNames.SESSION +
					" ON " + TableNames.SESSION + "." + Session.Columns.ID + " = " + TableNames.TAG + "." + TagColumns.SESSION_ID +
					" INNER JOIN " + SESSION_IN_NOTEBOOK.tableName +
					" ON " + SESSION_IN_NOTEBOOK.tableName + "." + SessionInNotebookColumns.SESSION_ID + "=" + TableNames.SESSION + "." + Session.Columns.ID +
					" WHERE " + SESSION_IN_NOTEBOOK.tableName + "." + SessionInNotebookColumns.NOTEBOOK_ID + "=?" +
					" AND " + TableNames.TAG + "." + TagColumns.TYPE + "='"
							+ Tag.Type.CONTACT + "'" +
					" AND " + TableNames.SESSION + "." + Session.Columns.IS_DELETED + "=0" +
					" AND " + TableNames.SESSION + "." + Session.Columns.SYNC_STATE + " <> '"
							+ edu.zalnefen.cnse.cogi.android.mobile.data.Session.SyncState.NEW_IN_CLOUD
							+ "'";
			public static final String URI_QUERY_PATH_PARAM_NOTE_CONTENT_MATCH = "noteText";
			public static final String URI_QUERY_PATH_PARAM_TEXT_TAG_MATCH = "taggedText";
			public static final String URI_QUERY_PATH_PARAM_CONTACT_TAGGED = "taggedContact";
			public static final String URI_QUERY_PATH_PARAM_SESSION_CONTENT_MATCH = "sessionText";
			/**
			 * Yields "notebook/#/sessions". In UriMatcher pattern syntax '#' matches one segment
			 * made only of digits.
			 */
			public static final String URI_QUERY_PATH = URI_PATH_BASE + "/#/"
					+ URI_QUERY_PATH_TAG;
		}

		public interface Contacts {
			public static final String URI_QUERY_PATH_TAG = "taggedContacts";
			/**
			 * Yields "notebook/#/taggedContacts", built on the public Notebook.URI_PATH_BASE.
			 */
			public static final String URI_QUERY_PATH = URI_PATH_BASE + "/#/"
					+ URI_QUERY_PATH_TAG;

			/**
			 * Binds one argument, the notebook id. Unlike QUERY_SEARCH_CONTACT_TAG it returns the
			 * contact object ids, not sessions. DISTINCT lists each contact once even when tagged
			 * in many sessions.
			 */
			static final String QUERY = "SELECT DISTINCT " //
					+ TableNames.TAG + "." + TagColumns.OBJECT_ID //
					+ " FROM " + TableNames.TAG //
						+ " JOIN " + TableNames.SESSION //
						+ " ON " + TableNames.SESSION + "." + Session.Columns.ID
							+ " = " + TableNames.TAG + "." + TagColumns.SESSION_ID //
						+ " JOIN " + SESSION_IN_NOTEBOOK.tableName //
						+ " ON " + SESSION_IN_NOTEBOOK.tableName + "." + SessionInNotebookColumns.SESSION_ID
							+ " = " + TableNames.SESSION + "." + Session.Columns.ID //
					+ " WHERE " + SESSION_IN_NOTEBOOK.tableName + "." + SessionInNotebookColumns.NOTEBOOK_ID + " = ?" //
						+ " AND " + TableNames.TAG + "." + TagColumns.TYPE + "='"
							+ Tag.Type.CONTACT + "'" //
						+ " AND " + TableNames.SESSION + "." + Session.Columns.IS_DELETED + "=0" //
						+ " AND " + TableNames.SESSION + "." + Session.Columns.SYNC_STATE + " <> '"
							+ edu.zalnefen.cnse.cogi.android.mobile.data.Session.SyncState.NEW_IN_CLOUD
							+ "'";
		}
	}

	/**
	 * Path segment plus the key for the new creator value. The key differs from RemoveOwnership's
	 * ("newcreator" vs "oldcreator"), so each operation must read its own constant.
	 */
	public interface UpdateOrphans {
		public static final String URI_PATH = "updateorphans";
		public static final String KEY_CREATOR = "newcreator";
	}

	public interface RemoveOwnership {
		public static final String URI_PATH = "removeownership";
		public static final String KEY_CREATOR = "oldcreator";
	}

	public static abstract class Session {
		public static final String URI_PATH_BASE = "session";
		public static final String URI_QUERY_PATH_EVENTS_SEGMENT = "events";
		public static final String URI_QUERY_PATH_CONTACT_TAGS_SEGMENT = "contactTags";
		public static final String URI_QUERY_PATH_TEXT_TAGS_SEGMENT = "textTags";
		public static final Uri URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(
				URI_PATH_BASE).build();
		/**
		 * Base for the session patterns. It yields "session/#", then "session/#/events", and from
		 * that ".../events/contactTags" and ".../events/textTags".
		 */
		static final String URI_PATH_ID = URI_PATH_BASE + "/#";
		/**
		 * Alias of the constant column that the event queries add. Each row then carries the event
		 * type it came from: Event.Type.NOTE for notes, Event.Type.TAG for tags.
		 */
		static final String COL_EVENT_TYPE = "eventType";
		static final String URI_QUERY_PATH_EVENTS_PARAM_SEARCH = "search";
		static final String URI_QUERY_PATH_EVENTS = URI_PATH_ID + "/"
				+ URI_QUERY_PATH_EVENTS_SEGMENT;
		static final String URI_QUERY_PATH_CONTACT_TAGS = URI_QUERY_PATH_EVENTS + "/"
				+ URI_QUERY_PATH_CONTACT_TAGS_SEGMENT;
		static final String URI_QUERY_PATH_TEXT_TAGS = URI_QUERY_PATH_EVENTS + "/"
				+ URI_QUERY_PATH_TEXT_TAGS_SEGMENT;

		/**
		 * The Notebook queries test isDeleted against 0 and syncState against NEW_IN_CLOUD, and
		 * sort by startTime.
		 */
		public interface Columns {
			public static final String ID = "_id";
			public static final String TITLE = "title";
			public static final String LINK = "link";
			public static final String VERSION_TIME = "versionTime";
			public static final String START_TIME = "startTime";
			public static final String FLAGS = "flags";
			public static final String CREATOR = "creator";
			public static final String UUID = "uuid";
			public static final String VERSION_CODE = "versionCode";
			public static final String LAST_VERSION_CODE = "lastVersionCode";
			public static final String LAST_ACTIVITY = "lastActivity";
			public static final String IS_DELETED = "isDeleted";
			public static final String DEFAULT_TITLE = "defaultTitle";
			public static final String SYNC_STATE = "syncState";
		}

		public interface Notes {
			public static final String URI_NOTES_PATH_APPEND = "notes";
			/**
			 * Yields "session/#/notes"; the '#' segment is the numeric session id slot.
			 */
			public static final String URI_NOTES_PATH = URI_PATH_ID + "/"
					+ URI_NOTES_PATH_APPEND;
			public static final String URI_NOTES_PATH_QUERY_PARAM_TYPE = "type";
			/**
			 * Binds one argument, the session id. It returns every note column plus a constant
			 * eventType column. It stops inside the WHERE clause so the pieces below can follow.
			 * For example, BASE + " AND " + QUERY_WHERE_TYPE + QUERY_WHERE_SEARCH_TEXT +
			 * QUERY_ORDER_BY binds [sessionId, type, pattern, pattern].
			 */
			static final String QUERY_SELECT_BASE = "SELECT "
					+ TableNames.NOTE
					+ ".*, \""
					+ Event.Type.NOTE
					+ "\" AS "
					+ COL_EVENT_TYPE
					+ " FROM "
					+ NOTE_IN_SESSION.tableName
					+ " JOIN " + TableNames.NOTE + " ON "
					+ NoteInSessionColumns.NOTE_ID + "=" + Note.Columns.ID
					+ " WHERE " + NoteInSessionColumns.SESSION_ID + "=?";
			/**
			 * Unlike QUERY_WHERE_SEARCH_TEXT it has no leading " AND ", so a connector is needed
			 * before it. It binds one argument, the note type, qualified with the note table name.
			 */
			static final String QUERY_WHERE_TYPE = TableNames.NOTE + "."
					+ Note.Columns.TYPE + "=?";
			/**
			 * Brings its own " AND (" and binds two LIKE patterns, title then content. A match in
			 * either keeps the note.
			 */
			static final String QUERY_WHERE_SEARCH_TEXT = " AND ("
					+ Note.Columns.TITLE + " LIKE ?"
					+ " OR " + Note.Columns.CONTENT
					+ " LIKE ?)";
			/**
			 * Must be appended last, after every WHERE piece; it sorts the oldest note first.
			 */
			static final String QUERY_ORDER_BY = " ORDER BY "
					+ Note.Columns.START_TIME + " ASC";
		}

		interface ContactTags {
			/**
			 * Binds one argument, the session id. It returns contact-type tag rows with a constant
			 * eventType holding Event.Type.TAG, oldest tag first.
			 */
			static final String QUERY = "SELECT " + TableNames.TAG + ".*, \""
					+ Event.Type.TAG + "\" AS " + COL_EVENT_TYPE + " FROM "
					+ TableNames.TAG + " WHERE " + TagColumns.SESSION_ID
					+ "=? AND " + TagColumns.TYPE + "='" + Tag.Type.CONTACT
					+ "' ORDER BY " + TagColumns.TIME + " ASC";
		}

		interface TextTags {
			/**
			 * Like ContactTags.QUERY, but each text tag is joined to its text row and text.text is
			 * added. The inner join drops any tag whose objectId has no text row.
			 */
			static final String QUERY = "SELECT " + TableNames.TAG + ".*, "
					+ TableNames.TEXT + ".text" + ", \"" + Event.Type.TAG
					+ "\" AS " + COL_EVENT_TYPE + " FROM " + TableNames.TAG
					+ " JOIN " + TableNames.TEXT + " ON " + TagColumns.OBJECT_ID
					+ "=" + TableNames.TEXT + "." + TextColumns.ID + " WHERE "
					+ TagColumns.SESSION_ID + "=? AND " + TagColumns.TYPE
					+ "='" + Tag.Type.TEXT + "' ORDER BY " + TagColumns.TIME
					+ " ASC";
			/**
			 * Search form assembled as FIRST_HALF + TERMs + SECOND_HALF. Arguments are the session
			 * id, then one pattern per term. As in the notebook search, the caller adds connectors
			 * between terms and must supply at least one term.
			 */
			static final String QUERY_SEARCH_FIRST_HALF = "SELECT "
					+ TableNames.TAG + ".*, " + TableNames.TEXT + ".text"
					+ ", \"" + Event.Type.TAG + "\" AS " + COL_EVENT_TYPE
					+ " FROM " + TableNames.TAG + " JOIN " + TableNames.TEXT
					+ " ON " + TagColumns.OBJECT_ID + "=" + TableNames.TEXT
					+ "." + TextColumns.ID + " WHERE " + TagColumns.SESSION_ID
					+ "=? AND " + TagColumns.TYPE + "='" + Tag.Type.TEXT
					+ "' AND (";
			static final String QUERY_SEARCH_TERM = TextColumns.TEXT + " LIKE ? ";
			/**
			 * Closes the term group and then sorts, so nothing more can be appended after it.
			 */
			static final String QUERY_SEARCH_SECOND_HALF = ")"
					+ " ORDER BY " + TagColumns.TIME + " ASC";
		}

		public interface Notebooks {
			/**
			 * Binds one argument, the session id, and returns one notebook id per link row of that
			 * session.
			 */
			static final String QUERY_ALL_IDS = "SELECT "
					+ SessionInNotebookColumns.NOTEBOOK_ID + " FROM "
					+ SESSION_IN_NOTEBOOK.tableName + " WHERE "
					+ SessionInNotebookColumns.SESSION_ID + "=?";
			public static final String URI_QUERY_PATH_NOTEBOOK_IDS_SEGMENT = "notebookIds";
		}

		public interface Calls {
			public static final String URI_CALLS_PATH_APPEND = "calls";
			public static final String URI_CALLS_PATH = URI_PATH_ID + "/"
					+ URI_CALLS_PATH_APPEND;
		}
	}

	public static abstract class Note {
		static final String URI_PATH_BASE = "note";
		public static final Uri URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(
				URI_PATH_BASE).build();
		public static final String PARAM_ACCOUNT = "account";
		/**
		 * 30 * 1000 is evaluated as int, giving 30000, then widened to long.
		 */
		public static final long MIN_TIME_TRANSCRIPT_SYNC = 30 * 1000;
		public static final String URI_UNPUSHED_TRANSCRIPTS_PATH_APPEND = "unpushedtranscripts";
		public static final String URI_UNPUSHED_IMAGE_PATH_APPEND = "unpushedimage";
		public static final String URI_UNSYNCD_AUDIO_PATH_APPEND = "unsyncaudio";
		public static final String URI_UNSYNCD_WAVEFORMS_PATH_APPEND = "unsyncwaveform";
		public static final String URI_UNPULLED_TRANSCRIPTS_PATH_APPEND = "unpulledtranscripts";
		public static final String URI_UNPULLED_IMAGE_PATH_APPEND = "unpulledimage";
		/**
		 * Yields "note/#", the prefix of the note calls pattern.
		 */
		static final String URI_PATH_ID = URI_PATH_BASE + "/#";
		static final String URI_RESET_SYNC_AUDIO_PATH_APPEND = "resetsyncaudio";
		static final String URI_RESET_SYNC_WAVEFORM_PATH_APPEND = "resetsyncwaveform";
		static final String URI_RESET_SYNC_IMAGE_PATH_APPEND = "resetsyncimage";
		static final String URI_RESET_SYNC_TRANSCRIPT_PATH_APPEND = "resetsynctranscript";
		/**
		 * Binds three arguments in order: attachment purpose, creator, note type. The purpose test
		 * sits in the LEFT JOIN's ON clause, so a note without an attachment of that purpose still
		 * appears with a NULL state. In WHERE it would drop such notes. A note is kept when that
		 * state is NULL or none of SYNCHRONIZED, FAILED, HAS_CHANGES_ON_BACKEND and RECORDING.
		 * lower() on both sides makes the creator match case-insensitive. Results are ordered
		 * newest session first.
		 */
		static final String QUERY_UNPUSHED_NOTE_MEDIA = "SELECT " + TableNames.NOTE + "."
				+ Columns.ID + " FROM " + TableNames.NOTE + " JOIN "
				+ NOTE_IN_SESSION.tableName + " ON "
				+ NOTE_IN_SESSION.tableName + "." + NoteInSessionColumns.NOTE_ID
				+ " = " + TableNames.NOTE + "." + Columns.ID + " JOIN " + TableNames.SESSION + " ON "
				+ TableNames.SESSION + "." + Columns.ID + " = "
				+ NOTE_IN_SESSION.tableName + "." + NoteInSessionColumns.SESSION_ID
				+ " LEFT JOIN " + TableNames.ATTACHMENT + " ON " + TableNames.ATTACHMENT + "."
				+ AttachmentColumns.NOTE_ID + " = " + TableNames.NOTE + "." + Columns.ID
				+ " AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.PURPOSE + "=? "
				+ " WHERE lower(" + TableNames.SESSION + "." + Session.Columns.CREATOR
				+ ")=lower(?) " + " AND " + TableNames.NOTE + "." + Columns.TYPE + "=?"
				+ " AND (" + TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE
				+ " IS NULL OR (" //
				+ TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE + " != '"
				+ Attachment.SyncState.SYNCHRONIZED.toString() //
				+ "' AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE
				+ " != '" + Attachment.SyncState.FAILED.toString() //
				+ "' AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE
				+ " != '" + Attachment.SyncState.HAS_CHANGES_ON_BACKEND.toString() //
				+ "' AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE
				+ " != '" + Attachment.SyncState.RECORDING.toString() //
				+ "'))"
				+ " ORDER BY " + TableNames.SESSION + "." + Session.Columns.START_TIME
				+ " DESC";
		/**
		 * Same arguments and joins as QUERY_UNPUSHED_NOTE_MEDIA, but it keeps only notes whose
		 * attachment of that purpose is in HAS_CHANGES_ON_BACKEND. That WHERE test fails on a NULL
		 * state, so the LEFT JOIN here acts like an inner join.
		 */
		static final String QUERY_UNPULLED_NOTE_MEDIA = "SELECT " + TableNames.NOTE + "."
				+ Columns.ID + " FROM " + TableNames.NOTE + " JOIN "
				+ NOTE_IN_SESSION.tableName + " ON "
				+ NOTE_IN_SESSION.tableName + "." + NoteInSessionColumns.NOTE_ID
				+ " = " + TableNames.NOTE + "." + Columns.ID + " JOIN " + TableNames.SESSION + " ON "
				+ TableNames.SESSION + "." + Columns.ID + " = "
				+ NOTE_IN_SESSION.tableName + "." + NoteInSessionColumns.SESSION_ID
				+ " LEFT JOIN " + TableNames.ATTACHMENT + " ON " + TableNames.ATTACHMENT + "."
				+ AttachmentColumns.NOTE_ID + " = " + TableNames.NOTE + "." + Columns.ID
				+ " AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.PURPOSE + "=? "
				+ " WHERE lower(" + TableNames.SESSION + "." + Session.Columns.CREATOR
				+ ")=lower(?)" + " AND " + TableNames.NOTE + "." + Columns.TYPE + "=?"
				+ " AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE
				+ " = '" + Attachment.SyncState.HAS_CHANGES_ON_BACKEND.toString()
				+ "'" + " ORDER BY " + TableNames.SESSION + "." + Session.Columns.START_TIME
				+ " DESC";
		/**
		 * Binds two arguments: attachment purpose, then note type. There is no session join, so it
		 * is not limited to one creator and has no ordering. A NULL state makes "!=" yield NULL.
		 * Only notes with an attachment of that purpose in a set state other than UNSYNCHRONIZED
		 * come back.
		 */
		static final String QUERY_RESET_SYNC_MEDIA = "SELECT " + TableNames.NOTE + "."
				+ Columns.ID + " FROM " + TableNames.NOTE + " LEFT JOIN "
				+ TableNames.ATTACHMENT + " ON " + TableNames.ATTACHMENT + "."
				+ AttachmentColumns.NOTE_ID + " = " + TableNames.NOTE + "." + Columns.ID
				+ " AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.PURPOSE + "=?" + " WHERE " + TableNames.NOTE
				+ "." + Columns.TYPE + "=?" + " AND "
				+ TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE
				+ " != '"
				+ Attachment.SyncState.UNSYNCHRONIZED.toString() + "'";
		/**
		 * Binds two arguments: attachment purpose, then creator. The note type is fixed to AUDIO
		 * or CALL_AUDIO, and the inner join requires an attachment of that purpose. Its state must
		 * be set and none of the four listed states, and its uri column must be neither NULL nor
		 * empty. RECORDING is concatenated without toString(), but String.valueOf gives the same
		 * text.
		 */
		static final String QUERY_UNPUSHED_ATTACHMENTS = "SELECT "
				+ TableNames.NOTE + "." + Columns.ID + " FROM " + TableNames.NOTE + " JOIN "
				+ NOTE_IN_SESSION.tableName + " ON "
				+ NOTE_IN_SESSION.tableName + "." + NoteInSessionColumns.NOTE_ID
				+ " = " + TableNames.NOTE + "." + Columns.ID + " JOIN " + TableNames.SESSION + " ON "
				+ TableNames.SESSION + "." + Columns.ID + " = "
				+ NOTE_IN_SESSION.tableName + "." + NoteInSessionColumns.SESSION_ID
				+ " JOIN " + TableNames.ATTACHMENT + " ON " + TableNames.ATTACHMENT + "."
				+ AttachmentColumns.NOTE_ID + " = " + TableNames.NOTE + "." + Columns.ID
				+ " AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.PURPOSE + "=? " //
				+ " WHERE lower(" + TableNames.SESSION + "." + Session.Columns.CREATOR
				+ ")=lower(?)" //
				+ " AND (" + TableNames.NOTE + "." + Columns.TYPE + "='"
				+ edu.zalnefen.cnse.cogi.android.mobile.data.Note.Type.AUDIO + "'"
				+ " OR " + TableNames.NOTE + "." + Columns.TYPE + "='"
				+ edu.zalnefen.cnse.cogi.android.mobile.data.Note.Type.CALL_AUDIO
				+ "')" //
				+ " AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE + " != '"
					+ Attachment.SyncState.SYNCHRONIZED.toString() //
				+ "' AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE + " != '"
					+ Attachment.SyncState.FAILED.toString() //
				+ "' AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE + " != '"
					+ Attachment.SyncState.HAS_CHANGES_ON_BACKEND.toString() //
				+ "' AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE + " != '"
					+ Attachment.SyncState.RECORDING //
				+ "' AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.CONTENT + " IS NOT NULL "
							+ " AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.CONTENT + " != ''"
				+ " ORDER BY " + TableNames.SESSION + "." + Session.Columns.START_TIME + " DESC";
		/**
		 * Binds two arguments, purpose and creator. It returns audio and call-audio notes whose
		 * attachment of that purpose is in HAS_CHANGES_ON_BACKEND, newest session first.
		 */
		static final String QUERY_UNPULLED_ATTACHMENTS = "SELECT " + TableNames.NOTE + "."
				+ Columns.ID + " FROM " + TableNames.NOTE + " JOIN "
				+ NOTE_IN_SESSION.tableName + " ON "
				+ NOTE_IN_SESSION.tableName + "." + NoteInSessionColumns.NOTE_ID
				+ " = " + TableNames.NOTE + "." + Columns.ID + " JOIN " + TableNames.SESSION + " ON "
				+ TableNames.SESSION + "." + Columns.ID + " = "
				+ NOTE_IN_SESSION.tableName + "." + NoteInSessionColumns.SESSION_ID
				+ " JOIN " + TableNames.ATTACHMENT + " ON " + TableNames.ATTACHMENT + "."
				+ AttachmentColumns.NOTE_ID + " = " + TableNames.NOTE + "." + Columns.ID
				+ " AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.PURPOSE + "=? " //
				+ " WHERE lower(" + TableNames.SESSION + "." + Session.Columns.CREATOR
				+ ")=lower(?)" //
				+ " AND (" + TableNames.NOTE + "." + Columns.TYPE + "='"
				+ edu.zalnefen.cnse.cogi.android.mobile.data.Note.Type.AUDIO + "'"
				+ " OR " + TableNames.NOTE + "." + Columns.TYPE + "='"
				+ edu.zalnefen.cnse.cogi.android.mobile.data.Note.Type.CALL_AUDIO
				+ "')" //
				+ " AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE + " = '"
					+ Attachment.SyncState.HAS_CHANGES_ON_BACKEND.toString() + "'" //
				+ " ORDER BY " + TableNames.SESSION + "." + Session.Columns.START_TIME + " DESC";
		/**
		 * Binds one argument, the purpose. It returns audio and call-audio notes of any creator
		 * whose attachment of that purpose has a set state other than UNSYNCHRONIZED.
		 */
		static final String QUERY_RESET_SYNC_ATTACHMENTS = "SELECT "
						+ TableNames.NOTE + "." + Columns.ID
				+ " FROM " + TableNames.NOTE + " JOIN " + TableNames.ATTACHMENT
				+ " ON " + TableNames.ATTACHMENT + "."	+ AttachmentColumns.NOTE_ID + " = " + TableNames.NOTE + "." + Columns.ID
				+ " AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.PURPOSE + "=? " //
				+ " WHERE (" + TableNames.NOTE + "." + Columns.TYPE + "='"
				+ edu.zalnefen.cnse.cogi.android.mobile.data.Note.Type.AUDIO + "'"
				+ " OR " + TableNames.NOTE + "." + Columns.TYPE + "='"
				+ edu.zalnefen.cnse.cogi.android.mobile.data.Note.Type.CALL_AUDIO
				+ "')" //
				+ " AND " + TableNames.ATTACHMENT + "." + AttachmentColumns.SYNC_STATE
				+ " != '"
				+ Attachment.SyncState.UNSYNCHRONIZED.toString() + "'";

		/**
		 * TYPE is compared with the data-package Note.Type values in the queries above. SYNC_STATE
		 * here is the note's own column, separate from the attachment.syncState that the media
		 * queries test.
		 */
		public interface Columns {
			public static final String ID = "_id";
			public static final String TITLE = "title";
			public static final String CONTENT = "content";
			public static final String START_TIME = "startTime";
			public static final String TYPE = "type";
			public static final String URI = "uri";
			public static final String DURATION = "duration";
			public static final String UPDATE_TIME = "updateTime";
			public static final String IS_AUDIOLESS = "isAudioless";
			public static final String TRANSCRIPT_REQUEST_TIME = "transcriptRequestTime";
			public static final String TRANSCRIPT_UPLOADED_TIME = "transcriptUploadTime";
			public static final String SYNC_STATE = "syncState";
			public static final String UUID = "uuid";
			public static final String IS_GAP = "isGap";
		}

		public interface Calls {
			public static final String URI_CALLS_PATH_APPEND = "calls";
			/**
			 * Yields "note/#/calls", parallel to Session.Calls' "session/#/calls".
			 */
			public static final String URI_CALLS_PATH = URI_PATH_ID + "/"
					+ URI_CALLS_PATH_APPEND;

			/**
			 * Binds one argument, the note id. SELECT * over the join returns the columns of both
			 * call and note_in_call for each call linked to that note.
			 */
			static final String QUERY = "SELECT *"
					+ " FROM " + TableNames.CALL + " JOIN " + TableNames.NOTE_IN_CALL
					+ " ON " + TableNames.CALL + "." + Call.Columns.ID + "="
					+ TableNames.NOTE_IN_CALL + "." + Call.NoteInCallColumns.CALL_ID
					+ " WHERE " + TableNames.NOTE_IN_CALL + "."
					+ Call.NoteInCallColumns.NOTE_ID + "=?";
		}
	}

	public static abstract class Call {
		/**
		 * 20 * 1000 gives 20000; AudioNoteConversation defines the same value separately, so
		 * changing one leaves the other as is.
		 */
		public static final long MIN_TIME_DURATION_SYNC = 20 * 1000;
		static final String URI_PATH_BASE = "call";
		static final String URI_PATH_ID = URI_PATH_BASE + "/#";
		public static final Uri URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(
				URI_PATH_BASE).build();

		/**
		 * TO_NUMBER, DEVICE_TIME and ACCOUNT_NAME are the columns that Users.FrequentPhoneNumbers
		 * groups, sorts and filters on.
		 */
		public interface Columns {
			public static final String ID = "_id";
			public static final String FROM_NUMBER = "fromNumber";
			public static final String TO_NUMBER = "toNumber";
			public static final String DEVICE_TIME = "deviceTime";
			public static final String AUDIO_URI = "audioUri";
			public static final String SYNC_STATE = "syncState";
			public static final String LAST_SYNC_TIME = "lastSyncTime";
			public static final String CONVERSATION_ID = "conversationId";
			public static final String DEVICE_END_TIME = "deviceEndTime";
			public static final String CALL_SERVER_SESSION_ID = "callServerSessionId";
			public static final String SESSION_ID = "sessionId";
			public static final String ACCOUNT_NAME = "accountName";
			public static final String DURATION = "duration";
			public static final String NO_SYNC_LOW_STORAGE = "noSyncStorageLow";
		}

		public interface Notes {
			public static final String URI_NOTES_PATH_APPEND = "notes";
			public static final String URI_PATH_RAW = URI_PATH_BASE + "/"
					+ URI_NOTES_PATH_APPEND;
			public static final Uri URI_RAW = Call.URI.buildUpon()
					.appendPath(URI_NOTES_PATH_APPEND).build();
			public static final String URI_NOTES_PATH = URI_PATH_ID + "/"
					+ URI_NOTES_PATH_APPEND;

			/**
			 * Binds one argument, the call id. It returns note columns together with the
			 * note_in_call link columns for every note of that call, in no set order.
			 */
			static final String QUERY_BASE = "SELECT *"
					+ " FROM " + TableNames.NOTE + " JOIN " + TableNames.NOTE_IN_CALL
					+ " ON " + TableNames.NOTE_IN_CALL + "." + NoteInCallColumns.NOTE_ID + " = "
					+ TableNames.NOTE + "." + Note.Columns.ID
					+ " WHERE " + TableNames.NOTE_IN_CALL + "."
					+ NoteInCallColumns.CALL_ID + "=?";
		}

		/**
		 * SHOULD_ORDER uses the same column name, "shouldOrder", as
		 * AudioNoteConversation.Columns.SHOULD_ORDER_TRANSCRIPT.
		 */
		public interface NoteInCallColumns {
			public static final String NOTE_ID = "noteId";
			public static final String CALL_ID = "callId";
			public static final String SHOULD_ORDER = "shouldOrder";
			public static final String HIGHLIGHT_ID = "highlightId";
			public static final String TRANSCRIPTION_STATE = "transcriptState";
		}
	}

	public static abstract class Notification {
		static final String URI_PATH_BASE = "notifications";
		public static final Uri URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(
				URI_PATH_BASE).build();

		public interface Columns {
			public static final String ID = "_id";
			public static final String UUID = "uuid";
			public static final String MESSAGE = "message";
			public static final String DESCRIPTION = "description";
			public static final String TIME = "time";
		}
	}

	public interface Tags {
		/**
		 * The URI path is the table name itself, "tag", so renaming the table in TableNames also
		 * changes the URI and the "tag/#" pattern.
		 */
		public static final String URI_PATH_BASE = TableNames.TAG;
		public static final String URI_PATH_ID = URI_PATH_BASE + "/#";
		public static final Uri URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(
				URI_PATH_BASE).build();
	}

	/**
	 * Its own AUTHORITY hides the outer one inside this interface. URI therefore points at a
	 * separate provider authority with no path, not at this contract's provider. Interface fields
	 * are implicitly public, so these "static final" names are public too.
	 */
	public interface FileProvider {
		static final String AUTHORITY = "com.cogi.mobile.fileprovider";
		static final String PATH_EXTERNAL_AUDIO = "externalaudio";
		static final String PATH_SD_AUDIO = "sdaudio";
		static final String PATH_INTERNAL_AUDIO = "internalaudio";
		static final String PATH_TRANSCRIPTION = "transcription";
		public static final Uri URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).build();
	}

	public static abstract class AudioNoteConversation {
		static final String URI_PATH_BASE = "audio_note_conversation";
		static final String URI_PATH_ID = URI_PATH_BASE + "/#";
		public static final Uri URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(
				URI_PATH_BASE).build();
		/**
		 * An int flag value. Columns.SHOULD_ORDER_TRANSCRIPT is a different constant with the same
		 * simple name: the string column name "shouldOrder".
		 */
		public static final int SHOULD_ORDER_TRANSCRIPT = 1;
		public static final String QUERY_PARAMETER_USERNAME = "username";
		public static final long MIN_TIME_DURATION_SYNC = 20 * 1000;

		public abstract static class Chunk {
			/**
			 * Written out in full rather than built from the outer URI_PATH_BASE, which the Chunk
			 * field of the same name hides here. URI_PATH_ID adds a second '#', giving
			 * "audio_note_conversation/#/chunk/#" with two numeric segments.
			 */
			static final String URI_PATH_BASE = "audio_note_conversation/#/chunk";
			static final String URI_PATH_ID = URI_PATH_BASE + "/#";
			public static final String URI_PATH_APPEND = "chunk";

			public interface Columns {
				public static final String ID = "_id";
				public static final String AUDIO_NOTE_CONVERSATION_ID = "audioNoteConvId";
				public static final String AUDIO_FILE = "audioFile";
				public static final String CHUNK_NUMBER = "chunkNumber";
				public static final String SYNC_STATE = "syncState";
			}
		}

		/**
		 * Binds one argument, a creator name matched case-insensitively. It selects all ten fields
		 * of Columns for conversations whose audio note is linked, through note_in_session, to a
		 * session of that creator. A note linked to several such sessions yields one row per link.
		 * The unqualified Columns here means this class's Columns, not Chunk.Columns, and Java
		 * resolves the member type even though it is declared further down. The text ends inside
		 * WHERE, so extra conditions need a leading " AND ".
		 */
		static final String QUERY_BY_USERNAME_BASE = "SELECT "
				+ TableNames.AUDIO_NOTE_CONVERSATION
				+ "."
				+ AudioNoteConversation.Columns.ID
				+ ", "
				+ TableNames.AUDIO_NOTE_CONVERSATION
				+ "."
				+ AudioNoteConversation.Columns.AUDIO_NOTE_ID
				+ ", "
				+ TableNames.AUDIO_NOTE_CONVERSATION
				+ "."
				+ AudioNoteConversation.Columns.CONVERSATION_ID
				+ ", "
				+ TableNames.AUDIO_NOTE_CONVERSATION
				+ "."
				+ AudioNoteConversation.Columns.HIGHLIGHT_ID
				+ ", "
				+ TableNames.AUDIO_NOTE_CONVERSATION
				+ "."
				+ AudioNoteConversation.Columns.SYNC_STATE
				+ ", "
				+ TableNames.AUDIO_NOTE_CONVERSATION
				+ "."
				+ AudioNoteConversation.Columns.TRANSCRIPTION_STATE
				+ ", "
				+ TableNames.AUDIO_NOTE_CONVERSATION
				+ "."
				+ AudioNoteConversation.Columns.SHOULD_ORDER_TRANSCRIPT
				+ ", "
				+ TableNames.AUDIO_NOTE_CONVERSATION
				+ "."
				+ AudioNoteConversation.Columns.RECORDED_DURATION
				+ ", "
				+ TableNames.AUDIO_NOTE_CONVERSATION
				+ "."
				+ Columns.LAST_SYNC
				+ ", "
				+ TableNames.AUDIO_NOTE_CONVERSATION
				+ "."
				+ Columns.LAST_SYNC_STATE_TIME
				+ " FROM "
				+ TableNames.AUDIO_NOTE_CONVERSATION
				+ " JOIN "
				+ TableNames.NOTE
				+ " ON "
				+ TableNames.NOTE
				+ "."
				+ Note.Columns.ID
				+ "="
				+ TableNames.AUDIO_NOTE_CONVERSATION
				+ "."
				+ AudioNoteConversation.Columns.AUDIO_NOTE_ID
				+ " JOIN "
				+ TableNames.NOTE_IN_SESSION
				+ " ON "
				+ TableNames.NOTE_IN_SESSION
				+ "."
				+ NoteInSessionColumns.NOTE_ID
				+ "="
				+ TableNames.NOTE
				+ "."
				+ Note.Columns.ID
				+ " JOIN "
				+ TableNames.SESSION
				+ " ON "
				+ TableNames.SESSION
				+ "."
				+ Session.Columns.ID
				+ "="
				+ TableNames.NOTE_IN_SESSION
				+ "."
				+ NoteInSessionColumns.SESSION_ID
				+ " WHERE lower("
				+ TableNames.SESSION + "."
				+ Session.Columns.CREATOR + ")=lower(?)";

		public interface Columns {
			public static final String ID = "_id";
			public static final String CONVERSATION_ID = "conversationId";
			public static final String HIGHLIGHT_ID = "highlightId";
			public static final String AUDIO_NOTE_ID = "audioNoteId";
			public static final String SYNC_STATE = "syncState";
			public static final String TRANSCRIPTION_STATE = "transcriptionState";
			public static final String RECORDED_DURATION = "recordedDuration";
			public static final String LAST_SYNC = "lastSync";
			public static final String LAST_SYNC_STATE_TIME = "lastSyncStateTime";
			public static final String SHOULD_ORDER_TRANSCRIPT = "shouldOrder";
		}
	}

	public static abstract class MediaChunk {
		static final String URI_PATH_BASE = "mediaChunk";
		static final String URI_PATH_ID = URI_PATH_BASE + "/#";
		public static final Uri URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(
				URI_PATH_BASE).build();

		public interface Columns {
			public static final String ID = "_id";
			public static final String CHUNK_FILE = "chunkFile";
			public static final String CHUNK_NUMBER = "chunkNumber";
			public static final String ATTACHMENT_ID = "attachmentId";
			public static final String SYNC_STATE = "syncState";
		}
	}

	public static abstract class SessionShare {
		/**
		 * The path uses a hyphen ("session-share") while TableNames.SESSION_SHARE uses an
		 * underscore, so neither string can be derived from the other.
		 */
		static final String URI_PATH_BASE = "session-share";
		public static final Uri URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(
				URI_PATH_BASE).build();

		public interface Columns {
			public static final String ID = "_id";
			public static final String SESSION_ID = "sessionId";
			public static final String UUID = "uuid";
		}
	}
}

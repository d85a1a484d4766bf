/*
 * Exercises the app's content provider and its database helper directly, through a ContentResolver
 * and raw SQLite, with no activity involved. The first tests go through data classes that read and
 * write via the provider, checking change notification, default rows, URI matching and the moving
 * of sessions between owners. The upgrade tests build an old schema by hand with
 * openVersion4Database, stamp its version and close it. They then open the same file with
 * CogiDbHelper, so its upgrade steps run up to the helper's current version.
 */
package edu.zalnefen.cnse.cogi.android.mobile.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notification;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.Text;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;

@RunWith(RobolectricTestRunner.class)
public class CogiProviderTest {

	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Notifications are inserted, updated by uuid, listed and cleared through the provider; lists hear of row updates. */
	@Test
	public void notificationsPostUpdateAndClear() {
		// Posting again under the same uuid updates that row, so the list holds one notification
		// carrying the later message.
		Notification.post(app, "n1", "Welcome", "first", 1000L);
		// A one-element array lets the anonymous observer set a flag that the test can read.
		boolean[] heard = new boolean[1];
		// A null Handler makes onChange run directly on the notifying thread, so the flag is
		// already set when post returns.
		resolver.registerContentObserver(CogiContract.Notification.URI, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				heard[0] = true;
			}
		});
		Notification.post(app, "n1", "Welcome back", "second", 2000L);
		assertTrue(heard[0]);
		List<Notification> all = Notification.getAll(app);
		assertEquals(1, all.size());
		assertEquals("Welcome back", all.get(0).getMessage());
		Notification.clear(app, "n1");
		assertEquals(0, Notification.getCount(app));
	}

	/** A new database holds the default text tags, which are the recent texts before any tagging. */
	@Test
	public void freshDatabaseHoldsDefaultTags() {
		// With no account name, User.get gives the account-less user, whose recent texts are the
		// default tags until anything is tagged.
		List<Text> recent = User.get(app, null).getRecentTexts(app);
		assertEquals(app.getResources().getStringArray(com.cogi.mobile.R.array.text_for_default_tags).length,
				recent.size());
	}

	@Test
	public void unknownUriIsRefused() {
		// The provider's authority with a path it does not match; both insert and query must throw
		// IllegalArgumentException.
		Uri unknown = Uri.parse("content://edu.zalnefen.cnse.android.cogi/nothing");
		try {
			resolver.insert(unknown, new ContentValues());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.query(unknown, null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/** Sessions left by a signed-out user join the next user's notebook, whatever the case of the account name. */
	@Test
	public void orphanedSessionsMoveToTheNewOwner() {
		AccountManager.get(app).addAccountExplicitly(new Account("Ann@Example.com", User.ACCOUNT_TYPE), "pw", null);
		User ann = User.get(app, "Ann@Example.com");
		Notebook notebook = ann.getCurrentNotebook(app);
		Session session = notebook.newSession(app);
		// Removing ownership blanks the creator to an empty string, which moves the session from
		// the user's notebook into the account-less user's notebook.
		ann.removeOwnership(app);
		assertEquals("", Session.get(app, session.getId()).getCreator());
		assertTrue(notebook.getSessions(app).isEmpty());
		assertEquals(session.getId(), User.get(app, null).getCurrentNotebook(app).getSessions(app).get(0).getId());

		ContentValues values = new ContentValues();
		values.put("newcreator", "Ann@Example.com");
		// The updateorphans URI hands the orphaned session back to the account named in
		// newcreator, keeping the name's case as given.
		resolver.update(Uri.parse("content://edu.zalnefen.cnse.android.cogi/updateorphans"), values, null, null);
		assertEquals(session.getId(), notebook.getSessions(app).get(0).getId());
		assertEquals("Ann@Example.com", Session.get(app, session.getId()).getCreator());
	}

	/** A version 4 database keeps its rows through the whole upgrade chain: duplicate texts merge, later columns fill in. */
	@Test
	public void upgradeFromVersion4KeepsRows() throws Exception {
		// The install referrer is set before the upgrade, and the upgrade copies it into
		// acquisition_source.
		ApplicationState.InstallReferrer.set(app, new JSONObject().put("utm_source", "ad"));
		SQLiteDatabase old = openVersion4Database("old4");
		old.execSQL("INSERT INTO session (title, startTime, creator) VALUES ('Kept', 5, 'ann')");
		old.execSQL("INSERT INTO note (title, type, content) VALUES ('Note 1', 'TEXT', 'hello')");
		old.execSQL("INSERT INTO attachment (noteId, purpose) VALUES (1, 'transcription')");
		// Two identical texts, each tagged once, must merge into one text row that both tags point
		// to.
		old.execSQL("INSERT INTO text (text) VALUES ('Idea'), ('Idea')");
		old.execSQL("INSERT INTO tag (sessionId, objectId, time, type) VALUES (1, 1, 0, 'TEXT'), (1, 2, 0, 'TEXT')");
		// The version is stamped before close, so the helper sees version 4 and runs onUpgrade
		// rather than onCreate.
		old.setVersion(4);
		old.close();

		SQLiteDatabase db = new CogiDbHelper(app, "old4", null, CogiDbHelper.DB_VERSION).getWritableDatabase();
		// The helper was opened with DB_VERSION, so reaching 36 shows the whole upgrade chain ran.
		assertEquals(36, db.getVersion());
		Cursor c = db.rawQuery("SELECT title, syncState, uuid, versionCode, isDeleted FROM session", null);
		assertTrue(c.moveToFirst());
		assertEquals("Kept", c.getString(0));
		assertEquals("UNSYNCHRONIZED", c.getString(1));
		assertNotNull(c.getString(2));
		// A row carried across the upgrade gets a fresh uuid, and versionCode is filled with that
		// same value.
		assertEquals(c.getString(2), c.getString(3));
		// Rows from before deletion was tracked are marked as not deleted.
		assertEquals(0, c.getInt(4));
		c.close();
		c = db.rawQuery("SELECT note.content, note.uuid, attachment.syncState, attachment.uuid FROM note"
				+ " JOIN attachment ON attachment.noteId = note._id", null);
		assertTrue(c.moveToFirst());
		assertEquals("hello", c.getString(0));
		assertNotNull(c.getString(1));
		assertEquals("UNSYNCHRONIZED", c.getString(2));
		assertNotNull(c.getString(3));
		c.close();
		c = db.rawQuery("SELECT data FROM acquisition_source", null);
		assertTrue(c.moveToFirst());
		assertEquals("ad", new JSONObject(c.getString(0)).getString("utm_source"));
		c.close();
		// Only one distinct pair of tag object and text remains, so both tags now point to the
		// same text.
		c = db.rawQuery("SELECT DISTINCT tag.objectId, text.text FROM tag JOIN text ON text._id = tag.objectId", null);
		assertEquals(1, c.getCount());
		c.close();
		// The query fails if either column is missing, so it shows that the later columns exist;
		// note holds a row, so a count of zero means notification is empty.
		c = db.rawQuery("SELECT description, isGap FROM notification, note", null);
		assertEquals(0, c.getCount());
		c.close();
		db.close();
	}

	/** A version 6 database whose call table came from the 5-to-6 step keeps its recorded call through the upgrade. */
	@Test
	public void upgradeFromVersion6KeepsCalls() {
		SQLiteDatabase old = openVersion4Database("old6");
		// Adds the call and note_in_call tables as the 5-to-6 step left them, on top of the
		// version 4 schema.
		old.execSQL("CREATE TABLE call (_id INTEGER PRIMARY KEY AUTOINCREMENT, callServerSessionId TEXT,"
				+ " toNumber TEXT, fromNumber TEXT, sessionId INTEGER, deviceTime LONG, conversationId TEXT,"
				+ " accountName TEXT, syncState TEXT, duration INTEGER, deviceEndTime INTEGER, audioUri TEXT,"
				+ " lastSyncTime LONG, noSyncStorageLow INTEGER)");
		old.execSQL("CREATE TABLE note_in_call (callId TEXT, noteId INTEGER, highlightId INTEGER,"
				+ " transcriptState TEXT, shouldOrder INTEGER)");
		old.execSQL("INSERT INTO call (toNumber, accountName) VALUES ('5550100', 'ann')");
		old.setVersion(6);
		old.close();

		SQLiteDatabase db = new CogiDbHelper(app, "old6", null, CogiDbHelper.DB_VERSION).getWritableDatabase();
		assertEquals(36, db.getVersion());
		Cursor c = db.rawQuery("SELECT toNumber, accountName FROM call", null);
		assertTrue(c.moveToFirst());
		assertEquals("5550100", c.getString(0));
		assertEquals("ann", c.getString(1));
		c.close();
		db.close();
	}

	private SQLiteDatabase openVersion4Database(String name) {
		// Creates only the tables, with no rows and no version stamp; callers insert their data
		// and set the version themselves.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null);
		old.execSQL("CREATE TABLE notebook (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, creator TEXT)");
		old.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, startTime LONG,"
				+ " lastActivity LONG, flags INTEGER, creator TEXT, defaultTitle TEXT)");
		old.execSQL("CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, startTime LONG,"
				+ " updateTime LONG, duration INTEGER, type TEXT, uri TEXT, content TEXT)");
		old.execSQL("CREATE TABLE attachment (_id INTEGER PRIMARY KEY AUTOINCREMENT, noteId INTEGER,"
				+ " position INTEGER, purpose TEXT, uri TEXT)");
		old.execSQL("CREATE TABLE tag (_id INTEGER PRIMARY KEY AUTOINCREMENT, sessionId INTEGER, objectId LONG,"
				+ " time LONG, type TEXT)");
		old.execSQL("CREATE TABLE text (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT)");
		return old;
	}
}

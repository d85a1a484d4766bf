/*
 * Checks the provider-backed Preferences under CogiPrefsProvider's authority. Values applied
 * through one instance are read by another on the same file name, and observers are told of the
 * change. Each file and key has one row, a typed read fails on the wrong type, and the provider's
 * URIs answer the expected MIME types.
 */
package edu.zalnefen.ssg.android.utils.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiPrefsProvider;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private static final String AUTH = CogiPrefsProvider.AUTHORITY;
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Typed values written through one instance are read by another on the same file, and observers hear of it. */
	@Test
	public void valuesWrittenByOneInstanceAreReadByAnother() {
		// Two instances on the same file name share the stored rows, so what writer applies,
		// reader sees.
		Preferences writer = new Preferences(app, AUTH, "a.prefs");
		Preferences reader = new Preferences(app, AUTH, "a.prefs");
		int[] changes = new int[1];
		// The observer posts to the main looper's handler, so changes counts up only after the
		// idle below.
		new PreferencesObserver(reader, new Handler(Looper.getMainLooper())).registerListener(p -> changes[0]++);
		Preferences.Editor editor = writer.edit();
		editor.putBoolean("flag", true);
		editor.putLong("count", 41);
		editor.putString("name", "ann");
		editor.apply();
		// A second apply on the same editor overwrites count, 41 then 42, and 42 is what is read
		// back.
		editor.putLong("count", 42);
		editor.apply();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reader.getBoolean("flag", false));
		assertEquals(42, reader.getLong("count", 0));
		assertEquals("ann", reader.getString("name", null));
		// Another file name shares nothing, so its missing key gives the default, -1.
		assertEquals(-1, new Preferences(app, AUTH, "b.prefs").getLong("count", -1));
		assertTrue(changes[0] > 0);
	}

	/** The (file, key) pair is unique: a second row for the same key is refused. */
	@Test
	public void oneRowPerFileAndKey() {
		ContentResolver resolver = app.getContentResolver();
		Uri base = PreferencesContract.getBaseUri(AUTH);
		ContentValues values = new ContentValues();
		values.put("file", "a.prefs");
		values.put("lookup", "k");
		values.put("data", "1");
		// Inserting the same file and lookup twice must throw nothing and leave a single row.
		resolver.insert(base, values);
		resolver.insert(base, values);
		Cursor c = resolver.query(base, null, "file=? AND lookup=?", new String[] {"a.prefs", "k"}, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void nonNumericValueIsNotALong() {
		Preferences prefs = new Preferences(app, AUTH, "a.prefs");
		Preferences.Editor editor = prefs.edit();
		// A string stored under a key that is then read with getLong throws ClassCastException;
		// the default is not returned.
		editor.putString("count", "many");
		editor.apply();
		try {
			prefs.getLong("count", 0);
			fail();
		} catch (ClassCastException expected) {
		}
	}

	@Test
	public void uriTypes() {
		ContentResolver resolver = app.getContentResolver();
		Uri base = PreferencesContract.getBaseUri(AUTH);
		assertEquals(PreferencesContract.TYPE_MULTIPLE, resolver.getType(base));
		assertTrue(PreferencesContract.TYPE_MULTIPLE.startsWith("vnd.android.cursor.dir/"));
		// A row id appended to the base URI names a single item.
		assertTrue(resolver.getType(Uri.withAppendedPath(base, "3")).startsWith("vnd.android.cursor.item/"));
		// A path the provider does not know gives a null cursor.
		assertNull(resolver.query(Uri.parse("content://" + AUTH + "/other"), null, null, null, null));
	}
}

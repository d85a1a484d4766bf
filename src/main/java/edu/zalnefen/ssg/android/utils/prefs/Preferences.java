/*
 * Reads and writes key/value preferences through a content provider, scoping every row by a file
 * name so several preference sets share one table. Each getter queries the base URI built from the
 * authority for the row whose key and file columns match, then parses the stored text into the
 * requested type or returns the default when no row comes back. Writes go through an Editor that
 * buffers one ContentValues per key. Its apply method pushes the buffered values, updating an
 * existing row first and inserting only when no row matched.
 */
package edu.zalnefen.ssg.android.utils.prefs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class Preferences {
	/**
	 * Context and authority are package-private because PreferencesObserver reads them to register
	 * on the same base URI.
	 */
	final Context context;
	final String authority;
	private final String fileName;
	
	public Preferences(Context c, String authority, String fileName) {
		this.context = c;
		this.authority = authority;
		this.fileName = fileName;
	}
	
	public Editor edit() {
		return new Editor();
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		ContentResolver cr = context.getContentResolver();
		Uri baseUri = PreferencesContract.getBaseUri(authority);
		String where = PreferencesContract.Columns.KEY + "=? AND " + PreferencesContract.Columns.FILE + "=?";
		String[] columns = {PreferencesContract.Columns.VALUE};
		// Only the first row is read; the unique index on file and key in PreferencesDbHelper
		// allows at most one matching row.
		Cursor c = cr.query(baseUri, columns, where, new String[] {key, fileName}, null);
		if(c != null) {
			try {
				if(c.moveToFirst()) {
					// putBoolean stores "1" or "0", so any positive integer reads as true;
					// non-numeric text surfaces as ClassCastException rather than
					// NumberFormatException.
					return Integer.parseInt(c.getString(0)) > 0;
				}
			} catch(NumberFormatException e) {
				throw new ClassCastException();
			} finally {
				c.close();
			}
		}
		return defaultValue;
	}
	
	public long getLong(String key, long defaultValue) {
		ContentResolver cr = context.getContentResolver();
		Uri baseUri = PreferencesContract.getBaseUri(authority);
		String where = PreferencesContract.Columns.KEY + "=? AND " + PreferencesContract.Columns.FILE + "=?";
		String[] columns = {PreferencesContract.Columns.VALUE};
		Cursor c = cr.query(baseUri, columns, where, new String[] {key, fileName}, null);
		if(c != null) {
			try {
				if(c.moveToFirst()) {
					// A value stored as text that is not a decimal long, for example "abc", ends
					// up as ClassCastException.
					return Long.parseLong(c.getString(0));
				}
			} catch(NumberFormatException e) {
				throw new ClassCastException();
			} finally {
				c.close();
			}
		}
		return defaultValue;
	}
	
	public String getString(String key, String defaultValue) {
		ContentResolver cr = context.getContentResolver();
		Uri baseUri = PreferencesContract.getBaseUri(authority);
		String where = PreferencesContract.Columns.KEY + "=? AND " + PreferencesContract.Columns.FILE + "=?";
		String[] columns = {PreferencesContract.Columns.VALUE};
		Cursor c = cr.query(baseUri, columns, where, new String[] {key, fileName}, null);
		if(c != null) {
			try {
				if(c.moveToFirst()) {
					// Values written by putLong or putBoolean come back as their stored text, for
					// example "42" or "1".
					return c.getString(0);
				}
			} catch(NumberFormatException e) {
				throw new ClassCastException();
			} finally {
				c.close();
			}
		}
		return defaultValue;
	}
	
	public class Editor {
		/**
		 * Keyed by preference key, so a second put for the same key before apply replaces the
		 * first and only the last value is written.
		 */
		private final Map<String, ContentValues> updates = new HashMap<String, ContentValues>();
		
		public void apply() {
			int nUpdates;
			String[] keys;
			ContentValues[] values;
			// The batch is copied and cleared under the lock, so the provider calls below run
			// unlocked and puts made during them go into the next apply.
			synchronized(this) {
				nUpdates = updates.size();
				keys = new String[nUpdates];
				values = new ContentValues[updates.size()];
				int cur = 0;
				
				for(Map.Entry<String, ContentValues> pair : updates.entrySet()) {
					keys[cur] = pair.getKey();
					values[cur] = pair.getValue();
					cur += 1;
				}
				
				updates.clear();
			}
			// update existing rows, insert the ones that are not there yet
			ContentResolver cr = context.getContentResolver();
			Uri baseUri = PreferencesContract.getBaseUri(authority);
			String[] args = new String[2];
			args[1] = fileName;
			for(int i=0; i<nUpdates; ++i) {
				args[0] = keys[i];
				// Update is tried first; its returned row count decides whether an insert is
				// needed.
				int updated = cr.update(baseUri, values[i], PreferencesContract.Columns.KEY + "=? AND " + PreferencesContract.Columns.FILE + "=?", args);
				if(updated < 1) {
					// Key and file are added only for the insert, since the update matched them
					// through the selection instead.
					values[i].put(PreferencesContract.Columns.KEY, keys[i]);
					values[i].put(PreferencesContract.Columns.FILE, fileName);
					cr.insert(baseUri, values[i]);
				}
			}
		}
		
		public synchronized void putBoolean(String key, boolean value) {
			ContentValues v = new ContentValues();
			// Booleans are stored as "1"/"0" text, which getBoolean reads back with
			// Integer.parseInt.
			v.put(PreferencesContract.Columns.VALUE, value ? "1" : "0");
			updates.put(key, v);
		}
		
		public synchronized void putLong(String key, long value) {
			ContentValues v = new ContentValues();
			v.put(PreferencesContract.Columns.VALUE, Long.toString(value));
			updates.put(key, v);
		}
		
		public synchronized void putString(String key, String value) {
			ContentValues v = new ContentValues();
			v.put(PreferencesContract.Columns.VALUE, value);
			updates.put(key, v);
		}

	}

}

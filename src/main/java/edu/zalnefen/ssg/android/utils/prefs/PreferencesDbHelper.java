/*
 * Creates and versions the SQLite database behind the provider. It holds one table with an integer
 * id plus file, key and value text columns. A unique index on file and key lets each file hold at
 * most one row per key.
 */
package edu.zalnefen.ssg.android.utils.prefs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PreferencesDbHelper extends SQLiteOpenHelper {
	private static final String SQL_CREATE_DB = "CREATE TABLE " + PreferencesContract.TABLE_NAME + " ("
			+ PreferencesContract.Columns.ID + " INTEGER PRIMARY KEY, "
			+ PreferencesContract.Columns.FILE + " TEXT, "
			+ PreferencesContract.Columns.KEY + " TEXT, "
			+ PreferencesContract.Columns.VALUE + " TEXT "
			+ ")";
	private static final String SQL_CREATE_INDEX = "CREATE UNIQUE INDEX file_key ON " + PreferencesContract.TABLE_NAME
			+ " (" + PreferencesContract.Columns.FILE + ", " + PreferencesContract.Columns.KEY + ")";

	private static final int DB_VERSION = 3;
	static final String DB_NAME = "NdsuSsgPrefs.db";

	PreferencesDbHelper(Context c) {
		super(c, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_DB);
		db.execSQL(SQL_CREATE_INDEX);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Old versions 0 through 2 all fall through to the same drop-and-recreate, so upgrading
		// discards every stored preference rather than migrating it.
		switch(oldVersion) {
		case 0:
		case 1:
		case 2:
			db.execSQL("DROP TABLE IF EXISTS " + PreferencesContract.TABLE_NAME);

			// The index is recreated together with the table because dropping the table also
			// removes its index.
			db.execSQL(SQL_CREATE_DB);
			db.execSQL(SQL_CREATE_INDEX);
		}
	}

}

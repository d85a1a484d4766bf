/*
 * Abstract content provider that stores preference rows in SQLite; a subclass supplies the
 * authority. A UriMatcher separates the whole collection from a single row addressed by a numeric
 * id. For the collection, query, update and delete pass the caller's selection straight through.
 * For a single row they put an id clause taken from the URI ahead of any caller selection. Insert
 * works only on the collection URI. Successful writes notify the content resolver, which is what
 * drives PreferencesObserver.
 */
package edu.zalnefen.ssg.android.utils.prefs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import edu.zalnefen.cnse.android.util.Log;

import java.util.Arrays;

public abstract class PreferencesProvider extends ContentProvider {
    /**
     * Static, so every provider instance in the process shares one helper, created by the first
     * onCreate.
     */
    private static PreferencesDbHelper dbHelper;

    private static final String LOG_TAG = "PrefProvider";

    /**
     * Built lazily from getAuthority on first use and then reused.
     */
    private Uri baseUri;

    private interface UriCode {
        public static final int PREFS = 1000;
        public static final int PREF = 1001;
    }

    private final UriMatcher uriMatcher;

    /**
     * getAuthority is called from this constructor, before any subclass constructor runs, so an
     * override must not rely on subclass fields set there.
     */
    public PreferencesProvider() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(getAuthority(), PreferencesContract.URI_PATH, UriCode.PREFS);
        uriMatcher.addURI(getAuthority(), PreferencesContract.URI_PATH + "/#", UriCode.PREF);

    }

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        if(dbHelper == null) {
            dbHelper = new PreferencesDbHelper(getContext());
        }
        return true;
    }

    public Uri getBaseUri() {
        if(baseUri == null) baseUri = PreferencesContract.getBaseUri(getAuthority());
        return baseUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = null;
        String realSel;
        String[] realSelArgs;

        switch(uriMatcher.match(uri)) {
            case UriCode.PREFS:
                realSel = selection;
                realSelArgs = selectionArgs;
                break;
            case UriCode.PREF:
                // For a row URI with a selection, the arguments shift right one slot to free index
                // 0 for the id. Example: a URI ending in "/5" with selection "file=?" and args
                // ["a"] becomes "_id=? AND (file=?)" with ["5", "a"].
                if(selection != null && !selection.isEmpty()) {
                    realSel = selection;
                    realSel = " AND (" + realSel + ")";
                    if(selectionArgs != null) {
                        String[] newArgs = new String[selectionArgs.length + 1];
                        System.arraycopy(selectionArgs, 0, newArgs, 1, selectionArgs.length);
                        selectionArgs = newArgs;
                    }
                } else {
                    realSel = "";
                }
                realSel = PreferencesContract.Columns.ID + "=?" + realSel;
                realSelArgs = selectionArgs;
                // With no caller arguments, a fresh one-element array holds just the id.
                if(realSelArgs == null) realSelArgs = new String[1];
                // parseId reads the last path segment, so a URI ending in "/5" gives "5".
                realSelArgs[0] = Long.toString(ContentUris.parseId(uri));
                break;
            default:
                // An unmatched URI yields a null cursor instead of an exception.
                return null;
        }

        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "query, '" + realSel + "', " + Arrays.toString(realSelArgs));
        // The returned cursor belongs to the caller, who must close it, as Preferences does in its
        // finally blocks.
        c = db.query(PreferencesContract.TABLE_NAME, projection, realSel, realSelArgs, null, null, sortOrder);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Collection and row URIs map to the directory and item MIME types; anything else gives
        // null.
        switch(uriMatcher.match(uri)) {
            case UriCode.PREFS:
                return PreferencesContract.TYPE_MULTIPLE;
            case UriCode.PREF:
                return PreferencesContract.TYPE;
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Uri baseUri = null;

        // Only the collection URI inserts; a row URI or an unmatched one returns null and sends no
        // notification.
        switch(uriMatcher.match(uri)) {
            case UriCode.PREFS:
                if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "insert, " + values.toString());
                long pid = db.insert(PreferencesContract.TABLE_NAME, null, values);
                // The returned URI names the new row, for example id 7 appended to the base URI.
                // Observers registered on the base URI with descendants still receive the
                // notification.
                baseUri = ContentUris.withAppendedId(getBaseUri(), pid);
                break;
            case UriCode.PREF:
                break;
        }


        if(baseUri != null && getContext() != null) {
            ContentResolver cr = getContext().getContentResolver();
            if(cr != null) {
                cr.notifyChange(baseUri, null);
            }
        }

        return baseUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        int rowsAffected = 0;
        String realSel;
        String[] realSelArgs;

        // Selection handling mirrors query: passed through for the collection, prefixed with the
        // id clause for a single row.
        switch(uriMatcher.match(uri)) {
            case UriCode.PREFS:
                realSel = selection;
                realSelArgs = selectionArgs;
                break;
            case UriCode.PREF:
                if(selection != null && !selection.isEmpty()) {
                    realSel = selection;
                    realSel = " AND (" + realSel + ")";
                    if(selectionArgs != null) {
                        String[] newArgs = new String[selectionArgs.length + 1];
                        System.arraycopy(selectionArgs, 0, newArgs, 1, selectionArgs.length);
                        selectionArgs = newArgs;
                    }
                } else {
                    realSel = "";
                }
                realSel = PreferencesContract.Columns.ID + "=?" + realSel;
                realSelArgs = selectionArgs;
                if(realSelArgs == null) realSelArgs = new String[1];
                realSelArgs[0] = Long.toString(ContentUris.parseId(uri));
                break;
            default:
                // Unmatched URIs delete nothing and report zero.
                return rowsAffected;
        }

        rowsAffected = db.delete(PreferencesContract.TABLE_NAME, realSel, realSelArgs);

        // Notification is sent only when at least one row was removed, so a delete that matches
        // nothing stays silent.
        if(rowsAffected > 0 && getContext() != null) {
            ContentResolver cr = getContext().getContentResolver();
            if(cr != null) {
                cr.notifyChange(uri, null);
            }
        }

        return rowsAffected;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        int rowsAffected = 0;
        String realSel;
        String[] realSelArgs;

        // Preferences.apply relies on the count returned here, inserting a new row whenever it is
        // below one.
        switch(uriMatcher.match(uri)) {
        case UriCode.PREFS:
            realSel = selection;
            realSelArgs = selectionArgs;
            break;
        case UriCode.PREF:
            if(selection != null && !selection.isEmpty()) {
                realSel = selection;
                realSel = " AND (" + realSel + ")";
                if(selectionArgs != null) {
                    String[] newArgs = new String[selectionArgs.length + 1];
                    System.arraycopy(selectionArgs, 0, newArgs, 1, selectionArgs.length);
                    selectionArgs = newArgs;
                }
            } else {
                realSel = "";
            }
            realSel = PreferencesContract.Columns.ID + "=?" + realSel;
            realSelArgs = selectionArgs;
            if(realSelArgs == null) realSelArgs = new String[1];
            realSelArgs[0] = Long.toString(ContentUris.parseId(uri));
            break;
        default:
            return rowsAffected;
        }

        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "update, '" + realSel + "', " + Arrays.toString(realSelArgs) + ", " + values);
        rowsAffected = db.update(PreferencesContract.TABLE_NAME, values, realSel, realSelArgs);

        // Notifies on the caller's URI, and only when a row changed.
        if(rowsAffected > 0 && getContext() != null) {
            ContentResolver cr = getContext().getContentResolver();
            if(cr != null) {
                cr.notifyChange(uri, null);
            }
        }
        
        return rowsAffected;
    }

	/**
	 * Exposes the database file name without making the package-private helper class visible.
	 */
	public static String getDbName() {
		return PreferencesDbHelper.DB_NAME;
	}

}

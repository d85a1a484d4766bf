/*
 * Shared constants for the preference provider and its clients: MIME types, table name, column
 * names and the base content URI. getBaseUri(authority) yields a content URI with that authority
 * and the single path segment "preferences". Clients and the provider must use the same authority
 * to reach the same rows.
 */
package edu.zalnefen.ssg.android.utils.prefs;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class PreferencesContract {
    public static final String TYPE = "vnd.android.cursor.item/vnd.edu.ndsu.cnse.utils.prefs.preference";
    public static final String TYPE_MULTIPLE = "vnd.android.cursor.dir/vnd.edu.ndsu.cnse.utils.prefs.preference";

    static final String TABLE_NAME = "Prefs";
    public static final String URI_PATH = "preferences";
    public static Uri getBaseUri(String authority) {
    	return new Uri.Builder()
    			.scheme("content")
    			.authority(authority)
    			.appendPath(URI_PATH)
    			.build();
    }

    public interface Columns {
        public static final String ID = BaseColumns._ID;
        public static final String FILE = "file";
        public static final String KEY = "lookup";
        public static final String VALUE = "data";
    }
}

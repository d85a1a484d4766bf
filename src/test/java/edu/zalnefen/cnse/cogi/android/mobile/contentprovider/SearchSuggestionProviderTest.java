/*
 * Saves a query the way the platform's SearchRecentSuggestions does, then reads suggestions back
 * through SearchSuggestionProvider's AUTHORITY and the standard suggestion query path. It expects
 * the saved word for a typed prefix. The save uses a literal authority and the read uses the
 * constant, so the test passes only when both reach the same provider.
 */
package edu.zalnefen.cnse.cogi.android.mobile.contentprovider;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionProviderTest {

	/** A search saved the way the notebook screen saves it comes back as a suggestion for its prefix. */
	@Test
	public void savedSearchIsSuggested() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new SearchRecentSuggestions(app, "com.cogi.mobile.search.suggestions", 1).saveRecentQuery("budget", null);
		Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		Cursor c = null;
		// Polls up to 100 times, 20 ms apart (about two seconds), and stops at the first cursor
		// with rows. If none appears, c is still null or empty, and the lines below fail.
		for (int i = 0; i < 100 && (c == null || c.getCount() == 0); i++) {
			Thread.sleep(20);
			// The prefix "bud" goes in as the only selection argument.
			c = app.getContentResolver().query(uri, null, " ?", new String[] {"bud"}, null);
		}
		c.moveToFirst();
		assertEquals("budget", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		c.close();
	}
}

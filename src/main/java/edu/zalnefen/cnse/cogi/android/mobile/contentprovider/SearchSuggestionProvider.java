package edu.zalnefen.cnse.cogi.android.mobile.contentprovider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Data provider for the {@link android.app.SearchManager} to search through
 * past searches.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

  public static final String AUTHORITY = "com.cogi.mobile.search.suggestions";

  public static final int MODE = DATABASE_MODE_QUERIES;

  /**
   * setupSuggestions must run in the constructor. Queries saved through SearchRecentSuggestions
   * must use this same AUTHORITY and MODE.
   */
  public SearchSuggestionProvider() {
    setupSuggestions(AUTHORITY, MODE);
  }
}

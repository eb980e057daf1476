package com.sollavo.v2.utils;

import android.content.SearchRecentSuggestionsProvider;

/** Keeps the recent search queries that the search box offers as suggestions. */
public class RecentQueriesProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "com.bralevio.v2.rc.RecentQueriesProvider";

    public RecentQueriesProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}

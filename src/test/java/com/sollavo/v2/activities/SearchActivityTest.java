/*
 * Tests the search screen. A typed query must start the browse screen once with a free-text ID and
 * finish the search screen, and the browse screen must show the shows the test server returns for
 * that ID; a blank query must start nothing. Helpers walk the view tree to find the SearchView and
 * gather visible texts, and serverMatches asks the server directly for the expected names.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.sollavo.testing.TestEnv;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchActivityTest {

    @Before
    public void setUp() {
        TestEnv.loadClient();
    }

    /**
     * Depth-first, pre-order search: it returns the view itself if it matches, else the first
     * match among its children in order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void texts(View view, Set<String> out) {
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden rows don't count
        // as shown.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Queries the test server's search endpoint for the given ID, URL-encoded, and returns the
     * shows' names in server order.
     */
    private static List<String> serverMatches(String genericId) throws Exception {
        URL url = new URL("http://127.0.0.1:" + TestEnv.PORT + "/search?genericID="
                + URLEncoder.encode(genericId, "UTF-8"));
        try (InputStream in = url.openStream()) {
            JSONArray shows = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("shows");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < shows.length(); i++) names.add(shows.getJSONObject(i).getString("name"));
            return names;
        }
    }

    private SearchActivity openSearch() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Idling runs posted work so the SearchView is in place before the test looks for it.
        ShadowLooper.idleMainLooper();
        return search;
    }

    @Test
    public void typedQueryOpensBrowseOnceWithTheServersMatches() throws Exception {
        SearchActivity search = openSearch();
        SearchView searchView = find(search.getWindow().getDecorView(), SearchView.class);
        assertNotNull(searchView);
        // Submitting with true fires the query; the surrounding spaces are trimmed before the ID
        // is built, as the extra checked below shows.
        searchView.setQuery("  science ", true);

        Intent browse = shadowOf(search).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("$FreeTextSearch$Text=science$", browse.getStringExtra("genericID"));
        assertTrue(browse.getBooleanExtra("search_activity", false));
        assertFalse(browse.getBooleanExtra("main_browse_activity", true));
        // A second started activity would mean the submit fired twice.
        assertNull(shadowOf(search).getNextStartedActivity());
        assertTrue(search.isFinishing());

        // The expected names come from the server for exactly the ID the intent carries.
        List<String> matches = serverMatches(browse.getStringExtra("genericID"));
        assertEquals(2, matches.size());
        BrowseActivity results = Robolectric.buildActivity(BrowseActivity.class, browse).setup().get();
        Set<String> shown = new HashSet<>();
        // Polls until every expected name is on screen; the set is cleared on each try so text
        // from an earlier pass can't satisfy it.
        TestEnv.await(() -> {
            shown.clear();
            texts(results.getWindow().getDecorView(), shown);
            return shown.containsAll(matches);
        });
        // A show outside the matches must not appear.
        assertFalse(shown.contains("Jazz Legends"));
    }

    @Test
    public void emptyQueryDoesNotSearch() {
        SearchActivity search = openSearch();
        SearchView searchView = find(search.getWindow().getDecorView(), SearchView.class);
        // A query of only spaces starts nothing, and the screen stays open.
        searchView.setQuery("   ", true);
        assertNull(shadowOf(search).getNextStartedActivity());
        assertFalse(search.isFinishing());
    }
}

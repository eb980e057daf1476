/*
 * Turns a search query into a BrowseActivity launch. The query arrives either from an
 * ACTION_SEARCH intent in onCreate or from a submit in the toolbar SearchView. Both paths go
 * through doSearch, which builds a free-text search id, forwards the received tab page extra,
 * starts BrowseActivity and finishes this screen.
 */
package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

public class SearchActivity extends TrackableActivity {

    /**
     * Read from the launching intent in onCreate before any doSearch call; it is null when that
     * extra is absent.
     */
    String paramsForTabs;

    //Do the actual search
    private void doSearch(String query) {
        // Requires a non-null query. It trims the query, doubles each dollar sign and wraps the
        // result. For example, " a$b " becomes "$FreeTextSearch$Text=a$$b$".
        final String queryStr = "$FreeTextSearch$Text=" + query.trim().replaceAll("\\$", "\\$\\$") + "$";
        Intent i = new Intent(this, BrowseActivity.class);
        i.putExtra("genericID", queryStr);
        i.putExtra("main_browse_activity", false);
        i.putExtra("search_activity", true);
        i.putExtra(TabsBaseActivity.PAGE_TO_OPEN, paramsForTabs);
        startActivity(i);
        // Finishing here keeps the search screen off the back stack behind the results.
        finish();
    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Intent intent = getIntent();
        paramsForTabs = intent.getStringExtra(TabsBaseActivity.PAGE_TO_OPEN);
        // Only a system search intent triggers an immediate search; otherwise the screen waits for
        // input in the menu's SearchView.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doSearch(query);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search_menu_item);
        menu.findItem(R.id.moreMenuItem).setVisible(false);

        final SearchView sv = (SearchView) menu.findItem(R.id.search_menu_item).getActionView();

        sv.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        sv.setQueryRefinementEnabled(true);

        sv.setIconifiedByDefault(true);
        // Expands the action view so the search field is open as soon as the menu appears.
        searchItem.expandActionView();  // Expand search bar
        sv.setQueryHint(LocaleUtils.getInstance().getString(getResources().getString(R.string.search_hint)));

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                doSearch(query);
                // Handled here, so the SearchView does not also fire its default search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default handling.
                return false;
            }
        });
        return true;
    }

    @Override
    public String analyticsEventName() {
        return "search-stations-page";
    }

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }

}

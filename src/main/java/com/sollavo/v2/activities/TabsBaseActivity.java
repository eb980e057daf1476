/*
 * Picks the page once in onCreate, shows one fragment for it in the page container, and passes
 * store callbacks, refreshes, retries, the search view, the scroll view and the analytics name on
 * to that fragment. Every call into the fragment is guarded, so a null fragment turns each of them
 * into a no-op or a fallback.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.EmptyFragment;

import java.util.List;

/**
 * Shows one of the features' pages: the one named by PAGE_TO_OPEN (a page type), else the first
 * tab page. Data-store news, refreshes and the toolbar search view go to the page's fragment.
 */
public class TabsBaseActivity extends DrawerBaseActivity {
    /**
     * Its value is compared with a page type's enum name, so callers put that name, such as TEST,
     * into the extra.
     */
    public static final String PAGE_TO_OPEN = "com.bralevio.TabsBaseActivity.PAGE_TO_OPEN";
    private static final String PAGE_TAG = "page";

    private PageModel page;
    private BaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved before setContentView, so getDrawerItemType already sees the page if the
        // content setup asks for it.
        page = findPage(getIntent().getStringExtra(PAGE_TO_OPEN));
        setContentView(R.layout.activity_tabs);
        // After recreation the restored fragment is found by its tag and reused, so no second one
        // is added.
        fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(PAGE_TAG);
        if (fragment == null) {
            fragment = fragmentFor(page);
            // commitNow adds the fragment synchronously, before onCreate returns, so later
            // callbacks reach an attached fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.page_container, fragment, PAGE_TAG).commitNow();
        }
    }

    /**
     * Looks for an exact type-name match over all pages first. Otherwise it returns the first tab
     * page, or the first page when there are no tab pages. It returns null when there are no
     * features, no pages or no page at all. For example, a null name matches nothing and yields
     * the first tab.
     */
    private static PageModel findPage(String typeName) {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features == null || features.getPagesModel() == null) return null;
        for (PageModel p : features.getPagesModel().getPages()) {
            if (p.getType().name().equals(typeName)) return p;
        }
        List<PageModel> tabs = features.getPagesModel().getTabPages();
        List<PageModel> pages = tabs.isEmpty() ? features.getPagesModel().getPages() : tabs;
        return pages.isEmpty() ? null : pages.get(0);
    }

    /**
     * The fragment showing a page. No page type has a fragment of its own in this app, so each
     * (TEST included) shows the placeholder page.
     */
    private static BaseFragment fragmentFor(PageModel page) {
        return new EmptyFragment();
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        // A null page gives null, the same as TrackableActivity's default.
        return page != null ? page.getType() : null;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // super inflates toolbar_menu because shouldInflateMenu is true, so the search item can be
        // found here.
        super.onCreateOptionsMenu(menu);
        MenuItem search = menu.findItem(R.id.search_menu_item);
        if (search != null && fragment != null) {
            fragment.setParentSearchView((SearchView) search.getActionView());
        }
        return true;
    }

    /** Hides the native-ad slot while an app-open ad is up. */
    public void disableNativeAd() {
        // Expects activity_tabs to hold native_ad_container; the view is looked up on each call.
        findViewById(R.id.native_ad_container).setVisibility(View.GONE);
    }

    public void enableNativeAd() {
        findViewById(R.id.native_ad_container).setVisibility(View.VISIBLE);
    }

    @Override
    public void notifiedModelFetched(String notificationName, Object model) {
        super.notifiedModelFetched(notificationName, model);
        if (fragment != null) fragment.notifiedModelFetched(notificationName, model);
    }

    @Override
    public void notifiedModelFetchFailed(String notificationName, Throwable error) {
        super.notifiedModelFetchFailed(notificationName, error);
        if (fragment != null) fragment.notifiedModelFetchFailed(notificationName, error);
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isLive) {
        if (fragment != null) fragment.refreshPage(show, song, isLive);
    }

    @Override
    public void retryMainModelRequest() {
        if (fragment != null) fragment.retryMainModelRequest();
    }

    @Override
    protected RecyclerView getScrollView() {
        return fragment != null ? fragment.getScrollView() : null;
    }

    @Override
    public String analyticsEventName() {
        return fragment != null ? fragment.analyticsEventName() : "tabs-page";
    }
}

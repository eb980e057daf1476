package com.sollavo.v2.activities;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.analytics.AnalyticsHelper;

/**
 * A screen that reports itself to analytics while shown and belongs to one of the features' pages
 * (its title comes from that page).
 */
public abstract class TrackableActivity extends ToolbarActivity {

    /** The list the page scrolls, or null. */
    protected abstract RecyclerView getScrollView();

    /** The screen name analytics gets. */
    public abstract String analyticsEventName();

    /** Whether the page's ad floats over its content. */
    protected boolean isFloatingPage() {
        return false;
    }

    /** Whether this screen counts as the live (on-air) screen. */
    public boolean isLiveActivity() {
        return false;
    }

    /** The type of the features' page this screen shows, or null. */
    protected PageModel.Type getDrawerItemType() {
        return null;
    }

    /** The title of this screen's page, or the screen's label when the page is unknown. */
    protected String getToolbarTitle() {
        PageFeatureModel features = SollavoDataStore.getInstance().getFeaturesModel();
        PageModel page = features == null || getDrawerItemType() == null ? null : features.getPageModel(getDrawerItemType());
        return page != null ? page.getTitle(this) : String.valueOf(getTitle());
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(getToolbarTitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.handleFragment(analyticsEventName(), true);
    }

    @Override
    protected void onPause() {
        AnalyticsHelper.handleFragment(analyticsEventName(), false);
        super.onPause();
    }
}

package com.sollavo.v2.activities;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.bralevio.v2.rc.R;

/**
 * Base of every screen with a toolbar: the toolbar becomes the action bar, and the toolbar menu
 * (search, more) is shown when the screen asks for it.
 */
public abstract class ToolbarActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Uses the layout's own Toolbar (id toolbar) when it has one, else puts a toolbar above it.
     */
    @Override
    public void setContentView(int layoutResID) {
        View content = getLayoutInflater().inflate(layoutResID, null, false);
        toolbar = content.findViewById(R.id.toolbar);
        if (toolbar == null) {
            LinearLayout frame = (LinearLayout) getLayoutInflater().inflate(R.layout.toolbar_frame, null, false);
            frame.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            toolbar = frame.findViewById(R.id.toolbar);
            content = frame;
        }
        super.setContentView(wrapContent(content));
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        if (getNavigationResId() != 0) {
            bar.setHomeAsUpIndicator(getNavigationResId());
        }
        ViewCompat.setElevation(toolbar, showShadow() ? 4 * getResources().getDisplayMetrics().density : 0);
        onContentViewSet();
    }

    /** Lets a subclass put the page into a bigger frame (drawer, player bar). */
    protected View wrapContent(View content) {
        return content;
    }

    /** Called right after the content view and the toolbar are set up. */
    protected void onContentViewSet() {
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    protected boolean shouldInflateMenu() {
        return false;
    }

    protected boolean showShadow() {
        return true;
    }

    /** The toolbar's navigation icon; 0 keeps the theme's up arrow. */
    protected int getNavigationResId() {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (shouldInflateMenu()) {
            getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search_menu_item) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        } else if (id == R.id.moreMenuItem) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

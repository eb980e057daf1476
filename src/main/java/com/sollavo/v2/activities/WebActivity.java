/*
 * Builds an intent that carries the page address, a title and three flags, then reads them back
 * when the screen opens. Portrait is locked unless landscape is allowed. The layout goes through
 * ToolbarActivity's setContentView, which sets up the toolbar, and then the title is applied. The
 * toolbar menu appears only when the menu flag is set, because ToolbarActivity asks
 * shouldInflateMenu when it builds the menu. Back steps through the page's history before the
 * screen closes.
 */
package com.sollavo.v2.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralevio.v2.rc.R;

/** Shows a web page in the app. */
public class WebActivity extends ToolbarActivity {
    /**
     * These keys are shared by the intent builder, onCreate and shouldInflateMenu, so a key
     * changed on one side alone is silently read as missing.
     */
    private static final String URL_KEY = "url";
    private static final String TITLE_KEY = "title";
    private static final String LANDSCAPE_KEY = "allowsLandscape";
    private static final String MENU_KEY = "showMenuButton";
    private static final String INSIDE_KEY = "openLinksInside";

    private WebView webView;

    /**
     * @param allowsLandscape  false locks the page to portrait
     * @param showMenuButton   shows the toolbar menu (search, more)
     * @param openLinksInside  follows the page's links in this screen instead of the browser
     */
    public static Intent getWebActivityIntent(Context context, String url, String title, boolean allowsLandscape,
                                              boolean showMenuButton, boolean openLinksInside) {
        // An intent from elsewhere that lacks a flag reads it as false: portrait only, no menu,
        // and no in-screen link handling.
        return new Intent(context, WebActivity.class).putExtra(URL_KEY, url).putExtra(TITLE_KEY, title)
                .putExtra(LANDSCAPE_KEY, allowsLandscape).putExtra(MENU_KEY, showMenuButton)
                .putExtra(INSIDE_KEY, openLinksInside);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra(LANDSCAPE_KEY, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // This runs ToolbarActivity's override, which makes the toolbar the action bar;
        // setToolbarTitle does nothing until then, so the title must come after it.
        setContentView(R.layout.activity_web);
        String title = getIntent().getStringExtra(TITLE_KEY);
        setToolbarTitle(title != null ? title : "");
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        if (getIntent().getBooleanExtra(INSIDE_KEY, false)) {
            // A WebView without a WebViewClient hands link navigation to the system, so links open
            // outside the app; a default client keeps them in this view.
            webView.setWebViewClient(new WebViewClient());
        }
        webView.loadUrl(getIntent().getStringExtra(URL_KEY));
    }

    @Override
    protected boolean shouldInflateMenu() {
        return getIntent().getBooleanExtra(MENU_KEY, false);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page while the WebView has history, and only leaves the screen
        // once none is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

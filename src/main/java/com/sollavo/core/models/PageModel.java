package com.sollavo.core.models;

import android.content.Context;

import com.bralevio.v2.rc.R;

import org.json.JSONObject;

/** One page of the app's navigation, as the client features define it. */
public class PageModel extends Model {

    public enum Type { FULLPLAYERHOME, RECORD, SCHEDULE, REMINDERS, TEST }

    private final Type type;
    private final String title;
    private final String source;
    private final boolean tab;
    private final boolean floatingAd;

    /** Throws IllegalArgumentException for a type this app does not know. */
    public PageModel(JSONObject json) {
        super(json);
        type = Type.valueOf(json.optString("type"));
        title = str(json, "title");
        source = str(json, "source");
        tab = json.optBoolean("tab");
        floatingAd = json.optBoolean("floatingAd");
    }

    public Type getType() {
        return type;
    }

    /** The page's title, or the app's name when the server gives none. */
    public String getTitle(Context ctx) {
        return title != null ? title : ctx.getString(R.string.app_name);
    }

    /** The content source of the page (e.g. which posts it lists), or null. */
    public String getSource() {
        return source;
    }

    /** Whether the page is shown as a tab of the home screen. */
    public boolean isTab() {
        return tab;
    }

    /** Whether the page's ad banner floats over the content. */
    public boolean isFloatingAd() {
        return floatingAd;
    }
}

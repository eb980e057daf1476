/*
 * Parses one post from JSON; every string is null when missing or empty, and the start time and
 * show are optional.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

import java.util.Calendar;

/** A post of the station (e.g. a video), optionally tied to a show. */
public class PostModel extends Model {

    private final String title;
    private final String summary;
    private final String clickURL;
    private final String imageUrl;
    private final Calendar calendar;
    private final ShowModel show;

    public PostModel(JSONObject json) {
        super(json);
        title = str(json, "title");
        summary = str(json, "summary");
        clickURL = str(json, "clickURL");
        imageUrl = str(json, "imageUrl");
        // Null when "startTime" is missing or not above 0, so callers must check before formatting
        // a date.
        calendar = calendar(json, "startTime");
        JSONObject showJson = json.optJSONObject("show");
        // Parsed only when "show" holds a JSON object, as a full ShowModel that keeps its own JSON
        // text.
        show = showJson == null ? null : new ShowModel(showJson);
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    /** Where the post leads; for videos the YouTube address. */
    public String getClickURL() {
        return clickURL;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public ShowModel getShow() {
        return show;
    }
}

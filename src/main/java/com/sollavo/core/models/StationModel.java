package com.sollavo.core.models;

import org.json.JSONObject;

/** A radio station offered by the client features. */
public class StationModel extends Model {

    private final String name;
    private final String imageUrl;
    private final String streamUrl;
    private final String radioClickUrl;
    private final boolean downloadsEnabled;

    public StationModel(JSONObject json) {
        super(json);
        name = str(json, "name");
        imageUrl = str(json, "imageUrl");
        streamUrl = str(json, "streamUrl");
        radioClickUrl = str(json, "radioClickUrl");
        downloadsEnabled = json.optBoolean("downloadsEnabled");
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /** The station's game/click page; the client id is appended to it by the caller. */
    public String radioClickUrl() {
        return radioClickUrl;
    }

    public boolean isDownloadsEnabled() {
        return downloadsEnabled;
    }
}

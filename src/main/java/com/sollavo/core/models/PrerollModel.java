package com.sollavo.core.models;

import org.json.JSONObject;

/** An advertisement played or shown before the stream: an audio file or a web page (iFrame). */
public class PrerollModel extends Model {

    private final String audioUrl;
    private final String iFrameUrl;
    private final int duration;
    private final String imageUrl;
    private final String clickUrl;

    public PrerollModel(JSONObject json) {
        super(json);
        audioUrl = str(json, "audioUrl");
        iFrameUrl = str(json, "iFrameUrl");
        duration = json.optInt("duration");
        imageUrl = str(json, "imageUrl");
        clickUrl = str(json, "clickUrl");
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getiFrameUrl() {
        return iFrameUrl;
    }

    /** Length in seconds. */
    public int getDuration() {
        return duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}

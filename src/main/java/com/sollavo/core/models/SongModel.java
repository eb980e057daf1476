/*
 * Parses one song's title, artist, summary and image address from JSON; each is null when missing
 * or empty.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

/** A song played on the station. */
public class SongModel extends Model {

    private final String title;
    private final String artist;
    private final String summary;
    private final String imageUrl;

    public SongModel(JSONObject json) {
        super(json);
        title = str(json, "title");
        artist = str(json, "artist");
        summary = str(json, "summary");
        imageUrl = str(json, "imageUrl");
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getSummary() {
        return summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        // Null parts print as "null", e.g. a song without an artist gives "SongModel{null -
        // Title}".
        return "SongModel{" + artist + " - " + title + "}";
    }
}

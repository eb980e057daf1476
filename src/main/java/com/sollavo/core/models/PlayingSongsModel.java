/*
 * Parses the song on air and the list of earlier songs from one JSON object.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

import java.util.List;

/** The song on air now and the ones played before it. */
public class PlayingSongsModel extends Model {

    private final SongModel currentSong;
    private final List<SongModel> songs;

    public PlayingSongsModel(JSONObject json) {
        super(json);
        JSONObject current = json.optJSONObject("currentSong");
        // Null when "currentSong" is missing or not an object; the songs list is empty, never
        // null.
        currentSong = current == null ? null : new SongModel(current);
        songs = list(json, "songs", SongModel::new);
    }

    public SongModel getCurrentSong() {
        return currentSong;
    }

    public List<SongModel> getSongs() {
        return songs;
    }
}

// Stand-in for the AudioMonster audio-analytics SDK (com.audiomonster), which is not obtainable here.
// It keeps the configuration, the player and the data it is given so that tests can read them back.
package com.audiomonster;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;

import java.util.HashMap;
import java.util.Map;

public class AudioMonster {
    public static final String TrackName = "trackName";
    public static final String TrackDesc = "trackDesc";
    public static final String TrackArtwork = "trackArtwork";
    public static final String AppVersion = "appVersion";

    private static AudioMonster instance;

    private final AudioMonsterConfig config;
    private final Map<String, String> data = new HashMap<>();
    private ExoPlayer player;

    private AudioMonster(AudioMonsterConfig config) {
        this.config = config;
    }

    /** Null until init has been called. */
    public static AudioMonster getInstance() {
        return instance;
    }

    public static synchronized void init(Context context, AudioMonsterConfig config) {
        instance = new AudioMonster(config);
    }

    public synchronized void addData(String key, String value) {
        data.put(key, value);
    }

    public synchronized String getData(String key) {
        return data.get(key);
    }

    public void initPlayer(ExoPlayer player) {
        this.player = player;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public AudioMonsterConfig getConfig() {
        return config;
    }
}

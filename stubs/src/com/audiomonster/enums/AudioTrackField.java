// Stand-in for the AudioMonster SDK's track data keys (com.audiomonster.enums.AudioTrackField).
package com.audiomonster.enums;

public enum AudioTrackField {
    PARENT_ID("parentId"),
    URL("url");

    private final String key;

    AudioTrackField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

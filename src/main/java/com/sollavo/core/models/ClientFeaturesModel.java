/*
 * Parses the station's feature switches, push and audio SDK settings, ExoPlayer buffer tuning and
 * station list from one JSON object, on top of the page configuration that the superclass
 * constructor reads from the same object. Missing booleans read as false, missing or empty strings
 * as null and missing numbers as 0, so an empty object gives a model with every feature off and no
 * stations. SollavoDataStore holds one instance and reads the stations, the Chromecast switch and
 * the pages from it.
 */
package com.sollavo.core.models;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/** The station's feature switches and settings for this app, loaded at start. */
public class ClientFeaturesModel extends PageFeatureModel {

    /** Buffer tuning for ExoPlayer; a value of 0 or less keeps the player's default. */
    public static class ExoplayerSettings implements Serializable {
        /**
         * Each value is read with optInt, so a key that is missing or cannot be turned into a
         * number gives 0; a string such as "5000" is coerced to 5000.
         */
        private final int exoMinBufferMs;
        private final int exoMaxBufferMs;
        private final int exoBufferForPlaybackMs;
        private final int exoBufferForPlaybackAfterRebufferMs;
        private final int exoIndividualAllocationSize;
        private final int exoInitialAllocationCount;

        public ExoplayerSettings(JSONObject json) {
            exoMinBufferMs = json.optInt("exoMinBufferMs");
            exoMaxBufferMs = json.optInt("exoMaxBufferMs");
            exoBufferForPlaybackMs = json.optInt("exoBufferForPlaybackMs");
            exoBufferForPlaybackAfterRebufferMs = json.optInt("exoBufferForPlaybackAfterRebufferMs");
            exoIndividualAllocationSize = json.optInt("exoIndividualAllocationSize");
            exoInitialAllocationCount = json.optInt("exoInitialAllocationCount");
        }

        public int getExoMinBufferMs() {
            return exoMinBufferMs;
        }

        public int getExoMaxBufferMs() {
            return exoMaxBufferMs;
        }

        public int getExoBufferForPlaybackMs() {
            return exoBufferForPlaybackMs;
        }

        public int getExoBufferForPlaybackAfterRebufferMs() {
            return exoBufferForPlaybackAfterRebufferMs;
        }

        public int getExoIndividualAllocationSize() {
            return exoIndividualAllocationSize;
        }

        public int getExoInitialAllocationCount() {
            return exoInitialAllocationCount;
        }
    }

    private final boolean downloadsEnabled;
    private final boolean pushEnabled;
    private final String pushRegId;
    private final String pushSenderId;
    private final boolean sendLogEnabled;
    private final boolean voiceEnabled;
    private final boolean playerItemsAvailable;
    private final boolean scInWebView;
    private final boolean openTrustedSSLConnection;
    private final boolean excludeHttp2;
    private final boolean tritonSupported;
    private final boolean chromecastEnabled;
    private final boolean audioSDKAvailable;
    private final String audioSdkKey;
    private final String clientId;
    private final String applicationId;
    private final ExoplayerSettings exoplayerSettings;
    private final List<StationModel> stations;

    public ClientFeaturesModel(JSONObject json) {
        // Must run first; it keeps the JSON text for toJson, reads the id and parses the pages and
        // personalized mode from the same object.
        super(json);
        // optBoolean gives false for a missing key, so a feature is off unless the server turns it
        // on.
        downloadsEnabled = json.optBoolean("downloadsEnabled");
        pushEnabled = json.optBoolean("pushEnabled");
        // str gives null for a missing key, JSON null or an empty string, so callers check for
        // null, never for "".
        pushRegId = str(json, "pushRegId");
        pushSenderId = str(json, "pushSenderId");
        sendLogEnabled = json.optBoolean("sendLogEnabled");
        voiceEnabled = json.optBoolean("voiceEnabled");
        playerItemsAvailable = json.optBoolean("playerItemsAvailable");
        scInWebView = json.optBoolean("scInWebView");
        openTrustedSSLConnection = json.optBoolean("openTrustedSSLConnection");
        excludeHttp2 = json.optBoolean("excludeHttp2");
        tritonSupported = json.optBoolean("tritonSupported");
        chromecastEnabled = json.optBoolean("chromecastEnabled");
        audioSDKAvailable = json.optBoolean("audioSDKAvailable");
        audioSdkKey = str(json, "audioSdkKey");
        clientId = str(json, "clientId");
        applicationId = str(json, "applicationId");
        // optJSONObject gives null when the key is missing or holds no object, so
        // getExoplayerSettings can return null and callers must check before reading buffer
        // values.
        JSONObject exo = json.optJSONObject("exoplayerSettings");
        exoplayerSettings = exo == null ? null : new ExoplayerSettings(exo);
        // list never returns null and skips array entries that are not objects; array order is
        // kept, which SollavoDataStore relies on when it takes the first station as the default
        // station id.
        stations = list(json, "stations", StationModel::new);
    }

    /**
     * Whether downloads are on for the app, or (with anyStation) for at least one of its
     * stations.
     */
    public boolean isDownloadsEnabled(boolean anyStation) {
        // The app-wide switch wins outright; station switches are only consulted with anyStation.
        // Example: app false, stations [false, true]: anyStation true gives true, anyStation false
        // gives false.
        if (downloadsEnabled) return true;
        if (anyStation) {
            for (StationModel station : stations) {
                if (station.isDownloadsEnabled()) return true;
            }
        }
        return false;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public String getPushRegId() {
        return pushRegId;
    }

    public String getPushSenderId() {
        return pushSenderId;
    }

    public boolean isSendLogEnabled() {
        return sendLogEnabled;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    /** Whether the full player shows its playlist (bottom sheet). */
    public boolean isPlayerItemsAvailable() {
        return playerItemsAvailable;
    }

    /** Whether SoundCloud episodes open in a web view instead of the player. */
    public boolean isSCInWebView() {
        return scInWebView;
    }

    public boolean getOpenTrustedSSLConnection() {
        return openTrustedSSLConnection;
    }

    public boolean isExcludeHttp2() {
        return excludeHttp2;
    }

    public boolean isTritonSupported() {
        return tritonSupported;
    }

    public boolean isChromecastEnabled() {
        return chromecastEnabled;
    }

    public boolean isAudioSDKAvailable() {
        return audioSDKAvailable;
    }

    public String getAudioSdkKey() {
        return audioSdkKey;
    }

    public String getClientId() {
        return clientId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public ExoplayerSettings getExoplayerSettings() {
        return exoplayerSettings;
    }

    /** The stations in server order; the first is the app's own station. */
    public List<StationModel> getStations() {
        return stations;
    }

    /** The station with the given id, or null. */
    public StationModel getStation(String stationId) {
        // Linear scan that returns the first match, so with duplicate ids the earlier station
        // wins. TextUtils.equals treats two nulls as equal, so a null stationId matches the first
        // station whose id was missing or empty.
        for (StationModel station : stations) {
            if (TextUtils.equals(station.getId(), stationId)) return station;
        }
        // Reached when nothing matches, including when the station list is empty.
        return null;
    }
}

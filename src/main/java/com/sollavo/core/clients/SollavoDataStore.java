package com.sollavo.core.clients;

import android.content.Context;
import android.text.TextUtils;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The station's data from the server: client features, the client, the show on air, the songs
 * playing and post lists. Getters answer from what is held and fetch a fresh copy in the
 * background; listeners hear of each arrival by notification name.
 */
public class SollavoDataStore extends DataStore {
    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    public static final String CLIENT_NOTIFICATION = "CLIENT_NOTIFICATION";
    public static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    public static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    public static final String POSTS_NOTIFICATION = "POSTS_NOTIFICATION";
    private static final String PREFS = "sollavo_data_store";
    private static final String KEY_STATION = "current_station";

    private static SollavoDataStore instance;

    private volatile ClientFeaturesModel clientFeatures;
    private volatile ClientModel clientModel;
    private volatile ShowModel currentShow;
    private volatile PlayingSongsModel playingSongs;
    private final Map<String, PostsModel> posts = new HashMap<>();

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    /** Fetches path into the store; done receives the model on the main thread. */
    private void fetch(String path, Class<? extends Model> type, String notification, Done done) {
        new ModelRequest(path, type, new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                done.set(model);
                notifyFetched(notification, model);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                Logger.logD("SollavoDataStore: " + path + " failed: " + error);
                // 404: the server has no such data now (e.g. nothing on air)
                if (error instanceof ModelRequest.HttpException && ((ModelRequest.HttpException) error).code == 404) {
                    done.set(null);
                }
                notifyFailed(notification, error);
            }
        }).execute();
    }

    private interface Done {
        void set(Model model);
    }

    public ClientFeaturesModel getClientFeatures() {
        return clientFeatures;
    }

    /** The held features; with force a fresh copy is fetched (CLIENT_FEATURES_NOTIFICATION). */
    public ClientFeaturesModel getClientFeatures(boolean force) {
        if (force || clientFeatures == null) {
            fetch("features", ClientFeaturesModel.class, CLIENT_FEATURES_NOTIFICATION,
                    m -> clientFeatures = (ClientFeaturesModel) m);
        }
        return clientFeatures;
    }

    void setClientFeatures(ClientFeaturesModel features) {
        clientFeatures = features;
        notifyFetched(CLIENT_FEATURES_NOTIFICATION, features);
    }

    public ClientModel getClientModel(boolean force) {
        if (force || clientModel == null) {
            fetch("client", ClientModel.class, CLIENT_NOTIFICATION, m -> clientModel = (ClientModel) m);
        }
        return clientModel;
    }

    void setClientModel(ClientModel client) {
        clientModel = client;
    }

    /** The page configuration (the client features hold the pages). */
    public PageFeatureModel getFeaturesModel() {
        return clientFeatures;
    }

    public PageFeatureModel getPageFeatures() {
        return clientFeatures;
    }

    /** The show on air as last fetched; a fresh copy follows as CURRENT_SHOW_NOTIFICATION. */
    public ShowModel getCurrentShow() {
        fetch("shows/current", ShowModel.class, CURRENT_SHOW_NOTIFICATION, m -> currentShow = (ShowModel) m);
        return currentShow;
    }

    /** The songs playing as last fetched; a fresh copy follows as PLAYING_SONGS_NOTIFICATION. */
    public PlayingSongsModel getPlayingSongs() {
        fetch("songs/playing", PlayingSongsModel.class, PLAYING_SONGS_NOTIFICATION,
                m -> playingSongs = (PlayingSongsModel) m);
        return playingSongs;
    }

    /** Posts of a type from a source; fetched (POSTS_NOTIFICATION) when not held yet or with force. */
    public PostsModel getPosts(PostsModel.Type type, String source, boolean force) {
        String path = "posts?type=" + type.name() + "&source=" + (source == null ? "" : android.net.Uri.encode(source));
        PostsModel held;
        synchronized (posts) {
            held = posts.get(path);
        }
        if (force || held == null) {
            fetch(path, PostsModel.class, POSTS_NOTIFICATION, m -> {
                synchronized (posts) {
                    posts.put(path, (PostsModel) m);
                }
            });
        }
        return held;
    }

    private Context context() {
        return SollavoApplication.getAppContext();
    }

    /** The chosen station's id; by default the first station of the features (the app's own). */
    public String getCurrentStationId() {
        String id = context().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_STATION, null);
        if (id == null && clientFeatures != null && !clientFeatures.getStations().isEmpty()) {
            id = clientFeatures.getStations().get(0).getId();
        }
        return id;
    }

    public void setCurrentStationId(String stationId) {
        context().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_STATION, stationId).apply();
    }

    public StationModel getStationModel() {
        return clientFeatures == null ? null : clientFeatures.getStation(getCurrentStationId());
    }

    /** The current station's name, or the app's name before the features are loaded. */
    public String getCurrentStationName() {
        StationModel station = getStationModel();
        return station != null && !TextUtils.isEmpty(station.getName())
                ? station.getName() : context().getString(R.string.app_name);
    }

    public boolean isChromecastEnabled() {
        return clientFeatures != null && clientFeatures.isChromecastEnabled();
    }
}

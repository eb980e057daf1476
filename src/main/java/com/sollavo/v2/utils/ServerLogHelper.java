/*
 * Builds diagnostic JSON events about playback and player buffering and posts each one to the
 * server's "log" endpoint. The public senders only name an event type and its fields. send adds
 * the type, time, client id, app version and network type, and drops the event when the loaded
 * client features disable logs. A manual-click flag set by setManulClick is read and cleared by
 * the next playback log only.
 */
package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.player.playback.PlayerWrapper;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback diagnostics for the station: each event is posted to the server's "log" endpoint,
 * unless the client features turn logs off.
 */
public class ServerLogHelper {
    public enum PlayAction { ACTION_PAUSE, ACTION_PLAY, ACTION_RESUME, ACTION_STOP }

    private static ServerLogHelper instance;
    private volatile boolean manualClick;

    public static synchronized ServerLogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ServerLogHelper();
        }
        return instance;
    }

    /** Marks the next play log as caused by the user (a media button) rather than by the app. */
    public void setManulClick(boolean manual) {
        manualClick = manual;
    }

    public void sendPlaybleLog(PlayAction action, String url, String extra, boolean isContinuous) {
        // Reading and then clearing the flag ties it to exactly this one playback event; later
        // events report manual as false until the flag is set again.
        boolean manual = manualClick;
        manualClick = false;
        send("playback", "action", action.name(), "url", url, "extra", extra, "continuous", isContinuous, "manual", manual);
    }

    public void sendExoplayerLog(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferAfterRebufferMs) {
        send("exoplayer_settings", "minBufferMs", minBufferMs, "maxBufferMs", maxBufferMs,
                "bufferForPlaybackMs", bufferForPlaybackMs, "bufferForPlaybackAfterRebufferMs", bufferAfterRebufferMs);
    }

    public void sendExoplayerErrorLog(PlayerWrapper.State state, Exception error) {
        send("exoplayer_error", "state", String.valueOf(state), "error", String.valueOf(error));
    }

    public void sendExoplayerStateChangedLog(String message) {
        send("exoplayer_state", "message", message);
    }

    private void send(String type, Object... fields) {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // Before the client features have loaded, features is null and the event is sent.
        if (features != null && !features.isSendLogEnabled()) return;
        ClientModel client = SollavoDataStore.getInstance().getClientModel(false);
        JSONObject body = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a missing client leaves clientId out of
            // the body rather than writing null.
            body.put("type", type).put("time", System.currentTimeMillis())
                    .put("clientId", client == null ? null : client.getClientId())
                    .put("version", Utils.getVersionName())
                    .put("network", ConnectionListener.getInstance().getNetworkType(SollavoApplication.getAppContext()));
            // Fields come as name-value pairs. An odd last element has no value and is skipped, so
            // ten fields give five keys.
            for (int i = 0; i + 1 < fields.length; i += 2) body.put((String) fields[i], fields[i + 1]);
        } catch (JSONException e) {
            // Turns the checked JSON error into an unchecked one, so the public senders need no
            // throws clause.
            throw new IllegalStateException(e);
        }
        new ModelRequest("log", body, null, new ModelRequest.ResponseHandler() {
            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                Logger.logD("ServerLogHelper: log not sent: " + error);
            }
        }).execute();
    }
}

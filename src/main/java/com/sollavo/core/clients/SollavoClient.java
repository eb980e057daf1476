package com.sollavo.core.clients;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * The app's session with the station server. start() loads the client features and then the
 * client into SollavoDataStore and reports LOADED, or FAILED when either request fails; a later
 * start() tries again. With a reminders page it also loads the schedule. State listeners are
 * called on the main thread.
 */
public class SollavoClient {
    public enum ClientState { IDLE, LOADING, LOADED, FAILED }

    public interface StateListener {
        void stateChanged(SollavoClient client);
    }

    /** Session flags shared by every client instance. */
    public static class StateManager {
        private volatile boolean alarmActive;

        public void setIsAlarmActive(boolean active) {
            alarmActive = active;
        }

        public boolean isAlarmActive() {
            return alarmActive;
        }
    }

    private static final StateManager stateManager = new StateManager();
    private static final List<StateListener> listeners = new ArrayList<>();
    private static final Map<Long, Call> callbacks = new HashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile ClientState state = ClientState.IDLE;
    private static SollavoClient client;

    public SollavoClient() {
    }

    public static synchronized SollavoClient getClient() {
        if (client == null) {
            client = new SollavoClient();
        }
        return client;
    }

    public ClientState getState() {
        return state;
    }

    public StateManager getStateManager() {
        return stateManager;
    }

    public static void addStateListener(StateListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    public static void removeStateListener(StateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private static void setState(ClientState newState) {
        state = newState;
        Logger.logD("SollavoClient: state " + newState);
        mainHandler.post(() -> {
            List<StateListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<>(listeners);
            }
            for (StateListener l : copy) l.stateChanged(getClient());
        });
    }

    /** Loads features then client (again, when called again). */
    public static void start(Context context) {
        setState(ClientState.LOADING);
        new ModelRequest("features", ClientFeaturesModel.class, new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                ClientFeaturesModel features = (ClientFeaturesModel) model;
                SollavoDataStore.getInstance().setClientFeatures(features);
                // a show's page adds its reminder from the schedule, so it is loaded up front
                if (features.getPagesModel() != null && features.getPagesModel().getPages().stream()
                        .anyMatch(page -> page.getType() == PageModel.Type.REMINDERS)) {
                    RemindersManager.getInstance().loadSchedule();
                }
                new ModelRequest("client", ClientModel.class, new ModelRequest.ResponseHandler() {
                    @Override
                    public void onSuccess(ModelRequest request, Model model) {
                        SollavoDataStore.getInstance().setClientModel((ClientModel) model);
                        setState(ClientState.LOADED);
                    }

                    @Override
                    public void onFailure(ModelRequest request, Throwable error, String content) {
                        Logger.logE("SollavoClient: client request failed", error);
                        setState(ClientState.FAILED);
                    }
                }).execute();
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                Logger.logE("SollavoClient: features request failed", error);
                setState(ClientState.FAILED);
            }
        }).execute();
    }

    /** Keeps a running call under an id so that cancelCallback(id) can stop it. */
    public void registerCallback(long id, Call call) {
        synchronized (callbacks) {
            callbacks.put(id, call);
        }
    }

    public void unregisterCallback(long id) {
        synchronized (callbacks) {
            callbacks.remove(id);
        }
    }

    /** Cancels the running call kept under id (a show download), if any. */
    public void cancelCallback(long id) {
        Call call;
        synchronized (callbacks) {
            call = callbacks.remove(id);
        }
        if (call != null) {
            Logger.logD("SollavoClient: cancel call " + id);
            call.cancel();
        }
    }
}

/*
 * Keeps listeners in a map by notification name, guarded by the object's lock. A subclass's
 * notifyFetched or notifyFailed posts delivery to the main looper. The listener list is copied
 * when the posted task runs, not when notify is called, so a listener registered between the two
 * still hears it. A notification with no listeners is dropped.
 */
package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the stores that hold server data: listeners register for a notification name and hear,
 * on the main thread, when a model under that name arrives or fails to arrive.
 */
public abstract class DataStore {
    public interface ModelsListener {
        void onModelFetched(String notificationName, Object model);

        void onModelFetchFailed(String notificationName, Throwable error);
    }

    private final Map<String, List<ModelsListener>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public synchronized void registerListener(ModelsListener listener, String notification) {
        List<ModelsListener> list = listeners.get(notification);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(notification, list);
        }
        // A listener already in the list is not added again, so registering twice still gives one
        // call per notification.
        if (!list.contains(listener)) list.add(listener);
    }

    public synchronized void unregisterListener(ModelsListener listener, String notification) {
        List<ModelsListener> list = listeners.get(notification);
        if (list != null) list.remove(listener);
    }

    /**
     * The copy lets the delivery loops run without holding the lock, and a listener may unregister
     * itself during delivery without disturbing the loop.
     */
    private synchronized List<ModelsListener> listenersOf(String notification) {
        List<ModelsListener> list = listeners.get(notification);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    protected void notifyFetched(String notification, Object model) {
        mainHandler.post(() -> {
            for (ModelsListener l : listenersOf(notification)) l.onModelFetched(notification, model);
        });
    }

    protected void notifyFailed(String notification, Throwable error) {
        mainHandler.post(() -> {
            for (ModelsListener l : listenersOf(notification)) l.onModelFetchFailed(notification, error);
        });
    }
}

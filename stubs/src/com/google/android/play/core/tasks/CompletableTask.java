// Part of the Play Core 1.x stand-in: the Task the stand-in's AppUpdateManager hands out. Listeners run on
// the main thread; one added after completion runs at once.
package com.google.android.play.core.tasks;

import java.util.ArrayList;
import java.util.List;

public final class CompletableTask<ResultT> extends Task<ResultT> {
    private final List<OnSuccessListener<? super ResultT>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean done;
    private ResultT result;
    private Exception error;

    public void complete(ResultT value, Exception failure) {
        done = true;
        result = value;
        error = failure;
        for (OnSuccessListener<? super ResultT> l : successListeners) if (error == null) l.onSuccess(result);
        for (OnFailureListener l : failureListeners) if (error != null) l.onFailure(error);
    }

    @Override
    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        if (!done) successListeners.add(listener);
        else if (error == null) listener.onSuccess(result);
        return this;
    }

    @Override
    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        if (!done) failureListeners.add(listener);
        else if (error != null) listener.onFailure(error);
        return this;
    }
}

package com.sollavo.core.player.listeners;

/** Called once a step that may run in the background (the SSL pre-check) has finished. */
public interface CompletionInterface {
    void onComplete();
}

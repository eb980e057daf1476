// Stand-in for Google Cast's RemoteMediaClient: the receiver's player (never made here).
package com.google.android.gms.cast.framework.media;

public abstract class RemoteMediaClient {
    public abstract boolean isPlaying();

    public abstract void play();
}

// Stand-in for Google Cast's CastSession: a session with a receiver device (never made here).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class CastSession {
    public abstract boolean isConnected();

    public abstract RemoteMediaClient getRemoteMediaClient();
}

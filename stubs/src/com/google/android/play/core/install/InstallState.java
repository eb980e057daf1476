// Stand-in for Play Core 1.x com.google.android.play.core.install.InstallState.
package com.google.android.play.core.install;

/**
 * Holds no installErrorCode or packageName, which Play Core's InstallState also carries.
 */
public class InstallState {
    private final int installStatus;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;

    public InstallState(int installStatus, long bytesDownloaded, long totalBytesToDownload) {
        this.installStatus = installStatus;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
    }

    public int installStatus() { return installStatus; }

    public long bytesDownloaded() { return bytesDownloaded; }

    public long totalBytesToDownload() { return totalBytesToDownload; }
}

// Stand-in for Play Core 1.x com.google.android.play.core.appupdate.AppUpdateInfo.
package com.google.android.play.core.appupdate;

/**
 * Carries only four values, while Play Core's class also reports staleness, download bytes and the
 * allowed update types.
 */
public class AppUpdateInfo {
    private final int availableVersionCode;
    private final int updateAvailability;
    private final int installStatus;
    private final int updatePriority;

    AppUpdateInfo(int availableVersionCode, int updateAvailability, int installStatus, int updatePriority) {
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
        this.updatePriority = updatePriority;
    }

    public int availableVersionCode() { return availableVersionCode; }

    public int updateAvailability() { return updateAvailability; }

    public int installStatus() { return installStatus; }

    public int updatePriority() { return updatePriority; }
}

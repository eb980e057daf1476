/*
 * Drives the Play Core in-app update flow for one Activity. The constructor requests update info,
 * and checkForUpdate attaches listeners to that task and decides whether to offer the update.
 * requestForUpdate then starts an immediate or flexible flow under UPDATE_REQUEST_CODE. For a
 * flexible flow, an install-state listener logs progress and calls downloadCompletion once the
 * download finishes; the host then calls completeUpdate to install. updateType is shared state:
 * clear, completeUpdate and onActivityResult unregister the listener only when it equals FLEXIBLE.
 */
package com.sollavo.v2.utils

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

class InAppUpdateUtils(private val context: Activity, private val downloadCompletion: (() -> Unit)? = null) {
    private val inAppUpdateManager = AppUpdateManagerFactory.create(context)
    /**
     * Progress is a percentage computed as a Double. For example, 2,500,000 of 10,000,000 bytes
     * logs 25.0. If the total is 0, the result is NaN or Infinity rather than an exception. A
     * DOWNLOADED state with no completion callback falls through to the else branch and is only
     * logged.
     */
    private val downloadListener = InstallStateUpdatedListener { state ->
        logInstallStatus(state.installStatus())
        when {
            state.installStatus() == InstallStatus.DOWNLOADING -> {
                val progress = state.bytesDownloaded() * 100.0 / state.totalBytesToDownload()
                Logger.logD("InAppUpdate: totally $progress percent downloaded ")
            }
            state.installStatus() == InstallStatus.DOWNLOADED && downloadCompletion != null -> {
                Logger.logD("InAppUpdate: App is downloaded, but not installed. Notify user to install it")
                downloadCompletion.invoke()
            }
            else -> {
                // nothing to do, just log the status
            }
        }
    }
    /**
     * Set once in init and reused by every checkForUpdate call.
     */
    private var appUpdateInfoTask: Task<AppUpdateInfo>?
    private var updateType: Int = 0

    init {
        appUpdateInfoTask = inAppUpdateManager.appUpdateInfo
    }

    private fun logInstallStatus(status: Int) {
        val statusStr = when (status) {
            InstallStatus.PENDING -> "PENDING"
            InstallStatus.DOWNLOADING -> "DOWNLOADING"
            InstallStatus.DOWNLOADED -> "DOWNLOADED"
            InstallStatus.INSTALLING -> "INSTALLING"
            InstallStatus.INSTALLED -> "INSTALLED"
            InstallStatus.FAILED -> "FAILED"
            InstallStatus.CANCELED -> "CANCELED"
            else -> "UNKNOWN"
        }
        Logger.logD("InAppUpdate: InstallStatus is $statusStr")
    }

    /**
     * Starts an immediate update when the priority is 4 or higher or an update is already
     * in progress; otherwise starts a flexible update.
     *
     * @param appUpdateInfo
     */
    private fun requestForUpdate(appUpdateInfo: AppUpdateInfo) {
        // An immediate flow registers no listener. The flexible branch registers it before
        // starting the flow, so every download state that follows reaches downloadListener.
        updateType = if (appUpdateInfo.updatePriority() >= 4 ||
            appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            Logger.logD("InAppUpdate: Immediate update required")
            AppUpdateType.IMMEDIATE
        } else {
            inAppUpdateManager.registerListener(downloadListener)
            Logger.logD("InAppUpdate: Flexible update required")
            AppUpdateType.FLEXIBLE
        }
        Logger.logD("InAppUpdate: Start update flow")
        inAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, context, UPDATE_REQUEST_CODE)
    }

    /**
     * Each call adds another success and failure listener to the same task, so the decision below
     * runs again on the same update info.
     */
    fun checkForUpdate() {
        if (appUpdateInfoTask == null) {
            Logger.logD("It's a debug version of the app. There is not way to check for an update")
            return
        }
        appUpdateInfoTask?.let { t ->
            t.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    if (downloadCompletion != null) {
                        Logger.logD("InAppUpdate: App is downloaded, but not installed. Notify user to install it")
                        downloadCompletion.invoke()
                    }
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {

                    // Example: stored 120, available 121 and priority 2 means the update is
                    // offered and 121 is stored. The next check, with 121 and priority 2, takes
                    // the else branch and only logs.
                    val lastRequestedStableVersion = PreferenceSettings.getInstance().requestLastStableVersion()
                    val updateVersion = appUpdateInfo.availableVersionCode()
                    Logger.logD("InAppUpdate: Update to version $updateVersion is available")
                    // A flexible update is offered once per version code: it is stored before the
                    // flow starts, so a declined one is not offered again until a higher version
                    // appears. An immediate one (priority 4 or more, or in progress) is offered
                    // again until it is installed.
                    if (lastRequestedStableVersion < updateVersion || appUpdateInfo.updatePriority() >= 4 ||
                        appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        PreferenceSettings.getInstance().storeLastStableVersion(updateVersion)
                        requestForUpdate(appUpdateInfo)
                    } else {
                        Logger.logD("InAppUpdate:No need to ask user for update. App version is: 507005.\n"
                                + "Update version is: $updateVersion.\n"
                                + "Last requested version is: $lastRequestedStableVersion")
                    }
                }
            }
            // A failed lookup is only logged. No flow starts and updateType stays unchanged.
            t.addOnFailureListener { e ->
                Logger.logD("InAppUpdate: Failed to get update info: ", e)
            }
        }
    }

    /**
     * Meant for the host's teardown, so a registered flexible listener does not outlive it.
     */
    fun clear() {
        Logger.logD("InAppUpdate: Clear called")
        if (updateType == AppUpdateType.FLEXIBLE) {
            Logger.logD("InAppUpdate: Type flexible. Unregister Listener")
            inAppUpdateManager.unregisterListener(downloadListener)
        }
    }

    /**
     * Asks Play Core to install the downloaded flexible update, then stops listening, since no
     * further download states are expected.
     */
    fun completeUpdate() {
        Logger.logD("InAppUpdate: Complete an update")
        inAppUpdateManager.completeUpdate()
        if (updateType == AppUpdateType.FLEXIBLE) {
            inAppUpdateManager.unregisterListener(downloadListener)
        }
    }

    /**
     * Results for other request codes are ignored. A cancelled or failed flexible flow unregisters
     * the listener, while RESULT_OK keeps it so the download can still be followed.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == UPDATE_REQUEST_CODE) {
            Logger.logD("InAppUpdate: On Update result: ${updateResultToString(resultCode)}")
            if ((resultCode == Activity.RESULT_CANCELED || resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED)
                && updateType == AppUpdateType.FLEXIBLE) {
                inAppUpdateManager.unregisterListener(downloadListener)
            }
        }
    }

    private fun updateResultToString(result: Int): String {
        return when (result) {
            Activity.RESULT_OK -> "OK"
            Activity.RESULT_CANCELED -> "CANCELED"
            ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> "IN_APP_UPDATE_FAILED"
            else -> "UNKNOWN"
        }
    }

    companion object {
        /**
         * Used to start the flow and to recognise its result in onActivityResult.
         */
        const val UPDATE_REQUEST_CODE = 4328
        const val TAG = "InAppUpdate"
    }

}

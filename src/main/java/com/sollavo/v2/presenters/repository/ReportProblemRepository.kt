/*
 * Dumps logcat to a file in app-specific external storage, copies it to serverLogs.log and uploads
 * the copy through FilesUploader, along with the user's email and message and a block of device
 * and app details. The upload result comes back through the OnResponseListener callbacks. Each
 * callback deletes both log files and posts true or false to responseLiveData. sendReport does the
 * file work on the calling thread, then posts the copy and upload to the main looper after 500 ms.
 */
package com.sollavo.v2.presenters.repository

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.requests.FilesUploader
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.Utils
import com.sollavo.v2.common.PreferenceSettings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Response

class ReportProblemRepository(private val context: Context): FilesUploader.OnResponseListener {

    /**
     * postValue lets the uploader callbacks set the result from any thread, and observers receive
     * it on the main thread.
     */
    private val _responseLiveData = MutableLiveData<Boolean>()
    val responseLiveData: LiveData<Boolean>
        get() = _responseLiveData

    /**
     * trimIndent strips the common leading indentation, so each entry becomes one unindented line
     * under the user message. The version name is a fixed literal rather than a value read at
     * runtime.
     */
    private fun generateBody(): String {
        return """
            ${getUserId()}
            WLS: ${AppConfigDataStore.getInstance().appletID}
            App name: ${context.getString(R.string.app_name)}
            Version name: 5.7.5
            Station name: ${SollavoDataStore.getInstance().currentStationName}
            Manufacturer: ${Build.MANUFACTURER}
            Model: ${Build.MODEL}
            Android version: ${Build.VERSION.RELEASE}
            Network type: ${Utils.getNetworkType()}
            Subscription token: ${PreferenceSettings.getInstance().subsToken}
            """.trimIndent()
    }

    /**
     * A fixed placeholder is used when there is no client model or its client id is empty.
     * Otherwise the id is formatted into the localized user_id string.
     */
    private fun getUserId(): String {
        val clientModel = SollavoDataStore.getInstance().getClientModel(false)

        return if (clientModel == null || TextUtils.isEmpty(clientModel.clientId)) {
            "CANNOT GET USER ID"
        } else {
            LocaleUtils.getInstance()
                .getString(context, R.string.user_id).format(clientModel.clientId)
        }
    }

    /**
     * Copies the file in 1024-byte chunks to serverLogs.log in the same directory, replacing any
     * earlier copy. The loop ends when read returns 0, or -1 at end of file. An IOException
     * reaches the caller, which reports failure.
     */
    private fun makeACopyOfLogsFile(localLogDirectory: File, localLogFile: File): File {
        val inStream = FileInputStream(localLogFile)
        val outFile = File(localLogDirectory, "serverLogs.log")
        val outStream = FileOutputStream(outFile)
        val buffer = ByteArray(1024)
        try {
            var read = inStream.read(buffer)
            while (read > 0) {
                outStream.write(buffer, 0, read)
                read = inStream.read(buffer)
            }
            outStream.flush()
        } finally {
            inStream.close()
            outStream.close()
        }
        return outFile
    }

    /**
     * Deletes only the two files and leaves the logs directory in place for the next report.
     */
    private fun removeLogFiles() {
        val localLogDirectory = File(context.getExternalFilesDir(null), "logs")
        if (localLogDirectory.exists()) {
            val localLogFile = File(localLogDirectory, "log.txt")
            val serverLogsFile = File(localLogDirectory, "serverLogs.log")
            if (localLogFile.exists()) {
                localLogFile.delete()
            }
            if (serverLogsFile.exists()) {
                serverLogsFile.delete()
            }
        }
    }

    @Throws(IOException::class)
    private fun saveLogToFile(targetFile: File) {
        // "-d" makes logcat dump the current buffer and exit, and "-f" sends that dump to the
        // target file. exec returns without waiting for the process, so the caller polls the file
        // size.
        val command = arrayOf("logcat", "-d", "-f", targetFile.absolutePath)
        try {
            Runtime.getRuntime().exec(command)
        } catch (e: IOException) {
            // No logcat here (e.g. a JVM test run): the report goes with this note instead of the
            // log, and the wait for a non-empty file ends at once.
            targetFile.writeText("logcat unavailable: ${e.message}\n")
        }
    }

    /**
     * The sequence is: create the logs directory and log.txt, start the logcat dump, wait for
     * data, then copy and upload on the main looper. An IOException in the synchronous part goes
     * straight to onFailure, and no upload is attempted.
     */
    fun sendReport(email: String, message: String) {
        val uploader = FilesUploader(FilesUploader.Type.REPORT, this)
        try {
            val localLogDirectory = File(context.getExternalFilesDir(null), "logs")
            if (!localLogDirectory.exists()) {
                localLogDirectory.mkdirs()
            }
            val localLogFile = File(localLogDirectory, "log.txt")
            localLogFile.createNewFile()
            saveLogToFile(localLogFile)
            // Wait until logcat has written something to the file
            while (localLogFile.length() == 0L) {
            }
            // The 500 ms delay runs after the file is first non-empty, giving logcat more time to
            // finish writing before the copy is taken.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    val fileWithServerLogs = makeACopyOfLogsFile(localLogDirectory, localLogFile)
                    Logger.logD("REPORT_PROBLEM: Files uploader. Send report")
                    // The uploaded text is the user's message, a newline, then the generateBody
                    // block.
                    uploader.sendReport(fileWithServerLogs.absolutePath, email, message + "\n" + generateBody())
                } catch (e: IOException) {
                    Logger.logE("REPORTREPOSITORY: Cannot copy the local logs")
                    onFailure()
                }
            }, 500)
        } catch (e: IOException) {
            Logger.logE("REPORTREPOSITORY: Cannot get the local logs")
            onFailure()
        }
    }

    /**
     * Clears the logs first, so a failed report leaves no stale log.txt or serverLogs.log behind
     * for the next attempt.
     */
    override fun onFailure() {
        removeLogFiles()
        _responseLiveData.postValue(false)
    }

    override fun onSuccess(response: Response?) {
        removeLogFiles()
        _responseLiveData.postValue(true)
    }
}

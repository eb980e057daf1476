/*
 * download() starts an OkHttp call for a show's file and registers it with SollavoClient under the
 * show's identifier, so remove() can cancel it. The body is streamed into an "id.part" file, which
 * is renamed to "id.media" on success. Every status change goes through update(): it records
 * status and progress in maps guarded by the instance lock. It then posts to the main thread a
 * call of the single listener and, while register() is in effect, a broadcast limited to this
 * package. When a show has no map entry, getStatus falls back to whether its file exists.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads shows for listening offline into the app's storage (files/downloads). Each change of a
 * download is broadcast as DOWNLOAD_STATUS_CHANGED with the show's identifier, status (0 none,
 * 1 downloading, 2 downloaded, 3 failed), progress (0..1) and, on failure, a message.
 */
public class ShowsDownloadManager {
    public static final String DOWNLOAD_STATUS_CHANGED = "com.sollavo.core.clients.DOWNLOAD_STATUS_CHANGED";
    public static final String ID_KEY = "ID_KEY";
    public static final String STATUS_KEY = "STATUS_KEY";
    public static final String PROGRESS_KEY = "PROGRESS_KEY";
    public static final String MESSAGE_KEY = "MESSAGE_KEY";
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_FAILED = 3;

    /** Hears every status change on the main thread. */
    public interface DownloadListener {
        void onDownloadStatusChanged(long id, int status, float progress);
    }

    private static ShowsDownloadManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Long, Integer> statuses = new HashMap<>();
    private final Map<Long, Float> progresses = new HashMap<>();
    private volatile boolean downloadsEnabled;
    private volatile boolean registered;
    private DownloadListener downloadListener;

    public static synchronized ShowsDownloadManager getInstance(Context context, boolean downloadsEnabled) {
        if (instance == null) {
            instance = new ShowsDownloadManager();
        }
        // Each getInstance call overwrites the enable flag, so the latest caller decides whether
        // download() may start anything.
        instance.downloadsEnabled = downloadsEnabled;
        return instance;
    }

    public DownloadListener getDownloadListener() {
        return downloadListener;
    }

    public void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    /** Starts the page's use: status broadcasts go out from now on. */
    public void register() {
        registered = true;
    }

    /** Ends the page's use: broadcasts stop and the listener is dropped; running downloads go on. */
    public void release() {
        registered = false;
        downloadListener = null;
    }

    /** A stable id of the show's download, from its download address. */
    public long identifier(ShowModel show) {
        if (show == null || TextUtils.isEmpty(show.getDownloadURL())) return 0;
        // Masking with 0xffffffffL turns the 32-bit hash into a non-negative long; a hash of -1
        // becomes 4294967295. A show with no address gets 0.
        return show.getDownloadURL().hashCode() & 0xffffffffL;
    }

    private File dir() {
        return new File(SollavoApplication.getAppContext().getFilesDir(), "downloads");
    }

    /** Where the show is kept once downloaded. */
    public File getFile(ShowModel show) {
        return new File(dir(), identifier(show) + ".media");
    }

    public synchronized int getStatus(ShowModel show) {
        if (show == null) return STATUS_NONE;
        Integer status = statuses.get(identifier(show));
        if (status != null) return status;
        // A file written in an earlier process counts as downloaded even though this process
        // recorded no status for it.
        return getFile(show).exists() ? STATUS_DOWNLOADED : STATUS_NONE;
    }

    public synchronized float getProgress(ShowModel show) {
        Float progress = show == null ? null : progresses.get(identifier(show));
        return progress == null ? 0f : progress;
    }

    /** Downloads the show's file; false when downloads are off, the show has no file or is already in. */
    public boolean download(ShowModel show) {
        int status = getStatus(show);
        if (!downloadsEnabled || show == null || TextUtils.isEmpty(show.getDownloadURL())
                || status == STATUS_DOWNLOADING || status == STATUS_DOWNLOADED) {
            return false;
        }
        long id = identifier(show);
        show.setDownloadId(id);
        Uri uri = Uri.parse(show.getDownloadURL());
        // A relative address is resolved against the station server through ModelRequest.url.
        String url = uri.isAbsolute() ? uri.toString() : ModelRequest.url(show.getDownloadURL());
        Call call = ModelRequest.getHttpClient().newCall(new Request.Builder().url(url).build());
        // Registered before the call is enqueued, so remove() can cancel it at any point while it
        // runs.
        SollavoClient.getClient().registerCallback(id, call);
        update(id, STATUS_DOWNLOADING, 0f, null);
        File target = getFile(show);
        // Bytes go to a .part file first, so an unfinished download never sits under the .media
        // name that getStatus checks.
        File part = new File(dir(), id + ".part");
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // A call cancelled by remove() is reported as STATUS_NONE through finish, not as a
                // failure.
                finish(id, part, c.isCanceled(), e.getMessage());
            }

            @Override
            public void onResponse(Call c, Response response) {
                // try-with-resources closes the response on every path, including the exceptions
                // thrown below.
                try (Response r = response) {
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    save(id, r.body(), part);
                    // A failed rename is turned into an IOException, so the catch deletes the part
                    // file and reports failure.
                    if (!part.renameTo(target)) throw new IOException("Cannot store " + target);
                    SollavoClient.getClient().unregisterCallback(id);
                    update(id, STATUS_DOWNLOADED, 1f, null);
                } catch (IOException e) {
                    finish(id, part, c.isCanceled(), e.getMessage());
                }
            }
        });
        return true;
    }

    private void save(long id, ResponseBody body, File part) throws IOException {
        // Creates the downloads folder before the first write, since FileOutputStream needs its
        // parent folder to exist.
        dir().mkdirs();
        long total = body.contentLength();
        long done = 0;
        float reported = 0f;
        byte[] buffer = new byte[16 * 1024];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // With an unknown length (contentLength of -1) progress stays 0, so no interim
                // updates go out.
                float progress = total > 0 ? (float) done / total : 0f;
                // Reports only steps of at least 5 percent and never 1, which is left for the
                // DOWNLOADED update. Each reported value is at least 0.05 above the last and below
                // 1, so a download sends at most 19 interim updates.
                if (progress - reported >= 0.05f && progress < 1f) {
                    reported = progress;
                    update(id, STATUS_DOWNLOADING, progress, null);
                }
            }
        }
    }

    private void finish(long id, File part, boolean canceled, String message) {
        SollavoClient.getClient().unregisterCallback(id);
        // The partial file is deleted on failure or cancel, so the next attempt starts from zero.
        part.delete();
        Logger.logD("ShowsDownloadManager: download " + id + (canceled ? " canceled" : " failed: " + message));
        // A cancel ends as STATUS_NONE with no message. A failure ends as STATUS_FAILED with the
        // message. download() refuses neither status, so both can be retried.
        update(id, canceled ? STATUS_NONE : STATUS_FAILED, 0f, canceled ? null : message);
    }

    /** Stops a running download of the show or deletes its stored file. */
    public void remove(ShowModel show) {
        if (show == null) return;
        long id = identifier(show);
        // Cancelling a running call leads finish to report STATUS_NONE once the call ends, in
        // addition to this method's own update; deleting the file matters for a finished download.
        SollavoClient.getClient().cancelCallback(id);
        getFile(show).delete();
        update(id, STATUS_NONE, 0f, null);
    }

    private void update(long id, int status, float progress, String message) {
        // Only the map writes hold the lock; the listener and broadcast run later on the main
        // thread with the values captured here.
        synchronized (this) {
            statuses.put(id, status);
            progresses.put(id, progress);
        }
        mainHandler.post(() -> {
            // Read when the posted task runs, so a listener dropped by release() before then is
            // not called.
            DownloadListener listener = downloadListener;
            if (listener != null) listener.onDownloadStatusChanged(id, status, progress);
            // The listener is called whether or not register() is in effect; only the broadcast
            // depends on it.
            if (!registered) return;
            Context context = SollavoApplication.getAppContext();
            // setPackage limits delivery of the broadcast to this app's own receivers.
            Intent intent = new Intent(DOWNLOAD_STATUS_CHANGED).setPackage(context.getPackageName())
                    .putExtra(ID_KEY, id).putExtra(STATUS_KEY, status).putExtra(PROGRESS_KEY, progress)
                    .putExtra(MESSAGE_KEY, message);
            context.sendBroadcast(intent);
        });
    }
}

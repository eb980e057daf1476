/*
 * Tests ShowsDownloadManager with a receiver that collects every DOWNLOAD_STATUS_CHANGED broadcast
 * in order. The status values expected here are 1 with progress while downloading, 2 when done, 3
 * on failure and 0 after removal, read both from getStatus and from the broadcast extras. One test
 * downloads the first on-demand episode, then checks the broadcast ids, a mid-way progress value
 * and the file size before removing it; the other points a show at a missing file and expects an
 * HTTP 404 message.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.testing.TestEnv;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShowsDownloadManagerTest {
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ShowsDownloadManager downloads;

    @Before
    public void setUp() {
        TestEnv.startServer();
        Context app = SollavoApplication.getAppContext();
        // Not exported, so only broadcasts sent from within the app reach this receiver.
        app.registerReceiver(receiver, new IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        // register here pairs with release in tearDown, once per test.
        downloads = ShowsDownloadManager.getInstance(app, true);
        downloads.register();
    }

    @After
    public void tearDown() {
        downloads.release();
    }

    /**
     * The most recent broadcast; calling it with an empty list throws, which is why the first wait
     * checks for emptiness before calling it.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void showDownloadsWithProgressAndCanBeRemoved() throws Exception {
        // the first on-demand episode
        ShowModel show = (ShowModel) new ModelRequest("shows/next?direction=NEXT&current=none", ShowModel.class, null).executeSync();
        long id = downloads.identifier(show);
        downloads.remove(show); // an earlier test may have downloaded it into the shared manager
        broadcasts.clear();
        assertTrue(downloads.download(show));
        // download sets the show's download id to the value identifier computed beforehand.
        assertEquals(id, show.getDownloadId());
        // Waits until both the manager's status and the last broadcast report 2, since the
        // broadcasts arrive separately from the status.
        TestEnv.await(() -> downloads.getStatus(show) == 2 && !broadcasts.isEmpty() && last().getIntExtra(ShowsDownloadManager.STATUS_KEY, -1) == 2);

        boolean progressSeen = false;
        for (Intent intent : broadcasts) {
            assertEquals(id, intent.getLongExtra(ShowsDownloadManager.ID_KEY, 0));
            float progress = intent.getFloatExtra(ShowsDownloadManager.PROGRESS_KEY, -1f);
            // At least one broadcast must report status 1 with a fraction strictly between 0 and
            // 1, so start and end values alone do not pass.
            progressSeen |= intent.getIntExtra(ShowsDownloadManager.STATUS_KEY, -1) == 1 && progress > 0f && progress < 1f;
        }
        assertTrue(progressSeen);
        File file = downloads.getFile(show);
        // The saved file must be exactly as long as the server's source media file.
        assertEquals(new File("stubs/server/data/media/show.wav").length(), file.length());
        assertFalse(downloads.download(show)); // already downloaded

        downloads.remove(show);
        // Removal is reported by a broadcast with status 0, after which the file must be gone.
        TestEnv.await(() -> last().getIntExtra(ShowsDownloadManager.STATUS_KEY, -1) == 0);
        assertEquals(0, downloads.getStatus(show));
        assertFalse(file.exists());
    }

    @Test
    public void missingFileFailsWithAMessage() throws Exception {
        // The download URL names a file the server lacks, so the download is accepted and then
        // fails.
        ShowModel show = new ShowModel(new JSONObject("{id:'gone',name:'Gone',downloadURL:'media/missing.wav'}"));
        assertTrue(downloads.download(show));
        TestEnv.await(() -> downloads.getStatus(show) == 3 && last().getIntExtra(ShowsDownloadManager.STATUS_KEY, -1) == 3);
        assertEquals("HTTP 404", last().getStringExtra(ShowsDownloadManager.MESSAGE_KEY));
        // No partial file is left behind after the failure.
        assertFalse(downloads.getFile(show).exists());
    }
}

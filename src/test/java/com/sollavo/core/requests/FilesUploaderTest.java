/*
 * Sends a report and a voice message through FilesUploader to the local test server, then checks
 * what the server kept. It also checks that an upload fails when the server is down. The shared
 * listener stores true or false in result, and TestEnv.await polls until result is set. lastKept
 * parses the newest JSON record of a kind, holding the form fields and the file metadata the
 * server received. tearDown starts the server again because the failure test stops it.
 */
package com.sollavo.core.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.testing.TestEnv;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FilesUploaderTest {
    /**
     * null means no answer yet. It is reset to null before the second upload so the await waits
     * for that upload's answer.
     */
    private final AtomicReference<Boolean> result = new AtomicReference<>();
    private final FilesUploader.OnResponseListener listener = new FilesUploader.OnResponseListener() {
        @Override
        public void onSuccess(Response response) {
            result.set(true);
        }

        @Override
        public void onFailure() {
            result.set(false);
        }
    };

    private static File file(String name, int size) throws Exception {
        File file = new File(SollavoApplication.getAppContext().getCacheDir(), name);
        // The file holds zero bytes of the given size; only its size and name are checked on the
        // server side.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static JSONObject lastKept(String kind) throws Exception {
        List<String> kept = TestEnv.server().records(kind);
        // The last record of the kind belongs to the upload that just finished.
        return new JSONObject(kept.get(kept.size() - 1));
    }

    @After
    public void tearDown() {
        TestEnv.startServer();
    }

    @Test
    public void reportAndVoiceMessageAreKeptByTheServer() throws Exception {
        // Client data is loaded first, so the report can carry a client id.
        TestEnv.loadClient();
        new FilesUploader(FilesUploader.Type.REPORT, listener)
                .sendReport(file("serverLogs.log", 1234).getPath(), "ann@example.com", "Playback stops");
        TestEnv.await(() -> result.get() != null);
        assertTrue(result.get());
        JSONObject report = lastKept("upload/report");
        assertEquals("ann@example.com", report.getJSONObject("fields").getString("email"));
        assertEquals("Playback stops", report.getJSONObject("fields").getString("message"));
        // The clientId field comes from the loaded client, not from the arguments passed to
        // sendReport.
        assertEquals("c-5f1e2d3a", report.getJSONObject("fields").getString("clientId"));
        assertEquals(1234, report.getJSONObject("files").getJSONObject("file").getInt("size"));

        result.set(null);
        new FilesUploader(FilesUploader.Type.VOICE, listener).sendVoice(file("voice.wav", 4000).getPath(), "Hello studio");
        TestEnv.await(() -> result.get() != null);
        assertTrue(result.get());
        JSONObject voice = lastKept("upload/voice");
        assertEquals("Hello studio", voice.getJSONObject("fields").getString("message"));
        assertEquals("voice.wav", voice.getJSONObject("files").getJSONObject("file").getString("filename"));
    }

    @Test
    public void uploadToAStoppedServerFails() throws Exception {
        TestEnv.stopServer();
        // Evicting pooled connections forces a fresh connect. That connect fails against the
        // stopped server, so the listener gets onFailure.
        ModelRequest.getHttpClient().connectionPool().evictAll(); // no kept-alive socket to the stopped server
        new FilesUploader(FilesUploader.Type.VOICE, listener).sendVoice(file("voice.wav", 100).getPath(), "");
        TestEnv.await(() -> result.get() != null);
        // The result must be false, not null: the listener answered through onFailure.
        assertEquals(false, result.get());
    }
}

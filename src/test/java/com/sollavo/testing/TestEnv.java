package com.sollavo.testing;

import static org.junit.Assert.fail;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.SollavoApplication;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import server.StationServer;

/** Shared test set-up: the station server replacement in-process, and waiting on the main looper. */
public final class TestEnv {
    public static final int PORT = 18080;
    private static final Path DATA = Paths.get("stubs/server/data");
    // Each Robolectric sandbox loads its own TestEnv; the server that holds the port is known JVM-wide.
    private static final String ACTIVE = "test.station.server";
    private static StationServer server;
    private static AutoCloseable closer;

    private TestEnv() {
    }

    public static synchronized StationServer startServer() {
        if (server == null || System.getProperties().get(ACTIVE) != closer) {
            serve(DATA);
        }
        return server;
    }

    public static StationServer server() {
        return startServer();
    }

    /** Serves dataDir on the app's port, in place of any server started before. */
    public static synchronized StationServer serve(Path dataDir) {
        stopServer();
        server = StationServer.start(PORT, dataDir);
        closer = server::stop;
        System.getProperties().put(ACTIVE, closer);
        return server;
    }

    public static synchronized void stopServer() {
        Object active = System.getProperties().remove(ACTIVE);
        if (active instanceof AutoCloseable) {
            try {
                ((AutoCloseable) active).close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        server = null;
        // the stopped server leaves kept-alive sockets; drop them so the next call fails at once
        ModelRequest.getHttpClient().connectionPool().evictAll();
    }

    /** A copy of the station's data, to change before serving it. */
    public static Path copyOfData() throws IOException {
        Path data = Files.createTempDirectory("station-data");
        try (Stream<Path> files = Files.walk(DATA)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(DATA.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target); else Files.copy(p, target);
            }
        }
        return data;
    }

    /** A copy of the station's data whose features also hold a FULLPLAYERHOME page. */
    public static Path fullPlayerHomeData() throws IOException {
        Path data = copyOfData();
        Path features = data.resolve("features.json");
        Files.writeString(features, Files.readString(features)
                .replace("\"pages\": [", "\"pages\": [{\"type\": \"FULLPLAYERHOME\", \"title\": \"Player\"},"));
        return data;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts the client against the server replacement and waits until it has loaded. */
    public static void loadClient() {
        startServer();
        SollavoClient.start(SollavoApplication.getAppContext());
        await(() -> SollavoClient.getClient().getState() == SollavoClient.ClientState.LOADED);
    }
}

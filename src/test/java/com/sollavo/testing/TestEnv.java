package com.sollavo.testing;

import static org.junit.Assert.fail;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.SollavoApplication;

import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import server.StationServer;

/** Shared test set-up: the station server replacement in-process, and waiting on the main looper. */
public final class TestEnv {
    public static final int PORT = 18080;
    private static StationServer server;

    private TestEnv() {
    }

    public static synchronized StationServer startServer() {
        if (server == null) {
            server = StationServer.start(PORT, Paths.get("stubs/server/data"));
        }
        return server;
    }

    public static StationServer server() {
        return startServer();
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
            // the stopped server leaves kept-alive sockets; drop them so the next call fails at once
            ModelRequest.getHttpClient().connectionPool().evictAll();
        }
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

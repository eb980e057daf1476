/*
 * Tests SollavoClient start-up and the SollavoDataStore model fetches against the local server. A
 * state listener appends each client state it sees, so tests wait for LOADED or FAILED to appear
 * in that list. Start-up must load the client id, the features and the first station's name. With
 * the server down, start-up fails and a later start recovers. The current show, the playing songs
 * and the video posts must each reach a ModelsListener registered under their name and match the
 * server data.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollavo.core.clients.SollavoClient.ClientState;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.testing.TestEnv;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SollavoClientTest {
    private final List<ClientState> states = new ArrayList<>();
    /**
     * Added through a static method, so tearDown removes it to keep states from later tests out of
     * this list.
     */
    private final SollavoClient.StateListener listener = client -> states.add(client.getState());

    @After
    public void tearDown() {
        SollavoClient.removeStateListener(listener);
        // Restarted after each test because the failure test stops the server.
        TestEnv.startServer();
    }

    @Test
    public void startLoadsFeaturesAndClient() {
        TestEnv.startServer();
        SollavoClient.addStateListener(listener);
        SollavoClient.start(SollavoApplication.getAppContext());
        TestEnv.await(() -> states.contains(ClientState.LOADED));

        SollavoDataStore store = SollavoDataStore.getInstance();
        // The client id and features must match the server's stub data, and the current station
        // must equal the first listed station.
        assertEquals("c-5f1e2d3a", store.getClientModel(false).getClientId());
        assertTrue(store.getClientFeatures().isDownloadsEnabled(false));
        assertEquals(store.getClientFeatures().getStations().get(0).getName(), store.getCurrentStationName());
    }

    @Test
    public void serverDownFailsAndALaterStartRecovers() {
        TestEnv.stopServer();
        ModelRequest.getHttpClient().connectionPool().evictAll(); // no kept-alive socket to the stopped server
        SollavoClient.addStateListener(listener);
        SollavoClient.start(SollavoApplication.getAppContext());
        TestEnv.await(() -> states.contains(ClientState.FAILED));
        // Up to this point, the failed start must not have reported LOADED at all.
        assertFalse(states.contains(ClientState.LOADED));

        TestEnv.startServer();
        // A second start in the same process must succeed once the server is back, leaving the
        // client in LOADED.
        SollavoClient.start(SollavoApplication.getAppContext());
        TestEnv.await(() -> states.contains(ClientState.LOADED));
        assertEquals(ClientState.LOADED, SollavoClient.getClient().getState());
    }

    @Test
    public void showSongsAndPostsReachTheirListeners() throws Exception {
        TestEnv.loadClient();
        SollavoDataStore store = SollavoDataStore.getInstance();
        Map<String, Object> got = new HashMap<>();
        // Successes and errors both go into the map under the listener name, so the wait ends
        // after three replies of either kind, and an error then fails as a cast below.
        DataStore.ModelsListener modelsListener = new DataStore.ModelsListener() {
            @Override
            public void onModelFetched(String name, Object model) {
                got.put(name, model);
            }

            @Override
            public void onModelFetchFailed(String name, Throwable error) {
                got.put(name, error);
            }
        };
        String[] names = {"CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION", "POSTS_NOTIFICATION"};
        // Registered before the fetches start, so no reply arrives before its listener is in
        // place.
        for (String name : names) store.registerListener(modelsListener, name);
        store.getCurrentShow();
        store.getPlayingSongs();
        store.getPosts(PostsModel.Type.VIDEOS, "", false);
        TestEnv.await(() -> got.size() == 3);
        for (String name : names) store.unregisterListener(modelsListener, name);

        ShowModel show = (ShowModel) got.get(names[0]);
        assertEquals("Sollavo Live", show.getName());
        assertTrue(show.isLive());
        // The store then returns a show equal to the one the listener received.
        assertEquals(show, store.getCurrentShow());
        // The expected title is read from the server's own data file, so the test follows changes
        // to that file.
        JSONObject firstSong = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/songs.json"))))
                .getJSONArray("songs").getJSONObject(0);
        assertEquals(firstSong.getString("title"), ((PlayingSongsModel) got.get(names[1])).getCurrentSong().getTitle());
        List<PostModel> posts = ((PostsModel) got.get(names[2])).getPosts();
        assertFalse(posts.isEmpty());
        assertTrue(posts.get(0).getClickURL().startsWith("https://www.youtube.com/watch?v="));
        // A second call with the same arguments must return the same number of posts.
        assertEquals(posts.size(), store.getPosts(PostsModel.Type.VIDEOS, "", false).getPosts().size());
    }
}

/*
 * Tests a LikeDislikeManager against the local test server; the listener records every rating
 * state and toast the manager reports, and the tests check those lists. A like is sent, confirmed
 * in the server's rating records and undone by a second tap, and a new manager still reports the
 * last rating. With the server stopped, a rating attempt produces a toast and adds no state.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.testing.TestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LikeDislikeManagerTest {
    /**
     * States arrive in order, so each index matches a step: entry 0 comes from setFavModel, then
     * one entry per completed rating.
     */
    private final List<Rating> states = new ArrayList<>();
    private final List<String> toasts = new ArrayList<>();
    private final LikeDislikeManager.LikeDislikeManagerListener listener = new LikeDislikeManager.LikeDislikeManagerListener() {
        @Override
        public void onManagedLikeState(Rating state, boolean withMessage) {
            states.add(state);
        }

        @Override
        public void setPodcastsResult(String message) {
        }

        @Override
        public void showToast(String message) {
            toasts.add(message);
        }
    };

    /**
     * The result of the first getCurrentShow call is discarded; the helper then polls until the
     * store returns a show.
     */
    private ShowModel currentShow() {
        TestEnv.loadClient();
        SollavoDataStore.getInstance().getCurrentShow();
        TestEnv.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
        return SollavoDataStore.getInstance().getCurrentShow();
    }

    /**
     * Restarts the server after each test, because the failure test leaves it stopped.
     */
    @After
    public void tearDown() {
        TestEnv.startServer();
    }

    @Test
    public void likeIsSentAndTheKeptRatingComesBack() {
        ShowModel show = currentShow();
        LikeDislikeManager manager = new LikeDislikeManager(listener);
        manager.setFavModel(show);
        assertEquals(Rating.IDLE, states.get(0));

        // changeLikeState picks the rating and manageLikeState sends it; the new state arrives
        // later, hence the wait for a second entry.
        manager.changeLikeState(Rating.LIKE);
        manager.manageLikeState();
        TestEnv.await(() -> states.size() == 2);
        assertEquals(Rating.LIKE, states.get(1));
        assertEquals(R.string.like_added_message, manager.getResId());
        // The server's last rating record must carry the LIKE value in quotes.
        List<String> kept = TestEnv.server().records("rating");
        assertTrue(kept.get(kept.size() - 1).contains("\"LIKE\""));

        manager.changeLikeState(Rating.LIKE); // a second tap takes the like back
        manager.manageLikeState();
        TestEnv.await(() -> states.size() == 3);
        assertEquals(Rating.UNLIKE, states.get(2));

        // The new manager shares the listener, so the state it reports on setFavModel lands at
        // index 3.
        new LikeDislikeManager(listener).setFavModel(show); // remembered on the device
        assertEquals(Rating.UNLIKE, states.get(3));
    }

    @Test
    public void failedRatingShowsAToastAndKeepsTheState() {
        ShowModel show = currentShow();
        LikeDislikeManager manager = new LikeDislikeManager(listener);
        manager.setFavModel(show);
        TestEnv.stopServer();
        ModelRequest.getHttpClient().connectionPool().evictAll(); // no kept-alive socket to the stopped server
        manager.changeLikeState(Rating.DISLIKE);
        manager.manageLikeState();
        TestEnv.await(() -> !toasts.isEmpty());
        // Only the initial entry remains, so the failed DISLIKE added no state.
        assertEquals(1, states.size());
    }
}

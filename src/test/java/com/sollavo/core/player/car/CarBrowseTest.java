/*
 * Binds the playback service as a media-browser client would, then checks what it lists and what
 * it finds. setUp loads the client data through TestEnv before binding the service, so that
 * browsing has stations to offer. load passes a TestResult to onLoadChildren and waits until items
 * are sent. titles then turns each item into its title, adding a trailing slash when the item is
 * browsable rather than playable. The test walks from the root a car client gets, into the
 * stations folder, to an unknown id, and then runs two searches.
 */
package com.sollavo.core.player.car;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.TestResult;

import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A car client browsing and searching the station through the playback service. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CarBrowseTest {
    private PlaybackService service;

    @Before
    public void setUp() {
        TestEnv.loadClient();
        service = Robolectric.buildService(PlaybackService.class)
                .withIntent(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)).create().bind().get();
    }

    /**
     * onLoadChildren may send its result later. Without the await, result.sent could still be null
     * and titles would throw.
     */
    private List<String> load(String parentId) {
        TestResult result = new TestResult();
        service.onLoadChildren(parentId, result);
        TestEnv.await(() -> result.sent != null);
        return titles(result.sent);
    }

    private static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        // The "/" marks browsable entries, so a single list of strings checks both the title and
        // the kind. For example, the root's folder comes out as "Stations/".
        for (MediaItem item : items) titles.add(item.getDescription().getTitle() + (item.isPlayable() ? "" : "/"));
        return titles;
    }

    @Test
    public void rootStationsAndSearch() {
        // The root is requested with a car client's package name and uid 1000. The root id it
        // returns is then used as the parent to load.
        String root = service.onGetRoot("com.google.android.projection.gearhead", 1000, null).getRootId();
        assertEquals(List.of("Sollavo Live", "Stations/"), load(root));
        // Only stations with a stream are offered.
        assertEquals(List.of("Sollavo FM"), load(CarManager.STATIONS_ID));
        // An unknown parent id must still send a result, an empty list. With no result at all, the
        // await in load would never end.
        assertEquals(List.of(), load("unknown"));

        TestResult search = new TestResult();
        service.onSearch("sollavo", null, search);
        assertEquals(List.of("Sollavo Live", "Sollavo FM"), titles(search.sent));
        search = new TestResult();
        // The query's mixed case still matches, and only the live entry. So the expected matching
        // ignores case and needs the whole phrase, not just any word.
        service.onSearch("music and TALK", null, search);
        assertEquals(List.of("Sollavo Live"), titles(search.sent));
    }
}

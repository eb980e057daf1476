package androidx.media;

import android.support.v4.media.MediaBrowserCompat.MediaItem;

import java.util.List;

/** A browse result for tests (Result's constructor is package-private): keeps what is sent. */
public class TestResult extends MediaBrowserServiceCompat.Result<List<MediaItem>> {
    public List<MediaItem> sent;

    public TestResult() {
        super("test");
    }

    @Override
    void onResultSent(List<MediaItem> result) {
        sent = result;
    }
}

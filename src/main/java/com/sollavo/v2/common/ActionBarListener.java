/*
 * Holds a context together with the show and song that callers set, and carries out a toolbar
 * action against that show. Share sends a plain-text message through a chooser. Download gives the
 * show to the download manager. Get in touch opens the show's contact value. Each intent is
 * started through start.
 */
package com.sollavo.v2.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.view.KissActionBar;

/** Share, download or get in touch about the current show (or the song playing in it). */
public class ActionBarListener {
    private final Context context;
    private ShowModel show;
    private SongModel song;

    public ActionBarListener(Context context) {
        this.context = context;
    }

    public ShowModel getShow() {
        return show;
    }

    public void setShow(ShowModel show) {
        this.show = show;
    }

    public SongModel getSong() {
        return song;
    }

    public void setSong(SongModel song) {
        this.song = song;
    }

    /** extra: not used by these actions. */
    public void onActionTapped(KissActionBar.ActionBarItemType type, Object extra) {
        // Every action needs a show; a song on its own is ignored.
        if (show == null) return;
        switch (type) {
            case Share:
                // With a song titled "Song" by "Band" in show "Morning", the text is "Song - Band
                // (Morning)"; a song without a title falls back to the show name alone.
                String what = song != null && song.getTitle() != null
                        ? song.getTitle() + " - " + song.getArtist() + " (" + show.getName() + ")" : show.getName();
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, LocaleUtils.getInstance().getString(R.string.share_text) + " " + what);
                start(Intent.createChooser(send, null));
                break;
            case Download:
                ShowsDownloadManager.getInstance(context, true).download(show);
                break;
            case GetInTouch:
                String contact = show.getGetInTouch();
                if (contact != null) {
                    // A bare mail address, one with "@" but no ":", gets the mailto: scheme. Any
                    // value with a colon, such as one already starting with a scheme, is passed
                    // unchanged.
                    start(new Intent(Intent.ACTION_VIEW, Uri.parse(contact.contains("@") && !contact.contains(":") ? "mailto:" + contact : contact)));
                }
                break;
        }
    }

    private void start(Intent intent) {
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so it is added there.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

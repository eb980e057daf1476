/*
 * Wires two buttons to a LikeDislikeManager that tracks the rating of one show or song. A tap
 * records the new rating with changeLikeState and then calls manageLikeState. The manager reports
 * back through onManagedLikeState, which updates the buttons and may show a message.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.LikeDislikeManager;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.Rating;
import com.sollavo.core.utils.LocaleUtils;

/** Like and dislike buttons for a show or song; the rating goes to the server and is kept. */
public class LikeView extends LinearLayout implements LikeDislikeManager.LikeDislikeManagerListener {
    /** Where the view sits; the full player shows the rating messages as toasts. */
    public enum LikeViewState { MINI_PLAYER, FULL_PLAYER }

    private final TextView like, dislike;
    /**
     * The manager gets this view as its listener, so its results come back to the methods below.
     */
    private final LikeDislikeManager manager = new LikeDislikeManager(this);
    /**
     * Stays MINI_PLAYER until setModel gives a state, so no rating toasts appear before then.
     */
    private LikeViewState viewState = LikeViewState.MINI_PLAYER;

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.like_view, this, true);
        like = findViewById(R.id.like_button);
        dislike = findViewById(R.id.dislike_button);
        like.setOnClickListener(v -> rate(Rating.LIKE));
        dislike.setOnClickListener(v -> rate(Rating.DISLIKE));
    }

    /** Rates model (a ShowModel or SongModel) from now on. */
    public void setModel(Model model, LikeViewState state) {
        viewState = state;
        manager.setFavModel(model);
    }

    private void rate(Rating rating) {
        manager.changeLikeState(rating);
        manager.manageLikeState();
    }

    @Override
    public void onManagedLikeState(Rating state, boolean withMessage) {
        // At most one button is selected; any rating other than LIKE or DISLIKE clears both.
        like.setSelected(state == Rating.LIKE);
        dislike.setSelected(state == Rating.DISLIKE);
        // In the mini player the message is left out, while setPodcastsResult and showToast show
        // theirs in either place.
        if (withMessage && viewState == LikeViewState.FULL_PLAYER) {
            showToast(LocaleUtils.getInstance().getString(manager.getResId()));
        }
    }

    @Override
    public void setPodcastsResult(String message) {
        showToast(message);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}

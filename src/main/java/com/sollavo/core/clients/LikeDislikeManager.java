package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Likes and dislikes of the current show or song. A tap toggles the rating (LIKE <-> UNLIKE,
 * DISLIKE <-> UNDISLIKE), manageLikeState() sends it to the server and reports the rating the
 * server keeps; the last rating of each show or song is remembered on the device.
 */
public class LikeDislikeManager {
    public interface LikeDislikeManagerListener {
        void onManagedLikeState(Rating state, boolean withMessage);

        void setPodcastsResult(String message);

        void showToast(String message);
    }

    /** The server's answer to a rating. */
    public static class RatingAnswer extends Model {
        private final String rating;

        public RatingAnswer(JSONObject json) {
            super(json);
            rating = json.optString("rating", Rating.IDLE.name());
        }

        public Rating getRating() {
            return Rating.valueOf(rating);
        }
    }

    private final LikeDislikeManagerListener listener;
    private Model favModel;
    private Rating state = Rating.IDLE;
    private Rating pending;
    private int resId;

    public LikeDislikeManager(LikeDislikeManagerListener listener) {
        this.listener = listener;
    }

    private static SharedPreferences prefs() {
        return SollavoApplication.getAppContext().getSharedPreferences("ratings", Context.MODE_PRIVATE);
    }

    private static String key(Model model) {
        return (model instanceof SongModel ? "song:" : "show:") + model.getId();
    }

    /** The show or song rated from now on; its remembered rating is reported without a message. */
    public void setFavModel(Model model) {
        favModel = model;
        pending = null;
        state = Rating.valueOf(prefs().getString(key(model), Rating.IDLE.name()));
        listener.onManagedLikeState(state, false);
    }

    /** Chooses the rating a tap on the like or dislike button asks for. */
    public void changeLikeState(Rating tapped) {
        if (tapped == Rating.LIKE) {
            pending = state == Rating.LIKE ? Rating.UNLIKE : Rating.LIKE;
        } else if (tapped == Rating.DISLIKE) {
            pending = state == Rating.DISLIKE ? Rating.UNDISLIKE : Rating.DISLIKE;
        } else {
            pending = tapped;
        }
    }

    /** Sends the chosen rating; the listener hears the kept rating or a toast on failure. */
    public void manageLikeState() {
        Model model = favModel;
        Rating rating = pending;
        if (model == null || rating == null) return;
        JSONObject body = new JSONObject();
        try {
            body.put("id", key(model)).put("rating", rating.name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new ModelRequest("rating", body, RatingAnswer.class, new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model answer) {
                if (model != favModel) return;
                state = ((RatingAnswer) answer).getRating();
                prefs().edit().putString(key(model), state.name()).apply();
                resId = messageOf(state);
                listener.onManagedLikeState(state, resId > 0);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                Logger.logD("LikeDislikeManager: rating failed: " + error);
                listener.showToast(LocaleUtils.getInstance().getString(R.string.connection_error_message));
            }
        }).execute();
    }

    private static int messageOf(Rating rating) {
        switch (rating) {
            case LIKE: return R.string.like_added_message;
            case DISLIKE: return R.string.dislike_added_message;
            case UNLIKE: return R.string.like_removed_message;
            case UNDISLIKE: return R.string.dislike_removed_message;
            default: return 0;
        }
    }

    /** The message of the last rating change, 0 when none. */
    public int getResId() {
        return resId;
    }
}

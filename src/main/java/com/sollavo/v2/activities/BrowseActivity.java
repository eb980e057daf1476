/*
 * Runs a search from the "genericID" intent extra and lists the matching shows as two-line rows.
 * Tapping a show opens it in the player with autoplay on. retryMainModelRequest loads the results
 * into the shows list that ShowsAdapter reads directly, then hides the message view or shows a
 * no-results or failure text. A premium show opens only for a user who is registered and holds a
 * subscription token; anyone else gets an explanatory dialog instead.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the shows the server finds for the "genericID" extra (e.g. $FreeTextSearch$Text=rock$);
 * tapping one opens it in the full player, which plays it (a premium show only for a subscriber).
 */
public class BrowseActivity extends DrawerBaseActivity {
    private RecyclerView list;
    private TextView message;
    /**
     * Owned by the activity and read by the adapter; a successful load replaces its whole content.
     */
    private final List<ShowModel> shows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        list = findViewById(R.id.browse_list);
        message = findViewById(R.id.browse_message);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new ShowsAdapter());
        retryMainModelRequest();
    }

    /** The search text inside the generic id, with doubled $ undone. */
    @Override
    protected String getToolbarTitle() {
        String id = getIntent().getStringExtra("genericID");
        int start = id == null ? -1 : id.indexOf("Text=");
        // The title runs from just after "Text=" to the character before the end. So
        // "$FreeTextSearch$Text=rock$" gives "rock", and "...Text=a$$b$" gives "a$b". Without
        // "Text=", the activity title is used.
        return start < 0 ? String.valueOf(getTitle()) : id.substring(start + 5, id.length() - 1).replace("$$", "$");
    }

    /** Loads the results: GET search?genericID=... */
    @Override
    public void retryMainModelRequest() {
        String path;
        try {
            // The whole id, $ signs included, is URL-encoded as one query value.
            path = "search?genericID=" + URLEncoder.encode(getIntent().getStringExtra("genericID"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        new ModelRequest(path, ShowsModel.class, new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                // Clearing first makes a retry replace the earlier results instead of adding to
                // them.
                shows.clear();
                shows.addAll(((ShowsModel) model).getShows());
                list.getAdapter().notifyDataSetChanged();
                // Passing 0 hides the message, so a non-empty result also clears any earlier
                // failure text.
                showMessage(shows.isEmpty() ? R.string.browse_no_results : 0);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                // Results from an earlier load stay listed under the failure text.
                showMessage(R.string.browse_failed);
            }
        }).execute();
    }

    /**
     * resId 0 means no message: the view is hidden and its text is left as it was.
     */
    private void showMessage(int resId) {
        message.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
        if (resId != 0) message.setText(LocaleUtils.getInstance().getString(resId));
    }

    @Override
    protected RecyclerView getScrollView() {
        return list;
    }

    @Override
    public String analyticsEventName() {
        return "browse-page";
    }

    private class ShowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass wraps the row.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The click listener captures the show at this position, so rebinding a recycled row
            // replaces the listener.
            ShowModel show = shows.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(show.getName());
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(show.getSummary());
            holder.itemView.setOnClickListener(v -> {
                // a premium show plays only for a signed-in subscriber; others see why
                if (show.isPremium() && !(RegistrationManager.getInstance(BrowseActivity.this).isRegistered()
                        && !TextUtils.isEmpty(PreferenceSettings.getInstance().getSubsToken()))) {
                    LocaleUtils locale = LocaleUtils.getInstance();
                    new AlertDialog.Builder(BrowseActivity.this, R.style.SimpleDialogTheme)
                            .setTitle(locale.getString(R.string.subscription_dialog_title))
                            .setMessage(locale.getString(R.string.subscription_dialog_message))
                            .setPositiveButton(locale.getString(R.string.rationale_dialog_positive_button), null)
                            .show();
                    // The dialog only explains; its button just closes it, and the show is not
                    // opened.
                    return;
                }
                // The tapped show travels as a Parcelable extra, with AUTOPLAY set to true.
                startActivity(playerIntent(BrowseActivity.this)
                        .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, (Parcelable) show)
                        .putExtra(ExpandedPlayerActivity.AUTOPLAY, true));
            });
        }

        @Override
        public int getItemCount() {
            return shows.size();
        }
    }
}

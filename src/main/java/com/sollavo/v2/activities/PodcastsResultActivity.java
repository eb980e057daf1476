/*
 * Takes the string extra "title" from the starting intent and shows it both as the toolbar title
 * and in the result text.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.bralevio.v2.rc.R;

/** Shows the podcast search result a voice command produced (extra "title"). */
public class PodcastsResultActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podcasts_result);
        String title = getIntent().getStringExtra("title");
        // Runs after setContentView, which sets up the action bar that this title needs.
        setToolbarTitle(title);
        ((TextView) findViewById(R.id.podcasts_result_text)).setText(title);
    }
}

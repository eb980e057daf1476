/*
 * Sets the settings layout and localised title, then places a PrefsFragment into the settings
 * container.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.fragments.PrefsFragment;

/** Hosts the settings (PrefsFragment). */
public class SettingsActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.settings_title));
        // On recreation the fragment manager restores the earlier PrefsFragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new PrefsFragment()).commit();
        }
    }
}

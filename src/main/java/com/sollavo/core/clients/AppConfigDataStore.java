package com.sollavo.core.clients;

import android.content.res.Resources;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.SollavoApplication;

/**
 * The app's build configuration, read from its resources (values/base.xml): the station server,
 * the applet id, whether this is the multi-station app, the station logo and the ad unit.
 */
public class AppConfigDataStore {
    private static AppConfigDataStore instance;

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    private Resources res() {
        return SollavoApplication.getAppContext().getResources();
    }

    /** Base address of the station server, ending with '/'. */
    public String getServerUrl() {
        return res().getString(R.string.server_url);
    }

    public String getAppletID() {
        return res().getString(R.string.applet_id);
    }

    public boolean isFullSollavoRadioApp() {
        return res().getBoolean(R.bool.full_radio_app);
    }

    public String getStationLogoUrl() {
        return res().getString(R.string.station_logo_url);
    }

    public String getAppOpenAdUnitId() {
        return res().getString(R.string.app_open_ad_unit_id);
    }
}

package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.SplashView;

/**
 * The launcher: loads the station's data and then opens the home screen, which is the full player
 * when the features hold a FULLPLAYERHOME page and the tab pages otherwise. When loading fails it
 * says so and offers a retry. Started by the alarm with "station_to_load", or with "Play on launch"
 * on and nothing playing, it plays the station once loaded.
 */
public class SplashActivity extends AppCompatActivity implements SollavoClient.StateListener {
    private SplashView splashView;
    private String stationToLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashView = new SplashView(this);
        setContentView(splashView);
        stationToLoad = getIntent().getStringExtra("station_to_load");
        SollavoClient.addStateListener(this);
        SollavoClient.start(this);
    }

    @Override
    protected void onDestroy() {
        SollavoClient.removeStateListener(this);
        super.onDestroy();
    }

    @Override
    public void stateChanged(SollavoClient client) {
        if (client.getState() == SollavoClient.ClientState.LOADED) {
            openHome();
        } else if (client.getState() == SollavoClient.ClientState.FAILED) {
            splashView.showError(LocaleUtils.getInstance().getString(R.string.splash_load_failed), v -> {
                splashView.showLoading();
                SollavoClient.start(this);
            });
        }
    }

    private void openHome() {
        if (isFinishing()) return;
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        boolean fullPlayerHome = features != null && features.getPageModel(PageModel.Type.FULLPLAYERHOME) != null;
        Intent home = fullPlayerHome ? DrawerBaseActivity.playerIntent(this) : new Intent(this, TabsBaseActivity.class);
        home.putExtra(DrawerBaseActivity.HOME_KEY, true);
        if (stationToLoad != null) {
            Logger.logD("SplashActivity: alarm asks for " + stationToLoad + ", play it");
            PlaybackServiceHelper.playLive(this);
        } else if (PlaybackDataStore.getInstance().shouldAutoPlay()
                && !PlaybackServiceHelper.isPlaying() && !PlaybackServiceHelper.isBuffering()) {
            Logger.logD("SplashActivity: play on launch");
            PlaybackServiceHelper.playLive(this);
        }
        startActivity(home);
        finish();
    }
}

/*
 * A base page that wraps each subclass's content in a drawer layout holding a list of the
 * station's feature pages and a mini player bar. Between onStart and onStop it listens to the
 * playback service's state broadcast and to data store notifications: broadcasts update the mini
 * player, and model notifications keep the on-air show and song, rebuild the drawer or redraw the
 * bar, then call refreshPage. Mini player buttons, voice commands and drawer taps are turned into
 * PlaybackServiceHelper calls or page launches. Only the page opened with HOME_KEY gets the drawer
 * icon and the in-app update check, and it cannot be closed by voice.
 */
package com.sollavo.v2.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bralevio.v2.rc.R;
import com.google.android.material.snackbar.Snackbar;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.MenuFragmentDialog;
import com.sollavo.v2.utils.InAppUpdateUtils;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.MiniPlayerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * A page of the app with the drawer of the features' pages and the mini player bar, which follows
 * the playback service's STATE_CHANGED broadcasts and sends its buttons to the service.
 */
public abstract class DrawerBaseActivity extends TrackableActivity implements MiniPlayerView.PlayerCallback,
        MenuFragmentDialog.OnOptionSelectedListener, DataStore.ModelsListener {

    /** Extra marking the screen the splash opened as home. */
    public static final String HOME_KEY = "com.sollavo.v2.activities.HOME";
    /**
     * Broadcast action that stateReceiver is registered for; onStateBroadcast reads the extras
     * IS_ADVERTISING_KEY, PREROLL_MODEL_KEY, PLAYBACK_STATE_KEY and PLAYBACK_ERROR_KEY from it.
     */
    private static final String STATE_CHANGED = "com.sollavo.playback.STATE_CHANGED";
    /**
     * Request code that ties requestStoragePermission to its answer in onRequestPermissionsResult.
     */
    private static final int STORAGE_REQUEST = 4711;
    /**
     * onStart and onStop both loop over this one array, so every notification registered is also
     * unregistered.
     */
    private static final String[] NOTIFICATIONS = {SollavoDataStore.CURRENT_SHOW_NOTIFICATION,
            SollavoDataStore.PLAYING_SONGS_NOTIFICATION, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION};

    /** The audio pre-roll broadcast waiting to be shown (image, click and duration extras). */
    protected Intent preRollIntent;
    /**
     * The player that buttons and playback states go to; it starts as barPlayer in wrapContent and
     * setMiniPlayerView can replace it.
     */
    private MiniPlayerView miniPlayerView;
    /**
     * The bar from the drawer layout; notifiedModelFetched always draws on this one, even after
     * miniPlayerView has been replaced.
     */
    private MiniPlayerView barPlayer;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Kept in the same order as the adapter's titles, so a list position indexes straight into it;
     * fillDrawer rebuilds both together.
     */
    private final List<PageModel> drawerPages = new ArrayList<>();
    /**
     * Last show from CURRENT_SHOW_NOTIFICATION; null until one arrives.
     */
    private ShowModel currentShow;
    private SongModel currentSong;
    /**
     * Created on the first onResume of the main screen only, so it stays null on other pages;
     * released in onDestroy.
     */
    private InAppUpdateUtils inAppUpdate;

    /**
     * True only while stateReceiver is registered, so onStop unregisters it at most once;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiving;
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStateBroadcast(intent);
        }
    };

    @Override
    protected View wrapContent(View content) {
        // Inflated without a parent; the subclass's content is put into page_frame filling it, and
        // the drawer layout is returned as the page's root view.
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.drawer_base, null, false);
        ((ViewGroup) drawerLayout.findViewById(R.id.page_frame)).addView(content,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        barPlayer = drawerLayout.findViewById(R.id.mini_player);
        // Makes the bar the first mini player, which also sets this page as its callback.
        setMiniPlayerView(barPlayer);
        drawerList = drawerLayout.findViewById(R.id.drawer_list);
        // The tapped position indexes drawerPages, which matches the adapter's order.
        drawerList.setOnItemClickListener((parent, view, position, id) -> openDrawerPage(drawerPages.get(position)));
        // Needs drawerList, so it must run after the lookup above.
        fillDrawer();
        return drawerLayout;
    }

    public MiniPlayerView getMiniPlayerView() {
        return miniPlayerView;
    }

    /** Makes player the page's mini player; the bar hides when another player takes its place. */
    public void setMiniPlayerView(MiniPlayerView player) {
        miniPlayerView = player;
        player.setPlayerCallback(this);
        // Before wrapContent, barPlayer is null and nothing is hidden; passing the bar itself
        // leaves it visible.
        if (barPlayer != null && player != barPlayer) {
            barPlayer.setVisibility(View.GONE);
        }
    }

    private void fillDrawer() {
        // Cleared first so a refill on CLIENT_FEATURES_NOTIFICATION replaces the entries instead
        // of adding duplicates.
        drawerPages.clear();
        List<String> titles = new ArrayList<>();
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // Without features or pages the drawer gets an empty adapter.
        if (features != null && features.getPagesModel() != null) {
            for (PageModel page : features.getPagesModel().getPages()) {
                drawerPages.add(page);
                titles.add(page.getTitle(this));
            }
        }
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /** RECORD opens the recorder, FULLPLAYERHOME the full player, any other type its tab page. */
    private void openDrawerPage(PageModel page) {
        // The drawer is closed before the launch, so it is already shut when the user comes back
        // to this page.
        drawerLayout.closeDrawer(GravityCompat.START);
        Intent intent;
        if (page.getType() == PageModel.Type.RECORD) {
            intent = new Intent(this, RecordVoiceActivity.class);
        } else if (page.getType() == PageModel.Type.FULLPLAYERHOME) {
            intent = playerIntent(this);
        } else {
            intent = new Intent(this, TabsBaseActivity.class).putExtra(TabsBaseActivity.PAGE_TO_OPEN, page.getType().name());
        }
        // No flags and no finish, so this page stays underneath the opened one.
        startActivity(intent, null, false, false, false);
    }

    /** Starts intent; clearTop brings an open copy forward, finishThis closes this page, noAnimation skips the transition. */
    public void startActivity(Intent intent, Bundle options, boolean clearTop, boolean finishThis, boolean noAnimation) {
        // CLEAR_TOP together with SINGLE_TOP reuses an existing copy of the target and hands it
        // the intent instead of stacking a new one.
        if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (noAnimation) intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent, options);
        // Finishing after the start keeps this page alive while the new one is launched from it.
        if (finishThis) finish();
    }

    public void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /** The screen the splash opened as home. */
    public boolean isMainScreen() {
        // Pages started without the extra count as not the main screen.
        return getIntent().getBooleanExtra(HOME_KEY, false);
    }

    @Override
    protected int getNavigationResId() {
        // Only the main screen shows the drawer icon; every other page passes 0.
        return isMainScreen() ? R.drawable.ic_menu_drawer : 0;
    }

    public String getPageSourceValue() {
        return analyticsEventName();
    }

    public boolean isOnDemandOnly() {
        return getResources().getBoolean(R.bool.on_demand_only);
    }

    public ShowModel getLatestPlayedShow() {
        return PreferenceSettings.getInstance().getLastPlayedShow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the drawer only on the main screen; on other pages it goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home && isMainScreen()) {
            openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; the null check covers a page whose wrapContent has not
        // run.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(STATE_CHANGED);
        // From API 33 the receiver is registered as not exported, so only the app's own broadcasts
        // reach it; older versions lack that overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, filter);
        }
        // Set after registering, so onStop undoes exactly what was done here.
        receiving = true;
        for (String name : NOTIFICATIONS) SollavoDataStore.getInstance().registerListener(this, name);
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
        // Only subclasses implementing StateListener are added; onStop removes them with the same
        // check.
        if (this instanceof SollavoClient.StateListener) SollavoClient.addStateListener((SollavoClient.StateListener) this);
        // These requests come after the listeners above are registered, so a notification they
        // lead to can reach this page; their return values are not used.
        SollavoDataStore.getInstance().getCurrentShow();
        SollavoDataStore.getInstance().getPlayingSongs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts are not received while the page is stopped, so the bar is brought up to date
        // with the service's current state.
        updateMiniPlayerUI(PlaybackServiceHelper.getPlaybackState());
        // The check runs once per page instance and only on the main screen.
        if (inAppUpdate == null && isMainScreen()) {
            // The callback is a Kotlin function type, hence the returned Unit.INSTANCE.
            inAppUpdate = new InAppUpdateUtils(this, () -> {
                offerUpdateInstall();
                return Unit.INSTANCE;
            });
            inAppUpdate.checkForUpdate();
        }
    }

    @Override
    protected void onStop() {
        // a night-mode change may recreate a page that was stopped already
        if (receiving) unregisterReceiver(stateReceiver);
        // Reset so that a second onStop without an onStart does not unregister again.
        receiving = false;
        for (String name : NOTIFICATIONS) SollavoDataStore.getInstance().unregisterListener(this, name);
        PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
        if (this instanceof SollavoClient.StateListener) SollavoClient.removeStateListener((SollavoClient.StateListener) this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // inAppUpdate exists only on the main screen, so other pages skip this.
        if (inAppUpdate != null) inAppUpdate.clear();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on to inAppUpdate when it exists.
        if (inAppUpdate != null) inAppUpdate.onActivityResult(requestCode, resultCode);
    }

    /** A flexible update finished downloading: offer the restart that installs it. */
    private void offerUpdateInstall() {
        // The snackbar stays until the user acts on it or dismisses it; its action calls
        // completeUpdate.
        Snackbar.make(findViewById(android.R.id.content), LocaleUtils.getInstance().getString(R.string.update_downloaded),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(LocaleUtils.getInstance().getString(R.string.update_restart), v -> inAppUpdate.completeUpdate())
                .show();
    }

    private void onStateBroadcast(Intent intent) {
        // An advertising broadcast never reaches the state handling below, because both branches
        // return.
        if (intent.getBooleanExtra("IS_ADVERTISING_KEY", false)) {
            // Without a preroll the service waits for an interstitial; the app has none to show.
            if (!intent.hasExtra("PREROLL_MODEL_KEY")) {
                // No pre-roll to show, so the service is told to go on straight away.
                PlaybackServiceHelper.playAfterAd(this);
                return;
            }
            // With a pre-roll the bar shows the advertising text and a playing state while the ad
            // runs.
            miniPlayerView.setPlayed(LocaleUtils.getInstance().getString(R.string.mini_player_advertising), null);
            updateMiniPlayerUI(PlaybackState.PLAYING);
            return;
        }
        PlaybackState state = (PlaybackState) intent.getSerializableExtra("PLAYBACK_STATE_KEY");
        // A broadcast without a state is dropped, and so is its error flag.
        if (state == null) return;
        updateMiniPlayerUI(state);
        onPlaybackStateChanged(state);
        // The error toast follows the state update, so the bar already shows the state that came
        // with the error.
        if (intent.getBooleanExtra("PLAYBACK_ERROR_KEY", false)) {
            Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.playback_error), Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows state on the page's mini player. */
    public void updateMiniPlayerUI(PlaybackState playbackState) {
        // Goes to the current mini player, which may be the bar or a player set by the subclass.
        miniPlayerView.setPlaybackState(playbackState);
    }

    /** Called after each playback state broadcast. */
    public void onPlaybackStateChanged(PlaybackState playbackState) {
        Logger.logD("DrawerBaseActivity: playback state " + playbackState);
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        notifiedModelFetched(notificationName, model);
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        notifiedModelFetchFailed(notificationName, error);
    }

    /** Keeps the on-air show and song, refreshes the drawer and the bar, then refreshPage. */
    public void notifiedModelFetched(String notificationName, Object model) {
        // A ShowModel from any other notification, such as PLAYED_SHOW_CHANGED_NOTIFICATION, is
        // not stored but still triggers the redraw below.
        if (model instanceof ShowModel && SollavoDataStore.CURRENT_SHOW_NOTIFICATION.equals(notificationName)) {
            currentShow = (ShowModel) model;
        } else if (model instanceof PlayingSongsModel) {
            currentSong = ((PlayingSongsModel) model).getCurrentSong();
        } else if (SollavoDataStore.CLIENT_FEATURES_NOTIFICATION.equals(notificationName)) {
            fillDrawer();
        }
        // The show chosen for playback wins over the on-air show.
        ShowModel played = PlaybackDataStore.getInstance().getPlayedShow();
        ShowModel show = played != null ? played : currentShow;
        // With no show at all the bar is treated as live, so the current song can still appear on
        // its own.
        boolean isLive = show == null || show.isLive();
        // Songs belong to the live stream only; for an on-demand episode (isLive false) the song
        // is null and the bar shows just the show.
        SongModel song = isLive ? currentSong : null;
        // With neither a show nor a song, nothing is drawn and refreshPage is not called.
        if (show != null || song != null) {
            barPlayer.setPlayed(show, song, isLive);
            refreshPage(show, song, isLive);
        }
    }

    public void notifiedModelFetchFailed(String notificationName, Throwable error) {
        Logger.logD("DrawerBaseActivity: " + notificationName + " failed: " + error);
    }

    /** The show or song on air changed. */
    public void refreshPage(ShowModel show, SongModel song, boolean isLive) {
    }

    public abstract void retryMainModelRequest();

    // Mini player buttons

    @Override
    public void onPlayTapped() {
        // Only PAUSED resumes; any other state starts the played show, or else the on-air show,
        // and play goes live when both are null.
        if (miniPlayerView.getPlaybackState() == PlaybackState.PAUSED) {
            PlaybackServiceHelper.resume(this);
        } else {
            ShowModel played = PlaybackDataStore.getInstance().getPlayedShow();
            play(played != null ? played : currentShow, false, null);
        }
    }

    @Override
    public void onPauseTapped() {
        PlaybackServiceHelper.pause(this);
    }

    @Override
    public void onStopTapped() {
        PlaybackServiceHelper.stop(this);
    }

    @Override
    public void onForwardTapped() {
        PlaybackServiceHelper.next(this);
    }

    @Override
    public void onBackwardTapped() {
        PlaybackServiceHelper.previous(this);
    }

    @Override
    public void onForwardTapped30() {
        // Positive seconds move forward and negative ones move back, as in the button below.
        rewinds(30f);
    }

    @Override
    public void onBackwardTapped30() {
        rewinds(-30f);
    }

    /** Moves the playback position by seconds. */
    public void rewinds(float seconds) {
        PlaybackService service = PlaybackService.getInstance();
        // Nothing happens when the playback service is not running.
        if (service != null) service.rewindsPlayback(seconds);
    }

    public void fastForwarding(float speed, float pitch) {
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) service.setPlayerSpeed(speed, pitch);
    }

    /** A tap on the bar opens the full player. */
    @Override
    public void onPlayerImagePressed() {
        // Taps are ignored until the client has finished loading.
        if (canHandleBarPress()) {
            startActivity(playerIntent(this));
        }
    }

    /** The full player, told whether the listener is signed in and subscribed, for its premium posts. */
    static Intent playerIntent(Context context) {
        // Subscribed means a non-empty subscription token is stored.
        return new Intent(context, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.USER_LOGGEDIN_KEY, RegistrationManager.getInstance(context).isRegistered())
                .putExtra(ExpandedPlayerActivity.USER_SUBSCRIBED_KEY, !TextUtils.isEmpty(PreferenceSettings.getInstance().getSubsToken()));
    }

    /** The full player can open once the station's data is loaded. */
    public boolean canHandleBarPress() {
        return SollavoClient.getClient().getState() == SollavoClient.ClientState.LOADED;
    }

    /** Opens the station's click-through page with the client id appended. */
    @Override
    public void gameUrlCLicked() {
        StationModel station = SollavoDataStore.getInstance().getStationModel();
        ClientModel client = SollavoDataStore.getInstance().getClientModel(false);
        // Nothing opens unless the station, its click URL and the client are all present; the
        // client id is appended directly to the URL.
        if (station != null && station.radioClickUrl() != null && client != null) {
            startActivity(WebActivity.getWebActivityIntent(this, station.radioClickUrl() + client.getClientId(),
                    LocaleUtils.getInstance().getString(R.string.player_click_url), false, false, false));
        }
    }

    // Playback requests

    /** Plays the selected show after the pre-roll (if any). */
    public void playNow(PrerollModel prerollModel) {
        play(PlaybackDataStore.getInstance().getPlayedShow(), false, prerollModel);
    }

    /** Plays the selected show without pre-roll. */
    public void playShow() {
        play(PlaybackDataStore.getInstance().getPlayedShow(), false, null);
    }

    /** Plays show (the live one when null); the service plays the show's pre-roll first. */
    public void play(ShowModel show, boolean isFromDeepLink, PrerollModel prerollModel) {
        Logger.logD("DrawerBaseActivity: play " + show + (isFromDeepLink ? " from deep link" : "") + ", preroll " + prerollModel);
        // A null show means the live stream.
        if (show == null) {
            PlaybackServiceHelper.playLive(this);
        } else {
            PlaybackServiceHelper.play(this, show);
        }
    }

    /** Plays show now, or only prepares it when autoPlay is false. */
    public void playNextShow(ShowModel show, boolean autoPlay) {
        // With autoPlay false the show is only prepared and is not started.
        if (autoPlay) {
            play(show, false, null);
        } else {
            PlaybackServiceHelper.prepare(this, show);
        }
    }

    public void openSCLink(String streamUrl) {
        startActivity(WebActivity.getWebActivityIntent(this, streamUrl, null, false, false, false));
    }

    public void removeFromFavorites(StationModel station) {
        // A null station is ignored.
        if (station != null) PreferenceSettings.getInstance().removeStationFromFavorites(station);
    }

    /** Reloads the station's configuration. */
    public void configureStations(Activity activity) {
        SollavoClient.start(activity);
    }

    public void closeExpandedPlayer() {
        finish();
    }

    // Storage permission

    public boolean checkForStoragePermission() {
        // From API 29 the permission counts as granted without a check; below that the granted
        // state is read.
        return Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because only one permission is requested; an empty result,
        // as after a cancelled dialog, or a denial does nothing.
        if (requestCode == STORAGE_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            allowReadWriteOperation();
        }
    }

    /** Runs what waited for the storage permission. */
    public void allowReadWriteOperation() {
    }

    /** A bottom menu option was chosen. */
    @Override
    public void BottomOptionItemSelected(@NonNull MenuItem item) {
    }

    // Voice commands

    public void onVoiceButtonPressed() {
        // getTip can be overridden by a page to show its own hint while listening.
        SpeechToTextUtil.getInstance().listen(this, getTip(), new SpeechToTextUtil.CommandListener() {
            @Override
            public void onCommand(SpeechToTextUtil.Command command, String words) {
                runVoiceCommand(command, words);
            }

            @Override
            public void onNotUnderstood() {
                Toast.makeText(DrawerBaseActivity.this, LocaleUtils.getInstance().getString(R.string.voice_not_understood),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void runVoiceCommand(SpeechToTextUtil.Command command, String words) {
        // A command the page does not allow only shows a toast.
        if (!isCommandAvailable(command)) {
            Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.voice_not_available), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (command) {
            case NEXT: playNext(); break;
            case PREVIOUS: playPrevious(); break;
            // The stop command pauses rather than stops.
            case STOP: pauseCommand(); break;
            case RESUME: resumePlaying(); break;
            case CLOSE_PAGE: closePage(); break;
            // A null show starts the live stream.
            case LIVE: play(null, false, null); break;
            case OPEN_PAGE:
                // The first page whose lowercased title appears in words opens; words is matched
                // as given, e.g. title "Podcasts" matches "open podcasts". With no match nothing
                // happens.
                for (PageModel page : drawerPages) {
                    if (words.contains(page.getTitle(this).toLowerCase())) {
                        openDrawerPage(page);
                        return;
                    }
                }
                break;
        }
    }

    public String getTip() {
        return LocaleUtils.getInstance().getString(R.string.voice_tip);
    }

    public boolean isPlaying() {
        return PlaybackServiceHelper.isPlaying();
    }

    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        // A null command is never available, and CLOSE_PAGE is unavailable on the main screen.
        return command != null && (command != SpeechToTextUtil.Command.CLOSE_PAGE || !isMainScreen());
    }

    public void pauseCommand() {
        // Voice commands reuse the mini player's button handlers, so both paths act the same.
        onPauseTapped();
    }

    public void playNext() {
        onForwardTapped();
    }

    public void playPrevious() {
        onBackwardTapped();
    }

    public void resumePlaying() {
        // Resume goes through onPlayTapped, so it starts playback when the player is not paused.
        onPlayTapped();
    }

    public void closePage() {
        // Closing by voice is blocked on the main screen by isCommandAvailable before this is
        // reached.
        finish();
    }
}

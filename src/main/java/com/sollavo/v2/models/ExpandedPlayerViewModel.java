/*
 * Sits between the expanded player activity and ExpandedPlayerRepository, and almost every public
 * method forwards a call to the repository. Many of these methods also put the repository's return
 * value on one of the MutableLiveData fields below. Other LiveData getters hand out the
 * repository's own LiveData, so the activity observes two kinds of sources through this one
 * object. The constructor registers the view model as the repository's listener, and the callbacks
 * that arrive there (preroll, play, SoundCloud) are packed into LiveData values, mostly maps with
 * string keys. Every write uses setValue, so each method that writes must run on the main thread.
 */
package com.sollavo.v2.models;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bralevio.v2.rc.R;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.enums.VideoType;
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.MiniPlayerView;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;

/**
 * State of the expanded player screen: hands the activity's requests to ExpandedPlayerRepository
 * and publishes what the screen shows as LiveData.
 */
public class ExpandedPlayerViewModel extends ViewModel implements ExpandedPlayerRepository.ExpandedRepositoryListener {

    /**
     * The only collaborator. The view model keeps no player state of its own beyond the LiveData
     * fields below.
     */
    private final ExpandedPlayerRepository repository;
    /**
     * Written only in onModelFetched, with the current song of a PlayingSongsModel, and only for
     * the live player.
     */
    private final MutableLiveData<SongModel> songLiveData = new MutableLiveData<>();
    /**
     * Carries whatever repository.refreshPage returns for each refreshPage call.
     */
    private final MutableLiveData<Model> pageRefreshLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> homePlayerLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> favoriteVisibilityLiveData = new MutableLiveData<>();
    /**
     * First element: whether the station is in favorites. Second: the drawable resource matching
     * that state, chosen in postFavorite.
     */
    private final MutableLiveData<Pair<Boolean, Integer>> favoriteStationLiveData = new MutableLiveData<>();
    /**
     * The whole map comes from repository.setupVideoPlayer, so the meaning of its integer keys is
     * set there.
     */
    private final MutableLiveData<Map<Integer, Object>> videoPlayerLiveData = new MutableLiveData<>();
    private final MutableLiveData<Integer> downloadLiveData = new MutableLiveData<>();
    /**
     * Written only by onPlayNow, whose first element is always true.
     */
    private final MutableLiveData<Pair<Boolean, PrerollModel>> playNowLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> playShowLiveData = new MutableLiveData<>();
    /**
     * Keys "image", "click" and "time", filled in onCreatePrerollIntent.
     */
    private final MutableLiveData<Map<String, Object>> prerollIntentLiveData = new MutableLiveData<>();
    /**
     * Keys "frameUrl" and "time", filled in onCreatePrerollDialog.
     */
    private final MutableLiveData<Map<String, Object>> prerollDialogLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> soundCloudLiveData = new MutableLiveData<>();
    /**
     * Keys "show", "isDeepLink" and "preroll", filled in play.
     */
    private final MutableLiveData<Map<String, Object>> onPlayLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> startLiveData = new MutableLiveData<>();
    private final MutableLiveData<GenericListAdapter> genericLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> reminderLiveData = new MutableLiveData<>();
    /**
     * A snapshot of the client's state, taken on each checkForValidData call. It does not follow
     * later state changes by itself.
     */
    private final MutableLiveData<SollavoClient.ClientState> nobeClientLiveData = new MutableLiveData<>();

    public ExpandedPlayerViewModel(ExpandedPlayerRepository repository) {
        this.repository = repository;
        // Without this registration none of the preroll, play or SoundCloud LiveData would ever be
        // filled, because only the listener methods below write them.
        repository.setListener(this);
    }

    public static Intent getVideoIntent(Context context, String url, String title, String summary,
                                        boolean allowsLandscape, boolean showMenuButton, boolean enableBanners) {
        // Static pass-through, so the video intent can be built without a view model instance.
        return ExpandedPlayerRepository.getVideoIntent(context, url, title, summary, allowsLandscape,
                showMenuButton, enableBanners);
    }

    // Repository listener: play requests become LiveData for the activity.

    @Override
    public void onCreatePrerollDialog(int prerollTime, String iFrameURL) {
        // The two callback values go under fixed string keys. Observers must read them back with
        // the same keys and cast "time" to Integer, because the int is autoboxed here.
        Map<String, Object> map = new HashMap<>();
        map.put("frameUrl", iFrameURL);
        map.put("time", prerollTime);
        prerollDialogLiveData.setValue(map);
    }

    @Override
    public void onCreatePrerollIntent(String prerollImage, String prerollClick, int prerollTime) {
        // Same scheme as the dialog map. The preroll time is again stored boxed under "time".
        Map<String, Object> map = new HashMap<>();
        map.put("image", prerollImage);
        map.put("click", prerollClick);
        map.put("time", prerollTime);
        prerollIntentLiveData.setValue(map);
    }

    @Override
    public void onPlayNow(PrerollModel prerollModel) {
        playNowLiveData.setValue(new Pair<>(true, prerollModel));
    }

    @Override
    public void onPlayShow() {
        playShowLiveData.setValue(true);
    }

    @Override
    public void openSCLink(String streamUrl) {
        soundCloudLiveData.setValue(streamUrl);
    }

    @Override
    public void play(ShowModel show, boolean isFromDeepLink, PrerollModel prerollModel) {
        // The deep-link flag is stored as a boxed Boolean under "isDeepLink".
        Map<String, Object> map = new HashMap<>();
        map.put("show", show);
        map.put("isDeepLink", isFromDeepLink);
        map.put("preroll", prerollModel);
        onPlayLiveData.setValue(map);
    }

    // LiveData

    public LiveData<ShowModel> getShowContentLiveData() {
        // Returns the repository's own LiveData, not a copy. getCurrentShow therefore reads the
        // same value that observers receive.
        return repository.getMShow();
    }

    public LiveData<SongModel> getSongLiveData() {
        return songLiveData;
    }

    public LiveData<Model> getPageRefreshLiveData() {
        return pageRefreshLiveData;
    }

    public LiveData<Boolean> getHomePlayerLiveData() {
        return homePlayerLiveData;
    }

    public LiveData<Boolean> getFavoriteVisibilityLiveData() {
        return favoriteVisibilityLiveData;
    }

    public LiveData<Pair<Boolean, Integer>> getFavoriteStationLiveData() {
        return favoriteStationLiveData;
    }

    /**
     * Despite its name, this only exposes the repository's player-type LiveData and triggers no
     * check.
     */
    public LiveData<MiniPlayerView.PlayerType> checkPlayerType() {
        return repository.getPlayerType();
    }

    public LiveData<VideoType> getVideoTypeLD() {
        return repository.getVideoTypeLD();
    }

    public LiveData<Map<Integer, Object>> getVideoPlayerLiveData() {
        return videoPlayerLiveData;
    }

    public LiveData<Integer> getDownloadLiveData() {
        return downloadLiveData;
    }

    public LiveData<Pair<Boolean, PrerollModel>> getPlayNowLiveData() {
        return playNowLiveData;
    }

    public LiveData<Boolean> getPlayShowLiveData() {
        return playShowLiveData;
    }

    /**
     * Backed by the repository's autoplay LiveData, not by a separate buffering source.
     */
    public LiveData<Boolean> bufferingLiveData() {
        return repository.getAutoplayLiveData();
    }

    public LiveData<Map<String, Object>> getPrerollIntentLiveData() {
        return prerollIntentLiveData;
    }

    public LiveData<Map<String, Object>> getPrerollDialogLiveData() {
        return prerollDialogLiveData;
    }

    public LiveData<String> getSoundCloudLiveData() {
        return soundCloudLiveData;
    }

    public LiveData<Map<String, Object>> getOnPlayLiveData() {
        return onPlayLiveData;
    }

    public LiveData<Boolean> getStartLiveData() {
        return startLiveData;
    }

    public LiveData<Boolean> checkIsPlayable() {
        return repository.isPlayable();
    }

    public LiveData<GenericListAdapter> getGenericLiveData() {
        return genericLiveData;
    }

    public LiveData<Boolean> shouldFinishLiveData() {
        return repository.shouldFinishActivity();
    }

    public LiveData<Integer> getDownloadStateLiveData() {
        return repository.getPreviousDownloadState();
    }

    public LiveData<Pair<ShowModel, Boolean>> postClickLiveData() {
        return repository.getPostClick();
    }

    public LiveData<String> podcastResultLiveData() {
        return repository.getPodcastResult();
    }

    public LiveData<String> toastLiveData() {
        return repository.getToast();
    }

    public LiveData<Pair<Rating, Integer>> likeStateLiveData() {
        return repository.getLikeStatus();
    }

    public LiveData<Menu> menuLiveData() {
        return repository.getMenu();
    }

    public LiveData<Boolean> getReminderLiveData() {
        return reminderLiveData;
    }

    public LiveData<SollavoClient.ClientState> getNobeClientLiveData() {
        return nobeClientLiveData;
    }

    // Setup

    public void setup(Intent intent, boolean shouldReset, Bundle savedInstance) {
        repository.setup(intent, shouldReset, savedInstance);
    }

    public void setIsOndemandOnly(boolean onDemandOnly) {
        repository.setOnDemandOnly(onDemandOnly);
    }

    public void setLastPlayedShow(ShowModel show) {
        repository.setLastPlayedShow(show);
    }

    public void attachDownloadManager(ShowsDownloadManager downloadManager) {
        repository.setDownloadManager(downloadManager);
    }

    public void setPageSourceValue(String source) {
        repository.setPageSourceValue(source);
    }

    public void setCurrentPlayer(MiniPlayerView player, MiniPlayerView topPlayer, PlaybackState playbackState) {
        repository.setMiniPlayer(player, topPlayer, playbackState);
    }

    public void checkForValidData() {
        // Reads the state once from the object returned by SollavoClient.getClient(). Observers
        // see a new value only when this method is called again.
        nobeClientLiveData.setValue(SollavoClient.getClient().getState());
    }

    public void checkFullPlayerHome() {
        // Publishes the flag for observers. isFullPlayerHome below asks the repository directly
        // instead of reading this LiveData's last value.
        homePlayerLiveData.setValue(repository.isFullPlayerAsHome());
    }

    public boolean isFullPlayerHome() {
        return repository.isFullPlayerAsHome();
    }

    public void setupPlaylist() {
        // Publishes whatever adapter repository.setupPlaylist returns on each call.
        genericLiveData.setValue(repository.setupPlaylist());
    }

    public void checkForAutoPlay() {
        repository.checkShouldAutoPlay();
    }

    public boolean bottomSheetExists() {
        return repository.bottomSheetAvailable();
    }

    public boolean shouldAttachDescription() {
        return repository.shouldAttachDescription();
    }

    public boolean isVideoPlayer() {
        return repository.videoPlayer();
    }

    public void checkGCM() {
        repository.checkGCM();
    }

    // Show content

    public String getShowAddDate() {
        return repository.getPostTime();
    }

    public String getDuration() {
        return repository.getDuration();
    }

    public ShowModel getCurrentShow() {
        // Returns null until the repository's show LiveData has received a value.
        return repository.getMShow().getValue();
    }

    public void refreshPage(ShowModel show, SongModel song, boolean isLive) {
        // Observers receive the model that the repository builds from the show, the song and the
        // live flag.
        pageRefreshLiveData.setValue(repository.refreshPage(show, song, isLive));
    }

    public void onModelFetched(String notificationName, Object model) {
        repository.onModelFetched(notificationName, model);
        // The repository sees every notification first. A song is published only when all four
        // checks pass: the name is the playing-songs notification, the payload is a
        // PlayingSongsModel, the repository reports playable (a null value counts as not playable
        // because of Boolean.TRUE.equals), and the player type is LIVEPLAYER.
        if (SollavoDataStore.PLAYING_SONGS_NOTIFICATION.equals(notificationName) && model instanceof PlayingSongsModel
                && Boolean.TRUE.equals(repository.isPlayable().getValue())
                && repository.getPlayerType().getValue() == MiniPlayerView.PlayerType.LIVEPLAYER) {
            // Example: a PlayingSongsModel that arrives while the player type is anything but
            // LIVEPLAYER leaves songLiveData unchanged.
            songLiveData.setValue(((PlayingSongsModel) model).getCurrentSong());
        }
    }

    // Favourite station

    public void requestFavoritesButtonVisibility() {
        // Publishes whether the repository allows the favorite-stations action for this player.
        favoriteVisibilityLiveData.setValue(
                repository.isActionAvailable(ExpandedPlayerRepository.PlayerActions.FAVORITES_STATIONS));
    }

    public void checkStationInFavorites() {
        // Both favorite methods pass the repository's in-favorites result through postFavorite, so
        // the published icon always matches the flag.
        postFavorite(repository.checkStationInFavorites());
    }

    public void onFavoritesActionClick() {
        postFavorite(repository.onFavoritesActionClick());
    }

    private void postFavorite(boolean inFavorites) {
        // Example: true yields (true, ic_favorite_station_added); false yields (false,
        // ic_favorite_station).
        favoriteStationLiveData.setValue(new Pair<>(inFavorites,
                inFavorites ? R.drawable.ic_favorite_station_added : R.drawable.ic_favorite_station));
    }

    // Actions

    public void onLikeActionClick() {
        repository.onLikeActionClick();
    }

    public void onDislikeActionClick() {
        repository.onDislikeActionClick();
    }

    public void onMoreActionClick() {
        repository.onMoreActionClick();
    }

    public void onShareActionClick() {
        repository.onShareActionClick();
    }

    public void onContactUsActionClick() {
        repository.onContactUsActionClick();
    }

    public void onDownloadActionClick() {
        // Same as calling the overload below with false.
        repository.onDownloadActionClick(false);
    }

    public void onDownloadActionClick(boolean isRemoved) {
        repository.onDownloadActionClick(isRemoved);
    }

    public void onReminderActionClick() {
        // Observers receive the boolean returned by the repository's reminder handling.
        reminderLiveData.setValue(repository.onReminderActionClick());
    }

    public boolean addReminder() {
        return repository.addReminder();
    }

    public void reminderAdded() {
        repository.reminderAdded();
    }

    public void removeReminder() {
        repository.removeReminder();
    }

    // Downloads

    public void handleDownloadStateChanged(Intent intent) {
        repository.handleDownloadStateChanged(intent);
        // Order matters here: the percentage is read only after the repository has processed the
        // download intent.
        downloadLiveData.setValue(repository.getPercentProgress());
    }

    public boolean isShowDownloading() {
        return repository.isShowDownloading();
    }

    public String getDownloadErrorMessage() {
        return repository.getDownloadErrorMessage();
    }

    public String getDownloadDialogTitle() {
        return repository.getDownloadDialogTitle();
    }

    public String getDownloadDialogMessage() {
        return repository.getDownloadDialogMessage();
    }

    public String getDownloadDialogPositive() {
        return repository.getDownloadDialogPositive();
    }

    public String getDownloadDialogNegative() {
        return repository.getDownloadDialogNegative();
    }

    // Voice commands

    public String getTip() {
        return repository.getTip();
    }

    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        return repository.isCommandAvailable(command);
    }

    // YouTube video

    public Pair<String, String> getVideoUrl() {
        return repository.getVideoUrl();
    }

    public void manageVideoPlayer() {
        videoPlayerLiveData.setValue(repository.setupVideoPlayer());
    }

    public void loadVideo() {
        repository.loadYoutubeUrl();
    }

    public void attachYouTubePlayer(YouTubePlayer player) {
        repository.setMYouTubePlayer(player);
        // Stores the player in the repository first and only then asks the repository to configure
        // it.
        repository.configureYouTubePlayer();
    }

    public boolean playingVideo() {
        return repository.playingVideo();
    }

    public void playVideo() {
        repository.playVideo();
    }

    public void pauseVideo() {
        repository.pauseVideo();
    }

    public void stopVideo() {
        repository.stopVideo();
    }

    public void setPlayerSpeed(float speed) {
        repository.setPlayerSpeed(speed);
    }

    public void setVideoCurrentPosition(float second) {
        repository.setYoutubeCurrentTime(second);
    }

    public void setVideoDuration(float duration) {
        repository.setYoutubeDuration(duration);
    }

    public void setPlayerState(PlayerConstants.PlayerState state) {
        repository.setYoutubeState(state);
    }

    public void setPlayerState(PlaybackState state) {
        // Defaults updateMiniPlayer to true.
        repository.setPlayerState(state, true);
    }

    public void setPlayerState(PlaybackState state, boolean updateMiniPlayer) {
        repository.setPlayerState(state, updateMiniPlayer);
    }

    public void onError(PlayerConstants.PlayerError error) {
        repository.onError(error);
    }

    public void onBackwardTapped() {
        repository.onBackwardTapped();
    }

    public void onForwardTapped() {
        repository.onForwardTapped();
    }

    public void onBackwardTapped30() {
        repository.onBackwardTapped30();
    }

    public void onForwardTapped30() {
        repository.onForwardTapped30();
    }

    // Lifecycle

    public void onStart() {
        // Observers receive the boolean that the repository's onStart returns.
        startLiveData.setValue(repository.onStart());
    }

    public void onResume() {
        repository.onResume();
    }

    public void onPause() {
        repository.onPause();
    }

    public void onStop() {
        repository.onStop();
    }

    public void onDestroy() {
        repository.onDestroy();
    }

    public Bundle saveInstance() {
        return repository.saveInstance();
    }

    public void handleShowOnExit() {
        repository.handleShowOnExit();
    }
}

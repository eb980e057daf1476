/*
 * Wraps one ExoPlayer instance behind the PlayerWrapper state API, translating its callbacks into
 * wrapper states such as PREPARING, STARTED, PAUSED, ERROR and PLAYBACK_COMPLETE. A caller stores
 * a URL with setDataSource while IDLE and then calls prepareAsync. That releases any earlier
 * player, builds a new one from the static buffer settings, configures an OkHttp builder and, when
 * a feature flag asks, runs a TLS handshake on a background thread first. A completion callback
 * then builds the HTTP client and a media source picked from the URL's file extension, and
 * prepares the player. A handler-driven watchdog ticks once per second from prepareAsync until the
 * first READY state. It shares counters and the isError, internetLost and isPaused flags with the
 * listener callbacks, restarts a player stuck in buffering once, and stops a live show that stays
 * stuck or failing.
 */
package com.sollavo.core.player.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.audiomonster.AudioMonster;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.player.AudioMonsterSDKHelper;
import com.sollavo.core.player.StopParams;
import com.sollavo.core.player.listeners.CompletionInterface;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ServerLogHelper;
import com.bralevio.v2.rc.R;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * The class registers itself as the player's Player.Listener, as the media source's
 * MediaSourceEventListener and as the track selector's invalidation listener. Most of the
 * remaining overrides only defer to the interface defaults. All mutable fields are used without
 * locks, so callers and callbacks are expected to share one looper thread.
 */
public class ExoPlayerWrapper extends PlayerWrapper
        implements
        Player.Listener,
        TrackSelector.InvalidationListener,
        CacheDataSource.EventListener,
        MediaSourceEventListener,
        AudioRendererEventListener,
        AnalyticsListener {
    /**
     * Besides tagging log lines, this also seeds the HTTP user agent built in prepareAsync.
     */
    private static final String TAG = "ExoPlayerWrapper";
    public static final String PLAYBACK_ACTION = "playbackAction";
    /**
     * The watchdog period in milliseconds, so each counter step below is about one second.
     */
    public static final int TIME_INTERVAL = 1000;
    /**
     * Counted in watchdog ticks, not milliseconds: 60 ticks of 1000 ms is about a minute of
     * buffering before a restart, or of live errors before a stop.
     */
    public static final int MIN_BUFFERING_TIME = 60;

    /**
     * The buffer fields are static and not final. Each constructor may overwrite them with
     * positive values from the client features, so one instance's override stays in force for
     * every player built afterwards in the process.
     */
    public static int BUFFER_SEGMENT_SIZE = C.DEFAULT_BUFFER_SEGMENT_SIZE;
    /**
     * Passed to DefaultLoadControl as its minimum and maximum buffer durations: by default 5000 ms
     * and 10000 ms of media.
     */
    public static int MIN_BUFFER_MS = 5 * 1000;
    public static int MAX_BUFFER_MS = 10 * 1000;

    /**
     * Number of allocations made up front, so the default preallocates 256 segments of
     * BUFFER_SEGMENT_SIZE bytes each.
     */
    public static int BUFFER_SEGMENT_COUNT = 256;

    public static int MIN_LOAD_RETRY_COUNT = 5;

    /**
     * These two values are ExoPlayer's buffer-for-playback thresholds: 5000 ms before first
     * playback starts, and 1500 ms before playback resumes after a rebuffer.
     */
    public static int MIN_PLAYABLE_DURATION = 5000;
    public static int MIN_PLAYABLE_DURATION_AFTER_REBUFFER = 1500;

    private MediaCodecRenderer _audioTrackRenderer;
    /**
     * Serves as the chunk data source for DASH and SmoothStreaming in buildMediaSource. It is
     * rebuilt in each prepareAsync completion, and changePlayedUrl reuses whatever the last
     * completion left here.
     */
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Null before the constructor finishes and after release. Every prepareAsync replaces it with
     * a freshly built player.
     */
    private ExoPlayer _player;
    /**
     * The volume reported by getVolume. setVolume writes it even without a player, and
     * prepareAsync resets it to 1.0.
     */
    private float _currentVolume;

    /**
     * Must be set before either data source factory is built. prepareAsync assigns it before the
     * completion that builds them can run.
     */
    private String userAgent;
    private OkHttpClient okHttpClient;
    private DefaultTrackSelector trackSelector;
    /**
     * The pending prepare step. It also serves as the token its main-thread post is tagged with,
     * so releaseSSLCompletionIfNeeded can cancel it.
     */
    private CompletionInterface completion;
    /**
     * Bound to the main looper and recreated on each prepareAsync. Only the handler a completion
     * was posted through can remove that post.
     */
    private Handler mainHandler;
    private final AudioMonsterSDKHelper audioMonsterHelper;
    /**
     * The last ExoPlayer playback state seen by onPlaybackStateChanged.
     */
    private int playbackState;
    /**
     * Consecutive watchdog ticks during which ExoPlayer reported STATE_BUFFERING. Any other state,
     * an error, internet loss or READY resets it.
     */
    private int bufferingSecsCount = 0;
    /**
     * Consecutive ticks with a live-show error while the connection is up. At MIN_BUFFERING_TIME
     * it triggers a stop.
     */
    private int errorBufferingSecCount = 0;
    /**
     * onPlayerError sets this to true. onLoadError sets it to whether the played show is live.
     * STATE_READY clears it.
     */
    private boolean isError = false;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the wrapper. Both the watchdog and media source events are delivered on it.
     */
    private final Handler handler;

    /**
     * Set from outside through setInternetLost. It is separate from the inherited internetGone
     * that bufferingOnLooseConnection and connectionBack manage.
     */
    private boolean internetLost = false;
    /**
     * Restarts already done in the current stall. After one restart, a second full stall stops a
     * live show instead of restarting again.
     */
    private int reInitCount = 0;
    /**
     * Lets a watchdog run that is already queued or executing exit without rescheduling itself.
     * prepareAsync clears it.
     */
    private boolean isKillListener = false;

    /**
     * Mirrors the inverse of playWhenReady. While it is true, the watchdog keeps ticking but
     * changes no counter.
     */
    private boolean isPaused = false;

    /**
     * Watchdog step. Error and internet-loss ticks count toward stopping a live show. Plain
     * buffering ticks count toward one restart and then a live stop. Every path that acts returns
     * without rescheduling, and all others repost itself one second later.
     */
    private final Runnable bufferingListener = new Runnable() {
        @Override
        public void run() {
            // removeBufferingListener sets this flag, so a run already queued or executing ends
            // the chain here.
            if (isKillListener) {
                return;
            }

            if (!isPaused) {
                // During an error or internet loss the stall counters are reset, so no restart can
                // be triggered while either condition holds.
                if (isError || internetLost) {
                    bufferingSecsCount = 0;
                    reInitCount = 0;

                    // Only errors with the connection still up count, and only for a live show.
                    // For on-demand shows the error counter neither grows nor resets here.
                    if (isError && !internetLost) {
                        final boolean isLivePlayed = PlaybackDataStore.getInstance().isPlayedShowLive();
                        if (isLivePlayed) {
                            errorBufferingSecCount++;
                            // For example, a live stream that has failed for 60 straight ticks,
                            // about one minute, stops the service while keeping the show and
                            // releasing audio focus.
                            if (errorBufferingSecCount >= MIN_BUFFERING_TIME) {
                                Log.d(TAG, "No need re-init player any more. Stop it and release");
                                StopParams stopParams = new StopParams();
                                stopParams.setClearShow(false);
                                stopParams.setReleaseFocus(true);
                                PlaybackServiceHelper.stop(_context, stopParams);

                                // Cleared so that a later error episode starts counting from zero.
                                errorBufferingSecCount = 0;

                                String errorMessage = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                                try {
                                    Toast.makeText(SollavoApplication.getAppContext(),
                                            errorMessage, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Returning skips the repost at the end, so the watchdog stops for
                                // good after this stop.
                                return;
                            }
                        } else {
                            Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                        }
                    }
                } else {
                    // A healthy tick breaks any run of error ticks.
                    errorBufferingSecCount = 0;

                    // Only ExoPlayer's own buffering state counts. READY, IDLE or ENDED, or a null
                    // player, zero both counters.
                    if (_player != null && _player.getPlaybackState() == Player.STATE_BUFFERING) {
                        bufferingSecsCount++;
                    } else {
                        bufferingSecsCount = 0;
                        errorBufferingSecCount = 0;
                    }


                    // Example: the 60th consecutive buffering tick, with no restart yet, restarts
                    // the player. The next 60 buffering ticks either stop a live show or just log
                    // for an on-demand one.
                    if (bufferingSecsCount >= MIN_BUFFERING_TIME) {
                        if (reInitCount < 1) {
                            Log.d(TAG, "Player in buffering already "
                                    + MIN_BUFFERING_TIME
                                    + " seconds. Start re-init player.");
                            // restartPlayer ends with prepareAsync, which zeroes reInitCount and
                            // posts a fresh watchdog. The increment therefore has to follow this
                            // call to survive, and the return below must skip reposting so that
                            // two chains don't run.
                            restartPlayer();

                            reInitCount++;
                            bufferingSecsCount = 0;
                            return;
                        } else {
                            // A second full stall after one restart. For a live show playback is
                            // stopped. For on-demand, bufferingSecsCount is not reset, so every
                            // following buffering tick lands here and logs again.
                            final boolean isLivePlayed = PlaybackDataStore.getInstance().isPlayedShowLive();

                            if (isLivePlayed) {
                                Log.d(TAG, "No need re-init player any more. Stop it and release");
                                StopParams stopParams = new StopParams();
                                stopParams.setClearShow(false);
                                stopParams.setReleaseFocus(true);
                                PlaybackServiceHelper.stop(_context, stopParams);

                                // Counters are reset so the next playback starts with a fresh
                                // restart allowance.
                                reInitCount = 0;
                                bufferingSecsCount = 0;

                                String errorMessage = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                                Toast.makeText(SollavoApplication.getAppContext(),
                                        errorMessage, Toast.LENGTH_LONG).show();
                                // Returning ends the watchdog after the stop, as in the error
                                // branch.
                                return;
                            } else {
                                Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                            }
                        }
                    }
                }
            }

            // The only repost. It is reached when no stop or restart happened on this tick,
            // including while paused.
            handler.postDelayed(this, TIME_INTERVAL);
        }
    };

    public ExoPlayerWrapper(Context context, AudioMonsterSDKHelper audioMonsterHelper) {
        // The base class keeps the context as _context, which later calls fall back from to the
        // application context when it is null.
        super(context);
        this.playerType = PlayerType.EXO_PLAYER;
        // Handler() takes the current thread's looper, so the constructor must run on a thread
        // that has one.
        this.handler = new Handler();
        this.audioMonsterHelper = audioMonsterHelper;

        // Each setting replaces the static default only when it is positive. Zero or negative
        // values, missing settings or missing client features leave the current values as they
        // are.
        final ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
        if (model != null) {
            final ClientFeaturesModel.ExoplayerSettings exoplayerSettings = model.getExoplayerSettings();
            if (exoplayerSettings != null) {
                if (exoplayerSettings.getExoMinBufferMs() > 0) {
                    MIN_BUFFER_MS = exoplayerSettings.getExoMinBufferMs();
                }

                if (exoplayerSettings.getExoMaxBufferMs() > 0) {
                    MAX_BUFFER_MS = exoplayerSettings.getExoMaxBufferMs();
                }

                if (exoplayerSettings.getExoBufferForPlaybackMs() > 0) {
                    MIN_PLAYABLE_DURATION = exoplayerSettings.getExoBufferForPlaybackMs();
                }

                if (exoplayerSettings.getExoBufferForPlaybackAfterRebufferMs() > 0) {
                    MIN_PLAYABLE_DURATION_AFTER_REBUFFER = exoplayerSettings.getExoBufferForPlaybackAfterRebufferMs();
                }

                if (exoplayerSettings.getExoIndividualAllocationSize() > 0) {
                    BUFFER_SEGMENT_SIZE = exoplayerSettings.getExoIndividualAllocationSize();
                }

                if (exoplayerSettings.getExoInitialAllocationCount() > 0) {
                    BUFFER_SEGMENT_COUNT = exoplayerSettings.getExoInitialAllocationCount();
                }
            }
        }

        // A player is built here; prepareAsync releases it before building another one.
        initExoplayer();
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // DefaultDataSource.Factory serves file, asset and content URIs itself and hands network
        // URIs to the OkHttp factory. okHttpClient and userAgent must therefore already be set
        // when this is called.
        return new DefaultDataSource.Factory(_context, buildOkHttpDataSourceFactory());
    }

    /**
     * Returns a {@link DefaultHttpDataSource.Factory}.
     */
    private DefaultHttpDataSource.Factory buildDefaultHttpDataSource() {
        final DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        factory.setUserAgent(userAgent);
        // Lets a redirect switch between http and https.
        factory.setAllowCrossProtocolRedirects(true);
        return factory;
    }

    private MediaSource buildMediaSource(Uri uri) {
        // A URI with no path segment gives an empty name instead of null, so the type lookup never
        // receives null.
        final String pathSegment = TextUtils.isEmpty(uri.getLastPathSegment()) ? "" : uri.getLastPathSegment();

        // Only the last segment's file extension is checked. For example, "live.m3u8" selects HLS,
        // while "episode.mp3" or a path with no extension takes the progressive branch.
        @C.ContentType int type = Util.inferContentType(pathSegment);

        final MediaItem mediaItem = createMediaItem(uri);

        final BaseMediaSource mediaSource;
        switch (type) {
            case C.TYPE_DASH:
                // For DASH and SmoothStreaming, media chunks come through mediaDataSourceFactory,
                // and the manifest is loaded through a fresh OkHttp-backed factory.
                mediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
                break;
            case C.TYPE_SS:
                mediaSource = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
                break;
            case C.TYPE_OTHER:
                mediaSource = new ProgressiveMediaSource.Factory(buildDataSourceFactory(false),
                        new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
                        .createMediaSource(mediaItem);
                break;
            case C.TYPE_RTSP:
                // RTSP uses its own transport, so none of the OkHttp settings apply to it.
                mediaSource = new RtspMediaSource.Factory().createMediaSource(mediaItem);
                break;
            default: {
                // The exception propagates to the caller, which is the prepare completion or
                // changePlayedUrl, and the player is left without a new source.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        // Load errors reach onLoadError.
        mediaSource.addEventListener(handler, this);
        // The source is wrapped as the only child of a concatenating source, so the player still
        // sees a one-item playlist.
        return new ConcatenatingMediaSource(mediaSource);
    }

    private OkHttpDataSource.Factory buildOkHttpDataSourceFactory() {
        // Reads okHttpClient when the factory is built, so it must come after the client is built
        // in the prepare completion.
        final OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(okHttpClient);
        factory.setUserAgent(userAgent);
        return factory;
    }

    private MediaItem createMediaItem(Uri uri) {
        final MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(uri);

        return mediaItemBuilder.build();
    }

    private SSLSocketFactory getSslFactory(TrustManagerFactory trustManagerFactory) throws Exception {
        // Builds a TLS context from the given factory's trust managers, using the default key
        // managers and random source.
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        return context.getSocketFactory();
    }


    private void initAudioSdkIfNeeded() {
        // Called before every data point sent to the audio SDK, so that SDK is initialized on
        // first use with the application context.
        AudioMonsterSDKHelper.Companion.checkAMSDKAndInitIfNeeded(SollavoApplication.getAppContext());
    }

    private void initExoplayer() {
        // Falls back to the application context when the base class holds no context.
        final Context context = _context != null ? _context : SollavoApplication.getAppContext();
        final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        final AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(_context, videoTrackSelectionFactory);
        // Hands this wrapper to the track selector as its invalidation listener, which only logs
        // in onTrackSelectionsInvalidated.
        trackSelector.init(this, bandwidthMeter);

        // Zero-initialised allocations of BUFFER_SEGMENT_SIZE bytes each, 64 KiB by default;
        // BUFFER_SEGMENT_COUNT of them are made up front.
        DefaultAllocator allocator = new DefaultAllocator(true, BUFFER_SEGMENT_SIZE, BUFFER_SEGMENT_COUNT);

        // The static buffer fields are read here, at build time. A constructor override therefore
        // affects the player being built and every later one.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(MIN_BUFFER_MS,
                        MAX_BUFFER_MS,
                        MIN_PLAYABLE_DURATION,
                        MIN_PLAYABLE_DURATION_AFTER_REBUFFER)
                .build();

        // The buffer settings are reported to the server each time a player is built, including on
        // every restart.
        ServerLogHelper.getInstance(context).sendExoplayerLog(MIN_BUFFER_MS,
                MAX_BUFFER_MS,
                MIN_PLAYABLE_DURATION,
                MIN_PLAYABLE_DURATION_AFTER_REBUFFER);

        // Audio is declared as music for media playback. The false flag below keeps ExoPlayer from
        // handling audio focus itself.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();

        _player = new ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .setAudioAttributes(audioAttributes, false)
                .setUseLazyPreparation(false)
                .build();

        // This subscription delivers the Player.Listener callbacks. release removes it before
        // releasing the player.
        _player.addListener(this);

        // The audio helper is given each newly built player, including those built by restarts.
        audioMonsterHelper.putActivePlayer(_player);
    }

    private boolean isAudioSDKAvailable() {
        final ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        // False when no client features have been loaded yet.
        return featuresModel != null && featuresModel.isAudioSDKAvailable();
    }

    /**
     * Runs the completion once the OkHttp builder is final. With the trusted-connection flag, a
     * background thread handshakes with the stream host, installs the socket factory on the
     * builder and then posts the completion to the main thread. Without the flag, the completion
     * runs at once on the caller's thread.
     */
    private void openTrustedConnectionIfNeeded(OkHttpClient.Builder builder, CompletionInterface completion) {
        final ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        if (featuresModel != null
                && featuresModel.getOpenTrustedSSLConnection()) {
            Logger.logD("Try to open trusted SSL connection");

            new Thread(() -> {
                try {
                    final Uri uri = Uri.parse(_streamUrl);
                    // The port comes only from the scheme prefix: 443 when the URL starts with
                    // https in any case, otherwise 80.
                    final int port = _streamUrl.toLowerCase(Locale.ROOT).startsWith("https")
                            ? 443 : 80;

                    final String defAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    final TrustManagerFactory trustManagerFactory
                            = TrustManagerFactory.getInstance(defAlgorithm);

                    // A null KeyStore makes the factory use the platform's default trust store.
                    trustManagerFactory.init((KeyStore) null);
                    final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                    final SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, trustManagers, null);

                    final SSLSocketFactory sslSocketFactory = context.getSocketFactory();
                    // try-with-resources closes the socket after the handshake. A failed handshake
                    // is only logged, and the factory is installed below anyway.
                    try (SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(uri.getHost(), port)) {
                        socket.startHandshake();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Logger.logD("Trusted SSL connection opened. Update OKHttp with it");

                    // The builder is changed on this thread before the completion is posted, so
                    // the client built in the completion includes this socket factory. A trust
                    // manager that is not X509 throws, and the outer catch only logs it.
                    builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The completion is posted even after an exception, so preparation always goes on.
                // It is tagged with itself as the token, and an uptime of now makes it run as soon
                // as the main looper reaches it.
                mainHandler.postAtTime(completion::onComplete, completion, SystemClock.uptimeMillis());
            }).start();
        } else {
            Logger.logD("No need to open trusted SSL connection. DO nothing");
            // This path runs the completion synchronously, inside prepareAsync.
            completion.onComplete();
        }
    }

    @Override
    public void bufferingOnLooseConnection() {
        // Sets the inherited internetGone flag, which makes onPlayerError ignore errors until
        // connectionBack clears it. The state moves to PREPARING unless it is already PREPARING or
        // ERROR.
        Logger.logD("ERROR: Exoplayer. Internet connection gone. Player state: " + getState());
        if (!EnumSet.of(State.PREPARING, State.ERROR).contains(getState())) {
            internetGone = true;
            setState(State.PREPARING);
        }
    }

    @Override
    public void changePlayedUrl(String url) {
        // Replays the URL from the start.
        changePlayedUrl(url, 0);
    }

    @Override
    public void connectionBack() {
        internetGone = false;
    }

    @Override
    public void forcedStop() {
        // Unlike stop, this applies in any state and does not rewind to 0.
        if (_player != null) {
            _player.stop();
        }
        setState(State.STOPPED, TAG + ". Forced stop player.");
    }

    @Override
    public int getBufferedPosition() {
        // Needs a live player, since _player is null after release. The millisecond position is
        // truncated to int.
        return (int) _player.getBufferedPosition();
    }

    public PlaybackParameters getCurrentPlaybackParameters() {
        // Needs a live player, like getBufferedPosition.
        return _player.getPlaybackParameters();
    }

    /**
     * Returns -1 before prepare or after an error, and when the duration is unknown (ExoPlayer's
     * C.TIME_UNSET, as for a live stream).
     */
    @Override
    public int getDuration() {
        int duration;
        if (_player == null
                || !EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            duration = -1;
        } else {
            try {
                duration = _player.getDuration() == C.TIME_UNSET ? -1 : (int) _player.getDuration();
            } catch (Exception e) {
                // Any exception from the player query is reported as -1.
                e.printStackTrace();
                return -1;
            }
        }
        return duration;
    }

    @Override
    public int getPosition() {
        // Returns -1 with no player or outside the listed states, for example while PREPARING or
        // in ERROR.
        int pos = -1;
        if (_player != null &&
                EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int duration = getDuration();
            // A finished item reports its full duration, so a 180000 ms track reads 180000 at
            // completion. With an unknown duration of -1, the player's own position is used
            // instead.
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                pos = duration;
            } else {
                try {
                    pos = (int) _player.getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                    pos = -1;
                }
            }
        }
        return pos;
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public float getVolume() {
        // Returns the recorded value, not the player's live volume.
        return _currentVolume;
    }

    @Override
    public boolean isBuffering() {
        // Follows the wrapper state: true only while it is PREPARING, whatever ExoPlayer's own
        // state is.
        if (_player == null || _currentState != State.PREPARING) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isPlaying() {
        if (_player == null || _currentState == State.ERROR) {
            return false;
        }

        // Audible playback needs both READY and playWhenReady. Buffering with playWhenReady set
        // still returns false, which onLoadError relies on.
        if (_player.getPlaybackState() == Player.STATE_READY && _player.getPlayWhenReady()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isSeekEnabled() {
        if (_player == null) {
            return false;
        }

        // The player's seekable flag for the current item. setPosition checks it before seeking.
        return _player.isCurrentWindowSeekable();
    }

    @Override
    public void onAudioAttributesChanged(EventTime eventTime, AudioAttributes audioAttributes) {
        // From here on, overrides that only call an interface's super default add no behavior
        // beyond that default.
        AnalyticsListener.super.onAudioAttributesChanged(eventTime, audioAttributes);
    }

    @Override
    public void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {
        AnalyticsListener.super.onAudioCodecError(eventTime, audioCodecError);
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializationDurationMs) {
        AnalyticsListener.super.onAudioDecoderInitialized(eventTime, decoderName, initializationDurationMs);
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        AnalyticsListener.super.onAudioDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onAudioDecoderReleased(EventTime eventTime, String decoderName) {
        AnalyticsListener.super.onAudioDecoderReleased(eventTime, decoderName);
    }

    @Override
    public void onAudioDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
        AnalyticsListener.super.onAudioDisabled(eventTime, decoderCounters);
    }

    @Override
    public void onAudioEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
        AnalyticsListener.super.onAudioEnabled(eventTime, decoderCounters);
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        AudioRendererEventListener.super.onAudioInputFormatChanged(format);
    }

    @Override
    public void onAudioPositionAdvancing(long playoutStartSystemTimeMs) {
        AudioRendererEventListener.super.onAudioPositionAdvancing(playoutStartSystemTimeMs);
    }

    @Override
    public void onAudioPositionAdvancing(EventTime eventTime, long playoutStartSystemTimeMs) {
        AnalyticsListener.super.onAudioPositionAdvancing(eventTime, playoutStartSystemTimeMs);
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override
    public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
        AnalyticsListener.super.onAudioSessionIdChanged(eventTime, audioSessionId);
    }

    @Override
    public void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {
        AnalyticsListener.super.onAudioSinkError(eventTime, audioSinkError);
    }

    @Override
    public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        AudioRendererEventListener.super.onAudioUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        AnalyticsListener.super.onAudioUnderrun(eventTime, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override
    public void onAvailableCommandsChanged(EventTime eventTime, Player.Commands availableCommands) {
        AnalyticsListener.super.onAvailableCommandsChanged(eventTime, availableCommands);
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        AnalyticsListener.super.onBandwidthEstimate(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
    }

    /**
     * The cache callbacks only log.
     */
    @Override
    public void onCacheIgnored(int reason) {
        Logger.logD(TAG + ": Cache Ignored");
    }

    @Override
    public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
        Logger.logD(TAG + ": Cached data in Exoplayer");
    }

    @Override
    public void onCues(List<Cue> cues) {
        Player.Listener.super.onCues(cues);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        // The MediaSourceEventListener variants, those taking a window index, are delivered by the
        // media source that buildMediaSource subscribes to. Apart from onLoadError they only log.
        Log.d(TAG, "ExoPlayerWrapper:  onDownstreamFormatChanged");
    }

    @Override
    public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onDownstreamFormatChanged(eventTime, mediaLoadData);
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        AnalyticsListener.super.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs);
    }

    @Override
    public void onDrmKeysLoaded(EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysLoaded(eventTime);
    }

    @Override
    public void onDrmKeysRemoved(EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysRemoved(eventTime);
    }

    @Override
    public void onDrmKeysRestored(EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysRestored(eventTime);
    }

    @Override
    public void onDrmSessionAcquired(EventTime eventTime) {
        AnalyticsListener.super.onDrmSessionAcquired(eventTime);
    }

    @Override
    public void onDrmSessionAcquired(EventTime eventTime, int state) {
        AnalyticsListener.super.onDrmSessionAcquired(eventTime, state);
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
        AnalyticsListener.super.onDrmSessionManagerError(eventTime, error);
    }

    @Override
    public void onDrmSessionReleased(EventTime eventTime) {
        AnalyticsListener.super.onDrmSessionReleased(eventTime);
    }

    @Override
    public void onEvents(Player player, Events events) {
        AnalyticsListener.super.onEvents(player, events);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {Player.Listener.super.onEvents(player, events);}

    @Override
    public void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {
        AnalyticsListener.super.onIsLoadingChanged(eventTime, isLoading);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        // Only logs the loading flag.
        Log.d(TAG, "onLoadingChanged(). Is loading = " + isLoading);
    }

    @Override
    public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
        AnalyticsListener.super.onIsPlayingChanged(eventTime, isPlaying);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCanceled");
    }

    @Override
    public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onLoadCanceled(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCompleted");
    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Every media source load error is reported to the server along with the current wrapper
        // state.
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), error);

        // A null error is logged as "UNKNOWN".
        final String message = error != null ? error.getMessage() : "UNKNOWN";
        // Unless audio is actually playing, for example while buffering or paused, the wrapper
        // goes back to PREPARING.
        if (!isPlaying()) {
            setState(State.PREPARING, TAG + ". Load Error: " + message);
        }

        final boolean isLivePlayed = PlaybackDataStore.getInstance().isPlayedShowLive();
        // This is an assignment, so a load error on a non-live show sets isError to false. Only
        // live-show load errors feed the watchdog's error counter.
        isError = isLivePlayed;

        Logger.logE(TAG + ": ExtractorMediaSourcesEvents. onLoadError: " + message);
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        AnalyticsListener.super.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadStarted");
    }

    @Override
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onLoadStarted(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onLoadingChanged(EventTime eventTime, boolean isLoading) {
        AnalyticsListener.super.onLoadingChanged(eventTime, isLoading);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(EventTime eventTime, long maxSeekToPreviousPositionMs) {
        AnalyticsListener.super.onMaxSeekToPreviousPositionChanged(eventTime, maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onMediaItemTransition(EventTime eventTime, MediaItem mediaItem, int reason) {
        AnalyticsListener.super.onMediaItemTransition(eventTime, mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata) {
        AnalyticsListener.super.onMediaMetadataChanged(eventTime, mediaMetadata);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override
    public void onMetadata(EventTime eventTime, Metadata metadata) {
        AnalyticsListener.super.onMetadata(eventTime, metadata);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason) {
        // Kept in sync for every change, whatever the reason, so the watchdog stops counting while
        // the user pause is in effect.
        isPaused = !playWhenReady;

        if (playWhenReady) {
            // Turning play on only moves PAUSED to STARTED. From other states, the STATE_READY
            // branch of onPlaybackStateChanged sets STARTED.
            if (_currentState == State.PAUSED) {
                Logger.logD(TAG + ": playWhenReady changed to true. Previous state was PAUSED. Set player state STARTED");
                setState(State.STARTED);
            } else {
                Logger.logD(TAG + ": playWhenReady changed to true. But player not in ");
            }
        } else {
            Logger.logD(TAG + ": playWhenReady changed to false. Set player state Paused");
            // Turning play off marks the wrapper PAUSED from any state, including PREPARING.
            setState(State.PAUSED);
        }
    }

    @Override
    public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {
        AnalyticsListener.super.onPlayWhenReadyChanged(eventTime, playWhenReady, reason);
    }

    @Override
    public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {
        AnalyticsListener.super.onPlaybackParametersChanged(eventTime, playbackParameters);
    }

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
        Log.d(TAG, "onPlaybackParametersChanged" + playbackParameters);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Stores the raw ExoPlayer state for later reference.
        this.playbackState = playbackState;

        switch (playbackState) {
            case Player.STATE_IDLE:
                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_IDLE");
                break;
            // Both branches set PREPARING. They differ only in the log text and the server
            // message, which record whether internetLost was set.
            case Player.STATE_BUFFERING: {
                if (internetLost) {
                    Log.d(TAG, "onPlayerStateChanged() set state to PREPARING");
                    setState(State.PREPARING, TAG + " is loading the data");

                    ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_BUFFERING. Internet gone");
                } else {
                    Log.d(TAG, "onPlayerStateChanged(). playbackState is buffering: true");
                    setState(State.PREPARING, TAG + " is loading the data");

                    ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_BUFFERING. Internet exists");
                }
                break;
            }
            case Player.STATE_READY: {
                // The played show is refreshed on every READY, so latestShow follows the item
                // actually being played.
                latestShow = PlaybackDataStore.getInstance().getPlayedShow();
                // READY becomes STARTED when play was requested and PREPARED otherwise, as after
                // prepareAsync(false).
                if (_player.getPlayWhenReady()) {
                    setState(State.STARTED);
                    Log.d(TAG, "onPlayerStateChanged() set state to STARTED. Remove buffering listener");
                } else {
                    setState(State.PREPARED);
                    Log.d(TAG, "onPlayerStateChanged() set state to PREPARED. Remove buffering listener");
                }

                // Reaching READY clears the stall and error state.
                bufferingSecsCount = 0;
                isError = false;

                // The watchdog runs only from prepareAsync until the first READY. Buffering after
                // that is not watched until the next prepareAsync.
                removeBufferingListener();

                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_READY");
                break;
            }
            case Player.STATE_ENDED:
                // ENDED maps to PLAYBACK_COMPLETE, which makes getPosition report the full
                // duration.
                setState(State.PLAYBACK_COMPLETE, TAG + ". Playing complete for " + _streamUrl);
                Log.d(TAG, "onPlayerStateChanged() set state to STATE_ENDED(STATE_COMPLETE)");
                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_ENDED");
                break;
        }
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        AnalyticsListener.super.onPlaybackStateChanged(eventTime, state);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(EventTime eventTime, int playbackSuppressionReason) {
        AnalyticsListener.super.onPlaybackSuppressionReasonChanged(eventTime, playbackSuppressionReason);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        // Every player error is reported to the server, even those ignored below.
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), error);

        // While internetGone is set, the error is otherwise ignored: no state change, and isError
        // is left alone.
        if (!internetGone) {
            // When the service's should-stop flag is set, the service is stopped first, passing
            // whether the show is live.
            if (PlaybackService.getInstance().getShouldStopFlag()) {
                PlaybackServiceHelper.stop(_context, PlaybackDataStore.getInstance().isPlayedShowLive());
            }

            final String message = error.getMessage();
            // A message containing "429" sends the wrapper to REDIRECT instead of ERROR, after
            // refreshing latestShow.
            if (!TextUtils.isEmpty(message) && message.contains("429")) {
                latestShow = PlaybackDataStore.getInstance().getPlayedShow();
                setState(State.REDIRECT, TAG + ". Should make redirect to WEB. ERROR:" + error.getMessage());
            } else {
                try {
                    // An empty or null message falls back to a fixed text.
                    setState(State.ERROR, TAG + ". Playing error: " + (!TextUtils.isEmpty(message)
                            ? message
                            : "Player Unknown Error"));
                } catch (Exception e) {
                    // If the first setState throws, the state is set again with the error's own
                    // string form.
                    setState(State.ERROR, TAG + ". Playing error: " + error);
                }
            }

            Logger.logE("ERROR: Exoplayer got an error " + message);
            // Marks the error for the watchdog, which counts it toward a stop for a live show
            // while the watchdog is still running.
            isError = true;
        }
    }

    @Override
    public void onPlayerError(EventTime eventTime, PlaybackException error) {
        AnalyticsListener.super.onPlayerError(eventTime, error);
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    @Override
    public void onPlayerReleased(EventTime eventTime) {
        AnalyticsListener.super.onPlayerReleased(eventTime);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
        AnalyticsListener.super.onPlayerStateChanged(eventTime, playWhenReady, playbackState);
    }

    @Override
    public void onPlaylistMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata) {
        AnalyticsListener.super.onPlaylistMetadataChanged(eventTime, mediaMetadata);
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, int reason) {
        AnalyticsListener.super.onPositionDiscontinuity(eventTime, reason);
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int positionDiscontinuityReason) {
        Log.d(TAG, "ExoPlayerWrapper:  onPositionDiscontinuity");
        // Only seek discontinuities get the extra log line.
        if (positionDiscontinuityReason == Player.DISCONTINUITY_REASON_SEEK) {
            Log.d(TAG, "ExoPlayerWrapper:  onSeekProcessed");
        }
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        AnalyticsListener.super.onPositionDiscontinuity(eventTime, oldPosition, newPosition, reason);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
        AnalyticsListener.super.onRenderedFirstFrame(eventTime, output, renderTimeMs);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "ExoPlayerWrapper:  onRepeatModeChanged");
    }

    @Override
    public void onRepeatModeChanged(EventTime eventTime, int repeatMode) {
        AnalyticsListener.super.onRepeatModeChanged(eventTime, repeatMode);
    }

    @Override
    public void onSeekBackIncrementChanged(EventTime eventTime, long seekBackIncrementMs) {
        AnalyticsListener.super.onSeekBackIncrementChanged(eventTime, seekBackIncrementMs);
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(EventTime eventTime, long seekForwardIncrementMs) {
        AnalyticsListener.super.onSeekForwardIncrementChanged(eventTime, seekForwardIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
    }

    @Override
    public void onSeekStarted(EventTime eventTime) {
        AnalyticsListener.super.onSeekStarted(eventTime);
    }

    @Override
    public void onShuffleModeChanged(EventTime eventTime, boolean shuffleModeEnabled) {
        AnalyticsListener.super.onShuffleModeChanged(eventTime, shuffleModeEnabled);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d(TAG, "ExoPlayerWrapper:  onShuffleModeEnabledChanged");
    }

    @Override
    public void onSkipSilenceEnabledChanged(EventTime eventTime, boolean skipSilenceEnabled) {
        AnalyticsListener.super.onSkipSilenceEnabledChanged(eventTime, skipSilenceEnabled);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    @Override
    public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
        AnalyticsListener.super.onSurfaceSizeChanged(eventTime, width, height);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {
        AnalyticsListener.super.onTimelineChanged(eventTime, reason);
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        // Track selection invalidation only logs; nothing is reselected here.
        Log.d(TAG, "ExoPlayerWrapper:  onTrackSelectionsInvalidated()");
    }

    @Override
    public void onTracksChanged(EventTime eventTime, Tracks tracks) {
        AnalyticsListener.super.onTracksChanged(eventTime, tracks);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public void onUpstreamDiscarded(EventTime eventTime, MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onUpstreamDiscarded(eventTime, mediaLoadData);
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        // The media source's upstream-discard event only logs.
        Log.d(TAG, "ExoPlayerWrapper:  onUpstreamDiscarded");
    }

    @Override
    public void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {
        AnalyticsListener.super.onVideoCodecError(eventTime, videoCodecError);
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializationDurationMs) {
        AnalyticsListener.super.onVideoDecoderInitialized(eventTime, decoderName, initializationDurationMs);
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        AnalyticsListener.super.onVideoDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onVideoDecoderReleased(EventTime eventTime, String decoderName) {
        AnalyticsListener.super.onVideoDecoderReleased(eventTime, decoderName);
    }

    @Override
    public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
        AnalyticsListener.super.onVideoDisabled(eventTime, decoderCounters);
    }

    @Override
    public void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
        AnalyticsListener.super.onVideoEnabled(eventTime, decoderCounters);
    }

    @Override
    public void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
        AnalyticsListener.super.onVideoFrameProcessingOffset(eventTime, totalProcessingOffsetUs, frameCount);
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format) {
        AnalyticsListener.super.onVideoInputFormatChanged(eventTime, format);
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
        AnalyticsListener.super.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation);
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        AnalyticsListener.super.onVideoSizeChanged(eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
        AnalyticsListener.super.onVideoSizeChanged(eventTime, videoSize);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onVolumeChanged(EventTime eventTime, float volume) {
        AnalyticsListener.super.onVolumeChanged(eventTime, volume);
    }

    @Override
    public void onVolumeChanged(float volume) {
        Player.Listener.super.onVolumeChanged(volume);
    }

    @Override
    public void pause() {
        // Pausing is accepted only from STARTED or PAUSED. Clearing playWhenReady also reaches
        // onPlayWhenReadyChanged, which sets isPaused and PAUSED again.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.setPlayWhenReady(false);
            final String pausedLog = "playing was paused manually";
            Log.d(TAG, pausedLog);
            setState(State.PAUSED, TAG + pausedLog);
        }
    }

    @Override
    public void prepareAsync() {
        // The no-argument form starts playback as soon as the player is ready.
        prepareAsync(true);
    }

    @Override
    public void prepareAsync(boolean playWhenReady) {
        // An empty or null URL only logs: no player is built, no watchdog is posted and the state
        // is unchanged.
        if (TextUtils.isEmpty(_streamUrl)) {
            Logger.logD("ExoPlayer: stream url cannot be null");
        } else {
            bufferingSecsCount = 0;
            reInitCount = 0;
            isKillListener = false;
            // Posted before the new player exists, so the first tick comes one second after this
            // call.
            handler.postDelayed(bufferingListener, TIME_INTERVAL);

            // Must run before mainHandler is replaced, because only the old handler can remove the
            // completion it posted.
            releaseSSLCompletionIfNeeded();
            mainHandler = new Handler(Looper.getMainLooper());

            final Context context = _context != null ? _context : SollavoApplication.getAppContext();
            // An earlier player, such as the constructor's, is released before it is replaced.
            if (_player != null) _player.release();
            initExoplayer();
            // Set on the fresh player before any media source, so the READY state later maps to
            // STARTED or PREPARED to match.
            _player.setPlayWhenReady(playWhenReady);
            _currentVolume = 1.0f;
            // The user agent is built from the app context and TAG, and both data source factories
            // send it.
            userAgent = Util.getUserAgent(context, TAG);

            // retryOnConnectionFailure and redirect following, including between http and https,
            // apply to every request of this player.
            final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .eventListener(new EventListener() {
                        @Override
                        public void responseBodyEnd(@NonNull Call call, long byteCount) {
                            // Only forwards to the default, so response ends have no effect here.
                            super.responseBodyEnd(call, byteCount);
                        }
                    });

            if (SollavoDataStore.getInstance().getClientFeatures() != null
                    && SollavoDataStore.getInstance().getClientFeatures().isExcludeHttp2()) {
                builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            }

            // Runs once the optional trusted SSL handshake has finished
            completion = () -> {
                // If release ran before this completion, for example during the background
                // handshake, _player is null and nothing is prepared.
                if (_player != null) {
                    okHttpClient = builder.build();
                    mediaDataSourceFactory = buildDataSourceFactory(true);

                    // The check is a case-sensitive "http" prefix, which also matches https.
                    // Anything else is treated as a local path, so "/storage/ep.mp3" becomes a
                    // file URI.
                    final MediaSource mediaSource = buildMediaSource(_streamUrl.startsWith("http")
                            ? Uri.parse(_streamUrl)
                            : Uri.fromFile(new File(_streamUrl)));

                    // startPosition is the inherited field, set by changePlayedUrl and zeroed by
                    // release. A value of 0 or less starts at the default position.
                    if (startPosition > 0) {
                        Logger.logD("Start playback at position:" + startPosition);
                        _player.setMediaSource(mediaSource, startPosition);
                    } else {
                        Logger.logD("Start position is 0. Start playback");
                        _player.setMediaSource(mediaSource, true);
                    }

                    // Preparing starts loading at once, because lazy preparation is off.
                    _player.prepare();

                    if (playWhenReady) {
                        // With playWhenReady false, the state stays unchanged until ExoPlayer
                        // reports buffering, which also sets PREPARING.
                        setState(State.PREPARING, TAG + "prepareAsync");
                    }
                }
            };
            // This may run the completion before returning, or later on the main thread.
            openTrustedConnectionIfNeeded(builder, completion);
        }
    }

    @Override
    public void release() {
        // With no player, release only logs. Calling it twice is therefore harmless, and the
        // wrapper state is left as it was.
        if (_player != null) {
            // The listener is removed before release, so the released player delivers no further
            // callbacks to this wrapper.
            _player.removeListener(this);
            _player.release();
            Logger.logD(TAG + ": 'release' Remove buffering position listener");
            _player = null;

            trackSelector = null;
            // Zeroing the start position makes the next prepareAsync begin at the default
            // position.
            startPosition = 0;

            releaseSSLCompletionIfNeeded();
            removeBufferingListener();
        }
        Logger.logD("release()");
    }

    private void removeBufferingListener() {
        if (handler != null && bufferingListener != null) {
            // The flag is set before the callbacks are removed, so a run that is already executing
            // or queued ends without reposting.
            isKillListener = true;
            try {
                handler.removeCallbacks(bufferingListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseSSLCompletionIfNeeded() {
        // Uses the current mainHandler, so only a completion posted through it can be cancelled
        // here.
        if (completion != null && mainHandler != null) {
            // The completion was posted with itself as the token.
            mainHandler.removeCallbacksAndMessages(completion);
        }
    }

    /**
     * The order matters. stop needs a live player for its state checks, and release comes before
     * prepareAsync.
     */
    private void restartPlayer() {
        Log.d(TAG, "1) Stop current playing");
        stop();

        Log.d(TAG, "2) Release current player");
        release();

        Log.d(TAG, "3) Re-init player");
        // prepareAsync reuses _streamUrl, which release leaves untouched, while release has
        // already zeroed startPosition. The restarted stream therefore begins at the default
        // position.
        prepareAsync();
    }

    @Override
    public void reset() {
        // Any state other than IDLE releases the player and returns to IDLE. That is the only
        // state in which setDataSource accepts a new URL.
        if (!_currentState.equals(State.IDLE)) {
            final String resetPlayerLog = "reset the player";
            Log.d(TAG, "reset() the player");
            release();
            setState(State.IDLE, resetPlayerLog);
        }
    }

    /**
     * Seconds may be negative. A target below 0 seeks to 0 and returns 0. timeDiff truncates to
     * whole seconds, so a 0.5 s skip is logged as 0.
     */
    @Override
    public int rewinds(float seconds) {
        long currentTime = _player.getCurrentPosition();
        // Example: at 30000 ms, -10 s targets 20000. At 5000 ms, -10 s is clamped to 0, so
        // timeDiff becomes -5. This needs a live player.
        long newTime = Math.max(0, (long) (currentTime + seconds * 1000));
        if (newTime >= 0) {
            _player.seekTo(newTime);

            if (isAudioSDKAvailable()) {
                initAudioSdkIfNeeded();

                // A skip of exactly 0 seconds is recorded as backward.
                long timeDiff = TimeUnit.MILLISECONDS.toSeconds(newTime - currentTime);
                if (seconds > 0) {
                    AudioMonster.getInstance().addData("PLAYER_FORWARD", timeDiff + " seconds");
                } else {
                    AudioMonster.getInstance().addData("PLAYER_BACKWARD", timeDiff + " seconds");
                }
            }
        }
        return (int) newTime;
    }

    @Override
    public void seekTo(int msec) {
        // Unlike setPosition, this allows no STOPPED state and does not check seekability.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(msec);
        }
    }

    @Override
    public void setDataSource(String streamUrl) {
        // Accepted only in IDLE. In any other state the URL is ignored and a log line is written.
        if (_currentState == State.IDLE) {
            this._streamUrl = streamUrl;
            latestShow = PlaybackDataStore.getInstance().getPlayedShow();
        } else {
            Logger.logD("ExoPlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public void setInternetLost(boolean internetLost) {
        // Read by the watchdog, which stops counting stalls while it is set, and by
        // onPlaybackStateChanged for its log text.
        this.internetLost = internetLost;
    }

    @Override
    public void setPlayingSpeed(float newSpeed, float pitch) {
        final PlaybackParameters playbackParameters = new PlaybackParameters(newSpeed, pitch);

        // The speed is sent to the audio SDK even when no player exists.
        if (isAudioSDKAvailable()) {
            initAudioSdkIfNeeded();
            AudioMonster.getInstance().addData("PLAYER_SPEED", "x" + newSpeed);
        }

        if (_player != null) {
            try {
                _player.setPlaybackParameters(playbackParameters);
            } catch (NullPointerException nullPointerException) {
                Log.e(TAG, "Cannot set the new parameters to the player instance", nullPointerException);
            }
        }
    }

    @Override
    public void setPosition(int position) {
        Logger.logV("MPS setPosition position: " + position + " player=" + _player + " _currentState=" + _currentState);
        // Allows STOPPED, unlike seekTo, and skips the seek on an unseekable item. Any exception
        // is only logged.
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                if (isSeekEnabled()) {
                    _player.seekTo(position);
                }
            } catch (Exception e) {
                Logger.logV("MPS seekTo exception: " + e);
            }
        }
    }

    @Override
    public void setVolume(float mediaPlayerVolume, boolean adPlayerVolume) {
        Logger.logD("ExoPlayerWrapper setVolume volume=" + mediaPlayerVolume);
        if (_player != null) {
            // Applied to the player when one exists. The value is recorded either way.
            _player.setVolume(mediaPlayerVolume);
        }
        _currentVolume = mediaPlayerVolume;
    }


    @Override
    public void start() {
        Logger.logD("ERROR: start() with State = " + _currentState);
        // STOPPED and PREPARING are excluded. After stop the ExoPlayer is idle and needs preparing
        // again, which prepareAsync does.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.setPlayWhenReady(true);
            setState(State.STARTED);
        }
    }

    @Override
    public void stop() {
        Logger.logD("ERROR: stop() with State = " + _currentState);
        // PREPARING is accepted, so a stalled load can be stopped. The watchdog's restart relies
        // on this.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            if (_player != null) {
                _player.stop();
                // Rewinding after stopping makes any later preparation of the same item start from
                // 0.
                _player.seekTo(0);
            }
            // The string is built before setState runs, so the log shows the state being left.
            setState(State.STOPPED, TAG + ". Was stopped with state" + _currentState);
        }
    }

    /**
     * startPosition here shadows the field. Passing null throws on unboxing. With no player, this
     * falls back to a full prepareAsync, which reads the field, so the field is set first.
     */
    @Override
    public void changePlayedUrl(String streamUrl, Integer startPosition) {
        this._streamUrl = streamUrl;

        // An empty URL takes the else branch even with a player, and prepareAsync then only logs.
        if (_player != null && !TextUtils.isEmpty(streamUrl)) {
            // Parsed directly as a URI, without the local-file branch of prepareAsync. It reuses
            // the OkHttp client and chunk factory from the last prepare.
            final MediaSource mediaSource = buildMediaSource(Uri.parse(_streamUrl));
            _player.stop();

            if (startPosition > 0) {
                _player.setMediaSource(mediaSource, startPosition);
            } else {
                _player.setMediaSource(mediaSource, true);
            }

            _player.prepare();
            // Always resumes playback. No new watchdog is posted here, unlike prepareAsync.
            _player.setPlayWhenReady(true);

            final String log = ". Changed ondemand show and as a result, changed played URL.";
            Log.d(TAG, log);
            setState(State.PREPARING, TAG + log);
        } else {
            // The field must be set before prepareAsync, whose completion reads it. A value of 0
            // starts at the default position.
            this.startPosition = startPosition;
            prepareAsync();
        }
    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
    }

    @Override
    public void onAudioCodecError(Exception error) {
        AudioRendererEventListener.super.onAudioCodecError(error);
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        // This renderer callback only logs; the player's audio format is not tracked.
        Log.d(TAG, "Exoplayer V2. onAudioDecoderInitialized");
    }

    @Override
    public void onAudioDecoderReleased(String decoderName) {
        AudioRendererEventListener.super.onAudioDecoderReleased(decoderName);
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        // The audio enable and disable callbacks only log.
        Log.d(TAG, "Exoplayer V2. onAudioDisabled");
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioEnabled");
    }

    @Override
    public void onAudioInputFormatChanged(@NonNull Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
        AudioRendererEventListener.super.onAudioInputFormatChanged(format, decoderReuseEvaluation);
    }

    @Override
    public void onAudioInputFormatChanged(@NonNull EventTime eventTime, @NonNull Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
        AnalyticsListener.super.onAudioInputFormatChanged(eventTime, format, decoderReuseEvaluation);
    }

    @Override
    public void onAudioInputFormatChanged(@NonNull EventTime eventTime, @NonNull Format format) {
        AnalyticsListener.super.onAudioInputFormatChanged(eventTime, format);
    }

    @Override
    public void onAudioSinkError(Exception error) {
        AudioRendererEventListener.super.onAudioSinkError(error);
    }
}

/*
 * Plays audio and video through a media3 player and mirrors its state to a web view by sending
 * JavaScript calls through the UI messenger, while also reporting progress to a report manager and
 * a playback callback. Either play method calls initPlayer, which builds the player, the track
 * selector and the player handler the first time, and then adds media sources; play(item) releases
 * any existing player first so it always builds a new one. Most commands go through runOrPost onto
 * the player's application looper and do nothing until a handler exists. The inner PlayerListener
 * turns player events into web view messages and reports, and it runs retries when playback fails.
 * When save-stream is on, audio loaded through the cache is joined into one file and handed to
 * streamRecord.
 */
package com.zendenex.app.media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.SimpleExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionArray;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.zendenex.app.AndroidAppHost;
import com.zendenex.app.MainApp;
import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.media.Display.Display;
import com.zendenex.app.media.Display.DisplayHelper;
import com.zendenex.app.media.exoplayer.ExoEventLogger;
import com.zendenex.app.media.exoplayer.ExtendedRenderersFactory;
import com.zendenex.app.media.exoplayer.SampleTimeMediaSource;
import com.zendenex.app.model.dlna.SubtitleDeliveryMethod;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.dto.MediaSourceInfo;
import com.zendenex.app.model.entities.MediaStream;
import com.zendenex.app.model.entities.MediaStreamType;
import com.zendenex.app.model.extensions.StringHelper;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.media.SubtitleStyles;
import com.zendenex.app.model.serialization.IJsonSerializer;
import com.zendenex.app.model.session.ProgressEvent;
import com.zendenex.app.sync.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;

/**
 * Lint checks for opt-in APIs and wrong constants are suppressed for the whole class, because it
 * calls experimental media3 methods and passes plain ints as message types and flags.
 */
@SuppressLint({"UnsafeOptInUsageError", "WrongConstant"})
public class LocalPlaybackExoPlayer implements Playback {

    // Maps subtitle codec names reported by the server to media3 MIME types.
    // getExternalSubtitleMediaSources reads it only when MimeTypes.getMediaMimeType has no answer
    // for the codec.
    private static final Map<String, String> Codec_Map = new HashMap<>();
    // Last resort in the MIME type chain for external subtitles, used when the codec map and the
    // guess from the file name both return null.
    private static String MIME_TYPE_FALLBACK = MimeTypes.APPLICATION_SUBRIP;

    static {
        // Registering the codec prefixes with MimeTypes lets getMediaMimeType resolve codec
        // strings such as "srt", "ass" and "smi" and classify them as text tracks. This runs once,
        // when the class loads, so it happens before any media source is built.
        MimeTypes.registerCustomMimeType(MimeTypes.APPLICATION_SUBRIP, "srt", C.TRACK_TYPE_TEXT);
        MimeTypes.registerCustomMimeType(MimeTypes.TEXT_SSA, "ass", C.TRACK_TYPE_TEXT);
        MimeTypes.registerCustomMimeType("application/smil", "smi", C.TRACK_TYPE_TEXT);

        Codec_Map.put("subrip", MimeTypes.APPLICATION_SUBRIP);
        Codec_Map.put("srt", MimeTypes.APPLICATION_SUBRIP);
        Codec_Map.put("ssa", MimeTypes.TEXT_SSA);
        Codec_Map.put("ass", MimeTypes.TEXT_SSA);
    }


    private final Context context;
    private final ILogger logger;
    private final MediaService.UIMessenger messenger;
    private final PlayerListener mListener;
    private final TextOutputListener textOutputListener;
    private ArrayList<String> preferredSoftwareRendererTypes;
    // Passed to every HLS and progressive factory, so subtitles inside the container are parsed
    // while samples are extracted rather than by the text renderer.
    private final boolean parseSubtitlesDuringExtraction = true;
    private final WakeWifiLockManager wakeWifiLockManager;
    private final AudioCacheKeyFactory audioCacheKeyFactory;
    private final StreamRecord streamRecord;
    private final Cache cache;
    private final IJsonSerializer jsonSerializer;
    private final DataSource.Factory upstreamFactory;
    private final CacheDataSource.Factory cacheSourceFactory;
    // Set off for play(item) and set to the fullscreen flag for play(list), so theme-song style
    // playback is not reported.
    private final PlaybackProgressReportManager reportManager;
    // Null until initPlayer builds it and again after a release. Most uses check for null on the
    // player thread because a destroy may already be queued ahead of them.
    private SimpleExoPlayer player;
    // Playlist index (in play order, which is shuffled when shuffle is on) of the item that
    // progress is reported for. onPlaylistPosChanged moves it and onPlaylistChanged keeps it in
    // step with edits.
    private int currentIndex;
    // Last position recorded by onTimeUpdate. It is only updated while currentIndex still matches
    // the player's current playlist index, so it always belongs to the item being reported.
    private long currentPosMs;
    // Set by onPlaybackStart and cleared on end or shutdown. playPause, pause and unPause ignore
    // requests while it is false.
    private boolean playbackStarted;
    private Handler playerHandler;
    // Offset that the merged external subtitle source reports through its media start time.
    // incrementSubtitleOffset adds to it.
    private long currentSubtitleOffsetUs;
    // External subtitle sources of the current item, kept so offset messages and format checks can
    // reach them. initPlayer clears the list and play(item) fills it again.
    private ArrayList<SampleTimeMediaSource> externalSources;
    // Holds a PlaybackStateCompat constant. 0 is STATE_NONE, so a fresh instance makes an IDLE
    // event count as nothing having played yet.
    private int mLastState = 0;
    // While true, an IDLE state caused by a deliberate stop or a re-prepare is not treated as the
    // end of playback. It is cleared by any state other than buffering.
    private boolean isRetryingOnError;

    @Nullable
    private Playback.Callback mCallback;
    // When false, RespondToWebView drops every message, onShutdown also pushes STATE_NONE to the
    // callback, and a failure after retries destroys the player.
    private boolean shouldReportEventsToUI = true;
    private MediaMetadataCompat mCurrentItem;
    private BaseItemDto currentLibraryItem;
    private MediaSourceInfo currentMediaSource;
    // True when play(list) ran with fullscreen off. Such playback is destroyed when the app pauses
    // and does not call onCompletion when it ends.
    private boolean isSecondaryPlayback = false;

    // Applies the stream choices read from the extras once the video first starts; onPlaybackStart
    // calls this only when a video track is loaded. The audio choice is skipped for transcoded
    // video. The subtitle choice is applied from -1 upward, because -1 means disable. Both are
    // then set back to values that pass neither check, so a later start does not apply them again.
    private void setInitialVideoState() {
        logger.Info("LocalPlaybackExoPlayer.setInitialState");
        if (initialAudioStreamIndex >= 0 && !isTranscodedVideo) {
            setAudioStreamIndex(initialAudioStreamIndex);
        }
        if (initialSubtitleStreamIndex >= -1) {
            setSubtitleStreamIndex(initialSubtitleStreamIndex);
        }

        initialAudioStreamIndex = -1;
        initialSubtitleStreamIndex = -2;
    }
    // Server index of the audio stream to pick at start. The extras default is -2, and both that
    // and the reset value of -1 mean no choice.
    private int initialAudioStreamIndex;
    // Pushes the new caption style, text size and bottom position to every text renderer as
    // message 9997, then restyles the on-screen subtitle view.
    private final BroadcastReceiver subtitleSettingsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"com.zendenex.app.ACTION_SUBTITLE_PREFERENCES_CHANGED".equals(intent.getAction())) {
                return;
            }

            // A broadcast can arrive after release, when no renderers exist to message.
            if (player == null) {
                return;
            }

            CaptionStyleCompat captionStyle = getUserCaptionStyle(context);

            for (int i = 0; i < player.getRendererCount(); i++) {
                if (player.getRendererType(i) != C.TRACK_TYPE_TEXT) {
                    continue;
                }

                Renderer renderer = player.getRenderer(i);
                player.createMessage(renderer)
                        .setType(9997)
                        .setPayload(new Object[] {captionStyle, getUserSubtitleTextSize(context), new AppSettings(context).getSubtitleStyles().getPositionBottom()})
                        .send();
            }

            // The text renderers get the style through the messages above, and this restyles the
            // SubtitleView that shows cues from TextOutputListener, so both paths follow the new
            // settings.
            setSubtitleStyles();
        }
    };

    // Builds the long-lived helpers and the data source chain. The player itself is created later,
    // in initPlayer. The context's application context must be a MainApp, because the cache and
    // the HTTP client come from it.
    public LocalPlaybackExoPlayer(
            Context context,
            ILogger logger,
            MediaService.UIMessenger messenger) {
        this.context = context;
        this.logger = logger;
        this.messenger = messenger;
        mListener = new PlayerListener();
        textOutputListener = new TextOutputListener();
        externalSources = new ArrayList<>();

        wakeWifiLockManager = new WakeWifiLockManager(context, logger);

        audioCacheKeyFactory = new AudioCacheKeyFactory();

        streamRecord = new StreamRecord(context, logger);

        MainApp mainApp = (MainApp) context.getApplicationContext();
        cache = mainApp.getExoDownloadHelper().getDownloadCache();

        jsonSerializer = new GsonJsonSerializer();

        OkHttpClient client = mainApp.getOkHttpClient();
        // Network requests go through the app's shared OkHttp client. Wrapping it in
        // DefaultDataSource also lets file, content and asset URIs load, with other schemes passed
        // to OkHttp.
        DataSource.Factory upstreamFactory = new OkHttpDataSource.Factory(client)
                .setUserAgent(Util.getUserAgent(context, "Emby"));

        this.upstreamFactory = new DefaultDataSource.Factory(context, upstreamFactory);

        // Used only for queued audio when save-stream is on. Reads come from cached span files,
        // writes go to the cache in fragments, and on a cache error the request falls back to
        // upstream. Keys come from audioCacheKeyFactory, so onLoadCompleted can find the same
        // spans by building the same key.
        this.cacheSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(this.upstreamFactory)
                .setCacheReadDataSourceFactory(new FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(new CacheDataSink.Factory()
                        .setCache(cache)
                        .setFragmentSize(5242880L))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setCacheKeyFactory(audioCacheKeyFactory);

        reportManager = new PlaybackProgressReportManager(context);
    }

    // Turns the player's repeat mode into the number the report manager takes: all gives 2, one
    // gives 1, and off or anything else gives 0.
    private int getRepeatMode(int repeatMode) {
        switch (repeatMode) {
            case Player.REPEAT_MODE_ALL:
                return 2;
            case Player.REPEAT_MODE_ONE:
                return 1;
        }
        return 0;
    }

    // Synchronized, so two play calls cannot build two players at once. The player, its handler
    // and its listeners are created only when none exists. The per-session reset and the receiver
    // registration at the end run on every call, whether the player is new or reused.
    private synchronized void initPlayer(Bundle extra, MediaMetadataCompat metadata) {

        // The "mediaType" extra decides video or audio, ignoring case. That choice sets the web
        // view object name, the audio content type and whether effect control is requested.
        boolean isVideo = StringHelper.EqualsIgnoreCase(extra.getString("mediaType"), "Video");

        mListener.setIsVideoPlayback(isVideo);

        if (isVideo) {
            // sendBroadcastSync runs the receivers before it returns, so whatever they set up for
            // the video exists before setSubtitleStyles looks for the subtitle view.
            sendVideoOnBroadcast(extra);
            setSubtitleStyles();
        }
        mListener.notifyVolumeChangeToWebView();

        resetPreferredExtensionRendererTypes();

        String sourceJson = extra.getString("mediaSource");
        String libraryItemJson = extra.getString("item");

        // The media source and library item arrive as JSON strings in the extras. Stream indexes,
        // subtitle delivery methods and save-stream checks all read currentMediaSource later.
        currentMediaSource = jsonSerializer.DeserializeFromString(sourceJson, MediaSourceInfo.class);
        currentLibraryItem = jsonSerializer.DeserializeFromString(libraryItemJson, BaseItemDto.class);

        isTranscodedVideo = extra.getBoolean("isTranscoding");
        // -2 is the default for both extras. setInitialVideoState applies audio only at 0 or more
        // and subtitles only at -1 or more, so a missing extra changes nothing.
        initialAudioStreamIndex = extra.getInt("audioStreamIndex", -2);
        initialSubtitleStreamIndex = extra.getInt("subtitleStreamIndex", -2);

        if (player == null) {

            // Minimum and maximum buffer are both 50000 ms, so the player keeps loading until 50 s
            // are buffered. The playback start thresholds stay at the library defaults.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(50000, 50000,
                            DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                            DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                    .build();

            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            // This extractor flag is set only for audio with save-stream on. The disk-space check
            // is skipped here, unlike in the other save-stream checks.
            if (!isVideo && getSaveStreamEnabled(metadata, false)) {
                logger.Info("Save Stream enabled.");
                extractorsFactory.setMp4ExtractorFlags(128);
            }

            extractorsFactory.setTsExtractorTimestampSearchBytes(902400);

            AudioCapabilities audioCapabilities = AudioCapabilities.getCapabilities(context);
            logger.Info("AudioCapabilities: %s", audioCapabilities.toString());

            extractorsFactory.experimentalSetTextTrackTranscodingEnabled(false);

            boolean forceStereo = AndroidAppHost.isArc();

            if (currentMediaSource != null) {
                for (MediaStream stream : currentMediaSource.getMediaStreams()) {
                    if (MediaStreamType.Audio.equals(stream.getType())) {
                        if (stream.getCodec() != null && stream.getCodec().toLowerCase().contains("flac")) {
                            break;
                        }

                    }
                }

                // For video, each subtitle stream delivered as VideoSideData adds one CEA-608
                // format to the TS extractor, so those captions are exposed as text tracks. For
                // example, two such streams give a list of two identical CEA-608 formats.
                if (isVideo) {
                    ArrayList<Format> formatList = new ArrayList<>();

                    for (MediaStream stream : currentMediaSource.getMediaStreams()) {
                        if (MediaStreamType.Subtitle.equals(stream.getType())) {
                            if (stream.getDeliveryMethod() == SubtitleDeliveryMethod.VideoSideData) {
                                formatList.add(new Format.Builder()
                                        .setSampleMimeType(MimeTypes.APPLICATION_CEA608)
                                        .build());
                            }
                        }
                    }

                    extractorsFactory.setTsSubtitleFormats(formatList);
                }
            }
            // Kept in a field so that play(item) can build progressive sources with the same
            // flags.
            this.extractorsFactory = extractorsFactory;

            // A new selector comes with each new player. Every override and disabled renderer set
            // by the stream index methods lives in its parameters.
            trackSelector = new DefaultTrackSelector(context);

            logger.Info("ExoPlayer forceStereo: %s", forceStereo ? "true" : "false");
            // Subtitle font path in app files, passed to the renderers factory.
            // getUserCaptionStyle loads a typeface with the same file name from the assets.
            String fontPath = new File(context.getFilesDir(), VideoManager.SubtitleFontFileName).getPath();

            // Prefer extension renderers for rotated videos on Amazon devices
            int extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
            if (currentMediaSource != null && currentMediaSource.getVideoStream() != null
                    && currentMediaSource.getVideoStream().getRotation() != null
                    && currentMediaSource.getVideoStream().getRotation().intValue() != 0
                    && AndroidAppHost.isAmazonDevice()) {
                extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
            }

                // Decoder fallback is on, and the mime types in preferredSoftwareRendererTypes
                // prefer the extension renderers.
                DefaultRenderersFactory renderersFactory = new ExtendedRenderersFactory(context)
                        .setPreferredExtensionRendererMimeTypes(preferredSoftwareRendererTypes)
                        .setDefaultFontFilePath(fontPath)
                        .setExtensionRendererMode(extensionRendererMode)
                        .setEnableDecoderFallback(true)
                        .setEnableAudioFloatOutput(true)
                        .setEnableAudioTrackPlaybackParams(true);
                // The player pauses when audio becomes noisy, and it leaves the display frame rate
                // alone. Display modes are handled through displayModeChanged.
                player = new SimpleExoPlayer.Builder(context, renderersFactory, extractorsFactory)
                        .setHandleAudioBecomingNoisy(true)
                        .setTrackSelector(trackSelector)
                        .setLoadControl(loadControl)
                        .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
                        .build();
            // runOrPost needs this handler and does nothing before it exists. Because of that, the
            // resets further down in initPlayer only take effect once a player has been built.
            playerHandler = new Handler(player.getApplicationLooper());
            // Listener setup is queued onto the player thread, and the null check covers a destroy
            // that runs before it.
            runOrPost(() -> {

                if (player == null) {
                    return;
                }

                player.addAnalyticsListener(new ExoEventLogger(trackSelector, player, logger));

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(isVideo ? C.AUDIO_CONTENT_TYPE_MOVIE : C.AUDIO_CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build();

                // Passing true hands audio focus handling to the player for these attributes.
                player.setAudioAttributes(audioAttributes, true);
                player.addListener(mListener);
                player.addListener(audioListener);
                // Send broadcast to request an audio effect controller
                if (!isVideo) {
                    // generateAudioSessionIdV21 returns AudioManager.ERROR (-1) when no session
                    // can be made, and in that case no effect control broadcast is sent.
                    int audioSessionId = C.generateAudioSessionIdV21(context);
                    if (audioSessionId != -1) {
                        audioListener.sendOpenAudioEffectControlBroadcast(audioSessionId);
                    }
                }
            });

            // Wake and network locks are held from the moment the player is built. onPlaybackStart
            // takes them again, and onPlaybackEnd or destroyPlayer releases them.
            wakeWifiLockManager.acquireWakeLock();
            wakeWifiLockManager.acquireNetworkLock();
        }

        // Per-session reset: external sources are refilled by play(item), and the retry counter,
        // retry flag and last failed renderer start over, so error recovery gets fresh attempts
        // for each new item.
        externalSources.clear();
        retryCount = 0;
        isRetryingOnError = false;
        lastFailedMediaCodecRendererName = null;

        // Speed, subtitle offset and shuffle go back to neutral for each session. The first and
        // last are queued through runOrPost.
        setPlaybackRate(1);

        // externalSources was just cleared, so this sends no sample time messages and only
        // rebuilds the selector parameters.
        setSubtitleOffset(0);

        setShuffleOn(false);

        // Removes cues left on the shared subtitle view from the previous item.
        runOrPost(() -> {
            if (VideoManager.mSubtitleView != null) {
                VideoManager.mSubtitleView.setCues(Collections.emptyList());
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zendenex.app.ACTION_SUBTITLE_PREFERENCES_CHANGED");

        LocalBroadcastManager.getInstance(context).registerReceiver(subtitleSettingsChangedReceiver, intentFilter);
    }

    // Starts a new list of MIME types to decode in software, seeded with MPEG-2 video on devices
    // that need it. onPlayerError appends to this list when a MediaCodec renderer fails.
    private void resetPreferredExtensionRendererTypes() {
        preferredSoftwareRendererTypes = new ArrayList<>();
        if (needsMpeg2Workaround()) {
            preferredSoftwareRendererTypes.add(MimeTypes.VIDEO_MPEG2);
        }
    }

    // On API 23 and later this picks a digital line output as the player's preferred audio device.
    // If there are several, the last one found wins.
    private void setOpticalAudioDevice() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo audioDevice : outputs) {
                if (audioDevice.getType() == AudioDeviceInfo.TYPE_LINE_DIGITAL) {
                    player.setPreferredAudioDevice(audioDevice);
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    public static CaptionStyleCompat getUserCaptionStyle(Context context) {
        CaptionStyleCompat captionStyle = CaptionStyleCompat.DEFAULT;
        int foregroundColor = captionStyle.foregroundColor;
        int backgroundColor = captionStyle.backgroundColor;
        int windowColor = captionStyle.windowColor;
        int edgeType = captionStyle.edgeType;
        int edgeColor = Color.BLACK;

        AppSettings prefs = new AppSettings(context);

        SubtitleStyles subtitleStyles = prefs.getSubtitleStyles();

        try {
            // Color.parseColor throws IllegalArgumentException for unknown names or formats, which
            // the catch logs.
            foregroundColor = Color.parseColor(subtitleStyles.getTextColor());
        } catch (IllegalArgumentException e) {
            Log.d("LocalPlaybackExoPlayer", "Failed to parse subtitle styles", e);
        }

        try {
            String backgroundValue = subtitleStyles.getTextBackground();

            // "transparent", ignoring case, gives color 0, a fully transparent background, and
            // opacity is not applied.
            if (backgroundValue.equalsIgnoreCase("transparent")) {
                backgroundColor = 0;
            } else {
                // A "#RRGGBB" value gets an alpha byte from the opacity setting. For example,
                // opacity 0.5 gives round(127.5) = 128 = "80", so "#000000" becomes "#80000000".
                // The clamp keeps opacities outside 0 to 1 in range, for example 1.2 gives 306,
                // which becomes 255.
                if (backgroundValue.length() == 7 && backgroundValue.startsWith("#")) {
                    float opacity = 1f;

                    if (subtitleStyles.getTextBackgroundOpacity() != null) {
                        opacity = subtitleStyles.getTextBackgroundOpacity().floatValue();
                    }

                    int alpha = Math.round(opacity * 255);
                    alpha = Math.max(Math.min(alpha, 255), 0);

                    String alphaString = String.format("%02X", alpha);

                    backgroundValue = "#" + alphaString + backgroundValue.substring(1);
                }
                // Values of any other length, such as "#AARRGGBB" or color names, go to parseColor
                // unchanged.
                backgroundColor = Color.parseColor(backgroundValue);
            }


        } catch (IllegalArgumentException e) {
            Log.d("LocalPlaybackExoPlayer", "Failed to parse subtitle styles", e);
        }

        // Drop shadow values not listed here keep the default edge type.
        switch (subtitleStyles.getDropShadow()) {
            case None:
                edgeType = CaptionStyleCompat.EDGE_TYPE_NONE;
                break;
            case Uniform:
                edgeType = CaptionStyleCompat.EDGE_TYPE_OUTLINE;
                break;
            case DropShadow:
                edgeType = CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW;
                break;
            case Raised:
                edgeType = CaptionStyleCompat.EDGE_TYPE_RAISED;
                break;
            case Depressed:
                edgeType = CaptionStyleCompat.EDGE_TYPE_DEPRESSED;
                break;
        }


        // The typeface is loaded from the app assets on each call.
        Typeface textTypeface = Typeface.createFromAsset(context.getAssets(), VideoManager.SubtitleFontFileName);

        return new CaptionStyleCompat(
                foregroundColor,
                backgroundColor,
                windowColor,
                edgeType,
                edgeColor,
                textTypeface);
    }

    // Turns the text size setting into a pixel size from 30 to 80. Normal, or any value not
    // listed, gives 50. setSubtitleStyles applies it in pixels.
    public static int getUserSubtitleTextSize(Context context) {

        AppSettings prefs = new AppSettings(context);

        SubtitleStyles subtitleStyles = prefs.getSubtitleStyles();

        int textSize;

        switch (subtitleStyles.getTextSize()) {
            case Smaller:
                textSize = 30;
                break;
            case Small:
                textSize = 40;
                break;
            case Large:
                textSize = 60;
                break;
            case Larger:
                textSize = 70;
                break;
            case ExtraLarge:
                textSize = 80;
                break;
            default:
                textSize = 50;
                break;
        }

        return textSize;
    }

    // Does nothing when no subtitle view exists. The bottom position setting is a percentage, so
    // 10 gives a padding fraction of 0.1.
    private void setSubtitleStyles() {
        SubtitleView subtitleView = VideoManager.mSubtitleView;
        if (subtitleView == null) {
            return;
        }

        CaptionStyleCompat userStyle = getUserCaptionStyle(context);
        int subtitleTextSize = getUserSubtitleTextSize(context);

        subtitleView.setStyle(userStyle);
        subtitleView.setBottomPaddingFraction(new AppSettings(context).getSubtitleStyles().getPositionBottom() / 100f);
        // getUserSubtitleTextSize only returns positive values, so a fixed size is always set
        // here.
        if (subtitleTextSize > 0) {
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
        }
    }

    // All the playback extras are forwarded so receivers see the same item, source and stream
    // choices.
    private void sendVideoOnBroadcast(Bundle extra) {
        logger.Info("LocalPlaybackExoPlayer.sendVideoOnBroadcast");
        Intent intent = new Intent("beforePlayVideo");
        intent.putExtras(extra);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(intent);
    }

    // Sent from onVideoSizeChanged with the display aspect ratio, meaning width over height after
    // pixel aspect correction.
    private void sendVideoAspectChangedBroadcast(float aspectRatio) {
        logger.Info("LocalPlaybackExoPlayer.sendVideoAspectChangedBroadcast");
        Bundle extra = new Bundle();
        extra.putFloat("aspectRatio", aspectRatio);

        Intent intent = new Intent("videoAspectChanged");
        intent.putExtras(extra);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(intent);
    }

    // After the video is torn down the surface is detached too, and the detach is queued on the
    // player thread.
    private void sendVideoDestroyBroadcast() {
        logger.Info("LocalPlaybackExoPlayer.sendVideoDestroyBroadcast");
        Intent intent = new Intent("videoDestroy");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(intent);

        detachSurface();
    }


    @Override
    public void stop(boolean destroy) {
        if (destroy) {
            destroyPlayer();
        } else {
            mListener.stopObservers();
            runOrPost(() -> {
                if (player != null) {
                    player.stop();
                    player.clearMediaItems();

                } else {
                    mListener.RespondToWebView(String.format("%s.onEvent('ended');", mListener.clientObjectName));
                }
            });
        }
    }

    @Override
    public synchronized void destroyPlayer() {
        destroyPlayer(() -> {
        });
    }

    @Override
    public synchronized void destroyPlayer(Runnable onDestroyed) {
        if (playerHandler == null) {
            onDestroyed.run();
        }
        mListener.stopObservers();
        runOrPost(() -> {
            if (player != null) {
                player.stop();
                // The listener is removed before release so the stop and clear cannot start
                // end-of-playback handling. onShutdown then sends 'shutdown' on its own.
                player.removeListener(mListener);
                player.clearMediaItems();
                player.release();
                player = null;
                mListener.onShutdown();
            } else {
                mListener.RespondToWebView(String.format("%s.onEvent('shutdown');", mListener.clientObjectName));
            }

            onDestroyed.run();
        });

        externalSources.clear();
        wakeWifiLockManager.releaseWakeLock();
        wakeWifiLockManager.releaseNetworkLock();
        sendVideoDestroyBroadcast();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(subtitleSettingsChangedReceiver);
    }

    @Override
    public void setAudioStreamIndex(int newIndex) {
        if (currentMediaSource == null) {
            return;
        }

        logger.Info("setAudioStreamIndex %s", newIndex);

        // Negative indexes mean no choice, so the current selection stays.
        if (newIndex < 0) {
            return;
        }

        int requestedTrackPositionInArray = 0;

        for (MediaStream stream : currentMediaSource.getMediaStreams()) {
            if (stream.getType() != MediaStreamType.Audio) {
                continue;
            }
            if (newIndex == stream.getIndex()) {
                break;
            }
            // If no audio stream matches, the position ends up equal to the number of audio
            // streams, which usually points past the last audio group and ends in the error below.
            requestedTrackPositionInArray++;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        TrackGroupArray trackGroups = player.getCurrentTrackGroups();
        TrackGroup newTrackGroup = null;
        int trackIndexInArray = 0;

        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup group = trackGroups.get(i);
            // Each group is classified by its first format only.
            if (MimeTypes.isAudio(group.getFormat(0).sampleMimeType)) {
                if (trackIndexInArray == requestedTrackPositionInArray) {
                    newTrackGroup = group;
                    break;
                }
                trackIndexInArray++;
            }
        }

        if (trackIndexInArray < requestedTrackPositionInArray || newTrackGroup == null) {
            logger.Error("Cannot set audio stream index because the track doesn't exist in the track list");
            return;
        }

        // Selects track 0 of the chosen group. setOverrideForType replaces any existing audio
        // override, so only one audio override is ever active.
        TrackSelectionOverride override = new TrackSelectionOverride(newTrackGroup, 0);
        DefaultTrackSelector.Parameters.Builder newParameters = trackSelector.buildUponParameters();
        newParameters.setOverrideForType(override);

        trackSelector.setParameters(newParameters);
    }

    // Server index of the subtitle stream to pick at start: -1 means disable and -2, the default,
    // means no choice.
    private int initialSubtitleStreamIndex;

    @Override
    public void setSubtitleStreamIndex(int newIndex) {
        logger.Info("setSubtitleStreamIndex %s", newIndex);

        if (newIndex == -1) {
            logger.Info("Disabling subtitles");
            setSubtitleRendererEnabled(false);
            return;
        }

        setSubtitleRendererEnabled(true);

        MediaStream subtitleStream = getSubtitleStream(newIndex);

        if (subtitleStream == null) {
            logger.Info("New subtitle stream is null. Unable to proceed.");
            return;
        }

        // Embedded and side-data subtitles: for transcoded video the first text track is always
        // used. Otherwise the server index is passed to enableSubtitleTrack, which converts it to
        // a track position.
        if (subtitleStream.getDeliveryMethod() == SubtitleDeliveryMethod.Embed
                || subtitleStream.getDeliveryMethod() == SubtitleDeliveryMethod.VideoSideData) {

            logger.Info("New subtitle stream is embedded.");

            if (isTranscodedVideo) {
                enableSubtitleTrack(currentMediaSource, 0, true);
            } else {
                enableSubtitleTrack(currentMediaSource, subtitleStream.getIndex(), false);
            }

        } else if (subtitleStream.getDeliveryMethod() == SubtitleDeliveryMethod.Hls) {

            logger.Info("New subtitle stream is embedded.");

            // HLS subtitles are counted by position among HLS text subtitle streams only. For
            // example, HLS text streams with indexes 3 and 7 and a request for 7 give position 1.
            int i = 0;

            for (MediaStream stream : currentMediaSource.getMediaStreams()) {

                if (stream.getType() != MediaStreamType.Subtitle || stream.getDeliveryMethod() != SubtitleDeliveryMethod.Hls || !stream.getIsTextSubtitleStream()) {
                    continue;
                }

                if (stream.getIndex() == subtitleStream.getIndex()) {
                    break;
                }
                i++;
            }

            enableSubtitleTrack(currentMediaSource, i, true);

        } else if (subtitleStream.getDeliveryMethod() == SubtitleDeliveryMethod.External) {

            logger.Info("New subtitle stream is external.");

            // External subtitles are found by format id. getExternalSubtitleMediaSources sets each
            // one's track id to its delivery URL, so the loop searches text renderers in order for
            // a group whose first format id contains that URL.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo == null) {
                return;
            }
            int rendererIndex = 0;
            int groupIndex = -1;
            TrackGroupArray groups = null;
            boolean trackFound = false;

            if ((rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT, rendererIndex)) != -1) {
                do {
                    groups = mappedTrackInfo.getTrackGroups(rendererIndex);
                    for (int j = 0; j < groups.length; j++) {
                        Format format = groups.get(j).getFormat(0);
                        if (subtitleStream.getDeliveryUrl() != null && format.id != null && format.id.contains(subtitleStream.getDeliveryUrl())) {
                            groupIndex = j;
                            trackFound = true;
                            break;
                        }
                    }
                    if (!trackFound) {
                        rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT, rendererIndex + 1);
                    }
                } while (rendererIndex != -1 && !trackFound);
            }

            // No text renderer holds a matching group, so the selection stays as it is.
            if (rendererIndex == -1) {
                return;
            }

            selectTrack(mappedTrackInfo, rendererIndex, groupIndex, groups, C.TRACK_TYPE_TEXT);
        }
    }

    // Convenience overload that searches from renderer 0.
    private int getRendererIndex(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, @C.TrackType int trackType) {
        return getRendererIndex(mappedTrackInfo, trackType, 0);
    }

    // Returns the first renderer at or after start that has mapped track groups and is of the
    // given type, or -1 if there is none. Renderers with no groups are skipped even when their
    // type matches.
    private int getRendererIndex(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, @C.TrackType int trackType, int start) {
        for (int i = start; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getTrackGroups(i).length != 0) {
                if (player.getRendererType(i) == trackType) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Selects track 0 of the group on one renderer and disables every other renderer of the same
    // type, so a single subtitle renderer is active. Enabling the chosen renderer here undoes an
    // earlier setSubtitleRendererEnabled(false).
    private void selectTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex, int groupIndex, TrackGroupArray groups, @C.TrackType int trackType) {
        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(groupIndex, 0);
        // Add per-renderer overrides.
        DefaultTrackSelector.Parameters.Builder newParameters = trackSelector.buildUponParameters();
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            int rendererTrackType = player.getRendererType(i);
            if (rendererTrackType == trackType) {
                newParameters.setRendererDisabled(i, i != rendererIndex);
            }
        }

        newParameters.setSelectionOverride(rendererIndex, groups, override);

        trackSelector.setParameters(newParameters);
    }

    // With isTrackPosition true, newIndex is already a position among text tracks. Otherwise the
    // server index is converted by counting the non-external subtitle streams before it. The
    // method then takes the text group at that position from the player's current groups, finds
    // which text renderer maps that same group, and selects it there.
    private void enableSubtitleTrack(MediaSourceInfo mediaSourceInfo, int newIndex, boolean isTrackPosition) {
        int streamIndex;

        if (isTrackPosition) {
            streamIndex = newIndex;
        } else {
            streamIndex = 0;

            for (MediaStream stream : mediaSourceInfo.getMediaStreams()) {

                if (stream.getType() != MediaStreamType.Subtitle || stream.getIsExternal()) {
                    continue;
                }

                if (newIndex == stream.getIndex()) {
                    break;
                }

                streamIndex++;
            }
        }
        logger.Info("enableEmbeddedSubtitleTrack. newIndex: %s, ExoPlayer track number: %s", newIndex, streamIndex);

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        TrackGroupArray trackGroups = player.getCurrentTrackGroups();
        TrackGroup newTrackGroup = null;
        int trackIndex = 0;

        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup group = trackGroups.get(i);
            if (!isText(group.getFormat(0).sampleMimeType)) {
                continue;
            }

            // Text groups before the wanted position are skipped. For example, with streamIndex 1
            // the first text group is passed over and the second is chosen.
            if (trackIndex < streamIndex) {
                trackIndex++;
                continue;
            }

            newTrackGroup = group;
            break;
        }

        if (trackIndex < streamIndex || newTrackGroup == null) {
            logger.Error("Cannot set subtitle stream index because the track doesn't exist in the track list");
            return;
        }

        int groupIndex = -1;
        TrackGroupArray groups = null;
        int rendererIndex = 0;
        // The group is looked up in each text renderer's mapped groups in turn, because the
        // player-wide list does not say which renderer owns it.
        if ((rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT)) != -1) {
            do {
                groups = mappedTrackInfo.getTrackGroups(rendererIndex);
                groupIndex = groups.indexOf(newTrackGroup);
                if (groupIndex != -1) {
                    break;
                }
            } while ((rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT, rendererIndex + 1)) != -1);
        }

        if (groupIndex == -1) {
            logger.Error("Couldn't find available track group in mapped track info array");
            return;
        }

        selectTrack(mappedTrackInfo, rendererIndex, groupIndex, groups, C.TRACK_TYPE_TEXT);
    }

    // Returns the subtitle stream whose server index matches, or null when there is no media
    // source or no match.
    private MediaStream getSubtitleStream(int index) {
        if (currentMediaSource == null) {
            return null;
        }

        MediaStream stream = null;
        for (MediaStream mediaStream : currentMediaSource.getMediaStreams()) {
            if (mediaStream.getType() == MediaStreamType.Subtitle) {
                if (mediaStream.getIndex() == index) {
                    stream = mediaStream;
                    break;
                }
            }
        }
        return stream;
    }

    // Builds one subtitle source for each externally delivered subtitle stream. The MIME type
    // comes from the first of these that gives a result: the codec through MimeTypes (which
    // includes the codecs registered in the static block), then Codec_Map, then a guess from the
    // URL's file name, then SubRip.
    private ArrayList<SampleTimeMediaSource> getExternalSubtitleMediaSources(MediaSourceInfo mediaSource) {
        ArrayList<SampleTimeMediaSource> sources = new ArrayList<>();

        if (mediaSource == null) {
            return sources;
        }

        logger.Info("Adding external subtitle streams");

        for (MediaStream subtitle : mediaSource.getMediaStreams()) {
            if (subtitle.getType() == MediaStreamType.Subtitle && subtitle.getDeliveryMethod() == SubtitleDeliveryMethod.External) {

                String subtitleUri = subtitle.getDeliveryUrl();
                Uri uri = Uri.parse(subtitleUri);
                logger.Info("Adding subtitles from %s", subtitleUri);

                String mimeType = MimeTypes.getMediaMimeType(subtitle.getCodec());
                if (mimeType == null) {
                    mimeType = Codec_Map.get(subtitle.getCodec());
                }
                if (mimeType == null) {
                    mimeType = URLConnection.guessContentTypeFromName(subtitleUri);
                }

                if (mimeType == null) {
                    mimeType = MIME_TYPE_FALLBACK;
                }

                MediaItem.SubtitleConfiguration subtitleConfig =
                        new MediaItem.SubtitleConfiguration.Builder(uri)
                                .setLabel(subtitle.getDisplayTitle())
                                .setMimeType(mimeType)
                                .setSelectionFlags(C.SELECTION_FLAG_AUTOSELECT)
                                .setLanguage(subtitle.getLanguage())
                                .build();

                // The track id is the delivery URL, which setSubtitleStreamIndex matches by format
                // id. Wrapping the source in SampleTimeMediaSource lets setSubtitleOffsetUs shift
                // its sample times with player messages.
                SingleSampleMediaSource externalSubtitleSource = new SingleSampleMediaSource.Factory(upstreamFactory)
                        .setTrackId(subtitle.getDeliveryUrl())
                        .createMediaSource(subtitleConfig, C.TIME_UNSET);
                sources.add(new SampleTimeMediaSource(externalSubtitleSource));
            }
        }

        return sources;
    }

    // The parameters are copied before the text renderers are disabled, so setting them again at
    // the end restores the earlier enabled state and overrides once every source has taken its new
    // sample time. Each message blocks until delivered, so all sources are shifted before
    // renderers come back. With no external sources the method changes nothing.
    private void setSubtitleOffsetUs(long microseconds) {
        // External subtitle sources are shifted by updating their sample time while the text renderers are disabled
        DefaultTrackSelector.Parameters.Builder newParameters = trackSelector.buildUponParameters();

        if (!externalSources.isEmpty()) {
            setSubtitleRendererEnabled(false);
        }

        for (SampleTimeMediaSource source : externalSources) {
            PlayerMessage message = player.createMessage(source)
                    .setType(SampleTimeMediaSource.MSG_SET_SAMPLE_TIME)
                    .setPayload(microseconds);
            message.send();
            try {
                message.blockUntilDelivered();
            } catch (InterruptedException e) {
                logger.ErrorException("Error sending MSG_SET_SAMPLE_TIME", e);
            }
        }

        if (!externalSources.isEmpty()) {
            trackSelector.setParameters(newParameters);
        }
    }

    @Override
    public void play(MediaMetadataCompat item, long startingPosition, Bundle extra) {
        startIndex = 0;
        isSecondaryPlayback = false;

        boolean isInitialized = false;


        if (player != null) {
            isInitialized = true;
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
        }

        // Progress reporting is off for this path, whatever the extras say.
        reportManager.setShouldReportPlayback(false);

        initPlayer(extra, item);

        // initPlayer has just built the player on this thread, so it is not null here.
        player.clearMediaItems();
        Uri source = resolveUri(item.getDescription().getMediaUri());
        String mediaType = extra.getString("mediaType");

        logger.Info("Playing %s mediaType %s", source.toString(), mediaType);

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(source)
                .setTag(item)
                .build();

        MediaSource mediaSource;
        // The content type is guessed from the URI. HLS gets an HLS source, and anything else
        // classed as other gets a progressive source using the stored extractors factory and its
        // flags.
        switch (Util.inferContentType(source)) {
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(upstreamFactory)
                        .setExtractorFactory(new DefaultHlsExtractorFactory(0, false))
                        .experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
                        .createMediaSource(mediaItem);
                break;
            case C.TYPE_OTHER:
                mediaSource = new ProgressiveMediaSource.Factory(upstreamFactory, extractorsFactory)
                        .experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
                        .createMediaSource(mediaItem);
                break;
            default: {
                logger.Error("Stream type not supported");
                return;
            }
        }

        // External subtitles are merged with the main source, so their tracks show up in the same
        // timeline. The listener is added to each one so their format changes reach
        // onDownstreamFormatChanged.
        externalSources = getExternalSubtitleMediaSources(currentMediaSource);
        if (externalSources.size() > 0) {

            for (MediaSource externalSource : externalSources) {
                externalSource.addEventListener(playerHandler, mediaSourceEventListener);
            }

            ArrayList<MediaSource> sources = new ArrayList<>();
            sources.add(mediaSource);
            sources.addAll(externalSources);
            mediaSource = new MergingMediaSource(sources.toArray(new MediaSource[0]));
        }
        mediaSource.addEventListener(playerHandler, mediaSourceEventListener);
        player.addMediaSource(mediaSource);
        boolean isInitializedFinal = isInitialized;

        // Prepare, seek and play run on the player thread. With only one item, currentIndex is 0.
        runOrPost(() -> {
            player.prepare();
            player.seekTo(startingPosition);
            mCurrentItem = item;
            currentIndex = 0;

            if (isInitializedFinal) {
                // After a previous player was released, the selector parameters are set back to
                // defaults.
                trackSelector.setParameters(DefaultTrackSelector.Parameters.getDefaults(context));
            }

            player.setPlayWhenReady(true);
        });
    }

    private int startIndex;

    @Override
    public void play(List<MediaMetadataCompat> playList, int index, Bundle extra) {
        startIndex = index;

        long startingPosition = 0;
        startingPosition = Math.max(extra.getLong("startPositionMs", 0), 0);

        int itemPageIndex = 0;
        itemPageIndex = Math.max(extra.getInt("itemPageIndex", 0), 0);

        boolean fullscreen = true;
        fullscreen = extra.getBoolean("fullscreen", true);

        boolean shuffle = false;
        shuffle = extra.getBoolean("shuffle", false);

        // Page 0 starts a new queue and clears items. Later pages add to an existing player and
        // are dropped when none exists.
        if (itemPageIndex == 0) {
            runOrPost(() -> {
                if (player != null) {
                    player.clearMediaItems();
                }
            });
        } else {
            if (player == null) {
                return;
            }
        }

        // Non-fullscreen playback counts as secondary: it is not reported, it uses the theme song
        // volume and it is destroyed on app pause.
        isSecondaryPlayback = !fullscreen;

        reportManager.setShouldReportPlayback(fullscreen);

        // The first item's metadata decides save-stream in initPlayer.
        initPlayer(extra, playList.get(0));

        long finalStartingPosition = startingPosition;
        boolean finalFullscreen = fullscreen;
        boolean finalShuffle = shuffle;

        runOrPost(() -> {
            if (player == null) {
                return;
            }

            if (finalShuffle) {
                player.setShuffleModeEnabled(true);
            }

            // This task runs on the player thread, so the runOrPost inside queueItems runs at once
            // and the item count below already includes the new items.
            queueItems(playList);

            // An index past the end leaves the queue loaded but paused.
            if (player.getMediaItemCount() <= index) {
                player.setPlayWhenReady(false);
                return;
            }

            currentIndex = index;

            player.prepare();

            // Fullscreen gives volume 1.0. Otherwise the theme song setting, a percentage, is
            // scaled, so 40 gives 0.4.
            float volume = (finalFullscreen ? 100 : new AppSettings(context).getThemeSongVolume()) / 100f;
            logger.Info("Setting exoplayer volume to %s", volume);
            player.setVolume(volume);

            // index is a position in play order, and in shuffle mode it is turned into the
            // timeline window index before seeking.
            int windowIndex = getWindowIndexFromPlaylistIndex(index);
            player.seekTo(windowIndex, finalStartingPosition);

            mCurrentItem = getItemFromWindowIndex(windowIndex);

            if (mCurrentItem != null) {
                Uri source = mCurrentItem.getDescription().getMediaUri();
                logger.Info("Playing audio %s", source.toString());
            }
            player.setPlayWhenReady(true);
        });
    }

    @Override
    public void playPause() {
        runOrPost(() -> {
            if (player != null) {
                // Commands before the first STATE_READY start are ignored, because playbackStarted
                // is still false.
                if (playbackStarted) {
                    boolean playWhenReady = !player.getPlayWhenReady();
                    player.setPlayWhenReady(playWhenReady);
                }
            }
        });
    }

    @Override
    public void pause() {
        runOrPost(() -> {
            if (player != null) {
                if (playbackStarted) {
                    player.setPlayWhenReady(false);
                }
            }
        });
    }

    @Override
    public void unPause() {
        runOrPost(() -> {
            if (player != null) {
                if (playbackStarted) {
                    player.setPlayWhenReady(true);
                }
            }
        });
    }

    @Override
    public void rewind() {
        long skipBackMs = new AppSettings(context).getSkipBackLength();

        seekRelative(-1 * skipBackMs);
    }

    @Override
    public void fastForward() {
        long skipForwardMs = new AppSettings(context).getSkipForwardLength();

        seekRelative(skipForwardMs);
    }

    @Override
    public void seekRelative(long offset) {
        runOrPost(() -> {
            if (player != null) {
                if (!player.isCurrentWindowSeekable()) {
                    return;
                }

                long currentPosMs = player.getCurrentPosition();
                long finalPosMs = offset + currentPosMs;
                if (finalPosMs < 0) {
                    finalPosMs = 0;
                }

                if (getSaveStreamEnabled(mCurrentItem)) {
                    long bufferedPosMs = player.getBufferedPosition();
                    if (finalPosMs >= bufferedPosMs) {
                        // Keep ~100 ms of padding for safety
                        player.seekTo(bufferedPosMs - 100);
                    } else if (finalPosMs > currentPosMs) {
                        player.seekTo(finalPosMs);
                    }
                } else {
                    player.seekTo(finalPosMs);
                }

                // false makes onTimeUpdate send the status callback even when paused, so the new
                // position shows at once.
                mListener.onTimeUpdate(false);
            }
        });
    }

    @Override
    public void nextTrack() {
        runOrPost(() -> {
            if (player != null) {
                // seekToNext goes to the next item, or to the live edge of a live window, while
                // prevTrack always goes to the previous item.
                player.seekToNext();
            }
        });
    }

    @Override
    public void prevTrack() {
        runOrPost(() -> {
            if (player != null) {
                player.seekToPreviousMediaItem();
            }
        });
    }

    @Override
    public void skipToIndex(int toIndex) {
        runOrPost(() -> {

            if (player == null) {
                return;
            }

            int windowIndex = getWindowIndexFromPlaylistIndex(toIndex);
            player.seekToDefaultPosition(windowIndex);
        });
    }

    @Override
    public void movePlaylistItem(int fromIndex, int toIndex) {
        runOrPost(() -> {
            if (player == null) {
                return;
            }

            int fromWindowIndex = fromIndex;
            int toWindowIndex = toIndex;

            if (player.getShuffleModeEnabled()) {
                fromWindowIndex = getWindowIndexFromPlaylistIndex(fromWindowIndex);
                toWindowIndex = getWindowIndexFromPlaylistIndex(toWindowIndex);
            }

            player.moveMediaItem(fromWindowIndex, toWindowIndex);

            Timeline currentTimeline = player.getCurrentTimeline();
            Timeline.Window window = new Timeline.Window();
            // Read after the move, so the tag belongs to the item now at the destination.
            Object tag = currentTimeline.getWindow(toWindowIndex, window).tag;
            if (tag instanceof MediaMetadataCompat) {
                String playlistItemId = ((MediaMetadataCompat) tag).getString("playlistItemId");
                mListener.onPlaylistItemMoved(playlistItemId, toWindowIndex);
            }
        });
    }

    @Override
    public void removePlaylistItem(int index) {
        runOrPost(() -> {
            if (player == null) {
                return;
            }

            int windowIndex = index;

            if (player.getShuffleModeEnabled()) {
                windowIndex = getWindowIndexFromPlaylistIndex(windowIndex);
            }

            // The tag is read before removal, because after it the window index points to a
            // different item.
            Timeline currentTimeline = player.getCurrentTimeline();
            Timeline.Window window = new Timeline.Window();
            Object tag = currentTimeline.getWindow(windowIndex, window).tag;

            player.removeMediaItem(windowIndex);

            if (tag instanceof MediaMetadataCompat) {
                mListener.onPlaylistItemRemoved((MediaMetadataCompat) tag);
            }
        });
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> items) {
        queueItems(items, false);
    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> items) {
        queueItems(items, true);
    }

    // An empty list does nothing. The first item decides save-stream for the whole batch, so all
    // items go through the cache or none do. A null URI becomes Uri.EMPTY, and every item gets a
    // progressive source.
    private void queueItems(List<MediaMetadataCompat> items, boolean queueNext) {
        if (items.isEmpty()) {
            return;
        }

        runOrPost(() -> {
            if (player == null) {
                return;
            }

            ArrayList<MediaSource> mediaSources = new ArrayList<>();

            boolean isStreamRecordingEnabled = getSaveStreamEnabled(items.get(0));

            for (MediaMetadataCompat metadata : items) {

                MediaDescriptionCompat desc = metadata.getDescription();
                Uri source = resolveUri(desc.getMediaUri());

                if (source == null) {
                    source = Uri.EMPTY;
                }
                DataSource.Factory dataSourceFactory = upstreamFactory;
                if (isStreamRecordingEnabled) {
                    dataSourceFactory = cacheSourceFactory;
                }

                MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(source)
                        .setTag(metadata)
                        .build();

                MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
                        .createMediaSource(mediaItem);
                mediaSource.addEventListener(playerHandler, mediaSourceEventListener);
                mediaSources.add(mediaSource);
            }

            if (!queueNext) {
                player.addMediaSources(mediaSources);
            } else {
                // Queue-next inserts at the index that follows the current item in play order.
                // When none exists, for example the last item with repeat off, the items are
                // appended.
                int nextMediaItemIndex = player.getCurrentTimeline().getNextWindowIndex(player.getCurrentWindowIndex(), player.getRepeatMode(), player.getShuffleModeEnabled());
                if (nextMediaItemIndex != C.INDEX_UNSET) {
                    player.addMediaSources(nextMediaItemIndex, mediaSources);
                } else {
                    player.addMediaSources(mediaSources);
                }
            }

            // Sends the new order to the web view and the callback, and keeps currentIndex in
            // step.
            mListener.onPlaylistChanged();
        });
    }

    private Uri resolveUri(Uri uri) {
        if (uri != null && uri.getScheme() == null) {
            File fileReference = new File(uri.toString());
            uri = Uri.fromFile(fileReference);
        }
        return uri;
    }

    @Override
    public void setRepeatMode(String repeatMode) {
        runOrPost(() -> {
            if (player != null) {
                if (repeatMode.equalsIgnoreCase("RepeatOne")) {
                    player.setRepeatMode(Player.REPEAT_MODE_ONE);
                } else if (repeatMode.equalsIgnoreCase("RepeatAll")) {
                    player.setRepeatMode(Player.REPEAT_MODE_ALL);
                } else {
                    player.setRepeatMode(Player.REPEAT_MODE_OFF);
                }
            }
        });
    }

    @Override
    public void setShuffleOn(boolean val) {
        logger.Info(String.format("LocalPlaybackExoPlayer.setShuffleOn %s", val));
        runOrPost(() -> {
            if (player != null) {
                player.setShuffleModeEnabled(val);
                if (mCallback != null) {
                    mCallback.onMetadataChanged(mCurrentItem);
                }
            }
        });
    }

    @Override
    public void setSleepTimer(SleepTimerState sleepTimerState) {
        mListener.setSleepTimer(sleepTimerState);
    }

    @Override
    public void setPlaybackRate(float val) {
        runOrPost(() -> {
            if (player != null) {
                player.setPlaybackParameters(new PlaybackParameters(val));
            }
        });
    }

    @Override
    public void setSubtitleOffset(long val) {
        setSubtitleOffsetUs(C.msToUs(val));
    }

    @Override
    public void incrementSubtitleOffset(long val) {
        setSubtitleOffsetUs(C.msToUs(val) + currentSubtitleOffsetUs);
    }

    /* Runs the task directly when already on the player's thread, otherwise posts it to the player's handler.
     * Does nothing if the player has not been created yet. */
    private void runOrPost(final Runnable r) {
        if (playerHandler == null) {
            return;
        }
        if (Thread.currentThread() == playerHandler.getLooper().getThread()) {
            //noinspection WrongThread
            r.run();
        } else {
            playerHandler.post(r);
        }
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        List<MediaMetadataCompat> list = new ArrayList<>();

        if (player == null) {
            return list;
        }

        Timeline currentTimeline = player.getCurrentTimeline();
        boolean shuffleModeEnabled = player.getShuffleModeEnabled();
        int windowIndex = currentTimeline.getFirstWindowIndex(shuffleModeEnabled);
        Timeline.Window window = new Timeline.Window();
        while (windowIndex != C.INDEX_UNSET) {
            Object tag = currentTimeline.getWindow(windowIndex, window).tag;
            if (tag instanceof MediaMetadataCompat) {
                list.add((MediaMetadataCompat) tag);
            } else {
                list.add(new MediaMetadataCompat.Builder().build());
            }
            windowIndex = currentTimeline.getNextWindowIndex(windowIndex, Player.REPEAT_MODE_OFF, shuffleModeEnabled);
        }

        return list;
    }

    @Override
    public int getCurrentPlaylistIndex() {
        if (player == null) {
            return -1;
        }

        return getPlaylistIndexFromWindowIndex(player.getCurrentWindowIndex());
    }

    // Under shuffle, counts steps from the first window in play order until the target window is
    // reached. For example, with play order 2, 0, 1, window 0 gives 1. A window that is never
    // reached gives the number of steps taken before the end.
    private int getPlaylistIndexFromWindowIndex(int windowIndex) {
        if (player == null) {
            return -1;
        }

        if (player.getShuffleModeEnabled()) {
            Timeline currentTimeline = player.getCurrentTimeline();
            boolean shuffleModeEnabled = player.getShuffleModeEnabled();
            int mediaItemIndex = currentTimeline.getFirstWindowIndex(shuffleModeEnabled);
            int i = 0;
            while (mediaItemIndex != windowIndex) {
                try {
                    mediaItemIndex = currentTimeline.getNextWindowIndex(mediaItemIndex, Player.REPEAT_MODE_OFF, shuffleModeEnabled);
                    i++;
                } catch (Exception ex) {
                    logger.ErrorException("Error in getPlaylistIndexFromWindowIndex getNextWindowIndex", ex);
                    break;
                }
                if (mediaItemIndex == C.INDEX_UNSET) {
                    break;
                }
            }
            return i;
        }
        return windowIndex;
    }

    // Reverse of getPlaylistIndexFromWindowIndex: under shuffle it takes playlistIndex steps from
    // the first window in play order. For example, with play order 2, 0, 1, index 2 gives window
    // 1. Running past the end returns C.INDEX_UNSET.
    private int getWindowIndexFromPlaylistIndex(int playlistIndex) {
        if (player == null) {
            return -1;
        }

        if (player.getShuffleModeEnabled()) {
            Timeline currentTimeline = player.getCurrentTimeline();
            boolean shuffleModeEnabled = player.getShuffleModeEnabled();
            int mediaItemIndex = currentTimeline.getFirstWindowIndex(shuffleModeEnabled);
            int i = 0;
            while (i != playlistIndex) {
                try {
                    mediaItemIndex = currentTimeline.getNextWindowIndex(mediaItemIndex, Player.REPEAT_MODE_OFF, shuffleModeEnabled);
                    i++;
                } catch (Exception ex) {
                    logger.ErrorException("Error in getWindowIndexFromPlaylistIndex getNextWindowIndex", ex);
                    break;
                }
                if (mediaItemIndex == C.INDEX_UNSET) {
                    break;
                }
            }
            return mediaItemIndex;
        }
        return playlistIndex;
    }

    // Returns the metadata tag of the window, or null when there is no player, the index is out of
    // range or the tag is of another type.
    private MediaMetadataCompat getItemFromWindowIndex(int windowIndex) {
        if (player != null) {
            if (player.getMediaItemCount() > windowIndex) {
                Timeline currentTimeline = player.getCurrentTimeline();
                Timeline.Window window = new Timeline.Window();
                Object tag = currentTimeline.getWindow(windowIndex, window).tag;
                if (tag instanceof MediaMetadataCompat) {
                    return (MediaMetadataCompat) tag;
                }
            }
        }

        return null;
    }

    @Override
    public void seekTo(long position) {
        runOrPost(() -> {
            if (player == null) {
                return;
            }

            if (!player.isCurrentWindowSeekable()) {
                return;
            }

            if (getSaveStreamEnabled(mCurrentItem)) {
                long currentPosMs = player.getCurrentPosition();
                long bufferedPosMs = player.getBufferedPosition();
                if (position >= bufferedPosMs) {
                    // Keep ~100 ms of padding for safety
                    player.seekTo(bufferedPosMs - 100);
                } else if (position > currentPosMs) {
                    player.seekTo(position);
                }
            } else {
                player.seekTo(position);
            }
        });
    }

    @Override
    public void detachSurface() {
        runOrPost(() -> {
            if (player != null) {
                player.clearVideoSurface();
                player.removeListener(textOutputListener);
            }
        });
    }

    @Override
    public void attachSurface(Surface surface) {
        if (player != null) {
            logger.Info("LocalPlaybackExoPlayer.attachSurface");
        } else {
            return;
        }

        player.clearVideoSurface();
        player.setVideoSurfaceHolder(VideoManager.mSurfaceHolder);

        player.addListener(textOutputListener);

        sendToTextRenderers(Renderer.MSG_SET_VIDEO_OUTPUT, VideoManager.mSubtitleSurfaceHolder.getSurface());
    }

    @Override
    public void setVideoOutputEnabled(boolean enabled) {
        if (player != null) {

            int videoRendererIndex = C.INDEX_UNSET;

            for (int i = 0; i < player.getRendererCount(); i++) {
                if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                    videoRendererIndex = i;
                    break;
                }
            }

            if (videoRendererIndex == C.INDEX_UNSET) {
                return;
            }

            trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(videoRendererIndex, !enabled));
        } else {
            return;
        }
    }

    // The subtitle renderers that draw on their own surface take it, and the preferred mime types,
    // as messages.
    private void sendToTextRenderers(int messageType, Object payload) {
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                player.createMessage(player.getRenderer(i)).setType(messageType).setPayload(payload).send();
            }
        }
    }

    // Also clears each text renderer's overrides, so a later selectTrack starts clean. Does
    // nothing until track info is mapped, that is before the first tracks are known.
    private void setSubtitleRendererEnabled(boolean enabled) {
        if (player == null) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        DefaultTrackSelector.Parameters.Builder newParameters = trackSelector.buildUponParameters();
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            int trackType = player.getRendererType(i);
            if (trackType == C.TRACK_TYPE_TEXT) {
                newParameters.setRendererDisabled(i, !enabled).clearSelectionOverrides(i);
            }
        }

        trackSelector.setParameters(newParameters);
    }

    // Counts recovery attempts for the current session. It is reset in initPlayer and in
    // onPlaybackStart, so a retry that leads to playback allows fresh retries later.
    private int retryCount;
    // Lower-cased name of the MediaCodec renderer that failed last. A second failure of a
    // different renderer is still retried.
    private String lastFailedMediaCodecRendererName;
    private ExtractorsFactory extractorsFactory;
    private DefaultTrackSelector trackSelector;
    // One listener shared by every main, queued and subtitle source. It logs loads, tracks the
    // subtitle offset and saves finished cached audio. lastFormat holds the newest downstream
    // format of any track type.
    private final MediaSourceEventListener mediaSourceEventListener = new MediaSourceEventListener() {
        private Format lastFormat;

        @Override
        public void onLoadStarted(
                int windowIndex, @Nullable MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int retryCount) {
            logger.Info("onLoadStarted windowIndex: %d", windowIndex);
        }

        @Override
        public void onLoadCompleted(
                int windowIndex,
                @Nullable MediaPeriodId mediaPeriodId,
                LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
            logger.Info("onLoadCompleted windowIndex: %d", windowIndex);
            // Only media loads of audio tracks, or of progressive streams, which carry no track
            // type, are considered for saving; manifests, subtitles and adaptive video return here.
            // A load reported after the player was released is dropped too.
            if (player == null || mediaLoadData.dataType != C.DATA_TYPE_MEDIA || (mediaLoadData.trackType != C.TRACK_TYPE_AUDIO && mediaLoadData.trackType != C.TRACK_TYPE_UNKNOWN)) {
                return;
            }

            // Only the load that ends within 300 ms of the known duration is handled. For example,
            // with duration 200000 a load ending at 199800 goes on and one ending at 150000
            // returns. With an unknown duration this check does not return.
            if (player.getDuration() - mediaLoadData.mediaEndTimeMs > 300 && player.getDuration() != C.TIME_UNSET) {
                return;
            }

            Timeline.Window window = new Timeline.Window();

            // The window index comes from the event and can be out of range after items were
            // removed.
            if (windowIndex >= player.getCurrentTimeline().getWindowCount()) {
                return;
            }

            player.getCurrentTimeline().getWindow(windowIndex, window);
            if (!(window.tag instanceof MediaMetadataCompat)) {
                logger.Warn("Unable to get server id and item id for cached audio stream.");
                return;
            }
            MediaMetadataCompat metadata = (MediaMetadataCompat) window.tag;
            long durationMs = window.getDurationMs();
            String serverId = metadata.getString("serverId");
            String itemId = metadata.getString("itemId");
            String title = metadata.getDescription().getTitle() == null ? "Media" : metadata.getDescription().getTitle().toString();

            // Checked again per item, with the disk-space rule, because the batch choice in
            // queueItems used the first item only.
            if (!getSaveStreamEnabled(metadata)) {
                return;
            }

            DataSpec dataSpec = loadEventInfo.dataSpec;
            if (dataSpec == null) {
                return;
            }

            // Uses the last downstream format, or else the format of the current audio selection.
            // Without a MIME type nothing is saved.
            String mimeType = tryGetMimeType();
            if (mimeType == null) {
                logger.Info("Failed to determine mime type for cached stream.");
                return;
            }

            CacheKeyFactory cacheKeyFactory = audioCacheKeyFactory;
            // Uses the same key factory as the cache data source, so the key matches the one the
            // spans were written under.
            String cacheKey = cacheKeyFactory.buildCacheKey(dataSpec);

            NavigableSet<CacheSpan> spans = cache.getCachedSpans(cacheKey);
            long size = 0;
            File cachedFile = null;
            boolean isContiguous = true;

            // Spans come in position order. Each one must start where the previous one ended and
            // be fully cached. For example, spans at 0 (length 5) and 5 (length 5) give size 10,
            // while a next span at 12 marks a gap.
            for (CacheSpan cachedSpan : spans) {
                if (cachedSpan.position == size && cachedSpan.isCached) {
                    if (cachedFile == null) {
                        cachedFile = cachedSpan.file;
                    }
                    size += cachedSpan.length;
                } else {
                    logger.Warn("Discontinuity detected in cached stream.");
                    isContiguous = false;
                    break;
                }
            }

            // On a background thread, the later spans' files are appended to the first one, which
            // is handed to streamRecord together with the mime type, title, ids and window duration.
            if (isContiguous && cachedFile != null) {
                File finalCachedFile = cachedFile;
                AsyncTask.execute(() -> {
                    // The file is opened in append mode, so the first span's data is kept and the
                    // others are added after it.
                    try (OutputStream output = new FileOutputStream(finalCachedFile, true)) {
                        for (CacheSpan cachedSpan : spans) {
                            if (!finalCachedFile.equals(cachedSpan.file)) {
                                Files.copy(cachedSpan.file.toPath(), output);
                            }
                        }
                    } catch (IOException e) {
                        logger.ErrorException("Failed to join the cached stream's spans.", e);
                        // If joining fails nothing is saved, and the spans are left as they are.
                        return;
                    }
                    streamRecord.saveCachedStream(finalCachedFile, mimeType, title, serverId, itemId, durationMs);
                });
                return;
            }

            // The cached stream is incomplete, discard it
            for (CacheSpan cachedSpan : spans) {
                // Every span is removed from the cache and the first file is deleted, so a later
                // full load starts clean.
                cache.removeSpan(cachedSpan);
            }

            if (cachedFile != null) {
                cachedFile.delete();
            } else {
                logger.Warn("Unable to retrieve cached content file for audio stream.");
            }
        }

        @Override
        public void onLoadCanceled(
                int windowIndex,
                @Nullable MediaPeriodId mediaPeriodId,
                LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
            logger.Info("ExoPlayer onLoadCanceled%s",
                    mediaLoadData.trackFormat != null ? ": " + mediaLoadData.trackFormat : "");
        }

        @Override
        public void onLoadError(
                int windowIndex,
                @Nullable MediaPeriodId mediaPeriodId,
                LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData,
                IOException error,
                boolean wasCanceled) {
            logger.Info("ExoPlayer onLoadError, wasCanceled %s%s",
                    wasCanceled,
                    mediaLoadData.trackFormat != null ? ": " + mediaLoadData.trackFormat : "");
        }


        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            logger.Info("onDownstreamFormatChanged");

            lastFormat = mediaLoadData.trackFormat;

            if (mediaLoadData.dataType != C.DATA_TYPE_MEDIA || mediaLoadData.trackType != C.TRACK_TYPE_TEXT) {
                return;
            }

            if (mediaLoadData.trackFormat == null) {
                return;
            } else if (mediaLoadData.trackFormat.id == null) {
                return;
            } else if (!isExternalFormat(mediaLoadData.trackFormat)) {
                return;
            }

            long newOffsetUs = Util.msToUs(mediaLoadData.mediaStartTimeMs);
            if (currentSubtitleOffsetUs != newOffsetUs) {
                currentSubtitleOffsetUs = newOffsetUs;
                mListener.onSubtitleOffsetChanged(Util.usToMs(currentSubtitleOffsetUs));
            }
        }

        // A format counts as external when its id equals the media id of one of the wrapped
        // external sources.
        private boolean isExternalFormat(Format format) {
            for (SampleTimeMediaSource externalSource : externalSources) {
                if (externalSource.getMediaItem().mediaId.equals(format.id)) {
                    return true;
                }
            }
            return false;
        }

        // Prefers the sample MIME type and falls back to the container type. Returns null when no
        // format is known.
        private String tryGetMimeType() {
            Format format = lastFormat;
            if (format == null) {
                format = tryGetFormatFromTrackSelection();
            }
            if (format == null) {
                return null;
            }
            return format.sampleMimeType == null ? format.containerMimeType : format.sampleMimeType;
        }

        // Returns the first format of the first non-null selection whose sample MIME type contains
        // "audio", or null.
        private Format tryGetFormatFromTrackSelection() {
            TrackSelectionArray selectionArray = player.getCurrentTrackSelections();
            for (int i = 0; i < selectionArray.length; i++) {
                TrackSelection selection = selectionArray.get(i);
                if (selection == null) {
                    continue;
                }
                Format format = selection.getFormat(0);
                if (format.sampleMimeType != null && format.sampleMimeType.toLowerCase().contains("audio")) {
                    return format;
                }
            }
            return null;
        }
    };
    // Used to count text groups in enableSubtitleTrack. Besides what MimeTypes.isText accepts, it
    // also counts the listed application subtitle types and SMIL.
    private static boolean isText(String mimeType) {
        return MimeTypes.isText(mimeType)
                || MimeTypes.APPLICATION_VOBSUB.equals(mimeType)
                || MimeTypes.APPLICATION_SUBRIP.equals(mimeType)
                || MimeTypes.APPLICATION_DVBSUBS.equals(mimeType)
                || MimeTypes.APPLICATION_MP4VTT.equals(mimeType)
                || MimeTypes.APPLICATION_TTML.equals(mimeType)
                || MimeTypes.APPLICATION_PGS.equals(mimeType)
                || "application/smil".equals(mimeType);
    }
    // Turns player events into JavaScript calls on clientObjectName, into report manager entries
    // and into callback updates. It owns a one-second time update loop on the player looper, a
    // sleep timer on the main looper, volume and brightness observers, and app lifecycle receivers
    // registered in its constructor.
    private class PlayerListener implements Player.Listener {
        private Handler timeHandler;
        /**
         * JavaScript object that every message is addressed to. setIsVideoPlayback switches it
         * between the audio and video names.
         */
        private String clientObjectName = "VlcAudioPlayer";
        private Runnable timeObserver;
        private final Handler sleepTimerHandler = new Handler(Looper.getMainLooper());
        private Runnable sleepTimerTask = null;
        private SleepTimerState sleepTimerState = new SleepTimerState(SleepTimerMode.None, null);
        /**
         * On app ready or resume, when media is loaded, the web view gets the queue back.
         * restorePlayQueueState gets the server id and the item and playlist item ids, and after
         * its promise resolves, onPlaylistChanged, playlistItemId and playlist-pos follow. Entries
         * missing either id are left out, and the server id comes from the first playlist entry.
         */
        private final BroadcastReceiver appReadyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!"com.zendenex.app.ACTION_APP_READY".equals(action) && !"com.zendenex.app.ACTION_APP_RESUME".equals(action)) {
                    return;
                }
                if (player == null) {
                    return;
                }
                MediaItem item = player.getCurrentMediaItem();
                int playlistIndex = getCurrentPlaylistIndex();

                if (hasMedia(null) && item != null && playlistIndex > -1) {

                    ArrayList<String> itemIds = new ArrayList<>();
                    ArrayList<String> playlistItemIds = new ArrayList<>();

                    ArrayList<MediaMetadataCompat> playlist = new ArrayList<>(getPlaylist());

                    if (playlist.isEmpty()) {
                        return;
                    }

                    for (MediaMetadataCompat metadata : playlist) {
                        String itemId = metadata.getString("itemId");
                        String playlistItemId = metadata.getString("playlistItemId");

                        if (TextUtils.isEmpty(itemId) || TextUtils.isEmpty(playlistItemId)) {
                            continue;
                        }

                        itemIds.add(itemId);
                        playlistItemIds.add(playlistItemId);
                    }

                    String serverId = playlist.get(0).getString("serverId");

                    if (TextUtils.isEmpty(serverId)) {
                        return;
                    }

                    String restoreJs = String.format("%s.restorePlayQueueState('%s',%s,%s)",
                            clientObjectName,
                            serverId,
                            jsonSerializer.SerializeToString(itemIds),
                            jsonSerializer.SerializeToString(playlistItemIds));
                    // For example, with ids a and b at position 1 this gives
                    // "VlcAudioPlayer.onPlaylistChanged([\"a\",\"b\"],1);".
                    String js = String.format("%s.onPlaylistChanged(%s,%s);", clientObjectName, jsonSerializer.SerializeToString(playlistItemIds), getCurrentPlaylistIndex());

                    if (item.playbackProperties != null && item.playbackProperties.tag instanceof MediaMetadataCompat) {
                        mCurrentItem = (MediaMetadataCompat) item.playbackProperties.tag;
                        String playlistItemId = mCurrentItem.getString("playlistItemId");
                        js += String.format(" %s.onPropertyChange('playlistItemId', '%s');", clientObjectName, playlistItemId);
                    }

                    js += String.format(" %s.onPropertyChange('playlist-pos', %s);", clientObjectName, playlistIndex);
                    RespondToWebView(restoreJs + ".then(() => { " + js + " });");
                }
            }
        };
        /**
         * When the app pauses, only secondary playback is destroyed, and fullscreen playback keeps
         * going.
         */
        private final BroadcastReceiver appResignReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!"com.zendenex.app.ACTION_APP_PAUSE".equals(intent.getAction())) {
                    return;
                }
                if (player == null) {
                    return;
                }

                if (isSecondaryPlayback && player != null) {
                    destroyPlayer();
                }
            }
        };

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            if (player == null) {
                return;
            }

            if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
                long duration = player.getDuration();
                RespondToWebView(String.format("%s.onPropertyChange('duration', %s);", clientObjectName, duration));
            } else if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
                onPlaylistChanged();
            }
        }

        /**
         * On a volume change the web view is told with the broadcast flag set, and a VolumeChange
         * report is queued on the player thread. The speed falls back to 1 if reading it throws
         * IllegalStateException.
         */
        private final DefaultStreamVolumeObserver volumeObserver = new DefaultStreamVolumeObserver(context) {
            @Override
            public void onVolumeChanged(int percent, int maxPercent) {
                notifyVolumeChangeToWebView(percent, true);

                runOrPost(() -> {
                    if (player != null) {
                        float speed = 1;
                        try {
                            speed = player.getPlaybackParameters().speed;
                        } catch (IllegalStateException ex) {

                        }

                        reportManager.reportPlaybackProgress(ProgressEvent.VolumeChange,
                                mCurrentItem,
                                player.getMediaItemCount(),
                                currentIndex,
                                currentPosMs,
                                isPaused(),
                                getVolume(),
                                speed,
                                getRepeatMode(player.getRepeatMode()),
                                player.getShuffleModeEnabled(),
                                currentMediaSource);
                    }
                });
            }

        };

        private final DefaultScreenBrightnessObserver brightnessObserver = new DefaultScreenBrightnessObserver(context) {
            @Override
            public void onBrightnessChanged(int percent) {
                RespondToWebView(String.format("%s.notifyBrightnessChange(%d, true);", clientObjectName, percent));
                logger.Info("onBrightnessChanged %d", percent);
            }
        };
        private final DisplayHelper displayHelper;

        /**
         * The no-argument form sends the current volume with the broadcast flag false. initPlayer
         * calls it for every new session.
         */
        public void notifyVolumeChangeToWebView() {
            notifyVolumeChangeToWebView(volumeObserver.getVolume(), false);
        }

        public void notifyVolumeChangeToWebView(int percent, boolean broadcast) {
            RespondToWebView(String.format("%s.notifyVolumeChange(%d, %s);", clientObjectName, percent, String.valueOf(broadcast)));
        }

        public void setIsVideoPlayback(boolean val) {
            clientObjectName = val ? "VlcVideoPlayer" : "VlcAudioPlayer";
        }

        /**
         * The listener is built once per player object, so these receivers are registered once and
         * are not unregistered in the shown code.
         */
        public PlayerListener() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.zendenex.app.ACTION_APP_READY");
            intentFilter.addAction("com.zendenex.app.ACTION_APP_RESUME");
            LocalBroadcastManager.getInstance(context).registerReceiver(appReadyReceiver, intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction("com.zendenex.app.ACTION_APP_PAUSE");
            LocalBroadcastManager.getInstance(context).registerReceiver(appResignReceiver, intentFilter);

            displayHelper = new DisplayHelper(context, logger);
        }

        /**
         * Observers start on the first start of each item and stop in stop and destroyPlayer.
         */
        private void startObservers() {
            volumeObserver.start();
            brightnessObserver.start();
        }

        private void stopObservers() {
            volumeObserver.stop();
            brightnessObserver.stop();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            switch (state) {
                case Player.STATE_READY:
                    if (player.getPlayWhenReady() && mLastState != PlaybackStateCompat.STATE_PLAYING) {
                        mLastState = PlaybackStateCompat.STATE_PLAYING;
                        if (!playbackStarted) {
                            onPlaybackStart();
                        }
                    }
                    break;
                case Player.STATE_ENDED:
                    mLastState = PlaybackStateCompat.STATE_STOPPED;
                    onPlaybackEnd();
                    break;
                case Player.STATE_IDLE:
                    if (mLastState != PlaybackStateCompat.STATE_STOPPED && mLastState != PlaybackStateCompat.STATE_NONE && !isRetryingOnError) {
                        mLastState = PlaybackStateCompat.STATE_STOPPED;
                        onPlaybackEnd();
                    }
                    break;
                case Player.STATE_BUFFERING:
                    mLastState = PlaybackStateCompat.STATE_BUFFERING;
            }

            if (state != Player.STATE_BUFFERING) {
                isRetryingOnError = false;
            }

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (playWhenReady && player.getPlaybackState() == Player.STATE_READY && mLastState != PlaybackStateCompat.STATE_PLAYING && mLastState != PlaybackStateCompat.STATE_PAUSED) {
                mLastState = PlaybackStateCompat.STATE_PLAYING;
                if (!playbackStarted) {
                    onPlaybackStart();
                }
            }
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

        }

        @Override
        public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
            Player.Listener.super.onEvents(player, events);
        }

        /**
         * Marks playback as started, tells the web view 'start-file', starts the one-second time
         * loop, resets retries, applies the initial video streams and reports, then reports the
         * start and takes the locks.
         */
        private void onPlaybackStart() {
            if (player == null) {
                return;
            }

            playbackStarted = true;
            RespondToWebView(String.format("%s.onEvent('start-file');", clientObjectName));

            // The null check keeps one loop running. onPlaybackEnd removes it and clears the
            // handler, so the next start makes a new one.
            if (timeHandler == null) {
                timeHandler = new Handler(player.getApplicationLooper());
                timeObserver = new Runnable() {
                    public void run() {
                        if (player == null) {
                            return;
                        }

                        onTimeUpdate(true);
                        timeHandler.postDelayed(this, 1000);
                    }
                };

                timeHandler.post(timeObserver);
            }

            retryCount = 0;

            if (hasMedia("video")) {
                setInitialVideoState();
                reportVideoStats();
            }

            reportManager.reportPlaybackStart(mCurrentItem,
                    player.getMediaItemCount(),
                    currentIndex,
                    currentPosMs,
                    currentMediaSource,
                    getPlaylist(),
                    true);

            mListener.startObservers();
            wakeWifiLockManager.acquireWakeLock();
            wakeWifiLockManager.acquireNetworkLock();
        }

        private void reportVideoStats() {
            reportVideoRenderer();
            reportDisplayMode(displayHelper.getCurrentDisplayMode());
        }

        private void reportVideoRenderer() {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo == null) {
                return;
            }

            int rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_VIDEO);
            if (rendererIndex == -1) {
                return;
            }

            Renderer renderer = player.getRenderer(rendererIndex);
            // The "VideoRenderer" part of the name is removed, so "MediaCodecVideoRenderer" is
            // reported as "MediaCodec".
            String rendererName = renderer.getName().replace("VideoRenderer", "");
            RespondToWebView(String.format("%s.onPropertyChange('renderer', '%s');", clientObjectName, rendererName));
        }

        private void reportDisplayMode(Display.Mode displayMode) {
            // The mode is sent as height and refresh rate, so 2160 lines at 59.94 Hz gives
            // "2160/59.94". A null mode is sent as "null".
            String modeStr = displayMode == null ? "null" : Util.formatInvariant("%d/%.2f",
                    displayMode.getPhysicalHeight(), displayMode.getRefreshRate());
            RespondToWebView(String.format("%s.onPropertyChange('display-mode', '%s');", clientObjectName, modeStr));
        }

        /**
         * Stops the time loop, reports the stop of the current item, sends 'ended', hands the
         * queue state to onCompletion for non-secondary playback, tears the video down while a
         * player exists and releases the locks.
         */
        private void onPlaybackEnd() {
            if (timeHandler != null) {
                timeHandler.removeCallbacks(timeObserver);
                timeHandler = null;
                timeObserver = null;
            }
            playbackStarted = false;

            int playlistItemTotalCount = (player == null) ? 0 : player.getMediaItemCount();

            reportManager.reportPlaybackStop(mCurrentItem,
                    playlistItemTotalCount,
                    currentIndex,
                    currentPosMs,
                    currentMediaSource,
                    getPlaylist(),
                    false);

            RespondToWebView(String.format("%s.onEvent('ended');", clientObjectName));

            if (mCallback != null) {
                if (!isSecondaryPlayback) {
                    PlayQueueState playQueueState = new PlayQueueState();
                    playQueueState.playbackPosition = getCurrentStreamPosition();
                    playQueueState.setPlayQueue(getPlaylist());
                    playQueueState.playQueueIndex = currentIndex;
                    playQueueState.currentMediaSource = currentMediaSource;

                    mCallback.onCompletion(mCurrentItem, playQueueState);
                }
            }

            if (player != null) {
                sendVideoDestroyBroadcast();
            }
            wakeWifiLockManager.releaseWakeLock();
            wakeWifiLockManager.releaseNetworkLock();
        }

        /**
         * Sends 'shutdown' and clears playbackStarted. STATE_NONE is pushed to the callback only
         * when web view reporting is off, and shuffle is always reported as off.
         */
        void onShutdown() {
            RespondToWebView(String.format("%s.onEvent('shutdown');", clientObjectName));

            playbackStarted = false;

            if (!shouldReportEventsToUI) {
                mLastState = PlaybackStateCompat.STATE_NONE;

                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mLastState);
                }
            }

            if (mCallback != null) {
                mCallback.onShuffleModeChanged(false);
            }
        }

        /**
         * Sends the position, the buffered position and the seekable range. The position is stored
         * and reported only while currentIndex matches the current playlist index, so during an
         * item change it is not counted against the previous item.
         */
        private void onTimeUpdate(boolean isTimerReport) {
            long currentPos = player.getCurrentPosition();
            RespondToWebView(String.format("%s.onPropertyChange('time-pos', %s);", clientObjectName, currentPos));

            long bufferedPos = player.getBufferedPosition();
            RespondToWebView(String.format("%s.onCacheUpdate(%s, %s);", clientObjectName, currentPos, bufferedPos));

            reportSeekableRanges();

            boolean paused = isPaused();

            // Each tick sends the status callback only while playing. Calls with isTimerReport set to
            // false, such as after a seek, always send it.
            if (!paused || !isTimerReport) {
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mLastState);
                }
            }

            if (currentIndex != getCurrentPlaylistIndex()) {
                return;
            }

            currentPosMs = currentPos;

            reportManager.reportPlaybackProgress(ProgressEvent.TimeUpdate,
                    mCurrentItem,
                    player.getMediaItemCount(),
                    currentIndex,
                    currentPosMs,
                    paused,
                    isTimerReport,
                    volumeObserver.getVolume(),
                    player.getPlaybackParameters().speed,
                    getRepeatMode(player.getRepeatMode()),
                    player.getShuffleModeEnabled(),
                    currentMediaSource);
        }

        /**
         * Sends the current window's range as a start and end in ms. For example, a window
         * starting 60000 into its period with a duration of 120000 gives (60000, 180000). Nothing
         * is sent when the duration is unknown.
         */
        private void reportSeekableRanges() {

            if (!player.isCommandAvailable(Player.COMMAND_GET_TIMELINE)) {
                return;
            }

            int mediaItemIndex = player.getCurrentMediaItemIndex();

            if (mediaItemIndex >= player.getCurrentTimeline().getWindowCount()) {
                return;
            }

            Timeline.Window window = new Timeline.Window();
            player.getCurrentTimeline().getWindow(mediaItemIndex, window);

            if (window.durationUs == C.TIME_UNSET) {
                return;
            }

            long start = window.getPositionInFirstPeriodMs();
            long end = start + window.getDurationMs();

            RespondToWebView(String.format("%s.onSeekableRangeUpdate(%s, %s);", clientObjectName, start, end));
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            if (mediaItem == null || mediaItem.playbackProperties == null || mediaItem.playbackProperties.tag == null) {
                return;
            }

            int index = getCurrentPlaylistIndex();

            if (index == -1) {
                return;
            } else if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED && startIndex != 0 && index == 0) {
                return;
            }

            onPlaylistPosChanged(index, mediaItem, reason);
        }

        /**
         * When the index changes, the previous item's stop is reported (and 'ended' is sent unless
         * this is a seek), and a per-item sleep timer fires. The new item's metadata and position
         * go to the web view, and its start is reported only after playback has started. Before
         * that, onPlaybackStart reports it.
         */
        private void onPlaylistPosChanged(int index, MediaItem mediaItem, int reason) {

            if (currentIndex != index) {
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                    RespondToWebView(String.format("%s.onEvent('ended');", clientObjectName));
                }

                reportManager.reportPlaybackStop(mCurrentItem,
                        player.getMediaItemCount(),
                        currentIndex,
                        currentPosMs,
                        currentMediaSource,
                        getPlaylist(),
                        false);

                if (sleepTimerState.sleepTimerMode == SleepTimerMode.AfterItem) {
                    fireSleepTimerEvent();
                }
            }

            if (index >= player.getMediaItemCount()) {
                return;
            }

            if (mediaItem.playbackProperties.tag instanceof MediaMetadataCompat) {
                mCurrentItem = (MediaMetadataCompat) mediaItem.playbackProperties.tag;
                String playlistItemId = mCurrentItem.getString("playlistItemId");
                RespondToWebView(String.format("%s.onPropertyChange('playlistItemId', '%s');", clientObjectName, playlistItemId));
                if (mCallback != null) {
                    mCallback.onMetadataChanged(mCurrentItem);
                }
            }

            RespondToWebView(String.format("%s.onPropertyChange('playlist-pos', %s);", clientObjectName, index));

            // When playback has not started yet, currentIndex is still updated, so onPlaybackStart
            // reports the right item.
            if (currentIndex != index || !playbackStarted) {
                currentIndex = index;

                if (playbackStarted) {
                    reportManager.reportPlaybackStart(mCurrentItem,
                            player.getMediaItemCount(),
                            currentIndex,
                            currentPosMs,
                            currentMediaSource,
                            getPlaylist(),
                            true);
                }
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            int state = player.getPlaybackState();
            if (state == Player.STATE_BUFFERING || state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
                return;
            }
            mLastState = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState);
            }

            logger.Info("IsPlaying %s", isPlaying ? "true" : "false");
            RespondToWebView(String.format("%s.onPropertyChange('pause', %s);", clientObjectName, String.valueOf(!isPlaying)));

            reportManager.reportPlaybackProgress(isPlaying ? ProgressEvent.Unpause : ProgressEvent.Pause,
                    mCurrentItem,
                    player.getMediaItemCount(),
                    currentIndex,
                    currentPosMs,
                    !isPlaying,
                    volumeObserver.getVolume(),
                    player.getPlaybackParameters().speed,
                    getRepeatMode(player.getRepeatMode()),
                    player.getShuffleModeEnabled(),
                    currentMediaSource);
        }

        @Override
        public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {

            String value = "RepeatNone";
            switch (repeatMode) {
                case Player.REPEAT_MODE_ONE:
                    value = "RepeatOne";
                    break;
                case Player.REPEAT_MODE_ALL:
                    value = "RepeatAll";
                    break;
            }

            RespondToWebView(String.format("%s.onPropertyChange('repeat-mode', '%s');", clientObjectName, value));

            reportManager.reportPlaybackProgress(ProgressEvent.RepeatModeChange,
                    mCurrentItem,
                    player.getMediaItemCount(),
                    currentIndex,
                    currentPosMs,
                    isPaused(),
                    volumeObserver.getVolume(),
                    player.getPlaybackParameters().speed,
                    getRepeatMode(repeatMode),
                    player.getShuffleModeEnabled(),
                    currentMediaSource);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            onPlaylistChanged();
            RespondToWebView(String.format("%s.onPropertyChange('playlist-pos', %s);", clientObjectName, getCurrentPlaylistIndex()));

            RespondToWebView(String.format("%s.onPropertyChange('shuffle', %s);", clientObjectName, String.valueOf(shuffleModeEnabled).toLowerCase()));

            reportManager.reportPlaybackProgress(ProgressEvent.ShuffleChange,
                    mCurrentItem,
                    player.getMediaItemCount(),
                    currentIndex,
                    currentPosMs,
                    isPaused(),
                    volumeObserver.getVolume(),
                    player.getPlaybackParameters().speed,
                    getRepeatMode(player.getRepeatMode()),
                    shuffleModeEnabled,
                    currentMediaSource);

            if (mCallback != null) {
                mCallback.onShuffleModeChanged(shuffleModeEnabled);
            }
        }

        private void sendVerifySSLBroadcast() {
            logger.Info("LocalPlaybackExoPlayer.sendVerifySSLBroadcast");
            Intent intent = new Intent("verifyCurrentCertificate");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(intent);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Do nothing
        }

        @Override
        public void onPlayerError(PlaybackException ex) {
            if (!(ex instanceof ExoPlaybackException)) {
                logger.ErrorException("Playback Error errorCode=%s", ex, ex.getErrorCodeName());
                return;
            }

            ExoPlaybackException exoPlaybackException = (ExoPlaybackException) ex;

            switch (exoPlaybackException.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    logger.ErrorException("Playback Error TYPE_SOURCE: ", exoPlaybackException.getSourceException());

                    // An SSL cause asks listeners to check the current certificate. The error
                    // still goes through the recovery steps below.
                    if (exoPlaybackException.getSourceException().getCause() instanceof SSLException) {
                        sendVerifySSLBroadcast();
                    }

                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    logger.ErrorException("Playback Error TYPE_RENDERER: ", exoPlaybackException.getRendererException());
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    logger.ErrorException("Playback Error TYPE_UNEXPECTED: ", exoPlaybackException.getUnexpectedException());
                    break;
                case ExoPlaybackException.TYPE_REMOTE:
                    logger.Error("Playback Error TYPE_REMOTE: %s", exoPlaybackException.getMessage());
                    break;
            }

            if (exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE && exoPlaybackException.getSourceException() instanceof UnrecognizedInputFormatException) {
                if (retryCount == 0 && tryHLSPlayback()) {
                    isRetryingOnError = true;
                    retryCount++;
                    return;
                }
            } else if (exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER && exoPlaybackException.rendererName.toLowerCase().contains("mediacodec") && exoPlaybackException.rendererFormat != null && exoPlaybackException.rendererFormat.sampleMimeType != null) {
                String rendererName = exoPlaybackException.rendererName.toLowerCase();
                // Retried on the first error, or when a different MediaCodec renderer fails than
                // last time. If the same renderer fails again, the chain ends here and playback
                // fails, without trying the skip-to-next branch.
                if (FfmpegLibrary.supportsFormat(exoPlaybackException.rendererFormat.sampleMimeType) && (retryCount == 0 || !rendererName.equals(lastFailedMediaCodecRendererName))) {
                    lastFailedMediaCodecRendererName = rendererName;

                    String mimeType = exoPlaybackException.rendererFormat.sampleMimeType;
                    logger.Info("Attempting to fallback to software decoding for %s", mimeType);

                    // The failed MIME type is added to the software list, and the list is sent to
                    // the text renderers with message type 9998.
                    preferredSoftwareRendererTypes.add(mimeType);
                    sendToTextRenderers(9998, preferredSoftwareRendererTypes);

                    isRetryingOnError = true;
                    player.pause();
                    player.prepare();
                    retryCount++;

                    // Among renderers of the failed renderer's type, only the failed one is
                    // disabled and the others are enabled, so another renderer can take the track.
                    // For example, with video renderers 0 and 3 and a failure at 0, renderer 0 is
                    // disabled and renderer 3 is enabled.
                    DefaultTrackSelector.Parameters.Builder newParameters = trackSelector.buildUponParameters();
                    for (int i = 0; i < player.getRendererCount(); i++) {
                        if (player.getRendererType(i) == player.getRendererType(exoPlaybackException.rendererIndex)) {
                            newParameters.setRendererDisabled(i, exoPlaybackException.rendererIndex == i);
                        }
                    }

                    trackSelector.setParameters(newParameters);
                    player.play();
                    return;
                }
            } else if ((exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE
                    || exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER)
                    && player.hasNextMediaItem()) {
                // The failed item is skipped by re-preparing and moving to the next item's default
                // position.
                int nextIndex = player.getNextMediaItemIndex();
                player.pause();
                player.prepare();
                player.seekToDefaultPosition(nextIndex);
                player.play();
                return;
            }

            onNonRecoverablePlaybackFailure();
        }

        /**
         * The callback gets STATE_ERROR with a message and the web view gets 'error'. The player
         * is destroyed only when web view reporting is off and a retry was already made.
         */
        private void onNonRecoverablePlaybackFailure() {
            mLastState = PlaybackStateCompat.STATE_ERROR;

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState, "No Compatible Streams");
            }

            if (!shouldReportEventsToUI && retryCount > 0) {
                destroyPlayer();
            }

            RespondToWebView(String.format("%s.onEvent('error');", clientObjectName));
        }

        /**
         * Replaces the item at the current playlist index with an HLS source built from the same
         * metadata, then re-prepares at that index. The window's tag must be MediaMetadataCompat,
         * because it is cast without a check. Returns false only when the index is out of range.
         */
        private boolean tryHLSPlayback() {
            int index = getCurrentPlaylistIndex();

            if (index >= player.getMediaItemCount()) {
                return false;
            }

            logger.Info("Attempting to fallback to HLS playback");

            Timeline currentTimeline = player.getCurrentTimeline();
            Timeline.Window window = new Timeline.Window();
            Object tag = currentTimeline.getWindow(index, window).tag;

            player.removeMediaItem(index);

            MediaMetadataCompat metadata = (MediaMetadataCompat) tag;
            MediaItem mediaItem = new MediaItem.Builder()
                    .setTag(tag)
                    .setUri(resolveUri(metadata.getDescription().getMediaUri()))
                    .build();

            HlsMediaSource mediaSource = new HlsMediaSource.Factory(upstreamFactory)
                    .experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
                    .createMediaSource(mediaItem);


            player.addMediaSource(index, mediaSource);
            player.prepare();
            player.seekToDefaultPosition(index);

            return true;
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            if (playbackStarted) {
                onTimeUpdate(false);
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {
            RespondToWebView(String.format("%s.onPropertyChange('speed', %s);", clientObjectName, String.valueOf(parameters.speed)));

            reportManager.reportPlaybackProgress(ProgressEvent.PlaybackRateChange,
                    mCurrentItem,
                    player.getMediaItemCount(),
                    currentIndex,
                    currentPosMs,
                    isPaused(),
                    volumeObserver.getVolume(),
                    parameters.speed,
                    getRepeatMode(player.getRepeatMode()),
                    player.getShuffleModeEnabled(),
                    currentMediaSource);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (videoSize == VideoSize.UNKNOWN || videoSize.width <= 0 || videoSize.height <= 0) {
                return;
            }
            float aspectRatio = videoSize.pixelWidthHeightRatio * videoSize.width / videoSize.height;
            sendVideoAspectChangedBroadcast(aspectRatio);
        }

        /**
         * The offset is sent as sub-delay in milliseconds.
         */
        public void onSubtitleOffsetChanged(long offsetMilliseconds) {
            RespondToWebView(String.format("%s.onPropertyChange('sub-delay', %s);", clientObjectName, offsetMilliseconds));
        }

        public void onPlaylistItemRemoved(MediaMetadataCompat metadata) {
            RespondToWebView(String.format("%s.onPlaylistItemRemoved('%s')", clientObjectName, metadata.getString("playlistItemId")));
        }

        public void onPlaylistItemMoved(String playlistItemId, int newIndex) {
            RespondToWebView(String.format("%s.onPlaylistItemMoved('%s','%s')", clientObjectName, playlistItemId, newIndex));
        }

        public void onPlaylistChanged() {
            // When the list is shuffled or edited around the playing item, that item's index moves
            // with it.
            MediaItem currentMediaItem = player.getCurrentMediaItem();
            if (currentMediaItem != null && currentMediaItem.playbackProperties.tag == mCurrentItem) {
                currentIndex = getCurrentPlaylistIndex();
            }

            // The ids are sent in play order with the current playlist index. An item without a
            // playlistItemId adds a null entry.
            ArrayList<String> playlistItemIds = new ArrayList<>();

            ArrayList<MediaMetadataCompat> playlist = new ArrayList<>(getPlaylist());
            for (MediaMetadataCompat metadata : playlist) {
                String playlistItemId = metadata.getString("playlistItemId");
                playlistItemIds.add(playlistItemId);
            }

            RespondToWebView(String.format("%s.onPlaylistChanged(%s,%s)", clientObjectName, jsonSerializer.SerializeToString(playlistItemIds), getCurrentPlaylistIndex()));
            if (mCallback != null) {
                mCallback.onQueueChanged(playlist);
            }
        }


        /**
         * The state is serialized first, and if that fails nothing changes. None and AfterItem
         * cancel any timed task, because AfterItem is handled in onPlaylistPosChanged. AtTime
         * needs an end time, since checkNotNull throws without one. The web view gets the state as
         * JSON.
         */
        public void setSleepTimer(SleepTimerState sleepTimerState) {
            String sleepTimerStateString;
            try {
                sleepTimerStateString = jsonSerializer.SerializeToString(sleepTimerState);
            } catch (Exception ex) {
                logger.ErrorException("Failed to serialize SleepTimerMode", ex);
                return;
            }
            this.sleepTimerState = sleepTimerState;
            switch (sleepTimerState.sleepTimerMode) {
                case None:
                case AfterItem:
                    cancelSleepTimer();
                    break;
                case AtTime:
                    startSleepTimer(Assertions.checkNotNull(sleepTimerState.sleepTimerEndTime));
                    break;
            }
            RespondToWebView(String.format("%s.onPropertyChange('sleep-timer', '%s');", clientObjectName, sleepTimerStateString));
        }

        private void cancelSleepTimer() {
            if (sleepTimerTask != null) {
                sleepTimerHandler.removeCallbacks(sleepTimerTask);
                sleepTimerTask = null;
            }
        }

        /**
         * An end time already in the past is logged and no task is posted, but the state stays
         * AtTime.
         */
        private void startSleepTimer(Date endTime) {
            cancelSleepTimer();

            sleepTimerTask = () -> {
                fireSleepTimerEvent();
                sleepTimerTask = null;
            };

            long msUntilTime = endTime.getTime() - System.currentTimeMillis();
            if (msUntilTime > 0) {
                logger.Info("Starting SleepTimer with end time %s", endTime);
                sleepTimerHandler.postDelayed(sleepTimerTask, msUntilTime);
            } else {
                logger.Info("SleepTimer target time is in the past %s. Ignoring...", endTime);
            }
        }

        /**
         * After pausing or notifying, the timer goes back to None, which also tells the web view.
         */
        private void fireSleepTimerEvent() {
            logger.Info("SleepTimer event fired at %s", new Date());
            Lifecycle.State lifecycleState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
            if (!lifecycleState.isAtLeast(Lifecycle.State.STARTED)) {
                // App is in background, pause playback instead of notifying the UI.
                pause();
            } else {
                RespondToWebView(String.format("%s.onEvent('sleep-timer-fired');", clientObjectName));
            }
            setSleepTimer(new SleepTimerState(SleepTimerMode.None, null));
        }

        /**
         * Every web view message goes through here, so turning reporting off silences them all.
         */
        private void RespondToWebView(final String js) {
            if (shouldReportEventsToUI) {
                messenger.sendMessage(js);
            }
        }
    }

    @Override
    public MediaMetadataCompat getCurrentItem() { return mCurrentItem; }

    @Override
    public void onConfigurationChanged() { }

    @Override
    public long getCurrentStreamPosition() { return currentPosMs; }

    @Override
    public int getState() { return mLastState; }

    // Paused only after onIsPlayingChanged recorded a pause on a live player.
    @Override
    public boolean isPaused() { return player != null && mLastState == PlaybackStateCompat.STATE_PAUSED; }

    // Buffering counts as playing.
    @Override
    public boolean isPlaying() { return player != null && (mLastState == PlaybackStateCompat.STATE_PLAYING || mLastState == PlaybackStateCompat.STATE_BUFFERING); }

    @Override
    public void setCallback(Playback.Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public void setShouldReportEvents(boolean val) { shouldReportEventsToUI = val; }

    @Override
    public void setVideoAspectRatio(String aspectRatio) { }

    @Override
    public void surfaceChanged(int format, int width, int height) { }

    @Override
    public boolean hasMedia(final String mediaType) {
        if (player == null) {
            return false;
        }

        // Nothing loaded or playback has ended
        if (player.getPlaybackState() == Player.STATE_IDLE || player.getPlaybackState() == Player.STATE_ENDED) {
            return false;
        }

        if (TextUtils.isEmpty(mediaType)) {
            return true;
        }

        TrackGroupArray trackGroups = player.getCurrentTrackGroups();
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup group = trackGroups.get(i);
            for (int j = 0; j < group.length; ++j) {
                Format format = group.getFormat(j);
                if (format.sampleMimeType == null || !format.sampleMimeType.toLowerCase().contains(mediaType.toLowerCase())) {
                    continue;
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void displayModeChanged(Display.Mode mode) {
        logger.Info("LocalPlaybackExoPlayer.displayModeChanged");

        runOrPost(() -> {
            if (player != null) {
                isRetryingOnError = true;
                player.stop();
            }
        });

        playerHandler.postDelayed(() -> {
            isRetryingOnError = false;
            if (player != null) {
                player.prepare();
                player.play();
                mListener.reportDisplayMode(mode);
            }
        }, 2000);
    }

    // Added in attachSurface and removed in detachSurface, so the subtitle view only gets cues
    // while a surface is attached.
    private class TextOutputListener implements Player.Listener {
        @Override
        public void onCues(List<Cue> cues) {
            if (VideoManager.mSubtitleView != null) {
                VideoManager.mSubtitleView.setCues(cues);
            }
        }
    }

    private boolean getSaveStreamEnabled(MediaMetadataCompat item) {
        return getSaveStreamEnabled(item, true);
    }

    // False for a null item, no media source, an unknown runtime, an infinite stream or a local
    // item. Otherwise streamRecord decides for the item's server, with or without its disk-space
    // rule.
    private boolean getSaveStreamEnabled(MediaMetadataCompat item, boolean useDiskSpaceAsCriteria) {

        if (item == null) {
            return false;
        } else if (currentMediaSource == null) {
            return false;
        } else if (currentMediaSource.getRunTimeTicks() == null) {
            return false;
        } else if (currentMediaSource.getIsInfiniteStream()) {
            return false;
        } else if (isLocalItem(item)) {
            return false;
        }

        String serverId = item.getString("serverId");

        return streamRecord.getStreamRecordEnabled(serverId, useDiskSpaceAsCriteria);
    }

    // Only items whose id starts with "local:" count as local.
    private boolean isLocalItem(MediaMetadataCompat item) {
        String itemId = null;

        if (item != null) {
            itemId = item.getString("itemId");
        }
        return itemId != null && itemId.startsWith("local:");
    }


    // Builds cache keys as paths under cacheDir/audio. A missing or empty spec key is replaced by
    // the URI hash, so a hash of 12345 gives "cacheDir/audio/12345". Reads, writes and
    // onLoadCompleted all use this one factory, so their keys match.
    private class AudioCacheKeyFactory implements CacheKeyFactory {
        private final File audioCache;

        public AudioCacheKeyFactory() {
            audioCache = new File(context.getCacheDir(), "audio");
        }

        @Override
        public String buildCacheKey(DataSpec dataSpec) {
            String key = dataSpec.key;
            if (key == null || key.isEmpty()) {
                key = Integer.toString(dataSpec.uri.hashCode());
            }
            return new File(audioCache, key).getPath();
        }
    }

    // Created with the object and added to each new player in initPlayer.
    private final ExoAudioListener audioListener = new ExoAudioListener();

    private class ExoAudioListener implements Player.Listener {

        // Requests an audio effect controller for the new audio session.
        @Override
        public void onAudioSessionIdChanged(int audioSessionId) {
            logger.Info("LocalPlaybackExoPlayer.onAudioSessionIdChanged: %d", audioSessionId);
            sendOpenAudioEffectControlBroadcast(audioSessionId);
        }

        /**
         * Only music sessions qualify. The session id is set on the player and then announced with
         * the standard open-session broadcast, so an equalizer app can attach to it.
         */
        public void sendOpenAudioEffectControlBroadcast(int sessionId) {
            if (player.getAudioAttributes().contentType != C.AUDIO_CONTENT_TYPE_MUSIC) {
                return;
            }
            logger.Info("LocalPlaybackExoPlayer.sendOpenAudioEffectControlBroadcast audioSessionId: %d", sessionId);
            player.setAudioSessionId(sessionId);
            Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
            intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            context.sendBroadcast(intent);
        }
    }

    // Read from the "isTranscoding" extra. It stops the initial audio choice and makes embedded
    // subtitles use the first text track.
    private boolean isTranscodedVideo;

    // True only on API 33 and later when the device name starts with one of the five listed
    // prefixes. resetPreferredExtensionRendererTypes then prefers software decoding for MPEG-2
    // video.
    private static boolean needsMpeg2Workaround() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        } else if (Build.DEVICE.startsWith("oriole") || Build.DEVICE.startsWith("raven") || Build.DEVICE.startsWith("bluejay") || Build.DEVICE.startsWith("panther") || Build.DEVICE.startsWith("cheetah")) {
            return true;
        } else {
            return false;
        }
    }
}

/*
 * Runs the app's background media playback as a browsable media service: it builds one media
 * session, wires it to a PlaybackManager that drives a local ExoPlayer-based playback, and serves
 * browse and search trees to connected media clients. Commands from the app's UI arrive as
 * started-service intents and are dispatched in onStartCommand to the PlaybackManager, while
 * media-button intents are handed to the session. PlaybackManager reports back through the
 * PlaybackServiceCallback methods, which push state, shuffle mode and notifications onto the
 * session and start or stop the service. Replies to the UI go out as in-process local broadcasts
 * through the shared UIMessenger. onCreate must finish building the session, manager and receivers
 * before any command or browse call uses them, and onDestroy tears them down in reverse.
 */
package com.zendenex.app.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouter;

import com.zendenex.app.MainActivity;
import com.zendenex.app.MainApp;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.Response;
import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.media.Display.Display;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.serialization.IJsonSerializer;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaService extends MediaBrowserServiceCompat implements PlaybackManager.PlaybackServiceCallback {
    /**
     * Shared with the playback objects created in onCreate so they can reach the UI; both methods
     * send a local broadcast that stays within this process, carrying the text under the "message"
     * or "command" extra.
     */
    private final UIMessenger messenger = new UIMessenger() {

        @Override
        public void sendMessage(String message) {
            Intent intent = new Intent(ACTION_SEND_MESSAGE);
            intent.putExtra("message", message);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public void sendCommand(String command) {
            Intent intent = new Intent(ACTION_SEND_COMMAND);
            intent.putExtra("command", command);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        }
    };

    /**
     * Root id given to callers that fail package validation; onLoadChildren answers it with an
     * empty list so those callers see no content.
     */
    public static final String MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__";
    /**
     * Root id handed to allowed callers by onGetRoot; the remaining ids name browse nodes.
     */
    public static final String MEDIA_ID_ROOT = "__ROOT__";
    public static final String MEDIA_ID_LIBRARY = "__MEDIA_ID_LIBRARY__";
    public static final String MEDIA_ID_PLAYLIST = "__MEDIA_ID_PLAYLIST__";
    public static final String MEDIA_ID_SUGGESTIONS = "__MEDIA_ID_SUGGESTIONS__";

    // Extra on MediaSession that contains the Cast device name currently connected to
    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";
    /**
     * Action that marks a start intent as an app command; onStartCommand sends any other action to
     * the media-button handler instead.
     */
    public static final String ACTION_CMD = "com.example.android.uamp.ACTION_CMD";
    public static final String ACTION_REPORT = "com.example.android.uamp.ACTION_REPORT";
    public static final String ACTION_REPORT_REMOTE_PLAYBACK_STOPPED = "com.example.android.uamp.ACTION_REPORT_REMOTE_PLAYBACK_STOPPED";

    public static final String ACTION_START_PLAYBACK = "com.zendenex.app.ACTION_START_PLAYBACK";

    /**
     * Intent extra key whose string value selects which command branch onStartCommand runs.
     */
    public static final String CMD_NAME = "CMD_NAME";
    public static final String CMD_PAUSE = "CMD_PAUSE";
    public static final String CMD_STOP_CASTING = "CMD_STOP_CASTING";
    public static final String SET_PLAYBACK = "SET_PLAYBACK";
    public static final String ACTION_SEND_MESSAGE = "com.zendenex.app.ACTION_SEND_MESSAGE";
    public static final String ACTION_SEND_COMMAND = "com.zendenex.app.ACTION_SEND_COMMAND";
    public final static String EXTRA_PLAYER_ID = "com.zendenex.app.EXTRA_PLAYER_ID";
    public final static String ATTACH_SURFACE = "ATTACH_SURFACE";
    public final static String DETACH_SURFACE = "DETACH_SURFACE";
    public final static String HANDLE_APP_PAUSE = "HANDLE_APP_PAUSE";
    public final static String HANDLE_CONFIGURATION_CHANGED = "HANDLE_CONFIGURATION_CHANGED";
    public final static String HANDLE_DISPLAY_MODE_CHANGED = "HANDLE_DISPLAY_MODE_CHANGED";
    public final static String SET_VIDEO_ENABLED = "SET_VIDEO_ENABLED";
    public final static String HANDLE_SURFACE_CHANGED = "HANDLE_SURFACE_CHANGED";
    /**
     * A single bit (value 4194304), so it can be ORed with other action flags in a long mask
     * without overlapping lower bits.
     */
    public final static long ACTION_SET_PLAYBACK_SPEED = 1 << 22;
    /**
     * The sleep timer's mode and end time travel as JSON strings under these two extras and are
     * deserialized together in onStartCommand.
     */
    public final static String EXTRA_SLEEP_TIMER_MODE = "com.zendenex.app.EXTRA_SLEEP_TIMER_MODE";
    public final static String EXTRA_SLEEP_TIMER_END_TIME = "com.zendenex.app.EXTRA_SLEEP_TIMER_END_TIME";
    public final static String CMD_SET_SLEEP_TIMER = "com.zendenex.app.CMD_SET_SLEEP_TIMER";

    /**
     * Owns the player, queue and playback state; nearly every command and session callback in this
     * service is forwarded to it.
     */
    private PlaybackManager mPlaybackManager;
    private MediaNotificationManager mMediaNotificationManager;
    private MediaRouter mMediaRouter;
    /**
     * Slot-reservation and theme hints written by CarHelper and WearHelper, then attached to the
     * session once.
     */
    private Bundle mSessionExtras;
    private BroadcastReceiver mCarConnectionReceiver;
    private BroadcastReceiver mMediaNotificationReceiver;
    private PackageValidator mPackageValidator;
    private MediaSessionCompat mSession;
    /**
     * Refreshed in onCreate, onPlaybackStart and by the car connection receiver; only the receiver
     * also forwards its value to the PlaybackManager.
     */
    private boolean mIsConnectedToCar;
    /**
     * Taken from the application object; onSearch uses its last used ApiClient to query the
     * server.
     */
    private ConnectionManager connectionManager;
    private MediaSource mediaSource;
    /**
     * Builds browse nodes for onLoadChildren and the root list returned for an empty search;
     * released in onDestroy.
     */
    private BrowseTree browseTree;
    private ILogger logger;
    private IJsonSerializer jsonSerializer;

    @Override
    public void onCreate() {
        super.onCreate();

        // The application context is cast to MainApp, so this service relies on the app's
        // Application class being MainApp.
        this.connectionManager = ((MainApp)getApplication().getApplicationContext()).getConnectionManager();
        logger = AppLogger.getLogger(getApplicationContext());
        jsonSerializer = new GsonJsonSerializer();

        logger.Info("MediaService.onCreate");

        // MediaSource is created first because both BrowseTree and PlaybackManager take it, so
        // browsing and playback share one source.
        mediaSource = new MediaSource(this, logger);
        browseTree = new BrowseTree(this, logger, mediaSource);
        mPackageValidator = new PackageValidator(this);
        // These callbacks dereference mSession when they run, so they rely on the session created
        // further down in onCreate being set before the queue first changes.
        QueueManager queueManager = new QueueManager(new QueueManager.MetadataUpdateListener() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                try {
                    logger.Info("QueueManager.MetadataUpdateListener.onMetadataChanged");
                    // A failure here is logged rather than thrown so a bad metadata update cannot
                    // break the queue change that triggered it.
                    mSession.setMetadata(metadata);
                } catch (Exception e) {
                    logger.ErrorException("Error in MediaSession.setMetadata", e);
                }
            }

            @Override
            public void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue) {
                logger.Info("QueueManager.MetadataUpdateListener.onQueueUpdated");
                mSession.setQueue(newQueue);
                // A null title leaves the previously shown queue title in place instead of
                // clearing it.
                if (title != null) {
                    mSession.setQueueTitle(title);
                }
            }
        }, jsonSerializer, logger);

        mIsConnectedToCar = CarHelper.isCarUiMode(this);
        // The local ExoPlayer-based playback gets the same messenger as the manager, so both
        // report to the UI over the same broadcasts.
        LocalPlaybackExoPlayer playback = new LocalPlaybackExoPlayer(getApplicationContext(), logger, messenger);

        mPlaybackManager = new PlaybackManager(this, getResources(), queueManager, mediaSource, playback, messenger, logger);
        logger.Info("MediaService starting a new MediaSession");
        mSession = new MediaSessionCompat(this, "MediaService");
        // Publishing the token lets connecting browser clients obtain a controller for this
        // session.
        setSessionToken(mSession.getSessionToken());
        // All transport controls and media buttons the session receives are routed to the
        // PlaybackManager's callback.
        mSession.setCallback(mPlaybackManager.getMediaSessionCallback());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);

        Context context = getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);

        PendingIntent pi;
        // PendingIntent.FLAG_IMMUTABLE only exists from API 23, so older devices get
        // FLAG_UPDATE_CURRENT alone; the intent reopens MainActivity when the session's activity
        // is launched.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            pi = PendingIntent.getActivity(context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pi = PendingIntent.getActivity(context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        mSession.setSessionActivity(pi);
        mSessionExtras = new Bundle();

        logger.Info("MediaService setting up CarHelper and WearHelper");

        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);
        WearHelper.setSlotReservationFlags(mSessionExtras, true, true);
        WearHelper.setUseBackgroundFromTheme(mSessionExtras, true);

        // Extras are set on the session only after all helper flags are written, so clients see
        // the complete bundle.
        mSession.setExtras(mSessionExtras);

        mPlaybackManager.setIsCarPlay(CarHelper.isCarUiMode(this));
        logger.Info("MediaService calling updatePlaybackState");
        // Starts the session in STATE_NONE so clients have a defined playback state before
        // anything plays.
        updatePlaybackState(PlaybackStateCompat.STATE_NONE, null);

        logger.Info("MediaService creating MediaNotificationManager");
        try {
            mMediaNotificationManager = new MediaNotificationManager(this, logger);
        } catch (RemoteException e) {
            // A RemoteException while building the notification manager is rethrown unchecked,
            // which makes service creation fail rather than run without a notification.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        logger.Info("MediaService getting MediaRouter");
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        // Receivers are registered last, after the PlaybackManager exists, because both receivers
        // call into it.
        registerCarConnectionReceiver();
        registerMediaNotificationReceiver();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, so the null check
        // keeps a restart from doing anything.
        if (startIntent != null) {
            String action = startIntent.getAction();
            String command = startIntent.getStringExtra(CMD_NAME);
            if (ACTION_CMD.equals(action)) {
                // The first branches compare with the constant on the left, which tolerates a null
                // command; later branches call methods on command and rely on the null check
                // below.
                if (CMD_PAUSE.equals(command)) {
                    handlePauseRequest();
                } else if (CMD_STOP_CASTING.equals(command)) {
                }
                else if (SET_PLAYBACK.equals(command)){
                    boolean isLocalPlayer = startIntent.getBooleanExtra("isLocalPlayer", true);
                    String playerId = startIntent.getStringExtra("playerId");
                    // The flag is inverted because setPlayback takes a remote flag: an intent with
                    // isLocalPlayer false, or with the extra missing defaulting to true, yields
                    // remote true or false respectively.
                    mPlaybackManager.setPlayback(!isLocalPlayer, playerId, mSession);
                }else if (ACTION_REPORT_REMOTE_PLAYBACK_STOPPED.equals(command)){
                    mPlaybackManager.reportRemotePlaybackStopped();
                }
                else if (ACTION_REPORT.equals(command)) {
                    mPlaybackManager.reportRemotePlayback(startIntent);
                    // A reported remote playback also runs onPlaybackStart so the session turns
                    // active and the service keeps running.
                    onPlaybackStart();
                }
                else if (SET_VIDEO_ENABLED.equalsIgnoreCase(command)){
                    // With checkHasVideo set and no Video media loaded, the request is dropped;
                    // otherwise the enabled flag, default true, is applied.
                    if (startIntent.getBooleanExtra("checkHasVideo", false) && !mPlaybackManager.hasMedia("Video")){

                    }
                    else{
                        boolean enabled = startIntent.getBooleanExtra("enabled", true);
                        mPlaybackManager.setVideoOutputEnabled(enabled);
                    }
                }
                else if (command == null) {
                }
                else if (command.equalsIgnoreCase(ATTACH_SURFACE)){
                    // The surface is read as an untyped parcelable extra and passed to the player
                    // to render video onto.
                    Surface surface = startIntent.getParcelableExtra("surface");
                    mPlaybackManager.attachSurface(surface);
                }
                else if (command.equalsIgnoreCase(HANDLE_CONFIGURATION_CHANGED)){
                    mPlaybackManager.onConfigurationChanged();
                }
                else if (command.equalsIgnoreCase(DETACH_SURFACE)){
                    mPlaybackManager.detachSurface();
                }
                else if (command.equalsIgnoreCase("destroyPlayer")){
                    String playerId = startIntent.getStringExtra(EXTRA_PLAYER_ID);
                    mPlaybackManager.destroyPlayer(playerId);
                } else if (command.equalsIgnoreCase(HANDLE_APP_PAUSE)) {
                    boolean continuePlayback = startIntent.getBooleanExtra("continuePlayback", false);
                    mPlaybackManager.handleAppPause(continuePlayback);
                }
                else if (command.equalsIgnoreCase("playMedia")){
                    Bundle extras = startIntent.getExtras();
                    // The whole extras bundle is passed on, so the caller defines what to play
                    // through whatever keys playFromExtrasBundle reads.
                    mPlaybackManager.playFromExtrasBundle(extras);
                }
                else if (command.equalsIgnoreCase("playAudioPlaylist")) {
                    String items = startIntent.getStringExtra("items");
                    int startIndex = startIntent.getIntExtra("startIndex", 0);
                    Bundle extras = startIntent.getExtras();
                    // items is a serialized playlist string, started at startIndex which defaults
                    // to 0 when absent.
                    mPlaybackManager.playMediaPlaylist(items, startIndex, extras);
                }
                else if (command.equalsIgnoreCase("setVideoAspectRatio")){
                    String value = startIntent.getStringExtra("value");
                    mPlaybackManager.setVideoAspectRatio(value);
                }
                else if (command.equalsIgnoreCase("setAudioStreamIndex")){
                    // A missing index arrives as -1; what -1 selects is decided inside
                    // PlaybackManager.
                    int index = startIntent.getIntExtra("index", -1);
                    mPlaybackManager.setAudioStreamIndex(index);
                }
                else if (command.equalsIgnoreCase("setSubtitleStreamIndex")){
                    int index = startIntent.getIntExtra("index", -1);
                    mPlaybackManager.setSubtitleStreamIndex(index);
                }
                else if (command.equalsIgnoreCase("com.emby.playpause")){
                    mPlaybackManager.handlePlayPauseRequest();;
                }
                else if (command.equalsIgnoreCase(HANDLE_SURFACE_CHANGED)){
                    // Missing format, width or height extras each arrive as -1.
                    int format = startIntent.getIntExtra("format", -1);
                    int width = startIntent.getIntExtra("width", -1);
                    int height = startIntent.getIntExtra("height", -1);
                    mPlaybackManager.surfaceChanged(format, width, height);
                }
                else if (command.equalsIgnoreCase(HANDLE_DISPLAY_MODE_CHANGED)){
                    Display.Mode mode;
                    // From API 33 the typed getParcelableExtra overload is used; older releases
                    // only have the untyped one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        mode = startIntent.getParcelableExtra("mode", Display.Mode.class);
                    } else {
                        mode = startIntent.getParcelableExtra("mode");
                    }
                    mPlaybackManager.displayModeChanged(mode);
                } else if (command.equalsIgnoreCase("com.emby.next")) {
                    mPlaybackManager.skipToNext();
                } else if (command.equalsIgnoreCase("com.emby.prev")) {
                    mPlaybackManager.skipToPrevious();
                } else if (command.equalsIgnoreCase("playAtIndex")) {
                    int index = startIntent.getIntExtra("index", 0);
                    mPlaybackManager.skipToIndex(index);
                } else if (command.equalsIgnoreCase("movePlaylistItem")) {
                    // Missing indices default to 0, so an intent lacking both extras asks to move
                    // item 0 to position 0.
                    int from = startIntent.getIntExtra("oldIndex", 0);
                    int to = startIntent.getIntExtra("newIndex", 0);
                    mPlaybackManager.movePlaylistItem(from, to);
                } else if (command.equalsIgnoreCase("removePlaylistItem")) {
                    int pos = startIntent.getIntExtra("index", -1);
                    mPlaybackManager.removePlaylistItem(pos);
                } else if (command.equalsIgnoreCase("queueItems")) {
                    String serializedItems = startIntent.getStringExtra("items");
                    // queueNext defaults to false, so items are queued the default way unless the
                    // caller sets it.
                    boolean playNext = startIntent.getBooleanExtra("queueNext", false);
                    mPlaybackManager.queueItems(serializedItems, playNext);
                } else if (command.equalsIgnoreCase("setRepeatMode")) {
                    String mode = startIntent.getStringExtra("mode");
                    mPlaybackManager.setRepeatMode(mode);
                } else if (command.equalsIgnoreCase("setShuffle")) {
                    boolean enabled = startIntent.getBooleanExtra("shuffle", false);
                    mPlaybackManager.setShuffleOn(enabled);
                } else if (command.equalsIgnoreCase("setPlaybackRate")) {
                    // A missing rate arrives as 0f and is passed on unchanged.
                    float rate = startIntent.getFloatExtra("rate", 0f);
                    mPlaybackManager.setPlaybackRate(rate);
                } else if (command.equalsIgnoreCase("setSubtitleOffset")) {
                    long offset = startIntent.getLongExtra("offset", 0);
                    mPlaybackManager.setSubtitleOffset(offset);
                } else if (command.equalsIgnoreCase("incrementSubtitleOffset")) {
                    long offset = startIntent.getLongExtra("offset", 0);
                    mPlaybackManager.incrementSubtitleOffset(offset);
                } else if (command.equalsIgnoreCase("seekRelative")) {
                    // offsetMs is in milliseconds, as its key says; 0 when absent.
                    long offset = startIntent.getLongExtra("offsetMs", 0);
                    mPlaybackManager.seekRelative(offset);
                } else if (CMD_SET_SLEEP_TIMER.equalsIgnoreCase(command)) {
                    String json = startIntent.getStringExtra(EXTRA_SLEEP_TIMER_MODE);
                    String endTime = startIntent.getStringExtra(EXTRA_SLEEP_TIMER_END_TIME);

                    try {
                        // Both values must parse as JSON; a failure in either, including a missing
                        // extra, is logged and leaves the current sleep timer unchanged.
                        SleepTimerMode mode = this.jsonSerializer.DeserializeFromString(json, SleepTimerMode.class);
                        Date date = this.jsonSerializer.DeserializeFromString(endTime, Date.class);
                        SleepTimerState state = new SleepTimerState(mode, date);
                        mPlaybackManager.setSleepTimer(state);
                    }
                    catch (Exception ex) {
                        logger.ErrorException("Failed to set Sleep Timer", ex);
                    }
                }
                // Checked after any command in this branch, so every app command can also ask for
                // the notification to be started in foreground mode.
                if (startIntent.getBooleanExtra("startForeground", false)){
                    mMediaNotificationManager.startNotification(true);
                }
            } else {
                // Try to handle the intent as a media button event wrapped by MediaButtonReceiver
                MediaButtonReceiver.handleIntent(mSession, startIntent);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    /**
     * Wraps the manager's pause so a failure is logged instead of crashing onStartCommand.
     */
    private void handlePauseRequest() {
        try {
            mPlaybackManager.handlePauseRequest();
        } catch (Exception e) {
            logger.ErrorException("Error in playbackManager.handlePauseRequest", e);
        }
    }

    /**
     * Used both by the stop broadcast, which stops playback on other devices too, and by
     * onDestroy, which does not.
     */
    private void handleStopRequest(boolean stopPlaybackOnOtherDevices) {
        logger.Info("MediaService.handleStopRequest");
        try {
            mPlaybackManager.handleStopRequest(stopPlaybackOnOtherDevices, true);
        } catch (Exception e) {
            logger.ErrorException("Error in playbackManager.handleStopRequest", e);
        }
    }

    /**
     * Lets onCreate set the initial state without an exception from the manager aborting service
     * creation.
     */
    private void updatePlaybackState(int state, String message) {
        try {
            mPlaybackManager.updatePlaybackState(state, message);
        } catch (Exception e) {
            logger.ErrorException("Error in playbackManager.updatePlaybackState", e);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        logger.Info("MediaService.onDestroy");

        // Receivers are removed first so a stop broadcast or car status change cannot reach the
        // manager while it is being torn down.
        unregisterCarConnectionReceiver();
        unregisterMediaNotificationReceiver();

        // Service is being killed, so make sure we release our resources
        try {
            // false keeps the service's own shutdown from stopping playback on other devices.
            handleStopRequest(false);
        } catch (Exception e) {
            logger.ErrorException("Error in handleStopRequest", e);
        }

        // Each teardown step has its own try so a failure in one still lets the notification and
        // session be released.
        try {
            mMediaNotificationManager.stopNotification();
        } catch (Exception ex) {
            logger.ErrorException("Error in stopNotification", ex);
        }

        try {
            mSession.release();
        } catch (Exception ex) {
            logger.ErrorException("Error releasing media session", ex);
        }

        // browseTree.release has no guard, so an exception here would skip super.onDestroy.
        browseTree.release();

        super.onDestroy();
        logger.Info("MediaService.onDestroy complete");

    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid,
                                 Bundle rootHints) {

        // Called on each client connect; the returned root decides whether onLoadChildren sees a
        // real tree or the empty root.
        logger.Info("MediaService.onGetRoot");

        // Verify that the specified package is allowed to access your content
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // No further calls will be made to other media browsing methods.
            return new BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        }

        CarHelper.isValidCarPackage(clientPackageName);
        WearHelper.isValidWearCompanionPackage(clientPackageName);

        // These browse hints advertise tabs, content styles and search support; browsable and
        // playable items get different style values.
        Bundle extras = new Bundle();

        extras.putBoolean("android.media.browse.AUTO_TABS_OPT_IN_HINT", true);
        extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        // Allowed callers always get the same root id and hints whatever their package or root
        // hints.
        return new BrowserRoot(MEDIA_ID_ROOT, extras);
    }

    @Override
    public void onLoadChildren(final String parentMediaId,
                               final Result<List<MediaItem>> result) {

        // Answers one browse node per call, either at once or later through the detached result.
        logger.Info("MediaService.OnLoadChildren: parentMediaId=%s", parentMediaId);

        if (MEDIA_ID_EMPTY_ROOT.equals(parentMediaId)) {
            result.sendResult(new ArrayList<MediaItem>());
        } else {

            // Tells whether browseTree answered synchronously; if it did not, the result must be
            // detached before this method returns or it cannot be sent later.
            final AtomicBoolean resultsSent = new AtomicBoolean(false);

            browseTree.getChildren(parentMediaId, new Response<List<MediaItem>>() {
                @Override
                public void onResponse(List<MediaItem> response) {
                    resultsSent.set(true);
                    // On success the list from browseTree is passed through as is.
                    result.sendResult(response);
                }

                @Override
                public void onError(Exception ex) {
                    resultsSent.set(true);
                    try {
                        // Errors are turned into an empty list; sendResult throws
                        // IllegalStateException if the result was already sent, and that is
                        // swallowed so the error path cannot crash.
                        result.sendResult(new ArrayList<MediaItem>());
                    } catch (IllegalStateException ise) {
                        // ignore
                    }
                }
            });

            // When both callbacks have not yet run, detaching lets them call sendResult later;
            // calling detach after a result was sent would throw.
            if (!resultsSent.get()) {
                result.detach();
            }
        }
    }

    @Override
    public void onSearch(String query,
                         final Bundle extras,
                         final Result<List<MediaItem>> result) {

        // Results are sent synchronously or later through a detached result, using the same
        // pattern as onLoadChildren.
        logger.Info("MediaService.onSearch: query='%s'", query);

        // An empty query returns the browse tree's root items rather than running a search.
        if (query.isEmpty()) {
            result.sendResult(browseTree.getRoot());
            return;
        }

        String genre = null;
        String title = null;
        String artist = null;
        String album = null;
        String playlist = null;

        // Voice search may narrow the query by title, artist, album, genre or playlist; without
        // extras all filters stay null.
        if (extras != null) {
            title = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
            album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            genre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
            playlist = extras.getString("android.intent.extra.playlist");
        }

        // The search runs against the server of the last used API client.
        final ApiClient apiClient = connectionManager.getLastUsedApiClient();

        final AtomicBoolean resultsSent = new AtomicBoolean(false);
        mediaSource.getAllSearchResults(apiClient, query, title, artist, album, genre, playlist, new MediaSource.SearchResultCallback() {

                @Override
                void onAllUpdated(List<BaseItemDto> songs,
                                  List<BaseItemDto> artists,
                                  List<BaseItemDto> albums,
                                  List<BaseItemDto> playlists) {

                    // Results are grouped in a fixed order, playlists, artists, albums, then
                    // songs, each labelled with a group title hint for the client.
                    List<MediaItem> updatedMediaItems = new ArrayList<>();

                    for (MediaMetadataCompat item : MediaSource.convertToMetadataList(apiClient, playlists)) {
                        Bundle metadataExtras = new Bundle();
                        metadataExtras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Playlists");
                        MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(item, metadataExtras);
                        // Playlists, artists and albums are browsable so the client can open them;
                        // only songs are made playable.
                        MediaItem mediaItem = new MediaItem(
                                description,
                                MediaItem.FLAG_BROWSABLE);
                        updatedMediaItems.add(mediaItem);
                    }

                    for (MediaMetadataCompat item : MediaSource.convertToMetadataList(apiClient, artists)) {
                        Bundle metadataExtras = new Bundle();
                        metadataExtras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Artists");
                        MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(item, metadataExtras);
                        MediaItem mediaItem = new MediaItem(
                                description,
                                MediaItem.FLAG_BROWSABLE);
                        updatedMediaItems.add(mediaItem);
                    }

                    for (MediaMetadataCompat item : MediaSource.convertToMetadataList(apiClient, albums)) {
                        Bundle metadataExtras = new Bundle();
                        metadataExtras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Albums");
                        MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(item, metadataExtras);
                        MediaItem mediaItem = new MediaItem(
                                description,
                                MediaItem.FLAG_BROWSABLE);
                        updatedMediaItems.add(mediaItem);
                    }

                    for (MediaMetadataCompat item : MediaSource.convertToMetadataList(apiClient, songs)) {
                        Bundle metadataExtras = new Bundle();
                        metadataExtras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Songs");
                        MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(item, metadataExtras);
                        MediaItem mediaItem = new MediaItem(
                                description,
                                MediaItem.FLAG_PLAYABLE);
                        updatedMediaItems.add(mediaItem);
                    }

                    resultsSent.set(true);
                    // An empty combined list is sent as null rather than an empty list.
                    result.sendResult(updatedMediaItems.isEmpty() ? null : updatedMediaItems);
                }

                @Override
                void onError(Exception ex) {
                    resultsSent.set(true);
                    // A search error is answered with null.
                    result.sendResult(null);
                }
        });

        // Detach only when the callback has not answered yet, so a late result can still be sent.
        if (!resultsSent.get()) {
            result.detach();
        }
    }

    @Override
    public void onPlaybackStart() {
        // Reactivates the session in case an earlier stop deactivated it.
        mSession.setActive(true);

        // The service needs to continue running even after the bound client (usually a
        // MediaController) disconnects, otherwise the music playback will stop.
        mIsConnectedToCar = CarHelper.isCarUiMode(this);
        // Calling service.startService() is required so the service can call startForeground()

        try {
            // Starting the service explicitly keeps it alive after bound clients disconnect;
            // startService throws IllegalStateException when the app may not start a service from
            // the background, which is logged and ignored.
            startService(new Intent(getApplicationContext(), MediaService.class));
        } catch (IllegalStateException ex) {
            logger.ErrorException("Error in onPlaybackStart", ex);
        }
    }

    @Override
    public void onPlaybackStop() {
        logger.Info("MediaService.onPlaybackStop");
        // Clears what clients see before deactivating, then drops foreground status with its
        // notification and stops the service.
        mSession.setMetadata(null);
        mSession.setQueue(null);
        mSession.setActive(false);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onNotificationRequired() {
        // false is passed here, whereas a start intent with startForeground passes true.
        mMediaNotificationManager.startNotification(false);
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat newState) {
        try {
            // Failures are logged so a bad state update from the manager cannot propagate back
            // into playback.
            mSession.setPlaybackState(newState);
        } catch (Exception e) {
            logger.ErrorException("Error in mediaSession.setPlaybackState", e);
        }
    }

    @Override
    public void onShuffleModeChanged(boolean newShuffleMode) {
        try {
            // The boolean maps to all-items shuffle when true and no shuffle when false; group
            // shuffle is never set.
            mSession.setShuffleMode(newShuffleMode
                    ? PlaybackStateCompat.SHUFFLE_MODE_ALL
                    : PlaybackStateCompat.SHUFFLE_MODE_NONE);
        } catch (Exception e) {
            logger.ErrorException("Error in mediaSession.setShuffleMode", e);
        }
    }

    private void registerCarConnectionReceiver() {
        logger.Info("MediaService.registerCarConnectionReceiver");
        // Listens for the car media connection status broadcast, which comes from outside this app
        // and so needs an exported receiver.
        IntentFilter filter = new IntentFilter("com.google.android.gms.car.media.STATUS");
        mCarConnectionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String connectionEvent = intent.getStringExtra("media_connection_status");
                // Only the exact value media_connected counts as connected; any other value, or a
                // missing extra, sets the flag to false.
                mIsConnectedToCar = "media_connected".equals(connectionEvent);
                mPlaybackManager.setIsCarPlay(mIsConnectedToCar);
                logger.Info("Connection event to Android Auto: ",
                        connectionEvent, " isConnectedToCar=" , mIsConnectedToCar);
            }
        };

        ContextCompat.registerReceiver(this, mCarConnectionReceiver, filter, ContextCompat.RECEIVER_EXPORTED);

    }

    private void registerMediaNotificationReceiver() {
        logger.Info("MediaService.registerMediaNotificationReceiver");
        // The stop action is registered not exported, so only broadcasts from this app can trigger
        // it.
        IntentFilter filter = new IntentFilter("com.emby.stop");
        mMediaNotificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A stop from this broadcast also stops playback on other devices, unlike the stop
                // done in onDestroy.
                handleStopRequest(true);
            }
        };

        ContextCompat.registerReceiver(this, mMediaNotificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    private void unregisterCarConnectionReceiver() {
        // Paired with registerCarConnectionReceiver in onCreate; onDestroy relies on that
        // registration having happened, since unregistering a receiver that was never registered
        // throws.
        unregisterReceiver(mCarConnectionReceiver);
    }

    private void unregisterMediaNotificationReceiver() {
        unregisterReceiver(mMediaNotificationReceiver);
    }



    /**
     * Implemented by the messenger field above, which turns each call into a local broadcast.
     */
    public interface UIMessenger {
        void sendMessage(String message);

        void sendCommand(String command);
    }
}

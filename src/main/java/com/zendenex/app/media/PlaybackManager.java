/*
 * Connects a media session to the app's players. It holds one active Playback, either the local
 * player or a remote player that forwards commands, and turns session commands into calls on it.
 * It also turns player callbacks back into PlaybackStateCompat updates and queue changes. Play
 * requests from search, media ids, extras bundles or a saved queue fetch items through an
 * ApiClient, detect a bitrate, build metadata with stream and image URLs, then call play on the
 * active player. Each published state goes through updatePlaybackState, which builds the action
 * mask and the favourite, shuffle and repeat custom actions from the shuffle and repeat fields and
 * the current queue item.
 */
package com.zendenex.app.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.Surface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendenex.app.MainApp;
import com.zendenex.app.R;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.Response;
import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.media.Display.Display;
import com.zendenex.app.model.apiclient.ConnectionMode;
import com.zendenex.app.model.apiclient.ServerInfo;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.dto.MediaSourceInfo;
import com.zendenex.app.model.dto.NameIdPair;
import com.zendenex.app.model.dto.UserItemDataDto;
import com.zendenex.app.model.extensions.StringHelper;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.serialization.IJsonSerializer;
import com.zendenex.app.sync.AppSettings;
import com.zendenex.app.sync.data.database.AndroidLocalDatabase;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaybackManager implements Playback.Callback {

    /**
     * Custom action id for toggling the favourite flag. setCustomAction publishes it and
     * onCustomAction matches it ignoring case.
     */
    private static final String CUSTOM_ACTION_FAVORITE = "com.zendenex.app.FAVORITE";

    /**
     * Sent as a local broadcast after a favourite toggle succeeds, so listeners in the app can
     * refresh their favourite state.
     */
    public static final String ACTION_FAVORITES_CHANGED = "com.zendenex.app.ACTION_FAVORITES_CHANGED";

    /**
     * Sends next and previous track commands when the active player is not the local one. The same
     * instance is also handed to the remote playback.
     */
    private final MediaService.UIMessenger messenger;

    private final PlaybackServiceCallback mServiceCallback;
    private final MediaSessionCallback mMediaSessionCallback;
    private final Resources mResources;

    private final QueueManager mQueueManager;

    /**
     * The active player; nearly every delegating method below acts on it. The constructor sets it
     * to the local player and only setPlayback replaces it, so identity checks against
     * localPlayback and remotePlayback tell which path is in use.
     */
    private Playback mPlayback;

    private final Playback localPlayback;
    private final ForwardingRemotePlayback remotePlayback;

    private final ILogger logger;

    /**
     * Mirrors the shuffle state last reported through onShuffleModeChanged. It chooses the shuffle
     * icon and the target value of toggleShuffle.
     */
    private boolean currentShuffleModeEnabled;
    /**
     * PlaybackStateCompat repeat constant last set from the session. It picks the repeat icon and
     * the starting point of the cycle in handleSetRepeatModeAction.
     */
    private int currentRepeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;

    // True when playback comes from Android Auto; playback events are then not reported.
    private boolean isCarPlay;

    /**
     * Last state passed to updatePlaybackState, stored before any error override, so it never
     * becomes STATE_ERROR just because an error text was given. The initial -1 matches no real
     * state, so the first update always logs. Shuffle and repeat changes republish this value to
     * refresh the icons.
     */
    private int lastState = -1;

    private final MediaSource mediaSource;
    private final ConnectionManager connectionManager;
    private final AndroidLocalDatabase localDatabase;
    private final IJsonSerializer jsonSerializer;

    /**
     * Makes the local player active and registers this manager as its callback. The remote
     * playback is built once here and reused by every later setPlayback call.
     */
    public PlaybackManager(MediaService serviceCallback, Resources resources,
                           QueueManager queueManager, MediaSource mediaSource, Playback localPlayback, MediaService.UIMessenger messenger, ILogger logger) {
        mServiceCallback = serviceCallback;
        mResources = resources;
        mQueueManager = queueManager;
        this.mediaSource = mediaSource;
        this.logger = logger;

        this.messenger = messenger;

        mMediaSessionCallback = new MediaSessionCallback(logger);
        mPlayback = localPlayback;
        mPlayback.setCallback(this);

        // The cast requires the service to run under MainApp; any other Application class fails
        // here with ClassCastException.
        MainApp mainApp = (MainApp)serviceCallback.getApplicationContext();
        connectionManager = mainApp.getConnectionManager();

        localDatabase = new AndroidLocalDatabase(serviceCallback, logger);
        jsonSerializer = new GsonJsonSerializer();
        this.localPlayback = localPlayback;

        remotePlayback = new ForwardingRemotePlayback(serviceCallback.getApplicationContext(), logger, messenger, connectionManager);
    }

    public void setPlayback(boolean isRemote, String playerId, MediaSessionCompat mSession) {

        // Both players are cleared first, so after the switch only the player chosen below calls
        // back into this manager.
        clearPlayerCallbacks();
        logger.Info("Setting playback to %s", playerId);
        if (isRemote){
            remotePlayback.setPlayback(playerId);
            // Session volume keys are routed to the remote player's VolumeProvider instead of the
            // device stream.
            mSession.setPlaybackToRemote(remotePlayback.getVolumeProvider());
            mPlayback = remotePlayback;
            // Publishing STATE_NONE drops the active queue item and the custom actions, because
            // updatePlaybackState adds them only for other states.
            onPlaybackStatusChanged(PlaybackStateCompat.STATE_NONE);
        }
        else {
            mPlayback = localPlayback;
            mSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        }

        // Registered again after the clear above, for whichever player is now active.
        mPlayback.setCallback(this);
    }

    private void clearPlayerCallbacks(){
        remotePlayback.setCallback(null);
        localPlayback.setCallback(null);
    }

    /**
     * Resolves a command target. A null or empty id means the active player, the two exo ids (any
     * case) mean the local player, and any other id is looked up through the remote playback.
     */
    private Playback getPlaybackForId(String playerId){

        if (TextUtils.isEmpty(playerId)){
            return mPlayback;
        }

        if (playerId.equalsIgnoreCase("exoaudioplayer") || playerId.equalsIgnoreCase("exovideoplayer")){
            return localPlayback;
        }

        return remotePlayback.getPlayback(playerId);
    }

    public void setIsCarPlay(boolean isCarPlay) {
        this.isCarPlay = isCarPlay;
        // Only the currently active player gets the flag; a later setPlayback does not apply it to
        // the newly selected player.
        mPlayback.setShouldReportEvents(!isCarPlay);
    }

    public void reportRemotePlayback(Intent intent) {

        String id = intent.getStringExtra("itemId");
        // The current media is rebuilt only when the reported item id differs from the current
        // queue item's media id, so repeated progress reports for one item leave the queue item
        // untouched.
        MediaSessionCompat.QueueItem currentItem = mQueueManager.getCurrentMusic();

        String currentItemId = currentItem != null ? currentItem.getDescription().getMediaId() : "-1";
        if (currentItem == null || !id.equals(currentItemId)) {
            String artist = intent.getStringExtra("artist");
            String albumArtistName = intent.getStringExtra("artist");
            String title = intent.getStringExtra("title");

            String imageUrl = intent.getStringExtra("imageUrl");

            boolean isPaused = intent.getBooleanExtra("isPaused", false);
            boolean canSeek = intent.getBooleanExtra("canSeek",false);
            int position = intent.getIntExtra("position", 0);
            int duration = intent.getIntExtra("duration", 0);

            // A minimal item built from intent extras, holding only the id, name, album artist, an
            // optional single artist and a runtime.
            BaseItemDto baseItem = new BaseItemDto();
            baseItem.setId(id);
            baseItem.setName(title);
            baseItem.setAlbumArtist(albumArtistName);

            // The artist list is set only for a non-empty artist name; otherwise it stays as the
            // new object left it.
            if (artist != null && artist.length() > 0){
                ArrayList<NameIdPair> artistItems = new ArrayList<>();
                NameIdPair item = new NameIdPair();
                item.setName(artist);
                artistItems.add(item);
                baseItem.setArtistItems(artistItems);
            }

            if (duration > 0){
                // Duration arrives in milliseconds and runtime ticks are 10,000 per millisecond.
                // The long cast comes before the multiply because 240,000 ms (4 minutes) times
                // 10,000 is 2.4e9, which overflows int; as long it gives 2,400,000,000 ticks.
                baseItem.setRunTimeTicks((long)duration * 10000L);
            }

            mQueueManager.setCurrentMedia(baseItem, imageUrl);
        }

        remotePlayback.reportPlayback(intent);
    }

    /**
     * Stops remote progress reporting first, then clears the current media so the session shows
     * nothing.
     */
    public void reportRemotePlaybackStopped() {

        remotePlayback.reportPlaybackStopped();
        mQueueManager.setCurrentMedia(null);
    }

    public void handlePauseRequest() {
        mPlayback.pause();
    }

    public void detachSurface(){
        mPlayback.detachSurface();
    }

    /**
     * Toggles on whichever player is active at the time of the call.
     */
    public void handlePlayPauseRequest() { handlePlayPauseRequest(mPlayback); }

    public void handlePlayPauseRequest(Playback player) { player.playPause();  }

    public void handleStopRequest(boolean stopPlaybackOnOtherDevices, boolean destroyPlayer) {
        handleStopRequest(mPlayback, stopPlaybackOnOtherDevices, destroyPlayer);
    }

    public void handleStopRequest(Playback player, boolean stopPlaybackOnOtherDevices, boolean destroyPlayer) {
        // A remote player is stopped only when the caller asks to stop other devices as well; the
        // local player is always stopped.
        if (stopPlaybackOnOtherDevices || player != remotePlayback) {
            player.stop(destroyPlayer);
        }

        // Destroying notifies the service and publishes STATE_NONE, even when the remote stop
        // above was skipped.
        if (destroyPlayer){
            onPlayerDestroy();
        }
    }

    /**
     * Shared by stop requests and destroyPlayer: the service learns playback ended, then the
     * session gets STATE_NONE with no error.
     */
    private void onPlayerDestroy(){
        mServiceCallback.onPlaybackStop();
        updatePlaybackState(PlaybackStateCompat.STATE_NONE, null);
    }

    public boolean hasMedia(String mediaType) { return mPlayback.hasMedia(mediaType); }

    public void setVideoOutputEnabled(boolean enabled){
        mPlayback.setVideoOutputEnabled(enabled);
    }

    /**
     * Update the current media player state, optionally showing an error message.
     *
     * @param state if based on a change in the player state, this is the new state.
     * @param error if a specific error message is provided, this is the error text.
     */
    public void updatePlaybackState(int state, String error) {
        // Error code 0 is used when only a message is supplied.
        updatePlaybackState(state, 0, error);
    }

    public void updatePlaybackState(int state, int errorCode, String error) {

        // Logging happens only on a state change, so repeated updates such as shuffle or repeat
        // refreshes do not repeat the log line.
        if (state != lastState) {
            String stateStr = MediaUtils.getPlaybackStateString(state);
            logger.Debug("PlaybackManager state: %s", stateStr);
            lastState = state;
        }

        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        if (mPlayback != null) {
            position = mPlayback.getCurrentStreamPosition();
        }

        //noinspection ResourceType
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(getAvailableActions());
        if (error != null) {
            // Any non-null message, even an empty one, turns the published state into STATE_ERROR
            // whatever state was passed.
            stateBuilder.setErrorMessage(errorCode, error);
            state = PlaybackStateCompat.STATE_ERROR;
        }

        // Speed is 1 only while playing, so session clients move the position forward from the
        // elapsedRealtime timestamp only in that state; other states show a frozen position.
        stateBuilder.setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1.0f : 0.0f, SystemClock.elapsedRealtime());

        // Set the active queue item and the custom actions unless playback is stopped or failed.
        if (state != PlaybackStateCompat.STATE_STOPPED && state != PlaybackStateCompat.STATE_NONE && state != PlaybackStateCompat.STATE_ERROR) {

            MediaSessionCompat.QueueItem currentMusic = mQueueManager.getCurrentMusic();
            // Queue id 0 stands in when there is no current item.
            stateBuilder.setActiveQueueItemId(currentMusic != null ? currentMusic.getQueueId() : 0L);

            setCustomAction(stateBuilder);
        }

        mServiceCallback.onPlaybackStateUpdated(stateBuilder.build());

        // Playing, paused and buffering ask the service for a notification; connecting, stopped,
        // none and error do not.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_BUFFERING) {
            mServiceCallback.onNotificationRequired();
        }
    }

    /**
     * Adds three custom actions in a fixed order: favourite, shuffle, repeat. All three share one
     * extras bundle and differ only in id, label and icon.
     */
    private void setCustomAction(PlaybackStateCompat.Builder stateBuilder) {
        Bundle extras = new Bundle();
        WearHelper.setShowCustomActionOnWear(extras, true);
        // Favorite action.
        int favoriteIcon = getIsCurrentItemFavorite() ?
                R.drawable.ic_baseline_favorite_24 : R.drawable.ic_baseline_favorite_border_24;
        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(CUSTOM_ACTION_FAVORITE,
                mResources.getString(R.string.favorite), favoriteIcon)
                .setExtras(extras)
                .build());

        // Shuffle action.
        int shuffleIcon = currentShuffleModeEnabled ? R.drawable.ic_shuffle_on_black_24dp : R.drawable.ic_shuffle_black_24dp;
        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.emby.shuffle",
                mResources.getString(R.string.shuffle), shuffleIcon)
                .setExtras(extras)
                .build());

        // RepeatMode action.
        int repeatModeIcon = R.drawable.ic_repeat_off_24;
        // ALL and GROUP share the repeat-on icon, ONE has its own, and NONE or any other value
        // keeps the off icon.
        switch (currentRepeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_ALL:
            case PlaybackStateCompat.REPEAT_MODE_GROUP:
                repeatModeIcon = R.drawable.ic_repeat_on_24;
                break;
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                repeatModeIcon = R.drawable.ic_repeat_one_24;
                break;
            default:
                break;
        }
        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.emby.setrepeat",
                mResources.getString(R.string.repeat), repeatModeIcon)
                .setExtras(extras)
                .build());
    }

    /**
     * Reads the favourite flag from the heart rating stored under the user-rating key in the
     * current queue item's description extras. A missing item, missing extras or missing rating
     * all count as not favourite.
     */
    private boolean getIsCurrentItemFavorite() {
        MediaSessionCompat.QueueItem queueItem = mQueueManager.getCurrentMusic();
        if (queueItem == null) { return false; }

        MediaDescriptionCompat description = queueItem.getDescription();
        if (description.getExtras() == null) { return false; }
        RatingCompat rating = description.getExtras().getParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING);
        return rating != null && rating.hasHeart();
    }


    /**
     * @return AVAILABLE_ACTIONS bitmap of actions which can be performed on the playing media.
     */
    private long getAvailableActions() {
        // Base actions published in every state.
        long actions =
                PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_FAST_FORWARD
                        | PlaybackStateCompat.ACTION_REWIND
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                        | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

        // Exactly one of PLAY or PAUSE is added, chosen from the active player's paused flag.
        actions |= mPlayback.isPaused()
                ? PlaybackStateCompat.ACTION_PLAY
                : PlaybackStateCompat.ACTION_PAUSE;

        // Seeking, skipping, repeat and speed are offered whatever the state or queue length.
        actions |= PlaybackStateCompat.ACTION_SEEK_TO;
        actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        actions |= PlaybackStateCompat.ACTION_SET_REPEAT_MODE;
        actions |= PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED;

        return actions;
    }

    /**
     * Implementation of the Playback.Callback interface
     */
    @Override
    public void onCompletion(MediaMetadataCompat lastItem, PlayQueueState lastQueueState) {
        // The media player finished playing the current song.
        Intent intent = new Intent("com.zendenex.app.ACTION_PLAYBACK_END");
        // Only metadata carrying an itemType adds that extra to the end broadcast; the broadcast
        // below is still sent without it.
        if (lastItem != null && lastItem.containsKey("itemType")) {
            String itemType = lastItem.getString("itemType");
            intent.putExtra("itemType", itemType);
            // For audio the finished queue state is saved as JSON, and onPlay later restores it
            // when the local player has no media.
            if ("Audio".equalsIgnoreCase(itemType)){
                String json = jsonSerializer.SerializeToString(lastQueueState);
                AppSettings settings = new AppSettings(mServiceCallback.getApplicationContext());
                settings.setLastPlayedQueue(json);
            }
        }

        LocalBroadcastManager.getInstance(mServiceCallback.getApplicationContext()).sendBroadcast(intent);
    }


    /**
     * Turns media session transport controls and custom actions into calls on the active player or
     * on this manager's play paths.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        private ILogger logger;

        private MediaSessionCallback(ILogger logger){
            this.logger = logger;
        }

        @Override
        public void onPlay() {
            // The restore only runs when the local player is active and has no media; a remote
            // player is always just unpaused.
            if (mPlayback != remotePlayback && !mPlayback.hasMedia(null)) {
                // Try to get the last queue used
                AppSettings appSettings = new AppSettings(mServiceCallback.getApplicationContext());
                String json = appSettings.getLastPlayedQueue();
                PlayQueueState state = jsonSerializer.DeserializeFromString(json, PlayQueueState.class);
                // With no usable saved queue, play does nothing and publishes no state.
                if (state == null){
                    return;
                }
                // Resumes the saved queue at its saved index and position, on its saved server.
                playMediaPlaylist(state.serverId, state.playQueueIds, state.playQueueIndex, state.playbackPosition, state.currentMediaSource);
            }
            else{
                mPlayback.unPause();
            }
        }

        /**
         * Plays random audio from the last used server. It first resolves the server URL, and if
         * the connection fails it only logs.
         */
        private void playRandom() {
            ApiClient apiClient = connectionManager.getLastUsedApiClient();
            if (apiClient == null) {
                return;
            }

            apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
                @Override
                protected void onUrlDetermined(ServerInfo server, String urlStr, ConnectionMode managerMode) {
                    onAfterUrlDetermined();
                }

                @Override
                protected void onServerConnectionFailed(ServerInfo server) {
                    logger.Info("PlaybackManager.playRandom Unable to connect to server.");
                }

                void onAfterUrlDetermined(){

                    mediaSource.getRandomItemsWithType(apiClient, "Audio", new Response<ApiClient.GetItemsResponse>() {
                        @Override
                        public void onResponse(ApiClient.GetItemsResponse response) {
                            // Random results play in server order with no artist focus, so no
                            // artist title is used for the queue.
                            playItems(apiClient, response.Items, false);
                        }

                        @Override
                        public void onError(Exception ex) {
                            onLocalPlaybackFailed("Network Error", ex);
                        }
                    });
                }
            });
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            // The queue id is used directly as a playlist index. onMetadataChanged builds queue
            // items whose ids are the player's playlist index, so the two match.
            skipToIndex((int)queueId);
        }

        @Override
        public void onSeekTo(long position) {
            // The session position is narrowed to int for the player's seek call.
            mPlayback.seekTo((int)position);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {

            // Extras with a non-empty item string come from the app's own play requests and go to
            // playFromExtrasBundle. Everything else is treated as a browsed media id.
            if (TextUtils.isEmpty(extras.getString("item"))) {
                playFromMediaId(mediaId, extras);
            }
            else{
                playFromExtrasBundle(extras);
            }
        }

        @Override
        public void onPause() {
            PlaybackManager.this.handlePauseRequest();
        }

        @Override
        public void onStop() {
            // A session stop stops playback on other devices too and destroys the player.
            handleStopRequest(true, true);
        }

        @Override
        public void onSkipToNext() {
            // The local player moves through its own queue; a remote player is told to skip
            // through the messenger instead.
            if (mPlayback == localPlayback){
                skipToNext();
            }
            else{
                messenger.sendCommand("nexttrack");
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mPlayback == localPlayback){
                skipToPrevious();
            }
            else{
                messenger.sendCommand("previoustrack");
            }

        }

        @Override
        public void onRewind() {
            mPlayback.rewind();
        }

        @Override
        public void onFastForward() {
            mPlayback.fastForward();
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {

        }

        @Override
        public void onSetRepeatMode(int repeatMode) {

            // The player gets the string form of the mode. The field is then stored and the last
            // state republished, so the repeat icon updates at once.
            mPlayback.setRepeatMode(MediaPlayerBridge.playbackStateRepeatModeToString(repeatMode));
            currentRepeatMode = repeatMode;
            updatePlaybackState(lastState, null);
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {
            mPlayback.setPlaybackRate(speed);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // If this was a custom action, perform the intended operation.
            logger.Info("PlaybackManager.onCustomAction %s", action);

            // The extras may name a target player; when absent, getPlaybackForId falls back to the
            // active player.
            String playerId = extras.getString("com.zendenex.app.EXTRA_PLAYER_ID");
            Playback playback = getPlaybackForId(playerId);

            if (action.equalsIgnoreCase("com.emby.playpause")) {
                PlaybackManager.this.handlePlayPauseRequest(playback);
            }
            else if (action.equalsIgnoreCase("com.emby.stop")) {

                // The player is destroyed only when destroyplayer equals true, ignoring case; any
                // other value or a missing value keeps it.
                boolean shouldDestroyPlayer = StringHelper.EqualsIgnoreCase(extras.getString("destroyplayer"), "true");
                logger.Info("onCustomAction: Stop destroyPlayer: %s", shouldDestroyPlayer);
                PlaybackManager.this.handleStopRequest(playback, true, shouldDestroyPlayer);

            }
            else if (action.equalsIgnoreCase("com.emby.shuffle")) {
                // This asks the player to change shuffle; currentShuffleModeEnabled only changes
                // when the player reports back through onShuffleModeChanged.
                PlaybackManager.this
                        .toggleShuffle();
            }
            else if (action.equalsIgnoreCase(CUSTOM_ACTION_FAVORITE)) {
                handleFavoriteAction();
            }
            else if (action.equalsIgnoreCase("com.emby.setrepeat")) {
                handleSetRepeatModeAction();
            }
        }

        /**
         * Media ids split on slashes, with the server id first and the item id last. For example
         * srv1/__PLAYLIST__/pl9/it42 gives server srv1 and item it42. The request asks for the
         * opposite of the current heart rating.
         */
        private void handleFavoriteAction() {
            MediaMetadataCompat currentItem = mPlayback.getCurrentItem();
            if (currentItem == null) {
                logger.Warn("CUSTOM_ACTION_FAVORITE: currentItem is null.");
                return;
            }

            String mediaId = currentItem.getDescription().getMediaId();
            String[] split = mediaId != null ? mediaId.split("/") : new String[]{};
            // One segment, such as it42 alone, cannot give both a server id and an item id.
            if (split.length < 2) {
                logger.Warn("CUSTOM_ACTION_FAVORITE: Invalid mediaId %s", mediaId);
                return;
            }

            String serverId = split[0];
            String itemId = split[split.length - 1];

            ApiClient apiClient = connectionManager.getApiClient(serverId);
            if (apiClient == null) {
                logger.Warn("CUSTOM_ACTION_FAVORITE: Could not find ApiClient for %s", mediaId);
                return;
            }

            logger.Info("onCustomAction: FavoriteItem");
            apiClient.favoriteItem(itemId, !getIsCurrentItemFavorite(), new Response<UserItemDataDto>() {
                @Override
                public void onResponse(UserItemDataDto response) {
                    // A null response changes nothing and sends no broadcast.
                    if (response == null) {
                        return;
                    }

                    MediaSessionCompat.QueueItem activeItem = mQueueManager.getCurrentMusic();
                    if (activeItem == null) {
                        return;
                    }


                    // When extras exist, the rating is written into that bundle in place before
                    // the item is set as current again.
                    if (activeItem.getDescription().getExtras() != null) {
                        activeItem.getDescription().getExtras().
                                putParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(response.getIsFavorite()));
                    } else {
                        Bundle extras = new Bundle();
                        extras.putParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(response.getIsFavorite()));
                        MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(mPlayback.getCurrentItem(), extras);
                        // Without extras, a new queue item is built from the player's current
                        // metadata plus the rating, with queue id 0.
                        activeItem = new MediaSessionCompat.QueueItem(description, 0);
                    }
                    mQueueManager.setCurrentMedia(activeItem);

                    LocalBroadcastManager.getInstance(mServiceCallback.getApplicationContext()).sendBroadcast(new Intent(ACTION_FAVORITES_CHANGED));
                }

                @Override
                public void onError(Exception ex) {
                    logger.ErrorException("CUSTOM_ACTION_FAVORITE: Failed to favorite item", ex);
                }
            });
        }

        /**
         * Cycles NONE to ALL to ONE to NONE. GROUP is treated like ALL and moves to ONE, and any
         * unknown value restarts at ALL.
         */
        private void handleSetRepeatModeAction() {
            int repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
            switch (currentRepeatMode) {
                case PlaybackStateCompat.REPEAT_MODE_ALL:
                case PlaybackStateCompat.REPEAT_MODE_GROUP:
                    repeatMode = PlaybackStateCompat.REPEAT_MODE_ONE;
                    break;
                case PlaybackStateCompat.REPEAT_MODE_NONE:
                    repeatMode = PlaybackStateCompat.REPEAT_MODE_ALL;
                    break;
                case PlaybackStateCompat.REPEAT_MODE_ONE:
                    repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
                    break;
                default:
                    repeatMode = PlaybackStateCompat.REPEAT_MODE_ALL;
            }

            String serverRepeatMode = MediaPlayerBridge.playbackStateRepeatModeToString(repeatMode);
            mPlayback.setRepeatMode(serverRepeatMode);
            currentRepeatMode = repeatMode;
            updatePlaybackState(lastState, null);
        }

        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {
            // A missing reportEvents flag reads as false, which marks this request as car playback
            // and turns event reporting off.
            boolean reportPlaybackEvents = extras.getBoolean("reportEvents", false);
            setIsCarPlay(!reportPlaybackEvents);

            logger.Info("PlaybackManager.onPlayFromSearch %s", query);
            // Current playback stops without destroying the player before the new search runs.
            mPlayback.stop(false);
            final ApiClient apiClient = connectionManager.getLastUsedApiClient();
            // A client with no access token counts as not signed in, and playback fails before any
            // request is made.
            if (apiClient == null || TextUtils.isEmpty(apiClient.getAccessToken())) {
                logger.Info("onPlayFromSearch Failed. User is not signed in.");
                onLocalPlaybackFailed("Failed to connect to server");
                return;
            }
            // Car playback requires the stored premiere flag for the client's server; app playback
            // skips this check.
            if (isCarPlay && !new AppSettings(mServiceCallback.getApplicationContext()).hasPremiereStatus(apiClient.getServerId())) {
                onLocalPlaybackFailed("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                logger.Info("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                return;
            }

            // Used by the random-items callback below; handleQuery works out its own focus flags
            // from the same extras.
            final boolean isArtistFocus = MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(extras.getString(MediaStore.EXTRA_MEDIA_FOCUS));

            final String title = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
            final String artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
            final String album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            final String genre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
            final String playlist = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);

            final Response<ApiClient.GetItemsResponse> callback = new Response<ApiClient.GetItemsResponse>() {
                @Override
                public void onResponse(ApiClient.GetItemsResponse response) {
                    playItems(apiClient, response.Items, isArtistFocus);
                }

                @Override
                public void onError(Exception ex) {
                    onLocalPlaybackFailed("Network Error", ex);
                }
            };

            // Connecting is published before the asynchronous fetch, so controllers show progress
            // until buffering or an error follows.
            updatePlaybackState(PlaybackStateCompat.STATE_CONNECTING, null);
            // An empty query plays random audio; otherwise the focus and the title, artist, album,
            // genre and playlist hints drive the search.
            if (TextUtils.isEmpty(query)) {
                mediaSource.getRandomItemsWithType(apiClient, "Audio", callback);
            } else {
                handleQuery(apiClient, query, title, artist, album, genre, playlist, extras, callback);
            }
        }
    }

    /**
     * Handles browsed ids such as s1/__PLAYLIST__/p7/i3: server s1, item i3 (the last segment),
     * and playlist p7 passed on as the parent. An id without a slash publishes an error with code
     * 1.
     */
    public void playFromMediaId(String mediaId, final Bundle extras) {

        // Car playback is assumed for this path, so playback events are not reported.
        setIsCarPlay(true); // If playFromMediaId it must be todo with Android Auto

        mPlayback.stop(false);

        updatePlaybackState(PlaybackStateCompat.STATE_CONNECTING, null);

        final String[] pathParts = mediaId.split("/");
        if (pathParts.length > 1) {
            String serverId = pathParts[0];
            String itemId = pathParts[pathParts.length - 1];

            final ApiClient client = connectionManager.getApiClient(serverId);
            AppSettings appSettings = new AppSettings(mServiceCallback.getApplicationContext());
            // The premiere check comes before the item request; without the flag, playback fails
            // with a message and nothing is fetched.
            if (!appSettings.hasPremiereStatus(client.getServerId())) {
                onLocalPlaybackFailed("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                logger.Info("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                return;
            }

            client.getItem(client.getUserId(), itemId, new Response<BaseItemDto>() {

                @Override
                public void onResponse(BaseItemDto item) {
                    // The parent is set only when the second segment is the playlist marker and a
                    // third segment exists. The sibling query in onAfterBitrateDetect then reads
                    // the playlist rather than the item's own parent.
                    if (pathParts.length > 2 && "__PLAYLIST__".equals(pathParts[1])) {
                        item.setParentId(pathParts[2]);
                    }
                    onAfterGetItem(client, item, mediaId, extras);
                }

                @Override
                public void onError(Exception ex) {
                    updatePlaybackState(PlaybackStateCompat.STATE_ERROR, "Network Error");
                }
            });
        } else {
            // The message is empty but not null, so the state still becomes STATE_ERROR.
            updatePlaybackState(PlaybackStateCompat.STATE_ERROR, 1, "");
        }
    }

    /**
     * Fetches the bitrate before building any stream URL; the play path continues only from the
     * bitrate response.
     */
    private void onAfterGetItem(final ApiClient client, final BaseItemDto item, final String mediaId, final Bundle playInfo){
        client.detectBitrate(new Response<Long>() {
            @Override
            public void onResponse(Long bitrate) {
                onAfterBitrateDetect(client, item, mediaId, bitrate, playInfo);
            }
        });
    }

    /**
     * Picks the query from the item's kind. A folder or genre plays every non-folder audio item
     * under it. An artist plays that artist's tracks in order. Any other item plays its siblings
     * under the parent, starting at the clicked item.
     */
    private void onAfterBitrateDetect(final ApiClient client, final BaseItemDto originalItem, final String mediaId, final long bitrate, final Bundle playbackInfo){

        HashMap<String, String> options = new HashMap<String, String>();

        options.put("Fields", "ParentIndexNumber,IndexNumber");
        options.put("SortBy", "ParentIndexNumber,IndexNumber");
        options.put("MediaTypes", "Audio");

        final Response<ApiClient.GetItemsResponse> callback = new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse response) {

                String queueTitle = originalItem.getName();
                // The queue is shuffled when the media id contains the shuffle marker anywhere.
                boolean shuffle = mediaId.contains("__SHUFFLE__");
                playQueueFromStart(client, queueTitle, response.Items, shuffle, bitrate);
            }

            @Override
            public void onError(Exception ex) {
                onLocalPlaybackFailed("Network Error", ex);
            }
        };

        if (originalItem.getIsFolderItem() || originalItem.getIsMusicGenre()) {

            // A genre is matched through GenreIds and a folder through ParentId; both are searched
            // recursively for leaf items only.
            options.put(originalItem.getIsMusicGenre() ? "GenreIds" : "ParentId", originalItem.getId());
            options.put("Recursive", "true");
            options.put("Filters", "IsNotFolder");
            // Playlists drop the sort so items keep the server's playlist order rather than disc
            // and track number.
            if (originalItem.getIsPlaylist()) {
                options.remove("SortBy");
            }

            client.getItems(client.getUserId(), options, callback);
        } else if (originalItem.getIsArtist()) {
            // Passing false gives disc and track order instead of the random order the
            // three-argument overload uses.
            playArtist(client, originalItem.getId(), false, callback);
        } else {

            // Smart playlist
            // This means the item that was clicked was not a container, so now we need to do a little trick and play the container items as a list

            String parentId = originalItem.getParentId();
            if (parentId != null) {
                options.put("ParentId", parentId);

                // A playlist marker in the media id drops the sort here too, for the same reason.
                if (mediaId.contains("__PLAYLIST__")) {
                    options.remove("SortBy");
                }

                client.getItems(client.getUserId(), options, new Response<ApiClient.GetItemsResponse>() {
                    @Override
                    public void onResponse(ApiClient.GetItemsResponse response) {

                        List<MediaMetadataCompat> mediaItems = new ArrayList<MediaMetadataCompat>();
                        int startIndex = 0;

                        for (BaseItemDto item : response.Items) {

                            // Folders and videos are skipped, and the start index counts only kept
                            // items. Siblings folderA, song1, clip (video), song2 (clicked) give
                            // the queue song1, song2 with start index 1.
                            if (item.getIsFolderItem() || "video".equalsIgnoreCase(item.getType())) {
                                continue;
                            }

                            if (item.getId().equalsIgnoreCase(originalItem.getId())) {
                                startIndex = mediaItems.size();
                            }

                            String audioStreamUrl = getStreamUrl(client, item, bitrate);
                            String currentImageUrl = MediaSource.getImageUrl(client, item);

                            MediaMetadataCompat metaData = QueueManager.buildMetadata(item, audioStreamUrl, currentImageUrl != null ? currentImageUrl : "");
                            mediaItems.add(metaData);
                        }

                        // When no sibling can be played, the clicked item alone is queued at index
                        // 0.
                        if (mediaItems.isEmpty()) {
                            String audioStreamUrl = getStreamUrl(client, originalItem, bitrate);
                            String currentImageUrl = MediaSource.getImageUrl(client, originalItem);
                            MediaMetadataCompat metaData = QueueManager.buildMetadata(originalItem, audioStreamUrl, currentImageUrl != null ? currentImageUrl : "");
                            mediaItems.add(metaData);
                        }

                        // The extras come from the clicked item and the incoming bundle, so a
                        // completion percentage resumes the clicked track.
                        Bundle snapShotPlayInfo = getPlaybackExtras(originalItem, playbackInfo);
                        mServiceCallback.onPlaybackStart();
                        mPlayback.play(mediaItems, startIndex, snapShotPlayInfo);
                        updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, null);
                    }

                    @Override
                    public void onError(Exception ex) {
                        onLocalPlaybackFailed("Network Error", ex);
                    }
                });
            } else {
                logger.Error("Failed to play smart playlist. Item %s has no parent ID.", originalItem.getName());
                updatePlaybackState(PlaybackStateCompat.STATE_ERROR, 1, "Error getting items");
            }
        }
    }

    /**
     * Builds the queue from playable items only, skipping folders and videos, and always starts at
     * index 0. An empty input list and a list with nothing playable both publish No Items Found
     * before the player is touched.
     */
    private void playQueueFromStart(final ApiClient client, String queueTitle, List<BaseItemDto> libraryItems, boolean shuffle, final long bitrate){
        if (CollectionUtils.isEmpty(libraryItems)) {
            logger.Error("playFirstAndQueue called with empty list.", new IllegalArgumentException("libraryItems is null or empty"));
            updatePlaybackState(PlaybackStateCompat.STATE_ERROR, "No Items Found");
            return;
        }

        List<MediaMetadataCompat> mediaItems = new ArrayList<MediaMetadataCompat>();
        for (BaseItemDto libraryItem : libraryItems) {

            if (libraryItem.getIsFolderItem() || "video".equalsIgnoreCase(libraryItem.getType())) {
                continue;
            }

            String audioStreamUrl = getStreamUrl(client, libraryItem, bitrate);
            String imageUrl = MediaSource.getImageUrl(client, libraryItem);

            MediaMetadataCompat metaData = QueueManager.buildMetadata(libraryItem, audioStreamUrl, imageUrl != null ? imageUrl : "");
            mediaItems.add(metaData);
        }

        if (mediaItems.isEmpty()) {
            logger.Error("playFirstAndQueue called with non-playable item list.", new IllegalArgumentException("libraryItems is null or empty"));
            updatePlaybackState(PlaybackStateCompat.STATE_ERROR, "No Items Found");
            return;
        }

        // The media source and start position are taken from the first library item, and with no
        // play info the start position is 0.
        Bundle snapShotPlayInfo = getPlaybackExtras(libraryItems.get(0), null);
        if (shuffle) {
            // The shuffle request travels to the player as a boolean in the play extras.
            snapShotPlayInfo.putBoolean("shuffle", true);
        }
        mServiceCallback.onPlaybackStart();
        mPlayback.play(mediaItems, 0, snapShotPlayInfo);
        updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, null);
    }

    /**
     * Builds the play extras. It serializes the item's first media source, or a bare one carrying
     * the item id, an empty stream list and the item runtime. It also fixes start index 0 and
     * media type Audio and sets a start position.
     */
    private Bundle getPlaybackExtras(BaseItemDto item, Bundle playInfo){

        Bundle playExtras = new Bundle();

        MediaSourceInfo mediaSource;
        if (item.getMediaSources() != null && !item.getMediaSources().isEmpty()) {
            mediaSource = item.getMediaSources().get(0);
        } else {
            mediaSource = new MediaSourceInfo();
            mediaSource.setId(item.getId());
            mediaSource.setMediaStreams(new ArrayList<>());
            mediaSource.setRunTimeTicks(item.getRunTimeTicks());
        }

        playExtras.putString("mediaSource", jsonSerializer.SerializeToString(mediaSource));
        playExtras.putInt("startIndex", 0);
        playExtras.putString("mediaType", "Audio");

        long startPositionMs = 0;
        // Start from the completion percentage supplied by Android Auto, if any.
        if (playInfo != null && playInfo.containsKey("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE")) {
            double completionPercentage = playInfo.getDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE", 0);
            // The percentage is clamped into 0 to 1, so out-of-range values start at the beginning
            // or the end.
            completionPercentage = Math.min(completionPercentage, 1);
            completionPercentage = Math.max(completionPercentage, 0);

            double runtime = mediaSource.getRunTimeTicks();
            // Ticks over 10,000 give milliseconds. A runtime of 1,800,000,000 ticks at 0.5 gives
            // 900,000,000 / 10,000 = 90,000 ms.
            startPositionMs = Math.round(runtime * completionPercentage / 10000L);
        }
        playExtras.putLong("startPositionMs", startPositionMs);

        return playExtras;
    }

    private String getStreamUrl(ApiClient client, BaseItemDto item, long bitrate){

        // A downloaded copy recorded in the local database for this server and item wins over
        // streaming.
        String downloadItemUrl = localDatabase.getLocalPathForLibraryItem(client.getServerId(), item.getId());
        if (downloadItemUrl != null){
            return downloadItemUrl;
        }

        // Otherwise the stream is requested as HLS with AAC audio at the detected bitrate.
        return client.getAudioStreamUrl(item, "ts", "hls", "aac", null, bitrate, null, null, 0, false);
    }

    public void playFromExtrasBundle(Bundle extras){
        setIsCarPlay(false); // This is playFromExtrasBundle so it must be our APP playing music and reporting playback events.

        // Bundle.getLong returns 0 when the key is absent, so playback then starts at the
        // beginning.
        long startPositionMs = extras.getLong("startPositionMs");

        // The queue becomes this single item, built from the same extras that are passed on to the
        // player.
        MediaMetadataCompat currentMedia = mQueueManager.setSingleItemQueue(extras);
        mServiceCallback.onPlaybackStart();
        mPlayback.play(currentMedia, startPositionMs, extras);
        updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, null);
    }

    /**
     * Restores a saved queue by item ids. A null server id means the last used client, and with no
     * client the call returns without any state change. It resolves the URL, detects the bitrate,
     * fetches the items and plays them at the given index and position.
     */
    public void playMediaPlaylist(final String serverId, final List<String> items, final int index, final long position, final MediaSourceInfo mediaSource){
        ApiClient apiClient;
        if (serverId != null) {
            apiClient = connectionManager.getApiClient(serverId);
        }
        else{
            apiClient = connectionManager.getLastUsedApiClient();
        }

        if (apiClient == null){
            return;
        }

        final ApiClient client = apiClient;
        client.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            protected void onUrlDetermined(ServerInfo server, String urlStr, ConnectionMode managerMode) {
                onAfterUrlDetermined();
            }

            @Override
            protected void onServerConnectionFailed(ServerInfo server) {
                logger.Info("PlaybackManager.playMediaPlaylist Unable to connect to server.");
            }

            void onAfterUrlDetermined(){

                final HashMap<String, String> options = new HashMap<>();

                // For example the ids a, b, c become the single query value a,b,c.
                String ids = TextUtils.join(",",items);
                options.put("Ids", ids);

                client.detectBitrate(new Response<Long>() {
                    @Override
                    public void onResponse(Long bitrate) {
                        client.getItems(client.getUserId(), options, new Response<ApiClient.GetItemsResponse>() {
                            @Override
                            public void onResponse(ApiClient.GetItemsResponse response) {

                                // A null response or an empty result fails playback with No Items.
                                if (response == null || response.Items.size() == 0){
                                    onLocalPlaybackFailed("No Items");
                                    return;
                                }

                                List<MediaMetadataCompat> mediaItems = new ArrayList<MediaMetadataCompat>();

                                // The index is applied to the list in the order the response
                                // returns it.
                                for (BaseItemDto item : response.Items) {
                                    String audioStreamUrl = getStreamUrl(client, item, bitrate);
                                    String imageUrl = MediaSource.getImageUrl(client, item);
                                    MediaMetadataCompat metaData = QueueManager.buildMetadata(item, audioStreamUrl, imageUrl != null ? imageUrl : "");
                                    mediaItems.add(metaData);
                                }

                                Bundle playExtras = new Bundle();
                                playExtras.putLong("startPositionMs", position);
                                // A media source is added to the extras only when the caller
                                // provides one.
                                if (mediaSource != null) {
                                    String mediaSourceJson = jsonSerializer.SerializeToString(mediaSource);
                                    playExtras.putString("mediaSource", mediaSourceJson);
                                }
                                mPlayback.play(mediaItems, index, playExtras);
                            }

                            @Override
                            public void onError(Exception ex) {
                                onLocalPlaybackFailed("Network Error", ex);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Plays a queue given as JSON. The service is notified on the caller's thread, then the
     * metadata is built and play is called on the AsyncTask background executor.
     */
    public void playMediaPlaylist(final String items, final int startIndex, final Bundle playExtras){
        setIsCarPlay(false); //This is not carPlay if we are playing playMediaPlaylist

        mServiceCallback.onPlaybackStart();

         AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Locking on the manager keeps this from interleaving with queueItems, which
                    // locks the same object.
                    synchronized (PlaybackManager.this) {
                        List<MediaMetadataCompat> mediaItems = mQueueManager.buildMetadataFromJson(items);
                        mPlayback.play(mediaItems, startIndex, playExtras);
                    }
                }
            });
    }

    /**
     * Called when the playback status changes; publishes the new state to the session.
     */
    @Override
    public void onPlaybackStatusChanged(int state) {
        updatePlaybackState(state, null);
    }

    /**
     * Implementation of the Playback.Callback interface
     */
    @Override
    public void onPlaybackStatusChanged(int state, String error) {
        updatePlaybackState(state, error);
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {

        // Null metadata is ignored, so the current queue item stays as it was.
        if (metadata == null) {
            return;
        }

        // Only local playback publishes its item here; a remote player's current media comes from
        // reportRemotePlayback instead.
        if (mPlayback != remotePlayback) {
            // Publish the new item, with its rating, as the current queue item.
            Bundle extras = new Bundle();
            extras.putParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING, metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING));
            MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(metadata, extras);
            // The queue id is the player's playlist index, which onSkipToQueueItem later uses as
            // an index again.
            MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(description, mPlayback.getCurrentPlaylistIndex());
            mQueueManager.setCurrentMedia(queueItem);
            mQueueManager.updateMetadata(queueItem, metadata);
        }
    }

    @Override
    public void onQueueChanged(List<MediaMetadataCompat> mediaMetadatas) {

        // Null or empty queues are ignored, so a transient empty update does not clear the session
        // queue.
        if (mediaMetadatas == null || mediaMetadatas.isEmpty()) {
            return;
        }

        mQueueManager.setQueue(null, mediaMetadatas);
    }

    @Override
    public void onShuffleModeChanged(boolean newShuffleMode) {
        currentShuffleModeEnabled = newShuffleMode;
        mServiceCallback.onShuffleModeChanged(newShuffleMode);
        // Republishing the last state refreshes the shuffle icon without changing the playback
        // state.
        updatePlaybackState(lastState, null);
    }

    /**
     * Implemented by the media service passed to the constructor. It starts and stops the service
     * side, shows the notification, receives each built state and shuffle change, and supplies the
     * application context.
     */
    public interface PlaybackServiceCallback {
        void onPlaybackStart();
        void onNotificationRequired();
        void onPlaybackStateUpdated(PlaybackStateCompat newState);
        void onPlaybackStop();
        void onShuffleModeChanged(boolean newShuffleMode);
        Context getApplicationContext();
    }


    /**
     * Chooses what to play from search results. A result list matching the requested focus wins if
     * it is non-empty. Otherwise the first non-empty list in the order songs, albums, artists,
     * playlists is used, and with no results at all playback fails.
     */
    private void handleQuery(ApiClient apiClient, String query, String title, String artist, String album, String genre, String playlist, Bundle extras, final Response<ApiClient.GetItemsResponse> callback){
        String focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
        final boolean isArtistFocus = MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(focus);
        final boolean isAlbumFocus = MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE.equals(focus);
        final boolean isItemFocus = MediaStore.Audio.Media.ENTRY_CONTENT_TYPE.equals(focus);
        final boolean isPlaylistFocus = MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE.equals(focus);

        mediaSource.getAllSearchResults(apiClient, query, title, artist, album, genre, playlist, new MediaSource.SearchResultCallback() {
            @Override
            void onAllUpdated(List<BaseItemDto> songs, List<BaseItemDto> artists, List<BaseItemDto> albums, List<BaseItemDto> playlists) {
                if (isItemFocus && !CollectionUtils.isEmpty(songs)) {
                    playItems(apiClient, songs, isArtistFocus);
                } else if (isAlbumFocus && !CollectionUtils.isEmpty(albums)) {
                    // Only the first album or playlist is played, through the same path as a
                    // browsed container.
                    playItemsFromParent(apiClient, albums);
                } else if (isArtistFocus && !CollectionUtils.isEmpty(artists)) {
                    // Only the first artist is used, and its tracks are requested in random order;
                    // results go to the caller's callback.
                    playArtist(apiClient, artists.get(0).getId(), callback);
                } else if (isPlaylistFocus && !CollectionUtils.isEmpty(playlists)) {
                    playItemsFromParent(apiClient, playlists);
                }
                else if (!CollectionUtils.isEmpty(songs)) {
                    playItems(apiClient, songs, isArtistFocus);
                } else if (!CollectionUtils.isEmpty(albums)) {
                    playItemsFromParent(apiClient, albums);
                } else if (!CollectionUtils.isEmpty(artists)) {
                    playArtist(apiClient, artists.get(0).getId(), callback);
                } else if (!CollectionUtils.isEmpty(playlists)) {
                    playItemsFromParent(apiClient, playlists);
                } else {
                    onLocalPlaybackFailed("No results found");
                }
            }

            @Override
            void onError(Exception ex) {
                onLocalPlaybackFailed("Network Error", ex);
            }
        });
    }

    /**
     * Plays search or random results after detecting a bitrate. With artist focus, the first
     * item's first artist is passed as the queue title. The queue always starts at its first item
     * unshuffled.
     */
    private void playItems(final ApiClient apiClient, final List<BaseItemDto> items, final boolean isArtistFocus) {
        if (items == null || items.size() == 0) {
            logger.Error("playItems called with empty list.", new IllegalArgumentException("Items is null or empty"));
            onLocalPlaybackFailed("No results found");
            return;
        }

        final BaseItemDto first = items.get(0);
        apiClient.detectBitrate(new Response<Long>() {
            @Override
            public void onResponse(Long bitrate) {
                String artist = isArtistFocus && !CollectionUtils.isEmpty(first.getArtists()) ? first.getArtists().get(0) : null;
                playQueueFromStart(apiClient, artist, items, false, bitrate);
            }

            @Override
            public void onError(Exception ex) {
                onLocalPlaybackFailed("Network Error", ex);
            }
        });
    }

    /**
     * Plays the first parent as if browsed to, with its own media id and no play info, so it
     * starts from the beginning.
     */
    private void playItemsFromParent(final ApiClient apiClient, final List<BaseItemDto> parentItems) {
        if (parentItems == null || parentItems.isEmpty()) {
            logger.Error("playItemsFromParent called with empty list.", new IllegalArgumentException("parentItems is null or empty"));
            onLocalPlaybackFailed("No results found");
            return;
        }

        onAfterGetItem(apiClient, parentItems.get(0), parentItems.get(0).getMediaId(), null);
    }

    /**
     * Without an explicit flag, artist tracks come back in random order.
     */
    private void playArtist(final ApiClient apiClient, final String artistId, Response<ApiClient.GetItemsResponse> callback) {
        playArtist(apiClient, artistId, true, callback);
    }

    /**
     * Requests all audio credited to the artist, searched recursively, either in random order or
     * in disc and track order. Results go straight to the caller's callback.
     */
    private void playArtist(final ApiClient apiClient, final String artistId, boolean shuffle, final Response<ApiClient.GetItemsResponse> callback) {
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("MediaTypes", "Audio");
        options.put("Recursive", "true");
        if (shuffle) {
            options.put("SortBy", "Random");
        } else {
            options.put("SortBy", "ParentIndexNumber,IndexNumber");
        }
        options.put("ArtistIds", artistId);

        apiClient.getItems(apiClient.getUserId(), options, callback);

    }

    private void onLocalPlaybackFailed(String error){
        onLocalPlaybackFailed(error, null);
    }

    /**
     * Logs the exception when one is given. The error state is published from the destroy
     * callback, so it arrives only after the player has been torn down.
     */
    private void onLocalPlaybackFailed(String error, Exception ex){
        if (ex != null) {
            logger.ErrorException("Local Playback Failed", ex);
        }

        mPlayback.destroyPlayer(() -> updatePlaybackState(PlaybackStateCompat.STATE_ERROR, error));
    }

    /**
     * Only acts when video is loaded: video output is turned off, and playback is paused unless
     * the caller wants it to continue. Audio-only playback is left untouched.
     */
    public void handleAppPause(boolean continuePlaying){

        if (hasMedia("Video")){

            setVideoOutputEnabled(false);

            if (!continuePlaying) {
                handlePauseRequest();
            }
        }
    }

    public void attachSurface(Surface surface){
        mPlayback.attachSurface(surface);
    }

    public void onConfigurationChanged(){
        mPlayback.onConfigurationChanged();
    }

    /**
     * Destroys the player resolved from the id, then runs the same service notice and STATE_NONE
     * publish as a destroying stop, whichever player was chosen.
     */
    public void destroyPlayer(String playerId){
        Playback playback = getPlaybackForId(playerId);
        playback.destroyPlayer();
        onPlayerDestroy();
    }

    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return mMediaSessionCallback;
    }

    public void setVideoAspectRatio(String aspectRatio){
        mPlayback.setVideoAspectRatio(aspectRatio);
    }

    public void setAudioStreamIndex(int streamIndex){
        mPlayback.setAudioStreamIndex(streamIndex);
    }

    public void setSubtitleStreamIndex(int streamIndex){
        mPlayback.setSubtitleStreamIndex(streamIndex);
    }

    public void skipToNext(){
        mPlayback.nextTrack();
    }

    public void skipToPrevious(){
        mPlayback.prevTrack();
    }

    public void skipToIndex(int index){
        mPlayback.skipToIndex(index);
    }

    public void movePlaylistItem(int oldIndex, int newIndex){
        mPlayback.movePlaylistItem(oldIndex, newIndex);
    }

    public void removePlaylistItem(int index){
        mPlayback.removePlaylistItem(index);
    }
    
    /**
     * Adds JSON items to the active player's queue on a background thread. They go right after the
     * current item when queueNext is set, otherwise at the end; the lock is shared with the JSON
     * play path.
     */
    public void queueItems(final String items, final boolean queueNext){

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PlaybackManager.this) {
                    List<MediaMetadataCompat> mediaItems = mQueueManager.buildMetadataFromJson(items);

                    if (queueNext){
                        mPlayback.queueItemsNext(mediaItems);
                    }
                    else{
                        mPlayback.queueItems(mediaItems);
                    }
                }
            }
        });
    }

    public void setSleepTimer(SleepTimerState sleepTimerState){
        mPlayback.setSleepTimer(sleepTimerState);
    }

    public void setRepeatMode(String repeatMode){
        mPlayback.setRepeatMode(repeatMode);
    }

    /**
     * Toggles from the last shuffle state the player reported, not from any pending request.
     */
    public void toggleShuffle() {
        setShuffleOn(!currentShuffleModeEnabled);
    }

    public void setShuffleOn(boolean shuffleOn) {
        mPlayback.setShuffleOn(shuffleOn);
    }

    public void setPlaybackRate(float playbackRate){
        mPlayback.setPlaybackRate(playbackRate);
    }

    public void setSubtitleOffset(long offset){
        mPlayback.setSubtitleOffset(offset);
    }

    public void incrementSubtitleOffset(long offset){
        mPlayback.incrementSubtitleOffset(offset);
    }

    public void seekRelative(long incrementMS){
        mPlayback.seekRelative(incrementMS);
    }

    public void surfaceChanged(int format, int width, int height){
        mPlayback.surfaceChanged(format, width, height);
    }

    public void displayModeChanged(Display.Mode mode){

        mPlayback.displayModeChanged(mode);
    }

    /**
     * Returns whichever player setPlayback last chose, or the local player if it was never called.
     */
    public Playback getPlayback(){
        return mPlayback;
    }
}

/*
 * Relays playback commands from the app's media layer to a Cast receiver as named command
 * messages, and mirrors the receiver's volume into a local absolute volume provider and into the
 * web UI as a script message. Each command goes through buildBaseMessage, which needs a last-used
 * API client and the currently selected media route, and then through
 * ChromecastPlaybackController. If either the client or the controller is missing, the command is
 * dropped without error. The controller is null when the Cast framework cannot be loaded, and
 * every use of it here checks for that. Volume flows both ways: the provider pushes UI changes to
 * the receiver, and the listener started by setCallback pushes receiver changes back.
 */
package com.zendenex.app.chromecast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.Surface;

import androidx.media.VolumeProviderCompat;
import androidx.mediarouter.media.MediaRouter;

import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.media.MediaService;
import com.zendenex.app.media.Playback;
import com.zendenex.app.media.RemotePlayback;
import com.zendenex.app.model.logging.ILogger;
import com.google.android.gms.cast.framework.CastContext;

import java.util.ArrayList;
import java.util.List;

public class RemotePlaybackChromecast implements RemotePlayback {
    private final static String TAG = "RemotePlayback";

    private final ILogger logger;

    private final Context context;
    private MediaService.UIMessenger messenger;
    private final ConnectionManager connectionManager;

    private ChromecastPlaybackController playbackController;

    private Playback.Callback mCallback;

    private VolumeProviderCompat remoteVolumeProvider;

    /**
     * Receives receiver volume as a fraction and scales it to a 0..100 integer clamped to that
     * range, e.g. 0.456 → round(45.6) = 46, and 1.2 → 120 → 100. It then updates the local
     * provider, creating it if needed, and tells the page, whose script runs only if
     * window.Chromecast exists; muted is formatted as true or false.
     */
    private final ChromecastPlaybackController.VolumeChangedListener volumeChangedListener = (volume, muted) -> {
        int intVolume = Math.round((float) volume * 100);
        intVolume = Math.min(intVolume, 100);
        intVolume = Math.max(intVolume, 0);

        getVolumeProvider().setCurrentVolume(intVolume);

        messenger.sendMessage(String.format("if(window.Chromecast){Chromecast.onDeviceVolumeChanged(%d, %s);}", intVolume, muted));
    };

    public RemotePlaybackChromecast(Context context, ILogger logger, MediaService.UIMessenger messenger, ConnectionManager connectionManager) {
        this.context = context;
        this.logger = logger;
        this.messenger = messenger;
        this.connectionManager = connectionManager;

        // Assigned before the Cast lookup so buildBaseMessage can read the selected route even
        // when the controller ends up null.
        mediaRouter = MediaRouter.getInstance(context);

        try {
            CastContext castContext = Chromecast.getCastContext(context);

            playbackController = new ChromecastPlaybackController(castContext.getSessionManager(), logger);
        } catch (ClassNotFoundException e) {
            // Without the Cast framework the controller stays null, so device commands and volume
            // changes turn into no-ops.
            logger.Info("Cast framework not available: %s", e.getMessage());
            playbackController = null;
        }
    }

    /**
     * Returns null when no API client has been used yet, so every caller must check before
     * building. The receiver name is read from whichever route is selected at call time.
     */
    private ChromecastMessage.Builder buildBaseMessage(String command) {
        ApiClient apiClient = connectionManager.getLastUsedApiClient();

        if (apiClient == null)
            return null;

        return new ChromecastMessage.Builder(command, apiClient)
                .setReceiverName(mediaRouter.getSelectedRoute().getName());
    }

    private void sendMessageToDevice(String command) {
        ChromecastMessage.Builder messageBuilder = buildBaseMessage(command);

        if (messageBuilder == null)
            return;

        // Builder-based overload: a missing API client stops the command here, and a missing
        // controller stops it in the overload below.
        sendMessageToDevice(messageBuilder.build());
    }

    private void sendMessageToDevice(ChromecastMessage message) {
        if (playbackController == null)
            return;

        playbackController.sendMessage(message);
    }

    /**
     * Stop video playback.
     */
    @Override
    public void stop(boolean destroyPlayer) {
        // The destroyPlayer flag doesn't change the message; the same Stop command is sent either
        // way.
        sendMessageToDevice("Stop");
    }

    @Override
    public void play(MediaMetadataCompat item, long startPositionMs, Bundle extras) {

    }

    @Override
    public void play(List<MediaMetadataCompat> items, int startIndex, Bundle extras) {

    }


    @Override
    public void reportPlayback(Intent intent) {

    }

    @Override
    public void reportPlaybackStopped() {
    }

    @Override
    public void setShouldReportEvents(boolean shouldReportEvents) {
        //Nothing Done
    }

    @Override
    public void playPause() {
        sendMessageToDevice("PlayPause");
    }
    @Override
    public void pause() {
        sendMessageToDevice("Pause");
    }
    @Override
    public void unPause() {
        sendMessageToDevice("Unpause");
    }

    @Override
    public void rewind() {
        sendMessageToDevice("Rewind");
    }
    @Override
    public void fastForward() {
        sendMessageToDevice("FastForward");
    }
    @Override
    public void nextTrack() {
        sendMessageToDevice("NextTrack");
    }
    @Override
    public void prevTrack() {
        sendMessageToDevice("PreviousTrack");
    }
    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }
    @Override
    public int getState() {
        // Returns the stored state field, which starts at 0.
        return mLastState;
    }

    @Override
    public long getCurrentStreamPosition() {
        return mPositionMs;
    }
    @Override
    public MediaMetadataCompat getCurrentItem() {
        // Returns a new, empty metadata object on each call, not null, so callers get an item with
        // no fields set.
        return new MediaMetadataCompat.Builder().build();
    }

    @Override
    public void movePlaylistItem(int oldIndex, int newIndex) {
    }

    @Override
    public void removePlaylistItem(int atIndex) {
        //Not Supported
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> items) {
        //Not Supported
    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> items) {
        //Not Supported
    }

    @Override
    public void skipToIndex(int index) {
        //Not Supported
    }

    @Override
    public int getCurrentPlaylistIndex() {
        return 0;
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        // A new empty list on each call, so callers that change it affect nothing here.
        return new ArrayList<>();
    }

    @Override
    public void setRepeatMode(String mode) {
        //Not Supported
    }

    @Override
    public void setShuffleOn(boolean on) {
        //Not Supported
    }

    @Override
    public boolean hasMedia(String mediaType) {
        return false;
    }

    @Override
    public void seekTo(long position) {
        ChromecastMessage.Builder messageBuilder = buildBaseMessage("Seek");

        if (messageBuilder == null)
            return;

        // The position arrives in milliseconds and is sent as whole seconds by integer division,
        // e.g. 90500 → 90.
        sendMessageToDevice(messageBuilder.addOption("position", position/1000).build());
    }

    @Override
    public void seekRelative(long offset) {
        ChromecastMessage.Builder messageBuilder = buildBaseMessage("SeekRelative");

        if (messageBuilder == null)
            return;

        // The offset is sent as given, without the millisecond-to-second division that seekTo
        // applies.
        sendMessageToDevice(messageBuilder.addOption("offset", offset).build());
    }

    private final MediaRouter mediaRouter;

    private long mPositionMs;
    private int mLastState = 0;

    @Override
    public void onConfigurationChanged() {
        //Not Supported
    }

    @Override
    public void setCallback(Playback.Callback callback) {
        // A non-null callback starts receiver volume updates and a null one stops them. The
        // callback is stored even when no controller exists.
        if (playbackController != null) {
            if (callback != null)
                playbackController.startVolumeListener(volumeChangedListener);
            else
                playbackController.stopVolumeListener();
        }

        this.mCallback = callback;
    }

    @Override
    public void setAudioStreamIndex(int index) {
        //Not Supported
    }

    @Override
    public void setSubtitleStreamIndex(int index) {
        //Not Supported
    }

    @Override
    public void incrementSubtitleOffset(long val) {
    }

    @Override
    public void setSubtitleOffset(long val) {
    }

    @Override
    public void setPlaybackRate(float val) {
    }

    @Override
    public void setVideoAspectRatio(String value) {
        //Not Supported
    }

    @Override
    public void attachSurface(Surface surface) {

    }

    @Override
    public void detachSurface() {

    }

    @Override
    public void surfaceChanged(int format, int width, int height) {

    }

    @Override
    public void setVideoOutputEnabled(boolean enabled) {

    }

    /**
     * Lazily creates the provider with absolute control, a maximum of 100 and an initial level of
     * 100, so the first read reports full volume until the receiver reports its own.
     */
    private void initVolumeProvider() {
        if (remoteVolumeProvider == null) {
            remoteVolumeProvider = new RemoteVolumeProvider(
                    VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE,
                    100,
                    100
            );
        }
    }

    @Override
    public VolumeProviderCompat getVolumeProvider() {
        initVolumeProvider();
        return remoteVolumeProvider;
    }

    @Override
    public void destroyPlayer() {

    }

    @Override
    public void destroyPlayer(Runnable callback) {

    }

    /**
     * Turns system or UI volume actions into receiver volume commands through the controller.
     */
    private class RemoteVolumeProvider extends VolumeProviderCompat {

        public RemoteVolumeProvider(int volumeControl, int maxVolume, int currentVolume) {
            super(volumeControl, maxVolume, currentVolume);
        }

        @Override
        public void onSetVolumeTo(int volume) {
            logger.Info(TAG + " VolumeProvider.onSetVolumeTo %s", String.valueOf(volume));

            if (playbackController == null)
                return;

            // The receiver is told first and the local level follows; with no controller neither
            // happens, so the local level stays unchanged.
            playbackController.setReceiverVolume(volume);
            setCurrentVolumeInternal(volume);
        }

        @Override
        public void onAdjustVolume(int direction) {
            logger.Info(TAG + " VolumeProvider.onAdjustVolume %s", String.valueOf(direction));

            if (playbackController == null)
                return;

            // Only directions 1 and -1 act; 0 and any other value are ignored. This method does
            // not change the local level itself.
            if (direction == 1) {
                playbackController.volumeUp();
            } else if (direction == -1) {
                playbackController.volumeDown();
            }
        }

        private void setCurrentVolumeInternal(int volume) {
            logger.Info(TAG + " VolumeProvider.setCurrentVolumeInternal %s", String.valueOf(volume));

            setCurrentVolume(volume);
        }
    }
}

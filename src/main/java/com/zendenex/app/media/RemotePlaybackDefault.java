/*
 * Drives playback that runs on the other side of the UI messenger. Transport calls such as pause,
 * skip or rewind become short command names passed to sendCommand, while seeking and absolute
 * volume changes are sent as script text through sendMessage. Queue, track-selection, subtitle and
 * surface calls have empty bodies here. The query methods answer with fixed values such as an
 * empty metadata object, an empty list, index 0 or false. A volume provider is built on the first
 * getVolumeProvider call and reused afterwards, and its volume callbacks go through the same
 * messenger.
 */
package com.zendenex.app.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.media.VolumeProviderCompat;

import com.zendenex.app.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class RemotePlaybackDefault implements RemotePlayback {
    private Context context;
    /**
     * Single outlet for every command and script this class emits; the class keeps no connection
     * of its own.
     */
    private MediaService.UIMessenger messenger;
    private RemoteVolumeProvider remoteVolumeProvider;
    private ILogger logger;

    private Playback.Callback mCallback;
    /**
     * Value returned by getState, starting at STATE_NONE.
     */
    private int mLastState = PlaybackStateCompat.STATE_NONE;
    /**
     * Returned by getCurrentStreamPosition; as an unset long field it starts at 0.
     */
    private long mPositionMs;

    public RemotePlaybackDefault(Context context, MediaService.UIMessenger messenger, ILogger logger) {
        this.context = context;
        this.messenger = messenger;
        this.logger = logger;
    }

    @Override
    public void stop(boolean destroyPlayer) {
        // Sends the same stop command whether or not destroyPlayer is set, so the flag has no
        // effect here.
        messenger.sendCommand("stop");
    }

    @Override
    public void playPause() {
        // Each transport method maps to one fixed command name, so the receiving side decides what
        // toggling, pausing or skipping means.
        messenger.sendCommand("playpause");
    }

    @Override
    public void pause() {
        messenger.sendCommand("pause");
    }

    @Override
    public void unPause() {
        messenger.sendCommand("play");
    }

    @Override
    public void rewind() {
        messenger.sendCommand("rewind");
    }

    @Override
    public void fastForward() {
        messenger.sendCommand("fastforward");
    }

    @Override
    public void nextTrack() {
        messenger.sendCommand("nexttrack");
    }

    @Override
    public void prevTrack() {
        messenger.sendCommand("previoustrack");
    }

    @Override
    public void play(MediaMetadataCompat item, long startingPosition, Bundle options) {

    }

    @Override
    public void play(List<MediaMetadataCompat> playList, int index, Bundle options) {

    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        // Builds a new metadata object with no keys on each call, so callers always get a non-null
        // item that has no fields.
        return new MediaMetadataCompat.Builder().build();
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        return new ArrayList<>();
    }

    @Override
    public int getCurrentPlaylistIndex() {
        return 0;
    }

    @Override
    public boolean hasMedia(String mediaType) {
        return false;
    }

    @Override
    public void setAudioStreamIndex(int index) {

    }

    @Override
    public void skipToIndex(int index) {

    }

    @Override
    public void movePlaylistItem(int index, int newIndex) {

    }

    @Override
    public void queueItems(List<MediaMetadataCompat> items) {

    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> items) {

    }

    @Override
    public void removePlaylistItem(int index) {

    }

    @Override
    public void setRepeatMode(String mode) {

    }

    @Override
    public void setShuffleOn(boolean isShuffleOn) {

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
    public void seekTo(long position) {
        // Multiplies the position by 10000 before embedding it in the script, so seekTo(1500)
        // sends playbackManager.seek(15000000); very large positions overflow the long
        // multiplication.
        messenger.sendMessage("require(['playbackManager'], function(playbackManager) {playbackManager.seek(" + (position * 10000) + ");});");
    }

    @Override
    public void seekRelative(long position) {
    }

    @Override
    public long getCurrentStreamPosition() {
        return mPositionMs;
    }

    @Override
    public void setPlaybackRate(float value) {

    }

    @Override
    public void setSubtitleStreamIndex(int subtitleStreamIndex) {

    }

    @Override
    public void setVideoAspectRatio(String aspectRatio) {

    }

    @Override
    public void incrementSubtitleOffset(long offset) {

    }

    @Override
    public void setSubtitleOffset(long offset) {

    }

    @Override
    public void setVideoOutputEnabled(boolean enabled) {

    }

    @Override
    public void attachSurface(Surface surface) {

    }

    @Override
    public void destroyPlayer() {

    }

    @Override
    public void destroyPlayer(Runnable runOnComplete) {

    }

    @Override
    public void detachSurface() {

    }

    @Override
    public VolumeProviderCompat getVolumeProvider() {
        // Creates the provider on first use, so every caller gets the same instance and sees its
        // stored current volume.
        initVolumeProvider();

        return remoteVolumeProvider;
    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void surfaceChanged(int format, int width, int height) {

    }

    @Override
    public int getState() {
        return mLastState;
    }

    @Override
    public void setCallback(Playback.Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public void reportPlayback(Intent intent) {

    }

    @Override
    public void setShouldReportEvents(boolean shouldReportEvents) {

    }

    @Override
    public void reportPlaybackStopped() {

    }

    private void initVolumeProvider() {
        if (remoteVolumeProvider == null) {
            // Absolute control with a maximum of 100 and a starting level of 100, so the session
            // shows full volume until onSetVolumeTo records another value.
            remoteVolumeProvider = new RemoteVolumeProvider(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 100, 100);
        }
    }

    /**
     * Inner (non-static) class, so its callbacks reach the outer logger and messenger; the media
     * session calls it when a controller changes the volume.
     */
    private class RemoteVolumeProvider extends VolumeProviderCompat {

        public RemoteVolumeProvider(int controlType, int maxVolume, int currentVolume) {
            super(controlType, maxVolume, currentVolume);
        }

        @Override
        public void onSetVolumeTo(int volume) {
            logger.Info("RemotePlayback VolumeProvider.onSetVolumeTo %s", String.valueOf(volume));
            // Embeds the requested level directly, so a request of 40 sends
            // playbackManager.setVolume(40);
            String js = "require(['playbackManager'], function(playbackManager){playbackManager.setVolume(" + String.valueOf(volume) + ");});";
            messenger.sendMessage(js);

            // Records the level locally right after sending, so the provider reports the requested
            // value without waiting for any reply from the receiving side.
            setCurrentVolumeInternal(volume);
        }

        @Override
        public void onAdjustVolume(int direction) {
            logger.Info("RemotePlayback VolumeProvider.onAdjustVolume %s", String.valueOf(direction));

            // Only lower and raise map to commands, and any other direction, such as ADJUST_SAME
            // or the mute values, is ignored. Unlike onSetVolumeTo, this path never updates the
            // stored current volume.
            switch (direction) {
                case AudioManager.ADJUST_LOWER:
                    messenger.sendCommand("volumedown");
                    break;

                case AudioManager.ADJUST_RAISE:
                    messenger.sendCommand("volumeup");
                    break;

                default:
                    break;
            }
        }

        private void setCurrentVolumeInternal(final int volume) {
            logger.Info("RemotePlayback VolumeProvider.setCurrentVolumeInternal %s", String.valueOf(volume));
            // setCurrentVolume on the VolumeProviderCompat base stores the value and notifies the
            // session it is attached to.
            setCurrentVolume(volume);
        }
    }
}

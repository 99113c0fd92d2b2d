/*
 * Implements RemotePlayback by forwarding almost every call to one of two players, a default
 * remote player or a Chromecast player. setPlayback selects the player by name, and the default
 * player is active at construction. reportPlayback and reportPlaybackStopped also record a state,
 * a position and a volume locally. getState and getCurrentStreamPosition answer from those cached
 * values rather than asking the active player. A non-null callback is handed only to the player
 * active when setCallback runs. Because of that, calling setPlayback after setCallback leaves the
 * newly chosen player without it until setCallback is called again.
 */
package com.zendenex.app.media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.media.VolumeProviderCompat;

import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.chromecast.RemotePlaybackChromecast;
import com.zendenex.app.model.logging.ILogger;

import java.util.List;

public class ForwardingRemotePlayback implements RemotePlayback {

    private final RemotePlaybackChromecast chromecastPlayer;
    private final RemotePlaybackDefault defaultRemotePlayer;
    /**
     * Target of every forwarded call; only setPlayback reassigns it.
     */
    private RemotePlayback player;
    /**
     * Kept so state changes can be reported here; while it is null, no status is reported and no
     * volume is synced.
     */
    private Playback.Callback callback;
    /**
     * Starts at -1 so the first reported volume, even 0, differs and is pushed to the volume
     * provider.
     */
    private int mLastVolume = -1;
    /**
     * Stays STATE_NONE until the first reportPlayback.
     */
    private int mLastState = PlaybackStateCompat.STATE_NONE;
    /**
     * Position from the last reportPlayback intent, returned as-is by getCurrentStreamPosition.
     */
    private long mPositionMs = 0;

    public ForwardingRemotePlayback(Context context,
               ILogger logger,
               final MediaService.UIMessenger uiMessenger,
               final ConnectionManager connectionManager) {
        // Both players are built once, from the application context, so switching between them
        // never recreates either one.
        this.defaultRemotePlayer = new RemotePlaybackDefault(context.getApplicationContext(), uiMessenger, logger);
        this.chromecastPlayer = new RemotePlaybackChromecast(context.getApplicationContext(), logger, uiMessenger, connectionManager);
        this.player = this.defaultRemotePlayer;
    }

    /**
     * Matches "chromecast" case-insensitively; any other name, including null, selects the default
     * player. Switching neither stops the previous player nor moves the callback.
     */
    public void setPlayback(String name) {
        if ("chromecast".equalsIgnoreCase(name)) {
            player = chromecastPlayer;
        } else {
            player = defaultRemotePlayer;
        }
    }

    /**
     * Uses the same name rule as setPlayback but leaves the active player unchanged.
     */
    public Playback getPlayback(String name) {

        if ("chromecast".equalsIgnoreCase(name)) {
            return chromecastPlayer;
        } else {
            return defaultRemotePlayer;
        }
    }

    @Override
    public VolumeProviderCompat getVolumeProvider() {
        // Returns the provider of whichever player is active at the moment of the call.
        return this.player.getVolumeProvider();
    }

    @Override
    public void reportPlayback(Intent intent) {
        intent.getStringExtra("artist");
        intent.getStringExtra("artist");
        intent.getStringExtra("title");
        intent.getStringExtra("itemId");
        // A missing isPaused extra counts as playing.
        boolean isPaused = intent.getBooleanExtra("isPaused", false);
        intent.getBooleanExtra("canSeek", false);
        // A missing position extra defaults to 0.
        int position = intent.getIntExtra("position", 0);
        intent.getIntExtra("duration", 0);

        mPositionMs = position;
        // This path only ever yields PAUSED or PLAYING; STATE_NONE comes only from
        // reportPlaybackStopped.
        mLastState = isPaused ?
                PlaybackStateCompat.STATE_PAUSED :
                PlaybackStateCompat.STATE_PLAYING;

        // Volume sync sits inside this check, so reports made without a callback leave mLastVolume
        // unchanged.
        if (this.callback != null) {

            this.callback.onPlaybackStatusChanged(mLastState);

            int volume = intent.getIntExtra("volume", 0);
            // Example: reports carrying volumes 40, 40, 55 push 40, skip the repeat, then push 55.
            // A missing volume extra reads as 0.
            if (volume != mLastVolume) {
                mLastVolume = volume;
                player.getVolumeProvider().setCurrentVolume(mLastVolume);
            }
        }
        // The intent is forwarded to the active player whether or not a callback is set, after the
        // local fields have been updated.
        this.player.reportPlayback(intent);
    }

    @Override
    public void reportPlaybackStopped() {

        // Only the state is reset; mPositionMs keeps the last reported position.
        mLastState = PlaybackStateCompat.STATE_NONE;

        if (this.callback != null) {
            this.callback.onPlaybackStatusChanged(mLastState);
        }

        this.player.reportPlaybackStopped();
    }

    @Override
    public void stop(boolean destroyPlayer) {
        // Does not change mLastState; only the report methods update the cached state.
        this.player.stop(destroyPlayer);
    }

    @Override
    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return this.player.isPaused();
    }

    @Override
    public void destroyPlayer(Runnable runnable) {
        this.player.destroyPlayer(runnable);
    }

    @Override
    public void destroyPlayer() {
        this.player.destroyPlayer();
    }

    @Override
    public void setAudioStreamIndex(int index) {
        this.player.setAudioStreamIndex(index);
    }

    @Override
    public void setSubtitleStreamIndex(int index) {
        this.player.setSubtitleStreamIndex(index);
    }

    @Override
    public void setVideoAspectRatio(String aspectRatio) {
        this.player.setVideoAspectRatio(aspectRatio);
    }

    @Override
    public int getCurrentPlaylistIndex() {
        return this.player.getCurrentPlaylistIndex();
    }

    @Override
    public void play(MediaMetadataCompat item, long startPositionMs, Bundle bundle) {
        this.player.play(item, startPositionMs, bundle);
    }

    @Override
    public void play(List<MediaMetadataCompat> items, int position, Bundle bundle) {
        this.player.play(items, position, bundle);
    }

    @Override
    public void playPause() {
        this.player.playPause();
    }

    @Override
    public void pause() {
        this.player.pause();
    }

    @Override
    public void unPause() {
        this.player.unPause();
    }

    @Override
    public void rewind() {
        this.player.rewind();
    }

    @Override
    public void fastForward() {
        this.player.fastForward();
    }

    @Override
    public void nextTrack() {
        this.player.nextTrack();
    }

    @Override
    public void prevTrack() {
        this.player.prevTrack();
    }

    @Override
    public void skipToIndex(int index) {
        this.player.skipToIndex(index);
    }

    @Override
    public void movePlaylistItem(int oldIndex, int newIndex) {
        this.player.movePlaylistItem(oldIndex, newIndex);
    }

    @Override
    public void removePlaylistItem(int removeAtIndex) {
        this.player.removePlaylistItem(removeAtIndex);
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> items) {
        this.player.queueItems(items);
    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> items) {
        this.player.queueItemsNext(items);
    }

    @Override
    public void setRepeatMode(String repeatMode) {
        this.player.setRepeatMode(repeatMode);
    }

    @Override
    public void setShuffleOn(boolean value) {
        this.player.setShuffleOn(value);
    }

    @Override
    public void setPlaybackRate(float newRate) {
        this.player.setPlaybackRate(newRate);
    }

    @Override
    public void setSubtitleOffset(long newOffset) {
        this.player.setSubtitleOffset(newOffset);
    }

    @Override
    public void incrementSubtitleOffset(long offsetDelta) {
        this.player.incrementSubtitleOffset(offsetDelta);
    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        return this.player.getCurrentItem();
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        return this.player.getPlaylist();
    }

    @Override
    public void seekTo(long position) {
        this.player.seekTo(position);
    }

    @Override
    public void seekRelative(long relativePosition) {
        this.player.seekRelative(relativePosition);
    }

    @Override
    public boolean hasMedia(String mediaType) {
        return this.player.hasMedia(mediaType);
    }

    @Override
    public void attachSurface(Surface surface) {
        this.player.attachSurface(surface);
    }

    @Override
    public void detachSurface() {
        this.player.detachSurface();
    }

    @Override
    public void surfaceChanged(int format, int width, int height) {
        this.player.surfaceChanged(format, width, height);
    }

    @Override
    public void setVideoOutputEnabled(boolean enabled) {
        this.player.setVideoOutputEnabled(enabled);
    }

    @Override
    public void onConfigurationChanged() {
        this.player.onConfigurationChanged();
    }

    @Override
    public void setShouldReportEvents(boolean value) {
        this.player.setShouldReportEvents(value);
    }

    /**
     * A null callback is cleared on both players, but a non-null one goes only to the currently
     * active player.
     */
    @Override
    public void setCallback(Playback.Callback callback) {

        this.callback = callback;

        if (callback == null) {
            this.defaultRemotePlayer.setCallback(null);
            this.chromecastPlayer.setCallback(null);
        }
        else {
            this.player.setCallback(callback);
        }
    }

    @Override
    public long getCurrentStreamPosition() {
        // Cached value from reportPlayback, not queried from the active player.
        return mPositionMs;
    }

    @Override
    public int getState() {
        // Cached from the report methods, so it can differ from what the active player itself
        // reports.
        return mLastState;
    }
}

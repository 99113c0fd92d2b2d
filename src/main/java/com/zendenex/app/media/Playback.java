/*
 * Defines what a playback backend offers: transport control (play, pause, seek, skip, rate), queue
 * editing, audio and subtitle stream choice, video surface handling and state queries. A backend
 * reports back through the nested Callback, which owners register with setCallback. Completion is
 * reported together with a PlayQueueState describing the queue at that moment.
 */
package com.zendenex.app.media;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.Surface;

import com.zendenex.app.media.Display.Display;

import java.util.List;

/**
 * Interface implemented by the playback backends.
 */
public interface Playback {

    void setRepeatMode(String mode);

    void prevTrack();

    void nextTrack();

    void incrementSubtitleOffset(long offsetMs);

    void setVideoOutputEnabled(boolean videoEnabled);

    void rewind();

    void fastForward();

    void seekRelative(long offsetMs);

    /**
     * The default does nothing, so backends without sleep timer support need not override it;
     * displayModeChanged below works the same way.
     */
    default void setSleepTimer(SleepTimerState sleepTimerState) {}

    default void displayModeChanged(Display.Mode mode) {}

    void destroyPlayer();

    /**
     * Overload that also takes a Runnable for the caller; the interface does not say on which
     * thread it runs.
     */
    void destroyPlayer(Runnable onDestroyed);

    boolean hasMedia(String mediaType);

    /**
     * Stop the playback.
     *
     * @param destroyPlayer
     */
    void stop(boolean destroyPlayer);

    /**
     * @return pos if currently playing an item
     */
    long getCurrentStreamPosition();


    MediaMetadataCompat getCurrentItem();

    int getCurrentPlaylistIndex();

    List<MediaMetadataCompat> getPlaylist();

    /**
     * @return boolean indicating whether the player is playing.
     */
    boolean isPlaying();


    boolean isPaused();

    int getState();

    void onConfigurationChanged();

    void setCallback(Callback callback);

    void setShouldReportEvents(boolean shouldReportEvents);
    /**
     * Takes the same format, width and height values that Android's
     * SurfaceHolder.Callback.surfaceChanged receives.
     */
    void surfaceChanged(int format, int width, int height);

    void setAudioStreamIndex(int index);

    void setSubtitleStreamIndex(int index);

    void attachSurface(Surface surface);

    void detachSurface();

    void setSubtitleOffset(long offsetMs);


    void seekTo(long position);

    /**
     * Single-item form, started at a given position; the list form below starts at an index into
     * the queue instead.
     */
    void play(MediaMetadataCompat item, long startingPlaybackPosition, Bundle extras);

    void play(List<MediaMetadataCompat> playQueue, int currentPlaylistIndex, Bundle extras);

    void pause();

    void unPause();

    void playPause();

    /**
     * Takes the same metadata type as play, so queued items need media ids in the same form.
     */
    void queueItems(List<MediaMetadataCompat> playQueue);

    void queueItemsNext(List<MediaMetadataCompat> playQueue);

    void skipToIndex(int index);

    void movePlaylistItem(int oldIndex, int newIndex);

    void removePlaylistItem(int index);

    void setPlaybackRate(float rate);

    void setVideoAspectRatio(String videoAspectRatio);

    void setShuffleOn(boolean shuffleOn);

    /**
     * Callbacks for playback status events.
     */
    interface Callback {
        /**
         * On current item completed.
         */
        void onCompletion(MediaMetadataCompat item, PlayQueueState playQueueState);

        /**
         * Tells the owner that shuffle was turned on or off.
         */
        void onShuffleModeChanged(boolean shuffleOn);

        /**
         * on Playback status changed
         */
        void onPlaybackStatusChanged(int state);

        /**
         * Overload that carries an error message alongside the new state.
         */
        void onPlaybackStatusChanged(int state,String error);

        void onMetadataChanged(MediaMetadataCompat song);

        /**
         * Hands the owner the queue as it stands after a change.
         */
        void onQueueChanged(List<MediaMetadataCompat> queue);
    }
}

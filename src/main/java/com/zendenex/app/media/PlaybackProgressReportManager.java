/*
 * Sends playback start, progress and stop reports to the server that owns each item, using the
 * ApiClient that ConnectionManager returns for the server id embedded in the item's media id.
 * Order matters: progress and stop reports are dropped until a start report has been sent, and
 * each stop clears that flag again. Media sources with a video stream are skipped by all three
 * calls, and setShouldReportPlayback can silence them all. Every report needs both a composite
 * "server/…/item" media id and a play session id; an item lacking either is skipped silently.
 */
package com.zendenex.app.media;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.zendenex.app.MainApp;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.model.dto.MediaSourceInfo;
import com.zendenex.app.model.session.PlaybackProgressInfo;
import com.zendenex.app.model.session.PlaybackStopInfo;
import com.zendenex.app.model.session.ProgressEvent;
import com.zendenex.app.model.session.RepeatMode;

import java.util.ArrayList;
import java.util.List;

public class PlaybackProgressReportManager {

    final private ConnectionManager       connectionManager;
    final private Context                 context;
    /**
     * Master switch; when false every report method returns at once.
     */
    private       boolean                 shouldReportPlayback = true;
    /**
     * Set only after a start report is handed to the ApiClient and cleared after a stop report;
     * progress and stop reports require it.
     */
    private       boolean                 reportedPlaybackStart = false;

    public PlaybackProgressReportManager(Context context){
        // Casts the application context to MainApp, so a context from any other Application class
        // fails here.
        connectionManager = ((MainApp)context.getApplicationContext()).getConnectionManager();
        this.context = context;
    }

    public void reportPlaybackStart(final MediaMetadataCompat    medItem,
                                    int queueLength,
                                    int queueIndex,
                                    long playbackPosition,
                                    MediaSourceInfo currentMediaSource,
                                    final List<MediaMetadataCompat> playQueue,
                                    boolean shouldReportPlayQueue) {

        if(!shouldReportPlayback) return;
        // Sources with a video stream are left out of reporting by this class.
        if (currentMediaSource != null && currentMediaSource.getVideoStream() != null) {
            return;
        }

        final PlaybackProgressInfo progressInfo = getProgressInfo(medItem,
                queueLength,
                queueIndex,
                playbackPosition,
                currentMediaSource);

        ApiClient apiClient = getApiClient(medItem);
        // An item with no server/item id pair or play session id, or whose server has no
        // ApiClient, is skipped, and the start is not marked as reported.
        if (progressInfo == null || apiClient == null) return;

        if (shouldReportPlayQueue) {
            // Attaches the entire queue in order; callers pass false to leave it out.
            progressInfo.NowPlayingQueue = getPlayQueue(playQueue).toArray(new PlaybackProgressInfo.QueueItem[0]);
        }



        apiClient.reportPlaybackStart(progressInfo);

        // Unlocks progress and stop reports for the item now playing.
        reportedPlaybackStart = true;
    }

    public void reportPlaybackStop(MediaMetadataCompat medItem,
                                   int playlistLength,
                                   int playlistIndex,
                                   long playbackPosition,
                                   MediaSourceInfo currentMediaSource,
                                   List<MediaMetadataCompat> playQueue,
                                   boolean shouldReportPlayQueue) {

        if(!shouldReportPlayback) return;
        // Without a prior start report there is no session to close, so the call is ignored.
        if(!reportedPlaybackStart) return;

        if (currentMediaSource != null && currentMediaSource.getVideoStream() != null) {
            return;
        }

        final Pair<String, String> serverAndItemId = getServerAndItemId(medItem);

        ApiClient apiClient = getApiClient(medItem);
        if (serverAndItemId == null || apiClient == null) return;

        String playSessionId = getPlaySessionId(medItem);

        // Also returns when neither the metadata nor the media URI carries a PlaySessionId.
        if (playSessionId == null) {
            return;
        }

        PlaybackStopInfo stopInfo = new PlaybackStopInfo();
        stopInfo.PlaylistIndex = playlistIndex;
        stopInfo.PlaylistLength = playlistLength;
        stopInfo.ItemId = serverAndItemId.second;
        // Multiplies the position by 10,000 to get ticks, the inverse of the ticks-to-duration
        // division in QueueManager.buildMetadata; for example 1,500 becomes 15,000,000.
        stopInfo.PositionTicks = playbackPosition * 10000L;
        // Falls back to the item id as media source id when no media source is known.
        stopInfo.MediaSourceId = currentMediaSource != null ? currentMediaSource.getId() : stopInfo.ItemId;
        stopInfo.PlaySessionId = playSessionId;

        if (shouldReportPlayQueue) {
            stopInfo.NowPlayingQueue = getPlayQueue(playQueue).toArray(new PlaybackProgressInfo.QueueItem[0]);
        }

        apiClient.reportPlaybackStop(stopInfo);

        // Cleared so later progress and stop reports wait for a fresh start report.
        reportedPlaybackStart = false;
    }

    public void reportPlaybackProgress(ProgressEvent   progressEvent,
                                       MediaMetadataCompat medItem,
                                       int queueLength,
                                       int queueIndex,
                                       long playbackPosition,
                                       boolean isPaused,
                                       int volumeLevel,
                                       float    playbackRate,
                                       int repeatMode,
                                       boolean shuffleMode,
                                       MediaSourceInfo currentMediaSource)
    {
        // Event-driven form: isTimerReport is false, so a paused state does not suppress the
        // report.
        reportPlaybackProgress(progressEvent, medItem, queueLength, queueIndex, playbackPosition, isPaused, false,
                volumeLevel, playbackRate, repeatMode, shuffleMode, currentMediaSource);

    }

    public void reportPlaybackProgress(ProgressEvent   progressEvent,
                                       MediaMetadataCompat medItem,
                                       int queueLength,
                                       int queueIndex,
                                       long playbackPosition,
                                       boolean isPaused,
                                       boolean isTimerReport,
                                       int volumeLevel,
                                       float    playbackRate,
                                       int repeatMode,
                                       boolean shuffleMode,
                                       MediaSourceInfo currentMediaSource) {

        if(!shouldReportPlayback) return;
        if(!reportedPlaybackStart) return;
        // Periodic timer reports are skipped while paused, but non-timer reports still go out when
        // paused.
        if(isTimerReport && isPaused) return;

        if (currentMediaSource != null && currentMediaSource.getVideoStream() != null) {
            return;
        }

        final PlaybackProgressInfo progressInfo = getProgressInfo(medItem,
                queueLength,
                queueIndex,
                playbackPosition,
                currentMediaSource);

        ApiClient apiClient = getApiClient(medItem);

        if (progressInfo == null || apiClient == null) return;

        // Layers the progress-only fields over the common ones, replacing the RepeatNone set in
        // getProgressInfo.
        progressInfo.EventName = progressEvent;
        progressInfo.IsPaused = isPaused;
        progressInfo.VolumeLevel = volumeLevel;
        progressInfo.PlaybackRate = playbackRate;
        progressInfo.RepeatMode = getRepeatMode(repeatMode);
        progressInfo.Shuffle = shuffleMode;
        apiClient.reportPlaybackProgress(progressInfo);
    }

    /**
     * Maps PlaybackStateCompat repeat constants onto the server's RepeatMode: ALL and GROUP both
     * become RepeatAll, ONE becomes RepeatOne, and NONE or any unknown value becomes RepeatNone.
     */
    private RepeatMode getRepeatMode(int repeatMode) {
        switch (repeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_ALL:
            case PlaybackStateCompat.REPEAT_MODE_GROUP:
                return RepeatMode.RepeatAll;
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                return RepeatMode.RepeatOne;
            default:
                return RepeatMode.RepeatNone;
        }
    }

    /**
     * Splits the media id on "/" and returns the first part as server id and the last as item id,
     * so "s1/Audio/42" gives ("s1", "42"). Returns null for a null item or description, an empty
     * id, or an id with no slash.
     */
    private Pair<String, String> getServerAndItemId(MediaMetadataCompat medItem) {
        if (medItem != null && medItem.getDescription() != null) {
            String mediaId = medItem.getDescription().getMediaId();
            if(TextUtils.isEmpty(mediaId)) return null;

            String[] split = mediaId.split("/");
            if (split.length < 2) return null;

            return new Pair<>(split[0], split[split.length - 1]);
        }

        return null;
    }

    /**
     * Prefers a non-empty PlaySessionId string in the metadata, which QueueManager sets for local
     * files, then the PlaySessionId query parameter of the media URI, else null. medItem must be
     * non-null; both callers reach this only after getServerAndItemId has succeeded.
     */
    private String getPlaySessionId(MediaMetadataCompat medItem) {

        String playSessionId = medItem.getString("PlaySessionId");

        if (!TextUtils.isEmpty(playSessionId)) return playSessionId;

        Uri uri = medItem.getDescription().getMediaUri();

        if (uri == null) return null;

        return uri.getQueryParameter("PlaySessionId");
    }

    /**
     * Builds one QueueItem per track in queue order, numbering PlaylistItemIds by position
     * ("playlistItem0", "playlistItem1", …); a track whose id cannot be split still gets an entry,
     * with a null Id.
     */
    private List<PlaybackProgressInfo.QueueItem> getPlayQueue(List<MediaMetadataCompat> playQueue) {

        List<PlaybackProgressInfo.QueueItem> queueItems = new ArrayList<>();

        for (MediaMetadataCompat track : playQueue){
            PlaybackProgressInfo.QueueItem queueItem = new PlaybackProgressInfo.QueueItem();
            Pair<String, String> serverAndItemId = getServerAndItemId(track);
            queueItem.Id = serverAndItemId != null ? serverAndItemId.second : null;
            queueItem.PlaylistItemId = String.format("playlistItem%d", queueItems.size());
            queueItems.add(queueItem);
        }

        return queueItems;
    }

    /**
     * Fills the fields shared by start and progress reports, returning null when the item lacks a
     * server/item id pair or a play session id. CanSeek is set true, IsMuted false and RepeatMode
     * RepeatNone; progress reports then overwrite RepeatMode.
     */
    private PlaybackProgressInfo getProgressInfo(MediaMetadataCompat                    medItem,
                                                 int                                      queueLength,
                                                 int                                      queueIndex,
                                                 long                                     playbackPosition,
                                                 MediaSourceInfo                          currentMediaSource){
        final Pair<String, String> serverAndItemId = getServerAndItemId(medItem);
        if (serverAndItemId == null) return null;

        String playSessionId = getPlaySessionId(medItem);
        if (playSessionId == null) return null;

        final PlaybackProgressInfo playbackProgressInfo = new PlaybackProgressInfo();
        playbackProgressInfo.ItemId = serverAndItemId.second;
        playbackProgressInfo.PlaySessionId = playSessionId;
        playbackProgressInfo.CanSeek = true;


        playbackProgressInfo.MediaSourceId = currentMediaSource != null ? currentMediaSource.getId() : playbackProgressInfo.ItemId;
        playbackProgressInfo.PlaylistIndex = queueIndex;
        playbackProgressInfo.PlaylistLength = queueLength;
        playbackProgressInfo.IsMuted = false;
        playbackProgressInfo.RepeatMode = getRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
        playbackProgressInfo.PositionTicks = playbackPosition * 10000L;

        return playbackProgressInfo;
    }

    /**
     * Resolves the client by the server id part of the media id; returns null when the id cannot
     * be split, and otherwise whatever ConnectionManager returns for that id.
     */
    private ApiClient getApiClient(MediaMetadataCompat medItem) {
        Pair<String, String> serverAndItemId = getServerAndItemId(medItem);

        if (serverAndItemId == null) return null;

        return connectionManager.getApiClient(serverAndItemId.first);
    }

    public void setShouldReportPlayback(boolean shouldReportPlayback) {
        this.shouldReportPlayback = shouldReportPlayback;
    }
}

/*
 * Turns server item DTOs into MediaMetadataCompat records and media session queue items, and
 * pushes them to a MetadataUpdateListener. Callers build metadata with the static buildMetadata or
 * from a JSON array, publish a list with setQueue, or start one item with setSingleItemQueue,
 * which also makes it the now-playing item. updateMetadata publishes metadata at once and, when
 * only an icon URI is known, fetches the art through AlbumArtCache and republishes with bitmaps
 * only if that item is still current. The two static counters are shared by every instance in the
 * process.
 */
package com.zendenex.app.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.zendenex.app.apiinteraction.android.AlbumArtCache;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.dto.MediaSourceInfo;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.serialization.IJsonSerializer;
import com.zendenex.app.sync.data.AndroidFileRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class QueueManager{

    private MetadataUpdateListener mListener;
    /**
     * The now-playing item that late album-art results are checked against.
     */
    private MediaSessionCompat.QueueItem mNowPlayingItem;
    /**
     * Process-wide counter for "playlistItemN" ids given to items that arrive without one; it only
     * grows.
     */
    private static int uniquePlaylistNumber = 0;
    /**
     * Zero until the first local item is built, then seeded from the wall clock and incremented
     * per local item, so each local item gets its own session id.
     */
    private static long localStartingPlaySessionId = 0L;

    private IJsonSerializer jsonSerializer;
    private ILogger logger;

    public interface MetadataUpdateListener {
        void onMetadataChanged(MediaMetadataCompat metadata);
        void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue);
    }

    public QueueManager (MetadataUpdateListener listener, IJsonSerializer jsonSerializer, ILogger logger) {

        mListener = listener;
        this.jsonSerializer = jsonSerializer;
        this.logger = logger;
    }

    /**
     * Reads JSON strings under "item" and "mediaSource" and plain strings under "path" and
     * "posterUrl"; a missing "item" leaves item null and fails at getName.
     */
    public MediaMetadataCompat setSingleItemQueue(Bundle extras) {
        String itemString = extras.getString("item");
        BaseItemDto item = jsonSerializer.DeserializeFromString(itemString, BaseItemDto.class);
        MediaSourceInfo mediaSource = jsonSerializer.DeserializeFromString(extras.getString("mediaSource"), MediaSourceInfo.class);
        String uri = extras.getString("path");
        String image = extras.getString("posterUrl");
        String title = item.getName() == null ? "Media" : item.getName();

        MediaMetadataCompat mediaMetadata = buildMetadata(item, uri, image);

        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        MediaSessionCompat.QueueItem mediaQueueItem =
                new MediaSessionCompat.QueueItem(mediaMetadata.getDescription(), 0);
        // Made current before updateMetadata so a later album-art result matches this item.
        setCurrentMedia(mediaQueueItem);
        queue.add(mediaQueueItem);

        mListener.onQueueUpdated(title, queue);
        updateMetadata(mediaQueueItem, mediaMetadata);
        return mediaMetadata;
    }

    /**
     * Queue ids follow list order from 0; no current item is set and no metadata is published.
     */
    public void setQueue(String title, List<MediaMetadataCompat> mediaItems) {

        List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
        int count = 0;

        for (MediaMetadataCompat mediaItem : mediaItems) {
            MediaDescriptionCompat descriptionCompat = mediaItem.getDescription();

            queueItems.add(new MediaSessionCompat.QueueItem(descriptionCompat,
                    count++));
        }

        mListener.onQueueUpdated(title, queueItems);
    }


    /**
     * Makes the item current with no media URI and publishes its metadata, but not a queue.
     */
    public void setCurrentMedia(BaseItemDto item, String image) {
        MediaMetadataCompat metadata = buildMetadata(item, null, image);
        MediaSessionCompat.QueueItem mediaQueueItem =
                new MediaSessionCompat.QueueItem(metadata.getDescription(), 0);
        setCurrentMedia(mediaQueueItem);

        updateMetadata(mediaQueueItem, metadata);
    }

    /**
     * Expects a JSON array of item objects that also carry "source" and "image" fields, read into
     * BaseMediaItem.
     */
    public List<MediaMetadataCompat> buildMetadataFromJson(final String jsonItems) {

        List<MediaMetadataCompat> musicList = new ArrayList<>();

        BaseMediaItem[] items = jsonSerializer.DeserializeFromString(jsonItems, BaseMediaItem[].class);

        for (BaseMediaItem item : items) {
            musicList.add(buildMetadata(item, item.source, item.image));
        }

        return musicList;
    }

    /**
     * BaseItemDto plus the stream URI and poster image that JSON input supplies per item.
     */
    private class BaseMediaItem extends BaseItemDto {
        String source;
        String image;
    }


    /**
     * Uses the item's own media id as the metadata media id.
     */
    public static MediaMetadataCompat buildMetadata(BaseItemDto item, String mediaUri, String posterImage) {
        return buildMetadata(item, item.getMediaId(), mediaUri, posterImage);
    }

    /**
     * Also changes the passed item: it gains a self-referencing media source when it has none and
     * a playlist item id when it lacks one. The poster image fills all three art URI keys, so the
     * description's icon URI is set whenever a poster is given.
     */
    public static MediaMetadataCompat buildMetadata(BaseItemDto item, String id, String mediaUri, String posterImage) {
        String album = item.getAlbum();
        // Only the first artist and first genre are kept; either is an empty string when the list
        // is null or empty.
        String artist = item.getArtistItems() != null && item.getArtistItems().size() > 0 ?
                item.getArtistItems().get(0).getName() : "";
        String genre = item.getGenres() != null && item.getGenres().size() > 0 ? item.getGenres().get(0) : "";
        String albumArtist = item.getAlbumArtist();
        String title = item.getName() == null ? "Media" : item.getName();
        String description = item.getOverview();
        // Subtitle falls back to the series name when there is no album.
        String subtitle = item.getAlbum() == null ? item.getSeriesName() : item.getAlbum();


        boolean isFav = item.getUserData() != null && item.getUserData().getIsFavorite();

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUri)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, posterImage)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, posterImage)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, posterImage)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description)
                .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(isFav))
                .putString("itemId", item.getId())
                .putString("serverId", item.getServerId())
                .putString("itemType", item.getType());

        if(item.getMediaSources() == null || item.getMediaSources().size() == 0) {
            // set media source to self
            MediaSourceInfo selfSourceInfo = new MediaSourceInfo();
            selfSourceInfo.setId(item.getId());
            selfSourceInfo.setRunTimeTicks(item.getRunTimeTicks());
            // An item with no media sources gets one carrying its own id and runtime.
            item.setMediaSources(Collections.singletonList(selfSourceInfo));
        }

        // Example: with the counter at 7, an item with no playlist item id gets "playlistItem7"
        // and the counter moves to 8; the id is written back to the item, so building it again
        // reuses it.
        String playlistItemId = !TextUtils.isEmpty(item.getPlaylistItemId()) ?
                item.getPlaylistItemId() :
                "playlistItem" + uniquePlaylistNumber++;
        item.setPlaylistItemId(playlistItemId);
        builder.putString("playlistItemId", playlistItemId);

        // Local files get a "local-<n>" PlaySessionId, which PlaybackProgressReportManager reads
        // before looking at the URI.
        if (AndroidFileRepository.isLocalUri(mediaUri)) {
            if (localStartingPlaySessionId == 0) {
                localStartingPlaySessionId = new Date().getTime();
            }
            builder.putString("PlaySessionId", "local-" + (localStartingPlaySessionId++));
        }

        if (item.getIndexNumber() != null) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, item.getIndexNumber());
        }

        if (item.getRunTimeTicks() != null) {
            // Ticks to milliseconds at 10,000 ticks per millisecond: 1,800,000,000 ticks becomes
            // 180,000 ms, three minutes.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, item.getRunTimeTicks() / 10000);
        }


        return builder.build();
    }

    /**
     * Publishes the metadata right away, then fetches album art in the background when only an
     * icon URI is present. The media id of currentMusic is captured now so the art callback can
     * tell whether the item is still playing.
     */
    public void updateMetadata(final MediaSessionCompat.QueueItem currentMusic,  final MediaMetadataCompat metadata)
    {
        logger.Info("QueueManager.updateMetadata");

        final String musicId =
                currentMusic.getDescription().getMediaId();

        mListener.onMetadataChanged(metadata);

        // Fetches only when no bitmap is attached yet but an icon URI exists.
        if (metadata.getDescription().getIconBitmap() == null
                && metadata.getDescription().getIconUri() != null)
        {
            String albumUri =
                    metadata.getDescription().getIconUri().toString();

            AlbumArtCache.getInstance().fetch(albumUri, new AlbumArtCache.FetchListener()
            {
                @Override
                public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon)
                {
                    updateMusicArt(metadata, musicId, bitmap, icon);
                }
            });
        }
    }

    /**
     * Rebuilds the metadata with both bitmaps added and publishes it only if musicId still names
     * the now-playing item, so a slow fetch cannot overwrite a newer item's metadata. Synchronized
     * so concurrent art callbacks publish one at a time.
     */
    private synchronized void updateMusicArt(MediaMetadataCompat metadata, String musicId, Bitmap albumArt, Bitmap icon)
    {
        MediaMetadataCompat newMetadata = new MediaMetadataCompat.Builder(metadata)

                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)
                .build();

        MediaSessionCompat.QueueItem mediaItem = getCurrentMusic();

        // No current item means nothing to update.
        if (mediaItem == null) return;

        String currentPlayingId = mediaItem.getDescription().getMediaId();

        if (currentPlayingId != null && musicId.equals(currentPlayingId))
        {
            mListener.onMetadataChanged(newMetadata);
        }
    }

    public MediaSessionCompat.QueueItem getCurrentMusic() {
        return mNowPlayingItem;
    }

    public void setCurrentMedia(MediaSessionCompat.QueueItem queueItem) {
        mNowPlayingItem = queueItem;
    }
}

/*
 * Maps a server item to a row of TvContract.PreviewPrograms and inserts or deletes that row
 * through the content resolver. publishProgram picks the program type and poster aspect from the
 * item type and fills in the titles (the series name plus episode fields for episodes), the
 * description, the poster URL, a launch intent, the item id and an optional weight, then returns
 * the row id the provider assigned. deleteProgram removes a row by that id. Both methods catch
 * every exception and log it, so a provider failure reaches the caller only as -1 or as nothing.
 */
package com.zendenex.app.media.tv;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;

import com.zendenex.app.MainActivity;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.media.MediaSource;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.logging.ILogger;

/**
 * Writes and removes the preview programs of the app's Android TV channels in the system TV
 * provider (API 26 and later).
 */
public class OreoChannelHelper {

    /**
     * Returns the new program's id, or -1 when the provider did not take it.
     */
    public static long publishProgram(Context context, ILogger logger, BaseItemDto item, ApiClient apiClient, long channelId, Integer weight) {
        ContentValues values = new ContentValues();
        values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
        values.put(TvContract.PreviewPrograms.COLUMN_TYPE, getProgramType(item));

        // For episodes, the row title is the series name and the episode name goes into its own
        // column. The display-number columns are text, so the numbers are turned into strings and
        // skipped when absent.
        if ("Episode".equals(item.getType())) {
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, item.getSeriesName());
            values.put(TvContract.PreviewPrograms.COLUMN_EPISODE_TITLE, item.getName());
            if (item.getParentIndexNumber() != null) {
                values.put(TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(item.getParentIndexNumber()));
            }
            if (item.getIndexNumber() != null) {
                values.put(TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(item.getIndexNumber()));
            }
        } else {
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, item.getName());
        }
        values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, item.getOverview());

        // Without an image URL, neither poster column is written.
        String imageUrl = MediaSource.getImageUrl(apiClient, item);
        if (imageUrl != null) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, imageUrl);
            // The three music types get square 1:1 art and every other type gets portrait 2:3 art.
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, isAudio(item)
                    ? TvContract.PreviewPrograms.ASPECT_RATIO_1_1
                    : TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
        }

        // Selecting the program opens the app.
        Intent intent = new Intent(context, MainActivity.class);
        // Stored in intent-scheme string form, so the intent can be stored as text in the
        // provider.
        values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));

        // Records the item id in the row, which ties the program back to its item.
        values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, item.getId());
        // Without a weight the column is left out and the provider's default applies.
        if (weight != null) {
            values.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight);
        }

        try {
            Uri programUri = context.getContentResolver().insert(TvContract.PreviewPrograms.CONTENT_URI, values);
            if (programUri == null) {
                logger.Error("TV provider did not add a program for item %s", item.getId());
                return -1;
            }
            // parseId reads the numeric last path segment of the returned row URI, and a
            // non-numeric segment throws into the catch below.
            return ContentUris.parseId(programUri);
        } catch (Exception ex) {
            logger.ErrorException("Error publishing TV program for item %s", ex, item.getId());
            return -1;
        }
    }

    public static void deleteProgram(Context context, ILogger logger, long programId) {
        try {
            // The number of deleted rows is not checked, so deleting an id that is already gone
            // passes silently.
            context.getContentResolver().delete(TvContract.buildPreviewProgramUri(programId), null, null);
        } catch (Exception ex) {
            logger.ErrorException("Error deleting TV program %d", ex, programId);
        }
    }

    /**
     * Maps item types to provider program types, checking them in order.
     */
    private static int getProgramType(BaseItemDto item) {
        String type = item.getType();
        if ("Movie".equals(type)) {
            return TvContract.PreviewPrograms.TYPE_MOVIE;
        }
        if ("Episode".equals(type)) {
            return TvContract.PreviewPrograms.TYPE_TV_EPISODE;
        }
        if ("Series".equals(type)) {
            return TvContract.PreviewPrograms.TYPE_TV_SERIES;
        }
        if ("Audio".equals(type)) {
            return TvContract.PreviewPrograms.TYPE_TRACK;
        }
        if ("MusicAlbum".equals(type)) {
            return TvContract.PreviewPrograms.TYPE_ALBUM;
        }
        if ("MusicArtist".equals(type)) {
            return TvContract.PreviewPrograms.TYPE_ARTIST;
        }
        if ("Playlist".equals(type)) {
            return TvContract.PreviewPrograms.TYPE_PLAYLIST;
        }
        // Any other type, or a null type, is shown as a clip.
        return TvContract.PreviewPrograms.TYPE_CLIP;
    }

    /**
     * Covers the same three music types that getProgramType maps to track, album and artist.
     */
    private static boolean isAudio(BaseItemDto item) {
        String type = item.getType();
        return "Audio".equals(type) || "MusicAlbum".equals(type) || "MusicArtist".equals(type);
    }
}

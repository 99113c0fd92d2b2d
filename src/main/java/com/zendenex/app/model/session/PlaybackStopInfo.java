package com.zendenex.app.model.session;

import com.zendenex.app.model.dto.BaseItemDto;

/**
 * Reuses PlaybackProgressInfo.QueueItem for NowPlayingQueue, so both reports share one queue entry
 * shape.
 */
public class PlaybackStopInfo {
    /**
     * Gets or sets the item.
     *
     * @value The item.
     */
    public BaseItemDto Item;

    /**
     * Gets or sets the item identifier.
     *
     * @value The item identifier.
     */
    public String ItemId;

    public String PlaylistItemId;

    /**
     * Gets or sets the session identifier.
     *
     * @value The session identifier.
     */
    public String SessionId;

    /**
     * Gets or sets the media version identifier.
     *
     * @value The media version identifier.
     */
    public String MediaSourceId;

    /**
     * Gets or sets a value indicating whether this <see cref="PlaybackStopInfo"/> is failed.
     *
     * @value <c>true</c> if failed; otherwise, <c>false</c>.
     */
    public boolean Failed;

    /**
     * Gets or sets the next media type that will play.
     */
    public String NextMediaType;

    /**
     * Gets or sets the position ticks.
     */
    public long PositionTicks;

    /**
     * Gets or sets the live stream identifier.
     */
    public String LiveStreamId;

    /**
     * Gets or sets the play session identifier.
     */
    public String PlaySessionId;

    public PlaybackProgressInfo.QueueItem[] NowPlayingQueue;
    public int PlaylistLength;
    /**
     * Unset ints read 0, so an unset PlaylistIndex looks the same as the first entry.
     */
    public int PlaylistIndex;
}

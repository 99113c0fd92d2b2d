package com.zendenex.app.model.session;

import com.zendenex.app.model.dto.BaseItemDto;

/**
 * Public fields are named to match the JSON keys. Unset ints and longs read 0, booleans false.
 */
public class PlaybackProgressInfo {
    public int VolumeLevel;

    /**
     * Gets or sets the brightness.
     */
    public int Brightness;

    /**
     * Gets or sets the aspect ratio.
     */
    public String AspectRatio;

    /**
     * Gets or sets a value indicating whether this instance can seek.
     */
    public boolean CanSeek;

    /**
     * Gets or sets the item.
     */
    public BaseItemDto Item;

    /**
     * Gets or sets the item identifier.
     */
    public String ItemId;

    /**
     * Gets or sets the session id.
     */
    public String SessionId;
    public String[] PlaylistItemIds;

    /**
     * Gets or sets the media version identifier.
     */
    public String MediaSourceId;

    public String PlaylistItemId;

    public int AudioStreamIndex;

    /**
     * Gets or sets the subtitle stream index.
     */
    public int SubtitleStreamIndex;

    /**
     * Gets or sets a value indicating whether this instance is paused.
     */
    public boolean IsPaused;

    /**
     * Gets or sets a value indicating whether this instance is muted.
     */
    public boolean IsMuted;

    /**
     * Gets or sets the position ticks.
     */
    public long PositionTicks;

    public long PlaybackStartTimeTicks;

    /**
     * Null until set, unlike EventName and PlaybackRate, which the constructor fills.
     */
    public RepeatMode RepeatMode;

    /**
     * Gets or sets the play method.
     */
    public PlayMethod PlayMethod;

    /**
     * Gets or sets the live stream identifier.
     */
    public String LiveStreamId;

    /**
     * Gets or sets the play session identifier.
     */
    public String PlaySessionId;
    public ProgressEvent EventName;
    public int PlaylistLength;
    public int PlaylistIndex;
    public long RunTimeTicks;
    public boolean Shuffle;
    public QueueItem[] NowPlayingQueue;
    public int SubtitleOffset;
    public double PlaybackRate;

    public PlaybackProgressInfo()  {
        // Every new report starts as StateChange, so set EventName for any other event.
        EventName = ProgressEvent.StateChange;
        // 1 is normal speed. Without this line the field would start at 0.
        PlaybackRate = 1;
    }

    /**
     * Queue entry holding the item id and its playlist entry id, also used by PlaybackStopInfo.
     */
    public static class QueueItem {
        public String Id;
        public String PlaylistItemId;
    }
}

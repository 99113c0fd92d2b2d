/*
 * Describes one playable source of an item: its id, path, protocol, run time and list of streams.
 * getVideoStream scans the list that getMediaStreams returns, so a null list from JSON is replaced
 * before the scan and the scan does not throw on it.
 */
package com.zendenex.app.model.dto;

import com.zendenex.app.model.entities.MediaStream;
import com.zendenex.app.model.entities.MediaStreamType;
import com.zendenex.app.model.mediainfo.MediaProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * One playable version of an item, with its streams.
 */
public class MediaSourceInfo {
    private String Id;
    private String Path;
    private MediaProtocol Protocol;
    private Long RunTimeTicks;
    /**
     * Primitive, so a source the server leaves unmarked reads as false.
     */
    private boolean IsInfiniteStream;
    /**
     * Never null: getMediaStreams replaces a null (from JSON) with an empty list.
     */
    private List<MediaStream> MediaStreams = new ArrayList<>();

    public final String getId() {
        return this.Id;
    }
    public final void setId(String value) {
        this.Id = value;
    }

    public final void setPath(String value) {
        this.Path = value;
    }

    public final void setProtocol(MediaProtocol value) {
        this.Protocol = value;
    }

    public final Long getRunTimeTicks() {
        return this.RunTimeTicks;
    }
    public final void setRunTimeTicks(Long value) {
        this.RunTimeTicks = value;
    }

    public final boolean getIsInfiniteStream() {
        return this.IsInfiniteStream;
    }

    public final List<MediaStream> getMediaStreams() {
        if (this.MediaStreams == null) {
            this.MediaStreams = new ArrayList<>();
        }
        return this.MediaStreams;
    }
    public final void setMediaStreams(List<MediaStream> value) {
        this.MediaStreams = value;
    }

    /**
     * The first video stream, or null when there is none.
     */
    public final MediaStream getVideoStream() {
        // Walks the list in order and returns the first match, so for streams [Audio, Video,
        // Video] it returns the element at position 1.
        for (MediaStream stream : getMediaStreams()) {
            if (stream.getType() == MediaStreamType.Video) {
                return stream;
            }
        }
        return null;
    }
}

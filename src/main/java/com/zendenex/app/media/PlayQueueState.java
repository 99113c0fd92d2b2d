/*
 * Turns a queue of media metadata into bare item ids, keeping at most 50, and takes the server id
 * from the first composite id that has one, alongside the current source, position and index.
 */
package com.zendenex.app.media;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.zendenex.app.model.dto.MediaSourceInfo;

import java.util.ArrayList;
import java.util.List;

public class PlayQueueState {
    public MediaSourceInfo currentMediaSource;
    public String serverId;
    public long playbackPosition;
    public List<String> playQueueIds;
    public int playQueueIndex;

    public void setPlayQueue(List<MediaMetadataCompat> playQueue)
    {
        playQueueIds = new ArrayList<>();
        for (MediaMetadataCompat track : playQueue) {

            String mediaId = track.getDescription().getMediaId();

            if (TextUtils.isEmpty(mediaId)) continue;

            String[] split = mediaId.split("/");

            // Example: "srv/42" splits into two parts, so serverId becomes "srv" unless already
            // set, and "42" is stored; an id without a slash is stored whole.
            if (serverId == null && split.length >1) {
                serverId = split[0];
            }

            playQueueIds.add(split[split.length - 1]);
            // Breaks once the fiftieth id has been added.
            if (playQueueIds.size() > 49) break;
        }
    }
}

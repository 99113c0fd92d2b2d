package com.zendenex.app.model.dlna;

/**
 * How a subtitle stream reaches the player. Serialized by name.
 */
public enum SubtitleDeliveryMethod {
    Embed, External, Hls, VideoSideData
}

package com.zendenex.app.model.entities;

/**
 * Serialized by name.
 */
public enum MediaStreamType {
    Audio, Video, Subtitle
}

package com.zendenex.app.model.mediainfo;

/**
 * Serialized by name.
 */
public enum MediaProtocol {
    File
}

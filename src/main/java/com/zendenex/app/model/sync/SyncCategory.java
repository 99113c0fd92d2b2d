package com.zendenex.app.model.sync;

/**
 * Represents the category of media to download
 */
public enum SyncCategory {
    /**
     * Serialized by name, so renaming a constant changes the value sent.
     */
    Latest, NextUp, Resume
}

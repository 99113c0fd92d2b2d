/*
 * Kinds of sync file, each with a fixed integer code that getValue returns.
 */
package com.zendenex.app.model.sync;

public enum ItemFileType {
    Media(0), Image(1), Subtitles(2);

    private int intValue;

    ItemFileType(int value) {
        intValue = value;
    }

    public int getValue() {
        return intValue;
    }
}

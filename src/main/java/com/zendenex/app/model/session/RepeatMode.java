/*
 * Three repeat settings that a playback progress report carries in RepeatMode.
 */
package com.zendenex.app.model.session;

public enum RepeatMode {
    RepeatNone, RepeatAll, RepeatOne
}

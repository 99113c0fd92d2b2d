/*
 * Names three ways a playback session can deliver its media.
 */
package com.zendenex.app.model.session;

public enum PlayMethod {
    Transcode, DirectStream, DirectPlay
}

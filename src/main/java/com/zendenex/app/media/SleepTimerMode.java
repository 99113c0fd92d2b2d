/*
 * Lists the sleep timer modes that the state class validates: None, AfterItem and AtTime.
 */
package com.zendenex.app.media;

public enum SleepTimerMode {
    None,
    AfterItem,
    AtTime
}

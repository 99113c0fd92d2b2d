/*
 * Implements every ILogger method with an empty body, so callers can log without checking whether
 * a logger exists.
 */
package com.zendenex.app.model.logging;

/**
 * Used when logging is turned off: every call does nothing.
 */
public class NullLogger implements ILogger {
    @Override
    public void Info(String message, Object... paramList) {
    }

    @Override
    public void Debug(String message, Object... paramList) {
    }

    @Override
    public void Warn(String message, Object... paramList) {
    }

    @Override
    public void Error(String message, Object... paramList) {
    }

    @Override
    public void Fatal(String message, Object... paramList) {
    }

    /**
     * The error and the arguments are dropped unread, so no template is ever formatted and a bad
     * template raises nothing.
     */
    @Override
    public void ErrorException(String message, Throwable error, Object... paramList) {
    }

    @Override
    public void FatalException(String message, Exception error, Object... paramList) {
    }
}

/*
 * Declares the app's logging calls, one for each level, plus two that also carry an exception;
 * NullLogger implements every one as a no-op.
 */
package com.zendenex.app.model.logging;

/**
 * The messages are String.format templates for the given arguments.
 */
public interface ILogger {
    void Info(String message, Object... paramList);

    void Debug(String message, Object... paramList);

    void Warn(String message, Object... paramList);

    void Error(String message, Object... paramList);

    void Fatal(String message, Object... paramList);

    void ErrorException(String message, Throwable error, Object... paramList);

    void FatalException(String message, Exception error, Object... paramList);
}

/*
 * Only two levels exist here: Error and Fatal.
 */
package com.zendenex.app.model.logging;

public enum LogSeverity {
    Error, Fatal
}

/*
 * Holds one log file's name and its last-modified time as an ISO-8601 instant string, which may be
 * null.
 */
package com.zendenex.app.logging;

public class LogFileInfo {

    private String DateModified;
    final public String getDateModified() {
        return DateModified;
    }
    final public void setDateModified(String value) {
        DateModified = value;
    }

    private String Name;
    final public String getName() {
        return Name;
    }
    final public void setName(String value) {
        Name = value;
    }
}

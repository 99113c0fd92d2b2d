/*
 * Stand-in for the upload service library's UploadNotificationStatusConfig (net.gotev
 * uploadservice 4.x), which no registry serves. Written from this app's callers; not the
 * library's code.
 */
package net.gotev.uploadservice.data;

/**
 * Title and message for one notification state. This stand-in shows no notifications itself: the
 * app's notification handler builds its own.
 */
public class UploadNotificationStatusConfig {

    private final String title;
    private final String message;

    public UploadNotificationStatusConfig(String title, String message) {
        this.title = title;
        this.message = message;
    }
}

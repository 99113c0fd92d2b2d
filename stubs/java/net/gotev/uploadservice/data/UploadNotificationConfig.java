/*
 * Stand-in for the upload service library's UploadNotificationConfig (net.gotev uploadservice
 * 4.x), which no registry serves. Written from this app's callers; not the library's code.
 */
package net.gotev.uploadservice.data;

/**
 * Notification settings of one upload, handed back to the observer with every event. This
 * stand-in shows no notifications itself: the app's notification handler builds its own.
 */
public class UploadNotificationConfig {

    private final String notificationChannelId;
    private final boolean isRingToneEnabled;
    private final UploadNotificationStatusConfig progress;
    private final UploadNotificationStatusConfig success;
    private final UploadNotificationStatusConfig error;
    private final UploadNotificationStatusConfig cancelled;

    public UploadNotificationConfig(String notificationChannelId,
                                    boolean isRingToneEnabled,
                                    UploadNotificationStatusConfig progress,
                                    UploadNotificationStatusConfig success,
                                    UploadNotificationStatusConfig error,
                                    UploadNotificationStatusConfig cancelled) {
        this.notificationChannelId = notificationChannelId;
        this.isRingToneEnabled = isRingToneEnabled;
        this.progress = progress;
        this.success = success;
        this.error = error;
        this.cancelled = cancelled;
    }
}

/*
 * Stand-in for the upload service library's task observer (net.gotev uploadservice 4.x), which no
 * registry serves. Written from this app's callers; not the library's code.
 */
package net.gotev.uploadservice.observer.task;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.network.ServerResponse;

/**
 * Told about each upload on the main thread: onStart, then onProgress, then onSuccess or onError,
 * and always onCompleted last. The int is the task's notification id.
 */
public interface UploadTaskObserver {

    void onStart(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig notificationConfig);

    void onProgress(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig notificationConfig);

    void onSuccess(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig notificationConfig, ServerResponse serverResponse);

    void onError(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig notificationConfig, Throwable exception);

    void onCompleted(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig notificationConfig);
}

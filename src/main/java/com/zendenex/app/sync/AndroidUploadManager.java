/*
 * Starts binary uploads of local files through the gotev upload service and reports their combined
 * progress to the web page and to notifications. uploadFile starts a request and records a
 * zero-progress entry under its upload id in activeUploads. The service then calls this object's
 * observer methods, which update that entry, move it to completedUploads on success or drop it on
 * error, and call reportProgress after each change. The constructor must run before any upload,
 * since notificationManager is only assigned when the registered factory runs.
 */
package com.zendenex.app.sync;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendenex.app.model.devices.LocalFileInfo;
import com.zendenex.app.model.logging.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.task.UploadTaskObserver;
import net.gotev.uploadservice.protocols.binary.BinaryUploadRequest;

public class AndroidUploadManager implements UploadTaskObserver {

    /**
     * Keyed by upload id; holds uploads not yet finished, each with the latest byte counts the
     * service reported.
     */
    private final HashMap<String, UploadInfo> activeUploads = new HashMap<>();
    /**
     * Holds successful uploads of the current batch; reportProgress clears it once nothing is
     * active, so counts and percentage restart for the next batch.
     */
    private final HashMap<String, UploadInfo> completedUploads = new HashMap<>();

    private final Context context;
    private final ILogger logger;
    private UploadNotificationManager notificationManager;

    public AndroidUploadManager(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;

        // The factory is set on UploadServiceConfig as a whole, so the last instance constructed
        // receives the service's callbacks; returning this makes this object the task observer.
        UploadServiceConfig.setNotificationHandlerFactory(manager -> {
            notificationManager = new UploadNotificationManager(manager, logger);
            return this;
        });
    }

    public void uploadFile(String serverId, LocalFileInfo localFile, String url) {
        uploadFile(serverId, localFile, url, new HashMap<>());
    }

    public void uploadFile(String serverId, LocalFileInfo localFile, String url, HashMap<String, String> requestHeaders) {
        logger.Info("AndroidUploadManager uploading file '%s' to url '%s'", localFile.getName(), url);

        String androidUri = localFile.getUri().toString();

        try {
            BinaryUploadRequest request = new BinaryUploadRequest(context, url)
                    .setUploadID( serverId + "-" + androidUri)
                    .setFileToUpload(androidUri)
                    .addHeader("Content-Type", localFile.getMimeType())
                    .setNotificationConfig(this::getNotificationConfig);

            // Disable fixed-length streaming mode
            request.setUsesFixedLengthStreamingMode(false);

            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }

            // startUpload returns the id the service uses in later callbacks, so onProgress
            // replaces this placeholder under the same key.
            String uploadId = request.startUpload();

            // Register the upload before any progress has been reported
            activeUploads.put(uploadId, new UploadInfo(
                uploadId,
                0,
                0,
                localFile.getSize(),
                0));
        }
        catch (Exception e) {
            // Any failure is logged and swallowed: nothing is added to activeUploads and the
            // caller gets no signal.
            logger.ErrorException("AndroidUploadManager %s",e,e.getMessage());
        }
    }

    /**
     * A null or empty id does nothing, since an empty prefix would match every task.
     */
    public static void cancelUploadsForServer(String serverId) {
        if (serverId != null && !serverId.isEmpty()) {

            List<String> taskList = UploadService.getTaskList();

            // Collect the matching ids first, then stop them
            ArrayList<String> tasks = new ArrayList<>();
            for (String taskId : taskList) {
                if (taskId.startsWith(serverId)) {
                    tasks.add(taskId);
                }
            }

            for (String task : tasks) {
                UploadService.stopUpload(task);
            }
        }
    }

    public static void cancelAllUploads() {
        UploadService.stopAllUploads();
    }

    private UploadNotificationConfig getNotificationConfig(final Context context, final String uploadId) {

        UploadNotificationStatusConfig status = new UploadNotificationStatusConfig("","");

        return new UploadNotificationConfig(
                "com.emby.cameraUploadChannel",
                false,
                status,
                status,
                status,
                status);
    }

    @Override
    public void onStart(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig uploadNotificationConfig) {
        reportProgress();
        notificationManager.showProgressNotification(getAllUploads());
    }

    @Override
    public void onProgress(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig uploadNotificationConfig) {
        // Replaces the placeholder from uploadFile with the service's snapshot, so uploaded bytes
        // count toward the percentage.
        activeUploads.put(uploadInfo.getUploadId(), uploadInfo);
        reportProgress();
    }

    @Override
    public void onSuccess(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig uploadNotificationConfig, ServerResponse serverResponse) {
        // Moving the entry before reportProgress lets that report see an empty activeUploads and
        // show the completed notification.
        completedUploads.put(uploadInfo.getUploadId(), uploadInfo);
        activeUploads.remove(uploadInfo.getUploadId());
        reportProgress();
    }

    @Override
    public void onError(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig uploadNotificationConfig, Throwable throwable) {
        logger.ErrorException("Error uploading file", throwable);
        // A failed upload leaves the totals without entering completedUploads; reporting only on
        // an actual removal skips a repeat report.
        if (activeUploads.remove(uploadInfo.getUploadId()) != null) {
            reportProgress();
        }
    }

    @Override
    public void onCompleted(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig uploadNotificationConfig) {
        // When onSuccess or onError has already removed the entry, the null check avoids a second
        // report.
        if (activeUploads.remove(uploadInfo.getUploadId()) != null) {
            reportProgress();
        }
    }

    private void reportProgress() {
        final ArrayList<UploadInfo> allUploads = getAllUploads();

        // The setting is read on each report; notifications below are updated either way.
        if (new AppSettings(context).getCameraUploadProgressEnabled()) {
            long totalSize = 0;
            long totalUploaded = 0;

            // Example: uploads of 100 and 300 bytes with 50 and 300 sent, one completed, give
            // onProgress(2,1,87.500000); a zero total yields NaN or Infinity.
            for (UploadInfo upload : allUploads) {
                totalSize += upload.getTotalBytes();
                totalUploaded += upload.getUploadedBytes();
            }

            // Locale.ROOT keeps the decimal separator valid in javascript
            String jsCode = String.format(
                    Locale.ROOT,
                    "if(window.CameraUpload){window.CameraUpload.onProgress(%d,%d,%f);}",
                    allUploads.size(),
                    completedUploads.size(),
                    ((double) totalUploaded * 100 / totalSize));

            Intent intent = new Intent("com.zendenex.app.ACTION_SEND_MESSAGE");
            intent.putExtra("message", jsCode);

            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .sendBroadcast(intent);
        }

        notificationManager.showProgressNotification(allUploads);

        // Once no upload is active and at least one succeeded, the completed notification lists
        // the whole batch and completedUploads is cleared.
        if (activeUploads.isEmpty() && !completedUploads.isEmpty()) {
            notificationManager.showCompletedNotification(allUploads);
            completedUploads.clear();
        }
    }

    private ArrayList<UploadInfo> getAllUploads() {
        ArrayList<UploadInfo> allUploads = new ArrayList<>();

        allUploads.addAll(activeUploads.values());
        allUploads.addAll(completedUploads.values());

        return allUploads;
    }
}

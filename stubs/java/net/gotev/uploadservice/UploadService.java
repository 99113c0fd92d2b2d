/*
 * Stand-in for the upload service library's UploadService (net.gotev uploadservice 4.x), which no
 * registry serves. Written from this app's callers; not the library's code. Needs a <service>
 * entry in the app manifest (not exported, foregroundServiceType dataSync).
 */
package net.gotev.uploadservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.task.UploadTaskObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs uploads on the HTTP stack from UploadServiceConfig while it is started, and tells the
 * observer made by the configured notification handler factory about them on the main thread.
 * The observer is expected to put the service in the foreground when an upload starts. The
 * service stops once no upload is left.
 */
public class UploadService extends Service {

    private static final String TAG = "UploadService";
    private static final String EXTRA_UPLOAD_ID = "uploadId";

    /** Uploads handed to startUpload that have not completed, by upload id. */
    private static final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private static final AtomicInteger nextNotificationId = new AtomicInteger(1);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UploadTaskObserver observer;
    private int lastStartId;

    public static List<String> getTaskList() {
        return new ArrayList<>(tasks.keySet());
    }

    /**
     * Cancels the upload's call; the observer then gets onError and onCompleted.
     */
    public static void stopUpload(String uploadId) {
        Task task = tasks.get(uploadId);
        if (task != null) {
            task.call.cancel();
        }
    }

    public static void stopAllUploads() {
        for (Task task : tasks.values()) {
            task.call.cancel();
        }
    }

    /**
     * Registers the upload and starts the service, which runs it. An upload id that is still
     * running is not started a second time.
     */
    public static void startUpload(Context context, Task task, Request request) {
        task.call = UploadServiceConfig.getHttpStack().newCall(request);
        if (tasks.putIfAbsent(task.uploadId, task) != null) {
            return;
        }
        try {
            ContextCompat.startForegroundService(context,
                    new Intent(context, UploadService.class).putExtra(EXTRA_UPLOAD_ID, task.uploadId));
        } catch (RuntimeException e) {
            tasks.remove(task.uploadId);
            throw e;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        observer = UploadServiceConfig.getNotificationHandlerFactory().create(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        Task task = tasks.get(intent.getStringExtra(EXTRA_UPLOAD_ID));
        if (task != null && task.service == null) {
            task.start(this);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops unless an upload is left or a newer start request has come in.
     */
    private void stopIfIdle() {
        if (tasks.isEmpty()) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf(lastStartId);
        }
    }

    /**
     * One upload: its HTTP call and what the observer is told about it.
     */
    public static final class Task implements Callback {

        private final String uploadId;
        private final long totalBytes;
        private final UploadNotificationConfig notificationConfig;
        private final int notificationId = nextNotificationId.getAndIncrement();
        private Call call;
        private UploadService service;
        private long startTime;
        private long lastProgressTime;
        private volatile long uploadedBytes;

        /**
         * @param totalBytes The size of the upload, or -1 when it is not known.
         */
        public Task(String uploadId, long totalBytes, UploadNotificationConfig notificationConfig) {
            this.uploadId = uploadId;
            this.totalBytes = totalBytes;
            this.notificationConfig = notificationConfig;
        }

        /**
         * Called by the request body as it writes, with the bytes written so far. Reports progress
         * at most once per configured interval.
         */
        public void onBytesWritten(long uploadedBytes) {
            this.uploadedBytes = uploadedBytes;
            long now = SystemClock.elapsedRealtime();
            if (now - lastProgressTime >= UploadServiceConfig.getUploadProgressNotificationIntervalMillis()) {
                lastProgressTime = now;
                UploadInfo info = getInfo();
                service.mainHandler.post(() -> service.observer.onProgress(info, notificationId, notificationConfig));
            }
        }

        private void start(UploadService service) {
            this.service = service;
            startTime = System.currentTimeMillis();
            lastProgressTime = SystemClock.elapsedRealtime();
            if (UploadServiceConfig.isDebug()) {
                Log.d(TAG, "Starting upload " + uploadId);
            }
            service.observer.onStart(getInfo(), notificationId, notificationConfig);
            call.enqueue(this);
        }

        @Override
        public void onResponse(Call call, Response response) {
            byte[] body;
            try (ResponseBody responseBody = response.body()) {
                body = responseBody.bytes();
            } catch (IOException e) {
                finish(null, e);
                return;
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (String name : response.headers().names()) {
                headers.put(name, response.header(name));
            }
            if (response.isSuccessful()) {
                finish(new ServerResponse(response.code(), body, headers), null);
            } else {
                finish(null, new IOException("Upload failed with HTTP " + response.code()));
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            finish(null, e);
        }

        private void finish(ServerResponse serverResponse, Throwable error) {
            UploadInfo info = getInfo();
            service.mainHandler.post(() -> {
                tasks.remove(uploadId);
                if (UploadServiceConfig.isDebug()) {
                    Log.d(TAG, "Upload " + uploadId + (error == null ? " done" : " failed: " + error));
                }
                if (error == null) {
                    service.observer.onSuccess(info, notificationId, notificationConfig, serverResponse);
                } else {
                    service.observer.onError(info, notificationId, notificationConfig, error);
                }
                service.observer.onCompleted(info, notificationId, notificationConfig);
                service.stopIfIdle();
            });
        }

        private UploadInfo getInfo() {
            long uploaded = uploadedBytes;
            return new UploadInfo(uploadId, startTime, uploaded, Math.max(totalBytes, uploaded), 0);
        }
    }
}

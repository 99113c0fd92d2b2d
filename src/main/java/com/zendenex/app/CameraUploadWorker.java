/*
 * Runs one background camera-roll upload pass for WorkManager and returns its result through a
 * future. That future completes only when every selected server's upload has reported back or the
 * work is cancelled. startWork picks the configured servers that have a client with an access
 * token. It then starts one CameraUploader per server, all sharing a single upload manager, app
 * host, camera roll and serializer, and counts their callbacks in shared fields. Apart from the
 * skipped periodic case, every exit goes through onSuccess or onFailure, which release the
 * optional wake lock and reschedule content-triggered runs before setting the result.
 */
package com.zendenex.app;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.sync.AndroidUploadManager;
import com.zendenex.app.sync.AppSettings;
import com.zendenex.app.sync.CameraRoll;
import com.zendenex.app.sync.CameraUploader;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public class CameraUploadWorker extends ListenableWorker {

    /**
     * Passed to AppJobScheduler as the tag when this worker reschedules itself after a
     * content-triggered run.
     */
    public static final String TAG = "EmbyCameraUpload";

    final Context context;
    private final ConnectionManager connectionManager;
    /**
     * Partial wake lock that is created here but only acquired on Huawei devices running API 23 or
     * later; onComplete releases it if it is still held.
     */
    private final PowerManager.WakeLock wakeLock;
    private ILogger logger;

    /**
     * Per-run counters: nServers is fixed before any upload starts, and each uploader callback
     * bumps nSuccesses or nErrors; once their sum reaches nServers, the run is finished.
     */
    int nServers, nErrors, nSuccesses;

    public CameraUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
        // Reuses the application-wide ConnectionManager, so the application context must be a
        // MainApp or this cast throws.
        this.connectionManager = ((MainApp) context.getApplicationContext()).getConnectionManager();

        this.wakeLock = ((PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioMix");
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The lambda's return value is only a debug label for the future; the real result comes
        // through completer.set, possibly later from upload callbacks.
        return CallbackToFutureAdapter.getFuture(completer -> {
            logger = AppLogger.getLogger(context);

            // Periodic runs end at once with success when sync is turned off, while one-off and
            // content-triggered runs go on regardless; this path skips onSuccess, so nothing is
            // rescheduled.
            if(isPeriodic() && !new AppSettings(context).getSyncActive()){
                completer.set(Result.success());
                return "Camera Upload";
            }

            logger.Info("CameraUploadWorker: Start executing job.");

            if (android.os.Build.MANUFACTURER.equals("Huawei") && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                logger.Info("Acquiring Huawei wakelock");
                // The timeout is 4 * 60 * 1000 = 240000 ms, so the lock lapses after four minutes
                // even if onComplete is never reached.
                wakeLock.acquire(4 * 60 * 1000);
            }

            final List<CameraUploader> uploaders = new ArrayList<>();
            List<ApiClient> apiClients = new ArrayList<>();

            String[] cameraUploadServers = new AppSettings(context).getCameraUploadServers();

            logger.Info("Found %d server(s) for camera upload", cameraUploadServers.length);

            // With no servers selected, the run still finishes through onSuccess so that wake lock
            // release and content-trigger rescheduling happen.
            if(cameraUploadServers.length == 0){
                onSuccess(completer);
                return "Camera Upload";
            }

            for (String serverId : cameraUploadServers) {
                ApiClient apiClient = connectionManager.getApiClient(serverId);

                // Servers without a client or without an access token are dropped without an
                // error; only signed-in servers count toward nServers.
                if (apiClient != null && apiClient.getAccessToken() != null) {
                    apiClients.add(apiClient);
                }
            }

            nServers = apiClients.size();
            if (nServers == 0) {
                logger.Info("Could not find credentials for camera upload servers");
                onSuccess(completer);
                return "Camera Upload";
            }

            // These helpers are built once and shared by every per-server uploader.
            AndroidUploadManager androidUploadManager = new AndroidUploadManager(context, logger);
            AndroidAppHost appHost = new AndroidAppHost(context, logger);
            CameraRoll cameraRoll = new CameraRoll(context);
            GsonJsonSerializer gsonJsonSerializer = new GsonJsonSerializer();

            for(ApiClient apiClient : apiClients) {
                CameraUploader cameraUploader = new CameraUploader(apiClient, androidUploadManager, appHost, cameraRoll, gsonJsonSerializer, context, logger);
                uploaders.add(cameraUploader);

                // Callbacks may arrive in any order, and whichever callback brings the total to
                // nServers decides the result: with three servers, success, success, failure ends
                // in onFailure, while failure, success, success ends in onSuccess.
                cameraUploader.uploadCameraRoll(new CameraUploader.Callback() {
                    @Override
                    public void onSuccess() {
                        nSuccesses++;

                        // Call onSuccess if all servers have finished upload
                        if(nSuccesses + nErrors >= nServers){
                            CameraUploadWorker.this.onSuccess(completer);
                        }
                    }

                    @Override
                    public void onFailure() {
                        nErrors++;

                        // Call onFailure if all servers have finished upload
                        if(nErrors + nSuccesses >= nServers){
                            CameraUploadWorker.this.onFailure(completer);
                        }
                    }
                });
            }

            // Stop the worker on job cancel
            completer.addCancellationListener(new Runnable() {
                @Override
                public void run() {
                    // The listener runs directly on the cancelling thread via Runnable::run. It
                    // reads the server list again at cancel time, so it compares against current
                    // settings rather than those at start. The run then ends through onFailure
                    // even while kept uploaders continue.
                    logger.Info("CameraUploadWorker: Job was canceled. Stopping...");
                    String[] cameraUploadServers = new AppSettings(context).getCameraUploadServers();
                    for (CameraUploader cameraUploader : uploaders) {
                        // Do not cancel ongoing uploads if the server is still enabled
                        if(!containsServer(cameraUploadServers, cameraUploader.getUploadServerId())) {
                            cameraUploader.cancelUploads();
                        }
                    }

                    CameraUploadWorker.this.onFailure(completer);
                }

                // Exact-match linear search; with an empty list it returns false, so every
                // uploader is cancelled.
                private boolean containsServer(String[] serverIds, String serverId) {
                    for (String id : serverIds) {
                       if(id.equals(serverId)) {
                           return true;
                       }
                    }
                    return false;
                }
            }, Runnable::run);

            return "Camera Upload";
        });
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    /**
     * Releases the wake lock, then, for content-triggered runs, schedules the next watch before
     * reporting success.
     */
    final void onSuccess(CallbackToFutureAdapter.Completer<Result> completer) {
        logger.Info("CameraUploadWorker: Exit SUCCESS");

        onComplete();

        if(isContentTriggerWork()){
            rescheduleContentTriggerWork();
        }

        completer.set(Result.success());
    }

    /**
     * Content-triggered runs reschedule and report success even on failure; only other runs report
     * Result.failure.
     */
    final void onFailure(CallbackToFutureAdapter.Completer<Result> completer) {
        logger.Info("CameraUploadWorker: Exit FAILED");

        onComplete();

        if(isContentTriggerWork()) {
            rescheduleContentTriggerWork();
            completer.set(Result.success());
            return;
        }

        completer.set(Result.failure());
    }

    private void onComplete() {
        if (wakeLock.isHeld()) {
            logger.Info("Releasing Huawei wakelock");
            wakeLock.release();
        }
    }

    private void rescheduleContentTriggerWork(){
        logger.Info("CameraUploadWorker: Job was triggered from content uri change, rescheduling...");
        // Content URI triggers need API 24, so nothing is scheduled below it; APPEND queues the
        // new work after any existing work under TAG.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppJobScheduler.scheduleContentUriTriggerWork(context, CameraUploadWorker.class, TAG, true, ExistingWorkPolicy.APPEND);
        }
    }

    /**
     * Read from the work's input data; a missing key reads as false.
     */
    private Boolean isPeriodic(){
        return getInputData().getBoolean("is_work_periodic", false);
    }

    /**
     * Set in the input data of runs started by a content URI change; defaults to false.
     */
    private boolean isContentTriggerWork() {
        return getInputData().getBoolean("is_content_uri_trigger", false);
    }
}

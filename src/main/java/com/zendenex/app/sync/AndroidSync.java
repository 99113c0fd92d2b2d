/*
 * Exposes sync controls to JavaScript in a WebView: startSync schedules one-time camera upload and
 * app sync work through AppJobScheduler, startCameraUpload schedules only the camera upload, log
 * and logerror pass messages to the logger, and onCompleted hands off to onCompletedInternal,
 * whose body is empty.
 */
package com.zendenex.app.sync;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.zendenex.app.AppJobScheduler;
import com.zendenex.app.AppSyncWorker;
import com.zendenex.app.CameraUploadWorker;
import com.zendenex.app.model.logging.ILogger;

/**
 * Provides javascript access to sync apis
 */
public class AndroidSync {

    private ILogger logger;
    private Context context;

    public AndroidSync(ILogger logger, Context context) {
        this.logger = logger;
        this.context = context;
    }

    @JavascriptInterface
    public void startSync() {

        AppJobScheduler.scheduleOneTimeWork(context, CameraUploadWorker.class, "EmbyCameraUpload", false, true);
        AppJobScheduler.scheduleOneTimeWork(context, AppSyncWorker.class, "EmbyAppSync", false, false);
    }

    @JavascriptInterface
    public void startCameraUpload() {
        AppJobScheduler.scheduleOneTimeWork(context, CameraUploadWorker.class, "EmbyCameraUpload", false, true);
    }

    @JavascriptInterface
    public void onCompleted() {
        onCompletedInternal();
    }

    @JavascriptInterface
    public void log(String msg) {
        logger.Info(msg);
    }

    @JavascriptInterface
    public void logerror(String msg) {
        logger.Error(msg);
    }

    public void onCompletedInternal(){

    }
}

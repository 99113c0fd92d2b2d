/*
 * Queues downloads and lists current ones for a WebView through @JavascriptInterface. Each queue
 * call wraps the URL in a MediaItem whose custom cache key is the target path and turns it into a
 * DownloadRequest. It then refreshes the network requirement, resumes paused downloads, and hands
 * the request to ExoDownloadService. The helper and manager come lazily from the application
 * object. queueDownload also returns an info snapshot, read from the download index or built as a
 * new queued record when no entry exists yet.
 */
package com.zendenex.app.download.exo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Requirements;

import com.zendenex.app.MainApp;
import com.zendenex.app.download.ManagerDownloadInfo;
import com.zendenex.app.download.ManagerDownloadInfoList;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.sync.AppSettings;

import java.io.IOException;
import java.util.List;

public class ExoDownloadManager {

    /**
     * Looked up from MainApp on first use and kept afterwards.
     */
    private ExoDownloadHelper exoDownloadHelper;

    private final Context context;
    private final ILogger Logger;

    public ExoDownloadManager(Context context, ILogger logger) {

        this.context = context;
        Logger = logger;
    }

    /**
     * A new AppSettings on each call, so the current wifi-only choice is read every time downloads
     * are queued.
     */
    private AppSettings syncSettings() {
        return new AppSettings(context);
    }

    private DownloadManager downloadManager(){
        return exoDownloadHelper().getDownloadManager();
    }

    private ExoDownloadHelper exoDownloadHelper() {
        if (exoDownloadHelper == null) {
            exoDownloadHelper = ((MainApp) context.getApplicationContext()).getExoDownloadHelper();
        }
        return exoDownloadHelper;
    }

    /**
     * The request carries no title data, so no completion notification is posted for it and it is
     * left out of progress counts.
     */
    @JavascriptInterface
    public void queueInternalDownload(String url, String targetPath) {

        try {
            Logger.Info("AndroidDownloadManager.queueInternalDownload %s", targetPath);

            Uri uri = Uri.parse(url);

            DownloadHelper downloadHelper = getDownloadHelper(uri, targetPath);

            DownloadRequest request = downloadHelper.getDownloadRequest(null);

            setDownloadSettings();

            DownloadService.sendAddDownload(context, ExoDownloadService.class, request, false);
        } catch (Exception ex) {
            Logger.ErrorException("Error in queueInternalDownload", ex);
            // Rethrown after logging, so the JavaScript caller sees the failure too.
            throw ex;
        }
    }

    @JavascriptInterface
    public ManagerDownloadInfo queueDownload(String url, String targetPath, String title, boolean monitorCompletion, String thumbUrl) {
        // With a null uploadId the request id is left to DownloadHelper.
        return queueDownload(url, targetPath, null, title, monitorCompletion, thumbUrl);
    }

    public ManagerDownloadInfo queueDownload(String url, String targetPath, String uploadId, String title, boolean monitorCompletion, String thumbUrl) {

        try {
            Logger.Info("AndroidDownloadManager.queueDownload %s", targetPath);

            Uri uri = Uri.parse(url);

            // An empty title becomes "...", which the tracker treats as untitled when the download
            // completes.
            title = title == null || title.length() == 0 ? "..." : title;

            // With monitorCompletion false there is no title data, so the download is treated as a
            // background download.
            byte[] titleData = monitorCompletion ? Util.getUtf8Bytes(title) : null;

            DownloadHelper downloadHelper = getDownloadHelper(uri, targetPath);
            DownloadRequest request = uploadId == null ? downloadHelper.getDownloadRequest(titleData) : downloadHelper.getDownloadRequest(uploadId, titleData);
            Logger.Info("DownloadManager.Request %s", uri.toString());

            setDownloadSettings();

            DownloadService.sendAddDownload(context, ExoDownloadService.class, request, false);

            // sendAddDownload only sends an intent to the service, so the index may not hold the
            // new download yet.
            DownloadIndex downloadIndex = downloadManager().getDownloadIndex();
            Download download = null;

            try {
                download = downloadIndex.getDownload(request.id);
            } catch (IOException e) {
                // A read failure is only logged; the fallback record below is used instead.
                Logger.ErrorException("Error retrieving download", e);
            }
            if (download == null) {
                // Fallback snapshot: queued now, length -1 for unknown, no stop or failure reason.
                long nowMs = System.currentTimeMillis();
                download = new Download(request,
                        Download.STATE_QUEUED,
                        nowMs,          // startTimeMs
                        nowMs,          // updateTimeMs
                        -1,             // contentLength
                        Download.STOP_REASON_NONE,      // stopReason
                        Download.FAILURE_REASON_NONE);  // failureReason
            }

            return ManagerDownloadInfo.fromExoDownload(download);

        } catch (Exception ex) {
            Logger.ErrorException("Error in queueDownload", ex);
            throw ex;
        }
    }

    @JavascriptInterface
    public ManagerDownloadInfoList getCurrentDownloads() {

        // A snapshot of the manager's current list, converted one by one.
        List<Download> downloads = downloadManager().getCurrentDownloads();
        ManagerDownloadInfoList infos = new ManagerDownloadInfoList();

        for(Download download: downloads){
            infos.add(ManagerDownloadInfo.fromExoDownload(download));
        }

        return infos;
    }

    private void setDownloadSettings() {

        AppSettings appSettings = syncSettings();

        // Wifi-only maps to NETWORK_UNMETERED; 0 sets no requirement, so any network works.
        @SuppressLint("UnsafeOptInUsageError")
        Requirements requirements = new Requirements(appSettings.getSyncOnlyOnWifi() ? Requirements.NETWORK_UNMETERED : 0);

        DownloadManager downloadManager = downloadManager();

        // The requirement applies to every download the manager holds, not just the one being
        // queued.
        downloadManager.setRequirements(requirements);

        // A paused manager would hold the new request back, so queuing also resumes it.
        if (downloadManager.getDownloadsPaused()) {
            downloadManager.resumeDownloads();
        }
    }

    private DownloadHelper getDownloadHelper(Uri uri, String targetPath) {

        // The custom cache key becomes the request's customCacheKey, which the tracker uses as the
        // copy target and the evictor checks against the cache directory.
        @SuppressLint("UnsafeOptInUsageError")        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setCustomCacheKey(targetPath).build();

        return DownloadHelper.forMediaItem(
                context,
                mediaItem
        );
    }
}

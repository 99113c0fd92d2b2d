/*
 * Listens to the shared DownloadManager and turns its events into sync bookkeeping and progress
 * reports for the web page. Titled downloads in progress go into activeDownloads and, once
 * finished, into completedDownloads. reportProgress averages their percentages and broadcasts a
 * JavaScript call with the counts. On completion the cached content is copied to the request's
 * custom cache key path and the matching local item is reported to the server, its status set from
 * the reply. On failure the download is removed and the item marked failed, with disk, database
 * and network work run through AsyncTask.execute.
 */
package com.zendenex.app.download.exo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;

import com.zendenex.app.MainApp;
import com.zendenex.app.apiinteraction.Response;
import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.sync.AppSettings;
import com.zendenex.app.sync.data.AndroidFileRepository;
import com.zendenex.app.sync.data.SyncJobStatus;
import com.zendenex.app.sync.data.database.AndroidLocalDatabase;
import com.zendenex.app.sync.data.database.LocalItem;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ExoDownloadTracker implements DownloadManager.Listener {

    private final Context context;
    private final ILogger logger;
    /**
     * Keyed by request id; only titled downloads still running are held here.
     */
    private final HashMap<String, Download> activeDownloads = new HashMap<>();
    /**
     * Finished titled downloads, kept so they still count toward the average until nothing is
     * active, when reportProgress clears them.
     */
    private final HashMap<String, Download> completedDownloads = new HashMap<>();
    final AndroidLocalDatabase localDatabase;
    private final AndroidFileRepository fileRepository;


    public ExoDownloadTracker(
            Context context, DownloadManager downloadManager) {
        this.context = context;
        this.logger = AppLogger.getLogger(context);
        this.localDatabase = new AndroidLocalDatabase(context, logger);
        this.fileRepository = new AndroidFileRepository(context, logger);

        // Registers for events as soon as it exists, so it must be built with the manager it
        // reports on.
        downloadManager.addListener(this);

    }

    private ConnectionManager connectionManager() {
        return ((MainApp)context.getApplicationContext()).getConnectionManager();
    }

    @Override
    public void onDownloadChanged(
            DownloadManager downloadManager, Download download, @Nullable Exception finalException) {

        if(!download.isTerminalState()) {
            // Background downloads never enter the maps, so they do not affect counts or the
            // average.
            if(!checkIsBackgroundDownload(download)) {
                activeDownloads.put(download.request.id, download);
                reportProgress();
            }
            return;
        }

        // Null request data gives a null title, which the check below treats as untitled.
        String downloadTitle = download.request.data != null ? Util.fromUtf8Bytes(download.request.data) : null;

        if(download.state == Download.STATE_FAILED)
        {
            // Failures go their own way and skip the copy to the target path.
            onDownloadFailed(downloadManager, download);
            return;
        }

        // A stock cache keeps the content in its own folder, so the finished download is copied to
        // its target path, the custom cache key. AsyncTask.execute runs tasks one after another,
        // so the copy is done before the task queued below looks at the file.
        AsyncTask.execute(() -> moveToTargetPath(download));

        // exclude downloads without titles
        if(downloadTitle == null || downloadTitle.length() == 0 || downloadTitle.equalsIgnoreCase("...")){
            // Untitled and "..." downloads are still copied out, but are neither counted as
            // completed nor reported to the server.
            activeDownloads.remove(download.request.id);
            return;
        }

        onSuccessfulDownload(download);
    }

    private void onSuccessfulDownload(Download download) {
        activeDownloads.remove(download.request.id);
        if(!checkIsBackgroundDownload(download))
            completedDownloads.put(download.request.id, download);
        reportProgress();

        // Runs after the copy task queued in onDownloadChanged, since tasks run one after another.
        AsyncTask.execute(()-> {
            LocalItem localItem = getLocalItem(download);
            if(localItem == null)
                return;

            // The media store entry for LocalPath is finished before the server is told.
            fileRepository.finishMediaStoreInsert(context, localItem.LocalPath);


            // The API client is chosen by the item's server id; a reply sets Completed and an
            // error sets CompletedWithError.
            connectionManager()
                    .getApiClient(localItem.ServerId)
                    .reportSyncJobItemTransferred(localItem.SyncJobItemId, new Response<String>() {
                        @Override
                        public void onResponse(String result) {
                            localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.Completed);
                        }

                        @Override
                        public void onError(Exception exception) {
                            localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.CompletedWithError);
                        }
                    });
        });
    }

    /**
     * The target file replaces the cached copy, which is removed, so the content is kept once.
     */
    private void moveToTargetPath(Download download) {
        // The target path is the custom cache key set when the download was queued.
        String targetPath = download.request.customCacheKey;
        Cache cache = ((MainApp) context.getApplicationContext()).getExoDownloadHelper().getDownloadCache();
        // Keying by the target path makes the data source read the spans stored under that key,
        // not under the URI.
        DataSpec dataSpec = new DataSpec.Builder().setUri(download.request.uri).setKey(targetPath).build();
        new File(targetPath).getParentFile().mkdirs();
        // With no upstream, the stream reads only what is already in the cache.
        try (InputStream input = new DataSourceInputStream(new CacheDataSource(cache, null), dataSpec);
             OutputStream output = new FileOutputStream(targetPath)) {
            ByteStreams.copy(input, output);
        } catch (IOException e) {
            // A copy failure is only logged; the cache entry is still removed below.
            logger.ErrorException("Failed to copy download to %s", e, targetPath);
        }
        // Removing the resource makes the cache report each span to the evictor, which lowers its
        // tracked size.
        cache.removeResource(targetPath);
    }

    private void onDownloadFailed(DownloadManager downloadManager, Download download) {
        activeDownloads.remove(download.request.id);
        reportProgress();

        // Removing the download from the manager also triggers onDownloadRemoved here.
        downloadManager.removeDownload(download.request.id);

        AsyncTask.execute(() -> {
            LocalItem localItem = getLocalItem(download);
            if(localItem == null)
                return;
            fileRepository.removeMediaStoreInsert(context, localItem.LocalPath);
            localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.Failed);
        });
    }

    private LocalItem getLocalItem(Download download) {
        LocalItem localItem;
        try {
            // A numeric request id is a local item id, so "42" looks up item 42; any other id
            // falls back to a lookup by local path equal to the custom cache key.
            int id = Integer.parseInt(download.request.id);
            localItem = localDatabase.getLocalItem(id);
        } catch (NumberFormatException ex) {
            localItem = localDatabase.getLocalItemWithLocalPath(download.request.customCacheKey);
        }
        return localItem;
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        // Cleared from both maps because a removal can arrive before or after completion.
        activeDownloads.remove(download.request.id);
        completedDownloads.remove(download.request.id);

        reportProgress();
    }

    @Override
    public void onIdle(DownloadManager downloadManager) {
        // When the manager is idle both maps are emptied, so the report that follows is 0
        // downloads at 0%.
        activeDownloads.clear();
        completedDownloads.clear();

        reportProgress();
    }

    @Override
    public void onInitialized(DownloadManager downloadManager) {

        DownloadIndex downloadIndex = downloadManager.getDownloadIndex();
        DownloadCursor cursor;
        try {
            // Only unfinished states are read back, so after a restart completed downloads are not
            // recounted.
            cursor = downloadIndex.getDownloads(Download.STATE_DOWNLOADING,
                    Download.STATE_QUEUED,
                    Download.STATE_STOPPED,
                    Download.STATE_RESTARTING);

        } catch (IOException e) {
            logger.ErrorException("Failed to get download cursor for reportProgress", e);
            return;
        }


        // moveToFirst is false on an empty cursor, so nothing is added.
        if (cursor.moveToFirst()) {
            do {
                Download download = cursor.getDownload();
                if(!checkIsBackgroundDownload(download))
                    activeDownloads.put(download.request.id, download);
            } while (cursor.moveToNext());
        }
        cursor.close();

        reportProgress();
    }

    private boolean checkIsBackgroundDownload(Download download){
        // Empty request data marks a background download.
        return Util.fromUtf8Bytes(download.request.data).isEmpty();
    }

    public void reportProgress() {

        AppSettings appSettings = new AppSettings(context);
        // Returning here also skips the clearing of completedDownloads at the end.
        if(!appSettings.getDownloadProgressEnabled()) return;

        ArrayList<Download> allDownloads = new ArrayList<Download>();
        allDownloads.addAll(activeDownloads.values());
        allDownloads.addAll(completedDownloads.values());


        float currentProgress = 0.0f;
        for(Download download : allDownloads){
            float progress = download.getPercentDownloaded();
            // An unset percentage adds nothing but still counts in the divisor: 100 and unset
            // average to 50.
            if(progress != C.PERCENTAGE_UNSET) {
                currentProgress += progress;
            }
        }

        // With no downloads the average is 0 instead of a division by zero.
        currentProgress = !allDownloads.isEmpty() ? currentProgress / (float) allDownloads.size() : 0.0f;


        // Locale.US keeps the numbers valid JavaScript literals
        String script = String.format(Locale.US, "if(window.LocalSync){window.LocalSync.onProgress(%d,%d,%f);}",
                allDownloads.size(),
                completedDownloads.size(),
                currentProgress);

        // For 3 downloads, 1 completed, at 55.5% the broadcast script calls
        // onProgress(3,1,55.500000).
        Intent intent = new Intent("com.zendenex.app.ACTION_SEND_MESSAGE");
        intent.putExtra("message", script);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

        // Once nothing is active the finished entries go after this report, so the next batch
        // starts from zero.
        if(activeDownloads.isEmpty())
            completedDownloads.clear();
    }
}

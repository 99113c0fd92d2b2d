/*
 * Lazily builds the shared media3 download stack and hands it out: one database provider, a
 * SimpleCache with the size-capped evictor, an OkHttp upstream, a DownloadManager and the tracker
 * that listens to it. getDownloadManager and getDownloadTracker both pass through
 * initDownloadManager, which builds everything on the first call and reuses it afterwards. The
 * static helpers, exposed to JavaScript, turn a download state and failure reason into text such
 * as "Failed - FAILURE_REASON_UNKNOWN".
 */
package com.zendenex.app.download.exo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;

import androidx.media3.common.util.Util;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.ExoDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheEvictor;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;

import java.io.File;

import okhttp3.OkHttpClient;

public class ExoDownloadHelper {
    private final Context context;
    /**
     * Built once from the context with "Emby" and sent on every request made through
     * buildHttpDataSourceFactory.
     */
    private String userAgent;
    /**
     * One cache instance for the downloads folder, created on the first getDownloadCache call.
     */
    private SimpleCache downloadCache;
    private DownloadManager downloadManager;


    /**
     * Shared by the cache and the download index so both use the same database.
     */
    private DatabaseProvider databaseProvider;
    private ExoDownloadTracker downloadTracker;
    private final OkHttpClient okHttpClient;


    public ExoDownloadHelper(Context context, OkHttpClient okHttpClient) {
        this.context = context;
        this.okHttpClient = okHttpClient;
        userAgent = Util.getUserAgent(context, "Emby");
    }

    public DownloadManager getDownloadManager() {
        // initDownloadManager does nothing once the manager exists, so calling it on every access
        // costs only a lock.
        initDownloadManager();
        return downloadManager;
    }

    ExoDownloadTracker getDownloadTracker() {
        initDownloadManager();
        return downloadTracker;
    }

    /**
     * Synchronized so concurrent first calls cannot build a second SimpleCache on the same folder.
     */
    public synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            // The cap is 50 * 1024 * 1024 = 52,428,800 bytes, counted only for keys the evictor
            // accepts.
            @SuppressLint("UnsafeOptInUsageError")
            CacheEvictor cacheEvictor = new CustomCacheEvictor(context, 50 * 1024 * 1024);
            // SimpleCache deletes every file in its folder that is not its own, so it gets a folder
            // of its own.
            downloadCache =new SimpleCache(new File(context.getFilesDir(), "downloads"), cacheEvictor, getDatabaseProvider());
        }
        return downloadCache;
    }

    /**
     * Only called from the synchronized methods, which share this object's lock, so a single
     * provider is created.
     */
    private DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(context);
        }
        return databaseProvider;
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        // Reuses the app's OkHttpClient for all download traffic.
        return new OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent(userAgent);
    }

    /**
     * Holds the same lock as getDownloadCache, which it calls re-entrantly.
     */
    private synchronized void initDownloadManager(){
        if(downloadManager == null) {
            @SuppressLint("UnsafeOptInUsageError") DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getDatabaseProvider());

            // A fragment size of Long.MAX_VALUE keeps each download from being split into several
            // cache files. CacheKeyFactory.DEFAULT uses the DataSpec key when one is set, that is
            // the custom cache key (target path), and the URI only otherwise.
            @SuppressLint("UnsafeOptInUsageError") CacheDataSource.Factory dataSourceFactory = new CacheDataSource.Factory()
                    .setCache(getDownloadCache())
                    .setUpstreamDataSourceFactory(buildHttpDataSourceFactory())
                    .setCacheWriteDataSinkFactory(new CacheDataSink.Factory().setCache(getDownloadCache()).setFragmentSize(Long.MAX_VALUE))
                    .setCacheKeyFactory(CacheKeyFactory.DEFAULT);

            @SuppressLint("UnsafeOptInUsageError") DownloadManager downloadManager = new DownloadManager(
                    context, downloadIndex, new DefaultDownloaderFactory(dataSourceFactory));

            // The manager field is set only after all parts are built, and the tracker registers
            // itself as a listener on creation.
            this.downloadManager = downloadManager;
            downloadTracker = new ExoDownloadTracker(context, downloadManager);
        }
    }

    /**
     * Appends " - reason" only when there is reason text: STATE_FAILED with FAILURE_REASON_UNKNOWN
     * gives "Failed - FAILURE_REASON_UNKNOWN", and STATE_COMPLETED gives "Completed".
     */
    @JavascriptInterface
    public static String backgroundTransferStatusToString(int transferStatus, int reason) {
        String statusText = getStatusString(transferStatus);
        String reasonText = getReasonString(transferStatus, reason);
        // An empty reason adds no separator.
        if (reasonText.length() > 0) {
            reasonText = " - " + reasonText;
        }
        return String.format("%s%s", statusText, reasonText);
    }

    private static String getReasonString(int status, int reason) {
        String output = "";
        // Only a failed state with the unknown reason yields text; every other pair gives an empty
        // string.
        switch (status) {
            case Download.STATE_FAILED:
                switch (reason) {
                    case Download.FAILURE_REASON_UNKNOWN:
                        output = "FAILURE_REASON_UNKNOWN";
                        break;
                }
        }
        return output;
    }

    private static String getStatusString(int transferStatus) {
        switch (transferStatus) {
            case Download.STATE_FAILED:
                return "Failed";
            case Download.STATE_QUEUED:
                return "Queued";
            case Download.STATE_STOPPED:
                return "Stopped";
            case Download.STATE_DOWNLOADING:
                return "Downloading";
            case Download.STATE_REMOVING:
                return "Removing";
            case Download.STATE_RESTARTING:
                return "Restarting";
            case Download.STATE_COMPLETED:
                return "Completed";
            // A code outside the listed states reads as "Unknown" instead of throwing.
            default:
                return "Unknown";
        }
    }
}

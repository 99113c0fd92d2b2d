/*
 * Holds a snapshot of a media3 Download for a WebView, whose script reads it through the
 * @JavascriptInterface getters. Instances come only from fromExoDownload, which copies the
 * download's fields and keeps the Download for isTerminalState. id, hint, mediaType,
 * mediaProviderUri, lastModified and destination are never assigned in this class, so they always
 * read as null or 0.
 */
package com.zendenex.app.download;

import android.webkit.JavascriptInterface;

import androidx.media3.exoplayer.offline.Download;

import com.zendenex.app.download.exo.ExoDownloadHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class ManagerDownloadInfo {
    private int id;
    private String uri;
    @SuppressWarnings("FieldCanBeLocal")
    private String mediaProviderUri;

    private String title;
    private String description;

    @SuppressWarnings("FieldCanBeLocal")
    private String mediaType;

    private String localUri; //Path to file on disk
    private String localFilename; //Absolute path to file on disk

    private int totalSize;
    private int bytesDownloaded;

    private int status;
    private int reason;

    @SuppressWarnings("FieldCanBeLocal")
    private String hint;
    @SuppressWarnings("FieldCanBeLocal")
    private int lastModified;
    @SuppressWarnings("FieldCanBeLocal")
    private int destination;

    private Download download;

    private ManagerDownloadInfo() {

    }

    @Override
    public String toString() {
        // The numeric status and reason are turned into readable text by ExoDownloadHelper before
        // formatting.
        String statusString = ExoDownloadHelper.backgroundTransferStatusToString(status, reason);
        return String.format("\nManagerDownloadInfo:\nID: %s \nURI: %s \nTitle: %s \nDescription: %s \nLocalURI: %s \nStatus: %s",
                id, uri, title, description, localUri, statusString);
    }

    public boolean isTerminalState() {
        //noinspection SimplifiableIfStatement
        if (download != null) {
            // A wrapped Download decides the result; the stored status is used only when there is
            // none.
            return download.isTerminalState();
        }

        return status == Download.STATE_COMPLETED || status == Download.STATE_FAILED;
    }

    public static ManagerDownloadInfo fromExoDownload(Download download) {
        // Returns null when there is no download or no custom cache key, because the key is used
        // as the file path.
        if (download == null || download.request.customCacheKey == null)
            return null;

        ManagerDownloadInfo newItem = new ManagerDownloadInfo();

        newItem.uri = download.request.uri.toString();

        File file = new File(download.request.customCacheKey);

        newItem.localFilename = file.getAbsolutePath();
        // localFilename is the absolute path and localUri the path part of the file's file: URI.
        newItem.localUri = file.toURI().getPath();

        if (download.request.data != null) {
            // The request data is decoded as a UTF-8 title and copied to description; without data
            // both stay null.
            newItem.title = new String(download.request.data, StandardCharsets.UTF_8);
        }

        newItem.description = newItem.title;
        // Long sizes are narrowed to int, so an unset length of -1 stays -1 and sizes above
        // Integer.MAX_VALUE wrap.
        newItem.totalSize = (int) download.contentLength;
        newItem.bytesDownloaded = (int) download.getBytesDownloaded();
        newItem.status = download.state;
        // Holds the failure reason for failed downloads and the stop reason otherwise.
        newItem.reason = newItem.status == Download.STATE_FAILED ? download.failureReason : download.stopReason;

        newItem.download = download;

        return newItem;
    }

    @JavascriptInterface
    public int getBytesDownloaded() {
        return bytesDownloaded;
    }
    @JavascriptInterface
    public String getDescription() {
        return description;
    }
    @JavascriptInterface
    public int getDestination() {
        return destination;
    }
    @JavascriptInterface
    public String getHint() {
        return hint;
    }
    @JavascriptInterface
    public int getId() {
        return id;
    }
    @JavascriptInterface
    public int getLastModified() {
        return lastModified;
    }
    @JavascriptInterface
    public String getLocalFilename() {
        return localFilename;
    }
    @JavascriptInterface
    public String getLocalUri() {
        return localUri;
    }
    @JavascriptInterface
    public String getMediaProviderUri() {
        return mediaProviderUri;
    }
    @JavascriptInterface
    public String getMediaType() {
        return mediaType;
    }
    @JavascriptInterface
    public int getReason() {
        return reason;
    }
    @JavascriptInterface
    public int getStatus() {
        return status;
    }
    @JavascriptInterface
    public String getTitle() {
        return title;
    }
    @JavascriptInterface
    public int getTotalSize() {
        return totalSize;
    }
    @JavascriptInterface
    public String getUri() {
        return uri;
    }
}

/*
 * Ties ExoPlayer downloads to the local item store so that deleting local items also removes their
 * downloads, keyed by each item's numeric Id as a string. The constructor takes the download
 * manager and its index from the application object, then starts a one-time background scan of
 * completed and failed downloads. That scan removes downloads whose numeric request id no longer
 * names a local item, or whose custom cache key names a file that is gone. Each delete override
 * removes the download first and then lets the superclass delete the rows.
 */
package com.zendenex.app.sync.data.database;

import android.content.Context;
import android.os.AsyncTask;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.zendenex.app.MainApp;
import com.zendenex.app.model.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExoAwareLocalDatabase extends AndroidLocalDatabase {

    /**
     * Static, so it is shared by all instances; it is set before the query runs, so a scan that
     * fails is not retried by later instances.
     */
    private static boolean removedStaleDownloads = false;

    private final DownloadManager downloadManager;
    private final DownloadIndex exoDownloadIndex;

    public ExoAwareLocalDatabase(Context context, ILogger logger) {
        super(context, logger);
        // The application context must be a MainApp, otherwise this cast throws
        // ClassCastException.
        MainApp mainApp = (MainApp) context.getApplicationContext();
        downloadManager = mainApp.getExoDownloadHelper().getDownloadManager();
        exoDownloadIndex = downloadManager.getDownloadIndex();
        // Runs last because the scan reads both fields assigned above.
        removeStaleExoDownloads();
    }


    @Override
    public void deleteLocalItem(LocalItem item) {
        // A failed download removal is only logged, so the row is still deleted.
        deleteExoDownload(item);
        super.deleteLocalItem(item);
    }

    @Override
    public List<LocalItem> deleteLocalItemsAndContainers(String serverId, List<LocalItem> items) {
        for (LocalItem item : items) {
            deleteExoDownload(item);
        }
        return super.deleteLocalItemsAndContainers(serverId, items);
    }

    @Override
    public void deleteLocalItem(String serverId, String itemId) {
        // The row is read before deletion because the download key is the row's numeric Id, not
        // the server item id, and the row is gone after the superclass delete.
        LocalItem item = super.getLocalItem(serverId, itemId);
        if (item != null)
            deleteExoDownload(item);
        super.deleteLocalItem(serverId, itemId);
    }

    private void deleteExoDownload(LocalItem item) {
        // An item with Id 42 removes the download with id "42".
        deleteExoDownload(String.valueOf(item.Id));
    }

    private void deleteExoDownload(String id) {
        // Any exception from the manager is logged and swallowed, so callers never see download
        // removal failures.
        if (downloadManager != null) {
            try {
                downloadManager.removeDownload(id);
            } catch (Exception e) {
                logger.ErrorException("Failed to remove ExoPlayer download", e);
            }
        }
    }

    private void removeStaleExoDownloads() {
        if (removedStaleDownloads) return;
        if (exoDownloadIndex == null) return;
        removedStaleDownloads = true;

        DownloadCursor downloads;
        try {
            downloads = exoDownloadIndex.getDownloads(
                    Download.STATE_COMPLETED,
                    Download.STATE_FAILED
            );
        } catch (IOException e) {
            logger.ErrorException("Error remove stale ExoPlayer downloads", e);
            return;
        }
        // An empty cursor is closed here and no background task is started.
        if (!downloads.moveToFirst()) {
            downloads.close();
            return;
        }

        // Ids are only collected during the walk; removals run after the cursor has been fully
        // read and closed.
        final ArrayList<String> removeDownloadList = new ArrayList<>();
        // The cursor is already on its first row, which is why the loop is a do-while.
        AsyncTask.execute(() -> {
            do {
                Download download = downloads.getDownload();
                DownloadRequest request = download.request;
                String cacheKey = request.customCacheKey;

                // Downloads without a custom cache key are never removed by this scan.
                if (cacheKey != null) {
                    String id = request.id;

                    // Download IDs that are not URLs refer to local item IDs
                    if (!id.contains("http")) {
                        try {
                            // For id "42" with no local item 42, the id is queued and continue
                            // skips the file check; ids that fail to parse fall through to the
                            // file check.
                            long itemId = Long.parseLong(id);
                            if (!super.getLocalItemExists(itemId)) {
                                logger.Debug("ExoAwareLocalDatabase: Local item with ID %s does not exist. Removing from download cache...", itemId);
                                removeDownloadList.add(id);
                                continue;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }

                    // The cache key is treated as a file path; if that path is missing, the
                    // download is queued for removal.
                    File localPath = new File(cacheKey);
                    if (!localPath.exists()) {
                        logger.Debug("ExoAwareLocalDatabase: Missing file at %s. Removing from download cache...", cacheKey);
                        removeDownloadList.add(id);
                    }
                }
            } while (downloads.moveToNext());
            downloads.close();

            for (String downloadId : removeDownloadList) {
                deleteExoDownload(downloadId);
            }
        });
    }
}

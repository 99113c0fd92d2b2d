/*
 * Saves a finished stream's temporary recording into the offline library and reports it to the
 * server as downloaded. saveCachedStream runs its gates in order: the server must be in the
 * save-stream server list with an access token, the item must not be local or already synced, and
 * the recorded duration must be close to the expected one. It then resolves the server URL,
 * fetches the item, builds the library path, moves or copies the file there and reports it through
 * MediaSync. These last steps run in asynchronous callbacks. getStreamRecordEnabled applies the
 * same server gate plus a free-space check.
 */
package com.zendenex.app.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zendenex.app.MainApp;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.Response;
import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.model.apiclient.ConnectionMode;
import com.zendenex.app.model.apiclient.ServerInfo;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.sync.AppSettings;
import com.zendenex.app.sync.MediaSync;
import com.zendenex.app.sync.data.AndroidFileRepository;
import com.zendenex.app.sync.data.LocalAssetHelper;
import com.zendenex.app.sync.data.SyncJobStatus;
import com.zendenex.app.sync.data.database.AndroidLocalDatabase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class StreamRecord {
    private final Context context;
    private final ILogger logger;
    private final ConnectionManager connectionManager;
    private final AndroidLocalDatabase localDatabase;
    private final AndroidFileRepository fileRepository;
    private final LocalAssetHelper assetHelper;
    private final MimeTypeMap mimeTypeMap;

    /*
     * Missing mime types
     */
    private static final Map<String, String> MIME_Map;
    static {
        // Fallback table consulted only when the platform MimeTypeMap has no extension for a type;
        // several types share an extension, such as both mpeg variants mapping to mp3.
        MIME_Map = new HashMap<>();

        MIME_Map.put("audio/3gpp", "3gpp");
        MIME_Map.put("audio/amr", "amr");
        MIME_Map.put("audio/basic", "snd");
        MIME_Map.put("audio/midi", "mid");
        MIME_Map.put("audio/mobile-xmf", "mxmf");
        MIME_Map.put("audio/mpeg", "mp3");
        MIME_Map.put("audio/mpegurl", "m3u");
        MIME_Map.put("audio/prs.sid", "sid");
        MIME_Map.put("audio/x-aiff", "aif");
        MIME_Map.put("audio/x-gsm", "gsm");
        MIME_Map.put("audio/x-mpegurl", "m3u");
        MIME_Map.put("audio/x-ms-wma", "wma");
        MIME_Map.put("audio/x-ms-wax", "wax");
        MIME_Map.put("audio/x-realaudio", "ra");
        MIME_Map.put("audio/x-scpls", "pls");
        MIME_Map.put("audio/x-sd2", "sd2");
        MIME_Map.put("audio/x-wav", "wav");
        MIME_Map.put("audio/mp4a-latm", "m4a");
        MIME_Map.put("audio/x-mpeg", "mp3");
        MIME_Map.put("audio/ogg", "ogg");
        MIME_Map.put("audio/x-pn-realaudio", "rmvb");
        MIME_Map.put("audio/x-ms-wmv", "wmv");
    }

    StreamRecord(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;
        // Expects the application context to be MainApp; any other Application class makes this
        // cast throw.
        this.connectionManager = ((MainApp) context.getApplicationContext()).getConnectionManager();
        this.localDatabase = new AndroidLocalDatabase(context, logger);
        this.fileRepository = new AndroidFileRepository(context, logger);
        this.assetHelper = new LocalAssetHelper(context, fileRepository);
        this.mimeTypeMap = MimeTypeMap.getSingleton();
    }

    boolean getStreamRecordEnabled(String serverId) {
        return getStreamRecordEnabled(serverId, true);
    }

    boolean getStreamRecordEnabled(String serverId, boolean checkDiskSpace) {
        ApiClient client = getApiClientForStreamRecord(serverId);
        if (client == null) {
            return false;
        }

        if (checkDiskSpace) {
            // Measures free space on the filesystem holding the path the file repository resolves
            // for this call.
            String fsPath = fileRepository.getFullPath("", false, false, false);
            if (!checkDiskSpace(fsPath)) {
                logger.Info("Not enough disk space to start stream record.");
                return false;
            }
        }

        return true;
    }


    private ApiClient getApiClientForStreamRecord(String serverId) {
        if (serverId == null) {
            return null;
        }

        AppSettings settings = new AppSettings(context);
        String[] servers = settings.getSaveStreamServers();

        ApiClient client = null;
        // The comparison ignores case, and a server id missing from the list leaves client null.
        for (String s : servers) {
            if (serverId.equalsIgnoreCase(s)) {
                client = connectionManager.getApiClient(serverId);
            }
        }
        if (client == null) {
            // No server selected
            return null;
        }
        // A matched server without an access token is treated like an unselected one, but is
        // logged as an error.
        if (client.getAccessToken() == null) {
            logger.Error("Stream Record: Missing credentials for server");
            return null;
        }

        return client;
    }

    void saveCachedStream(File tmpFile, String mimeType, String title, String serverId, String itemId, long assumedDuration) {
        ApiClient apiClient = getApiClientForStreamRecord(serverId);
        if (apiClient == null) {
            return;
        }
        // Cheap checks run before the duration probe. Any early return here leaves tmpFile on
        // disk, since only the later callbacks delete it.
        if (checkDownloadExists(serverId, itemId)) {
            return;
        }
        if (!checkComplete(tmpFile, assumedDuration)) {
            return;
        }

        String fileExtension = getFileExtension(mimeType);
        // If no table knows the type, the extension falls back to mp3, giving Song.mp3 for the
        // title Song.
        String fileName = title + "." + fileExtension;
        saveLocalFile(apiClient, tmpFile, fileName, itemId);
    }

    private boolean checkDownloadExists(String serverId, String itemId) {
        // Items whose id starts with local: already live on the device, so they count as existing
        // and are never saved again.
        if (itemId.startsWith("local:")) {
            return true;
        }
        SyncJobStatus itemStatus = localDatabase.getSyncStatusForLibraryItem(serverId, itemId);
        // No sync record, or a Failed one, allows saving; any other status blocks it.
        return itemStatus != null && itemStatus != SyncJobStatus.Failed;
    }

    private boolean checkDiskSpace(String dirName) {
        StatFs stat = new StatFs(dirName);
        long freeSpace = stat.getAvailableBytes();
        long totalSpace = stat.getTotalBytes();

        // Requires more than a tenth of the volume to be free: with 64,000,000,000 total bytes,
        // free space must exceed 6,400,000,000.
        return freeSpace > (totalSpace / 10);
    }

    private boolean checkComplete(File tmpFile, double assumedDuration) {
        if (!tmpFile.exists() || tmpFile.length() == 0) {
            return false;
        }
        // Check completeness of recording
        double realDuration = getFileDuration(tmpFile);
        // The check is one-sided and uses the milliseconds that METADATA_KEY_DURATION reports.
        // Expecting 180000, a recording of 179600 passes (gap 400) but 179000 fails (gap 1000),
        // and any recording longer than expected passes. A failed probe returns 0, so the gap then
        // equals the expected duration.
        if (assumedDuration - realDuration < 500) {
            return true;
        }

        logger.Info("Incomplete Stream Recording. Expected duration: '%f', recorded duration: '%f'", assumedDuration, realDuration);
        return false;
    }

    private double getFileDuration(File tmpFile) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        double duration;
        try {
            retriever.setDataSource(tmpFile.getAbsolutePath());
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            // A file with no duration key yields null here, and parseDouble throws a
            // NullPointerException that the catch turns into 0.
            duration = Double.parseDouble(durationStr);
        } catch (RuntimeException ex) {
            logger.ErrorException("Failed to retrieve metadata for cached file.", ex);
            return 0;
        } finally {
            try {
                // release() is declared to throw IOException in the SDK used here, so it is
                // wrapped and the exception ignored.
                retriever.release();
            } catch (IOException ignored) {
            }
        }

        return duration;
    }

    private void saveLocalFile(final ApiClient apiClient, final File tmpFile, final String filename, final String itemId) {
        // The URL is resolved asynchronously; on failure the temporary recording is deleted and
        // nothing is reported.
        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            public void onUrlDetermined(ServerInfo server, String url, ConnectionMode connectionMode) {
                afterDetermineServerUrl(apiClient, tmpFile, filename, itemId);
            }

            @Override
            public void onServerConnectionFailed(ServerInfo server) {
                logger.Info("Failed to connect to server.");
                tmpFile.delete();
            }
        });
    }

    private void afterDetermineServerUrl(final ApiClient apiClient, final File tmpFile, final String filename, final String itemId) {
        apiClient.getItem(apiClient.getUserId(), itemId, new Response<BaseItemDto>() {
            @Override
            public void onResponse(BaseItemDto response) {
                if (response == null) {
                    tmpFile.delete();
                    return;
                }

                // The item's library directory segments plus its local file name are joined with
                // ## into the relative path form that the repository resolves.
                ArrayList<String> dirPath = assetHelper.getDirectoryPath(response);
                dirPath.add(assetHelper.getLocalFileName(response, filename));

                String path = TextUtils.join("##", dirPath);
                String fullPath = fileRepository.getFullPath(path, true, false, false);
                File file = new File(fullPath);

                File dir = file.getParentFile();
                // Creates missing parent folders so the rename or copy has a target directory.
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }

                // Rename is tried first because it moves the file without copying it. It can fail
                // across storage volumes, and in that case the bytes are copied instead.
                boolean success = tmpFile.renameTo(file);
                if (!success) {
                    logger.Info("Could not move temp file to %s. Attempting to copy.", fullPath);
                    success = copyFile(tmpFile, file);
                    if (!success) {
                        tmpFile.delete();
                        return;
                    }
                }

                logger.Info("Stream record finished successfully. Reporting download to server...");
                // Reporting happens only after the file is in its final place, and passes its full
                // path.
                MediaSync mediaSync = new MediaSync(context, logger, apiClient, localDatabase, assetHelper, new AppSettings(context));
                mediaSync.reportItemSynced(response, fullPath);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("Stream record: Failed to get library item from server.", exception);
                tmpFile.delete();
            }
        });
    }

    private boolean copyFile(File srcFile, File dstFile) {
        boolean success = true;
        try (
                FileChannel in = new RandomAccessFile(srcFile, "r").getChannel();
                FileChannel out = new RandomAccessFile(dstFile, "rw").getChannel()
        ) {
            in.transferTo(0, in.size(), out);
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            // The source is deleted in every outcome, so a failed copy also loses the recording,
            // and the caller's extra delete then finds nothing.
            srcFile.delete();
        }

        return success;
    }


    private String getFileExtension(String mimeType) {
        // Lookup order is the platform map, then MIME_Map, then mp3 as the final default, so the
        // result is never null.
        String ext = mimeTypeMap.getExtensionFromMimeType(mimeType);

        if (ext == null) {
            ext = MIME_Map.get(mimeType);
        }

        if (ext == null) {
            ext = "mp3";
        }

        return ext;
    }
}

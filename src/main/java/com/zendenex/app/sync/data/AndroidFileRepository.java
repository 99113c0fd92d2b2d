/*
 * Maps paths exchanged with a WebView script to files and MediaStore entries. Download paths start
 * from a base location: the custom sync storage (an emby_downloads child of the volume chosen in
 * AppSettings), otherwise the app's external Downloads directory, otherwise its internal files
 * directory. Metadata instead lives under an internal "metadata" directory. Segments are appended
 * to the base, and file URIs go back to the script as plain paths while content URIs stay URI
 * strings. For the public Downloads collection, insertNewMediaStoreItem creates a row and returns
 * its data path, and the caller must then call finishMediaStoreInsert or removeMediaStoreInsert.
 * Size queries consult the ExoDownloadManager so that files still being downloaded report zero.
 */
package com.zendenex.app.sync.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.zendenex.app.download.ManagerDownloadInfo;
import com.zendenex.app.download.exo.ExoDownloadManager;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.dto.MediaSourceInfo;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.sync.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class AndroidFileRepository {

    /**
     * Together with a missing scheme, these two schemes are what isLocalUri treats as on-device.
     */
    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";

    /**
     * Folder created under the chosen storage volume to hold downloads; deleteEmptyParentFolders
     * also treats a directory with this name as a boundary it never removes.
     */
    public static String EMBY_DOWNLOADS_ALBUM = "emby_downloads";

    private final Context context;
    private final ILogger Logger;
    private final ExoDownloadManager downloadManager;

    /**
     * The ExoDownloadManager built here is read only by checkIsStillDownloading, to tell whether a
     * file is still being written.
     */
    public AndroidFileRepository(Context context, ILogger logger) {
        this.Logger = logger;
        this.context = context;

        this.downloadManager = new ExoDownloadManager(context, logger);
    }

    /**
     * A null or empty string is not local; anything else is judged by the scheme of the parsed
     * URI.
     */
    public static boolean isLocalUri(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            return isLocalUri(Uri.parse(uri));
        }
        return false;
    }

    /**
     * A bare path such as "/storage/x.mp4" parses with no scheme and counts as local, as do file
     * and content URIs; "http" or "https" return false.
     */
    public static boolean isLocalUri(Uri uri) {
        String scheme = uri.getScheme();
        return TextUtils.isEmpty(scheme) ||
                SCHEME_FILE.equals(scheme) ||
                SCHEME_CONTENT.equals(scheme) ;
    }

    /**
     * A configured sync location wins. getExternalFilesDir returns null when external storage is
     * unavailable, so the internal files directory is the last fallback.
     */
    private Uri getBasePath() {
        String customSyncPath = getCustomSyncPath();

        if (customSyncPath != null && customSyncPath.length() > 0) {
            return Uri.parse(customSyncPath);
        }

        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return Uri.fromFile(dir);
    }

    private File getFile(String path) {
        return new File(path);
    }

    @JavascriptInterface
    public boolean fileExists(String path) {
        File file = getFile(path);

        if (file != null) {
            return file.exists();
        }

        return false;
    }

    /**
     * The result of delete is ignored, so a missing file or a failed delete passes silently apart
     * from the log line.
     */
    @JavascriptInterface
    public void deleteFile(String path) {
        Logger.Info("deleteFile: %s", path);

        File file = getFile(path);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Climbs from the file's parent, removing each directory that is empty. It stops at the first
     * one that is missing, not a writable directory, not empty, fails to delete, or is named
     * emby_downloads or Download. The media scanner then rescans the directory where the climb
     * stopped. Example: for .../emby_downloads/Show/S1/e.mp4, with S1 empty and Show holding
     * another season, S1 is removed and Show is scanned.
     */
    public void deleteEmptyParentFolders(String path) {
        File file = new File(path);
        File parentFile = file.getParentFile();

        while (parentFile != null) {
            if (!parentFile.exists() || !parentFile.isDirectory() || !parentFile.canWrite()) {
                break;
            }

            if (EMBY_DOWNLOADS_ALBUM.equals(parentFile.getName())) {
                break;
            }

            if (Environment.DIRECTORY_DOWNLOADS.equals(parentFile.getName())) {
                break;
            }

            try {
                // list() returns null on an I/O error; that case is treated like an empty
                // directory, and delete then decides.
                if (parentFile.list() == null || parentFile.list().length == 0) {
                    if (parentFile.delete()) {
                        parentFile = parentFile.getParentFile();
                    } else {
                        break;
                    }
                } else {
                   break;
                }
            } catch (Exception e) {
                break;
            }
        }

        // parentFile is now the directory the climb stopped at, or null if it ran past the root.
        if (parentFile != null) {
            MediaScannerConnection.scanFile(context, new String[]{parentFile.getAbsolutePath()}, null, (scannedPath, uri) ->
                    AppLogger.getLogger(context).Info("MediaScannerConnection scanned %s", scannedPath));
        }
    }

    /**
     * Depth-first: children go before their directory, since File.delete fails on a non-empty
     * directory. A plain file has no listing, so it is just deleted. Failures at any level are
     * ignored.
     */
    private void deleteDir(File dir) {
        File[] children = dir.listFiles();

        if (children != null) {

            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }

    @JavascriptInterface
    public void deleteDirectory(String path) {
        Logger.Info("deleteDirectory: %s", path);

        deleteDir(getFile(path));
    }

    /**
     * Null input throws. Otherwise invalid FAT characters become '_' and all trailing dots are
     * stripped, e.g. "Who? Me..." becomes "Who_ Me". "..." passes the FAT check unchanged, so it
     * ends up as an empty string.
     */
    @JavascriptInterface
    public String getValidFileName(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("name");
        }

        filename = buildValidFatFilename(filename);

        return trimEnd(filename, ".");
    }

    /**
     * Empty, "." and ".." map to "(invalid)". Any other name keeps its length, with each rejected
     * character swapped for '_'.
     */
    public static String buildValidFatFilename(String name) {
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
            return "(invalid)";
        }

        StringBuilder res = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (isValidFatFilenameChar(c)) {
                res.append(c);
            } else {
                res.append('_');
            }
        }

        return res.toString();
    }

    /**
     * Metadata is kept in internal app storage, separate from the download base chosen by
     * getBasePath.
     */
    private File getLegacyBaseMetadataPath() {
        return new File(context.getFilesDir(), "metadata");
    }

    private Uri getBaseMetadataPath() {
        return Uri.fromFile(getLegacyBaseMetadataPath());
    }

    /**
     * On API 30 and up this is the MediaStore Downloads collection. Below that it is a file URI of
     * the parent of the app's external Downloads directory.
     */
    private static Uri getPublicDownloadsUri(Context context) {
        if (supportsPublicDownloads()) {
            return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        }
        // Without the MediaStore downloads collection, use the parent of the app's downloads directory.
        return Uri.fromFile(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getParentFile());
    }

    /**
     * Adds a pseudo-entry with id "%publicdownloads%" when public downloads are supported. Its
     * path is the collection URI with "Download" appended, so getExternalStoragePath returns a
     * content URI for it.
     */
    public static ExternalStorageInfoList getExternalStorageDirs(Context context) {
        ExternalStorageInfoList list = getRemovableOrEmulatedStorageDirs(context);

        if (supportsPublicDownloads()) {
            Uri downloadsUri = getPublicDownloadsUri(context);
            list.add(new ExternalStorageInfo(Uri.withAppendedPath(downloadsUri, Environment.DIRECTORY_DOWNLOADS).toString(), "%publicdownloads%", "Downloads"));
        }

        return list;
    }

    @JavascriptInterface
    public ExternalStorageInfoList getExternalStorageDirs() {
        return getExternalStorageDirs(context);
    }

    /**
     * Removable volumes are listed first; emulated volumes are considered only when no removable
     * one was added. getExternalFilesDirs may hold null entries for unavailable volumes, hence the
     * null checks.
     */
    private static ExternalStorageInfoList getRemovableOrEmulatedStorageDirs(Context context) {
        ExternalStorageInfoList list = new ExternalStorageInfoList();

        // Prefer removable storage.
        File[] dirs = context.getExternalFilesDirs(null);
        for (File dir : dirs) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                // A false result means no more directories may be added, so the list is returned
                // as it stands.
                if (!addDirectoryToList(dir, list, context)) {
                    return list;
                }
            }
        }
        if (!list.isEmpty()) {
            return list;
        }

        // Otherwise fall back to emulated storage.
        dirs = context.getExternalFilesDirs(null);
        for (File dir : dirs) {
            if (dir != null && Environment.isExternalStorageEmulated(dir)) {
                if (!addDirectoryToList(dir, list, context)) {
                    return list;
                }
            }
        }

        return list;
    }

    /**
     * @return whether further directories may be added
     */
    private static boolean addDirectoryToList(File dir, ExternalStorageInfoList list, Context context) {
        // On API 24 and up every directory is added, with the volume's description as its name.
        // The first entry always gets the id "%externalstorage%", and later ones their volume
        // UUID. Below API 24 only the first directory is added, as "SD Card", and false stops the
        // caller from adding more.
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageVolume storageVolume = storageManager.getStorageVolume(dir);
            String uuid = list.isEmpty() ? "%externalstorage%" : storageVolume.getUuid();
            list.add(new ExternalStorageInfo(dir, uuid, storageVolume.getDescription(context)));
            return true;
        }

        if (list.isEmpty()) {
            list.add(new ExternalStorageInfo(dir, "%externalstorage%", "SD Card"));
            return false;
        }

        return false;
    }

    /**
     * Finds the storage entry whose id matches ignoring case. A content-URI entry returns the
     * child appended directly, with no directory created. A file URI or plain path yields a
     * directory, and an unknown id falls back to the primary external storage root. The child
     * directory is then created with mkdirs, whose result is ignored. Example: "%externalstorage%"
     * with path .../Android/data/app/files gives .../files/emby_downloads.
     */
    private Uri getExternalStoragePath(String id, String childPath) {
        File destination = null;
        ExternalStorageInfoList externalStorageInfoList = getExternalStorageDirs(context);

        for (ExternalStorageInfo info : externalStorageInfoList) {
            if (id.equalsIgnoreCase(info.getUuid())) {
                Uri contentUri = Uri.parse(info.getPath());
                if ("content".equalsIgnoreCase(contentUri.getScheme())) {
                    return Uri.withAppendedPath(contentUri, childPath);
                }
                if ("file".equalsIgnoreCase(contentUri.getScheme())) {
                    destination = new File(contentUri.getPath());
                } else {
                    destination = new File(info.getPath());
                }
                break;
            }
        }

        if (destination == null) {
            destination = Environment.getExternalStorageDirectory();

        }
        File childDir = new File(destination, childPath);

        childDir.mkdirs();
        return Uri.fromFile(childDir);
    }

    /**
     * The storage id is read from AppSettings on every call; null or empty means no custom
     * location.
     */
    private String getCustomSyncPath() {
        AppSettings settings = new AppSettings(context);
        String syncPath = settings.getSyncPath();
        if (syncPath == null || syncPath.isEmpty()) {
            return null;
        }
        return getExternalStoragePath(syncPath, EMBY_DOWNLOADS_ALBUM).toString();
    }

    /**
     * True when the path contains the app's external files directory, or the internal files
     * directory if external is unavailable. finishMediaStoreInsertFallback uses it to keep update
     * failures for app-private files out of the error log.
     */
    private boolean isInternalApplicationPath(String path) {
        File legacyBasePath = context.getExternalFilesDir(null);
        if (legacyBasePath == null) {
            legacyBasePath = context.getFilesDir();
        }

        return path.contains(getReturnPath(legacyBasePath));
    }


    /**
     * Pattern.quote makes "##" a literal separator, so "Server##Show##e.mp4" becomes three
     * segments.
     */
    @JavascriptInterface
    public String getFullPath(String relativePath, boolean isFile, boolean isMetadata, boolean checkLegacyPath) {
        String[] paths = relativePath.split(Pattern.quote("##"));
        return getFullPath(paths, isFile, isMetadata, checkLegacyPath);
    }

    /**
     * Segments are appended in order to the base. A file base comes back as a plain filesystem
     * path, a content base as the full URI string.
     */
    public String getFullPath(String[] paths, boolean isFile, boolean isMetadata, boolean checkLegacyPath) {
        Uri basePath = null;
        if (isMetadata) {
            basePath = getBaseMetadataPath();
        } else {
            basePath = getBasePath();
        }

        for (String segment : paths) {
            basePath = Uri.withAppendedPath(basePath, segment);
        }

        return getReturnPath(basePath);
    }

    /**
     * Reads the DATA column of the row behind the URI; on Q and later setIncludePending lets a
     * just-inserted, still pending row be found. Returns null when no row matches, and the cursor
     * is always closed.
     */
    private String resolveContentUriPath(Context context, Uri contentUri) {
        if (contentUri == null) return null;
        String[] projection = {MediaStore.MediaColumns.DATA};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri = MediaStore.setIncludePending(contentUri);
        }

        Cursor cursor = context.getContentResolver().query(
                contentUri,
                projection, null, null, null);

        String path = null;
        if (cursor != null && cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        }
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    /**
     * When the insert produced a URI, that row is resolved directly. Otherwise the collection is
     * searched by relative path plus display name, the same pair written by
     * insertNewMediaStoreItem.
     */
    private String resolveContentUriPath(Context context, Uri contentUri, Uri fallbackContentUri, String relativePath, String displayName) {
        if (contentUri != null) {
            return resolveContentUriPath(context, contentUri);
        }

        String[] projection = {MediaStore.MediaColumns.DATA};
        String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
        String[] selectionArgs = {relativePath, displayName};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fallbackContentUri = MediaStore.setIncludePending(fallbackContentUri);
        }

        Cursor cursor = context.getContentResolver().query(
                fallbackContentUri,
                projection, selection, selectionArgs, null);

        String path = null;
        if (cursor != null && cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        }
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    /**
     * Content URIs under the public Downloads collection are reduced to the collection root; any
     * other URI is returned unchanged.
     */
    private Uri resolveMediaStoreCollection(Uri uri) {
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return uri;
        }
        Uri relativeContentUri = getPublicDownloadsUri(context);
        if (uri.toString().startsWith(relativeContentUri.toString())) {
            uri = relativeContentUri;
        }
        return uri;
    }

    private File getRelativeFile(Uri relativeContentUri, Uri contentUri) {
        String remainder = contentUri.toString();
        String prefix = relativeContentUri.toString();
        if (remainder.startsWith(prefix)) {
            // The prefix is cut only when something follows it, so a URI equal to the prefix stays
            // whole.
            if (contentUri.toString().length() > prefix.length()) {
                remainder = contentUri.toString().substring(prefix.length());
            }
        }

        if (remainder.startsWith(File.separator)) {
            remainder = remainder.substring(1);
        }
        return new File(remainder);
    }

    // Creates a MediaStore entry for the item and returns its file path.
    // finishMediaStoreInsert or removeMediaStoreInsert must be called afterwards.
    public String insertNewMediaStoreItem(Context context, Uri contentUri, BaseItemDto item) {
        // Destinations that are not content URIs need no MediaStore row and are returned
        // unchanged.
        if (!"content".equalsIgnoreCase(contentUri.getScheme())) {
            return contentUri.toString();
        }

        Uri collectionUri = resolveMediaStoreCollection(contentUri);
        File destPath = getRelativeFile(collectionUri, contentUri);

        // Continuing the example, relativePath is "Download/emby_downloads/" and displayName
        // "x.mp4"; MediaStore expects the trailing separator on RELATIVE_PATH.
        String relativePath = destPath.getParent() + File.separator;
        String displayName = destPath.getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // Defaults to audio and switches to video as soon as any media source has a video stream.
        String mimeType = "audio/*";
        if (item.getMediaSources() != null) {
            for (MediaSourceInfo mediaSourceInfo : item.getMediaSources()) {
                if (mediaSourceInfo.getVideoStream() != null) {
                    mimeType = "video/*";
                    break;
                }
            }
        }
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        // The row is created in the collection root, with RELATIVE_PATH and DISPLAY_NAME placing
        // it inside Download.
        Uri fullPath = context.getContentResolver().insert(collectionUri, values);
        String destinationPath = resolveContentUriPath(context, fullPath, collectionUri, relativePath, displayName);

        // Opens and closes an output stream on the new row; if that throws IOException, null is
        // returned even though the row was inserted.
        if (destinationPath != null) {
            try (OutputStream outputStream = context.getContentResolver().openOutputStream(fullPath)) {
            } catch (IOException e) {
                AppLogger.getLogger(context).Info("insertNewMediaStoreItem Failed to open output stream at %s", fullPath);
                return null;
            }
        }

        return destinationPath;
    }

    // Completes an entry created by insertNewMediaStoreItem.
    public void finishMediaStoreInsert(Context context, String destinationPath) {
        MediaScannerConnection.scanFile(context, new String[]{destinationPath}, null, (filePath, uri) -> {
            AppLogger.getLogger(context).Info("finishMediaStoreInsert scanned %s to %s", filePath, uri);
            if (uri == null) {
                finishMediaStoreInsertFallback(context, destinationPath);
            }
        });
    }

    /**
     * Works only on API 30 and up. Failures are logged unless the path is inside app-private
     * storage.
     */
    private void finishMediaStoreInsertFallback(Context context, String destinationPath) {
        if (!supportsPublicDownloads()) {
            return;
        }

        String[] selectionArgs = new String[]{
                destinationPath // row where data path = $outputPath
        };

        ContentValues details = new ContentValues();
        details.put(MediaStore.MediaColumns.IS_PENDING, false); // finished writing to file

        try {
            Uri uri = getPublicDownloadsUri(context);
            // Include pending items so the row can be found.
            int rowsUpdated = context
                    .getContentResolver()
                    .update(MediaStore.setIncludePending(uri),
                            details,
                            MediaStore.MediaColumns.DATA + "=?",
                            selectionArgs);
            AppLogger.getLogger(context).Debug("finishMediaStoreInsert updated %d row(s) for %s", rowsUpdated, destinationPath);
        } catch (Exception e) {
            if (!isInternalApplicationPath(destinationPath)) {
                AppLogger.getLogger(context).ErrorException(String.format("finishMediaStoreInsert updated failed for %s", destinationPath), e);
            }
        }
    }

    // Removes an entry created by insertNewMediaStoreItem.
    public void removeMediaStoreInsert(Context context, String destinationPath) {
        MediaScannerConnection.scanFile(context, new String[]{destinationPath}, null, (filePath, uri) -> {
            if (uri != null) {
                try {
                    int rows = context
                            .getContentResolver()
                            .delete(uri, null, null);
                    AppLogger.getLogger(context).Debug("removeMediaStoreInsert deleted %d row(s) for %s", rows, destinationPath);
                } catch (Exception e) {
                    AppLogger.getLogger(context).ErrorException(String.format("removeMediaStoreInsert Failed for %s", destinationPath), e);
                    removeMediaStoreInsertFallback(context, destinationPath);
                }
            } else {
                removeMediaStoreInsertFallback(context, destinationPath);
            }
        });
    }

    /**
     * Works only on API 30 and up; setIncludePending makes pending rows deletable. Errors are
     * logged, not thrown.
     */
    private void removeMediaStoreInsertFallback(Context context, String destinationPath) {
        if (!supportsPublicDownloads()) {
            return;
        }

        String[] selectionArgs = new String[]{
                destinationPath // row where data path = $outputPath
        };

        try {
            Uri uri = getPublicDownloadsUri(context);
            // Include pending items so the row can be found.
            int rows = context
                    .getContentResolver()
                    .delete(MediaStore.setIncludePending(uri),
                            MediaStore.MediaColumns.DATA + "=?",
                            selectionArgs);
            AppLogger.getLogger(context).Debug("removeMediaStoreInsert deleted %d row(s) for %s", rows, destinationPath);
        } catch (Exception e) {
            AppLogger.getLogger(context).ErrorException(String.format("removeMediaStoreInsert Failed for %s", destinationPath), e);
        }
    }

    /**
     * The path is not resolved against any base, so a relative path is made absolute against the
     * process working directory.
     */
    @JavascriptInterface
    public String getParentPath(String path) {
        File parent = getFile(path).getParentFile();
        return getReturnPath(parent);
    }

    @JavascriptInterface
    public String combinePath(String path1, String path2) {
        File fullPath = getFile(path1);
        return getReturnPath(new File(fullPath, path2));
    }

    private String getReturnPath(File file) {
        return file.getAbsolutePath();
    }

    /**
     * A file URI gives its path component; any other scheme keeps the whole URI string.
     */
    private String getReturnPath(Uri uri) {
        if (SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return uri.toString();
    }

    /**
     * Removes the suffix repeatedly, so "a..." with "." becomes "a".
     */
    private String trimEnd(String input, String suffix) {
        while (input.endsWith(suffix)) {
            input = input.substring(0, input.length() - suffix.length());
        }

        return input;
    }

    /**
     * Returns the length in bytes only for an existing file that no active download is writing.
     * Missing files, in-progress downloads and errors all return 0.
     */
    @JavascriptInterface
    public long getItemFileSize(String path) {

        File file = getFile(path);
        if (file != null && file.exists()) {
            Logger.Info("getItemFileSize: file exists: %s", path);
            try {
                boolean stilldownloading = checkIsStillDownloading(file);
                if (stilldownloading) {
                    // file is still downloading
                    return 0;
                }
                return file.length();
            }
            catch (Exception e){
                Logger.ErrorException("Error in getItemFileSize", e);
                return 0;
            }
        }
        Logger.Info("getItemFileSize: file does not exist: %s", path);

        return 0;
    }


    /**
     * Compares absolute paths, ignoring case, against the local URI of each download not yet in a
     * terminal state.
     */
    private boolean checkIsStillDownloading(File file) {
        String filepath = file.getAbsolutePath();
        for (ManagerDownloadInfo download : downloadManager.getCurrentDownloads()) {
            if (!download.isTerminalState()) {
                // get absolute file path
                File downloadFile = new File(download.getLocalUri());
                String downloadFilePath = downloadFile.getAbsolutePath();

                Logger.Warn("checkIsStillDownloading");
                Logger.Warn(">>>>"+downloadFilePath);
                Logger.Warn(">>>>"+filepath);


                if (filepath.equalsIgnoreCase(downloadFilePath)) {
                    // file is still downloading
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if character is valid in a FAT file name.
     * Rejects characters in the range 0 to 31 and decimal 34, 37, 42, 47, 58, 60, 62, 63, 92, 124 and 127.
     */
    private static boolean isValidFatFilenameChar(char c) {
        // char is unsigned, so the lower bound always holds; the range rejects control characters.
        if ((c >= 0) && (c <= 31)) {
            return false;
        }
        switch (c) {
            case 34:
            case 37:
            case 42:
            case 47:
            case 58:
            case 60:
            case 62:
            case 63:
            case 92:
            case 124:
            case 127:
                return false;
        }
        return true;
    }

    /**
     * SDK must exceed Q (29), so this holds from API 30 on.
     */
    public static boolean supportsPublicDownloads() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }


}

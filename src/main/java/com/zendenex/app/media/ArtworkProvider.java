/*
 * Only openFile does any work. It turns the URI path into a File, resolves both that file and the
 * app's files folder to canonical paths, and throws FileNotFoundException unless the file lies
 * inside that folder. The query, insert, delete and update methods are stubs that return null or
 * 0.
 */
package com.zendenex.app.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves locally stored artwork. The URI's path is the file's absolute path (ApiClient builds it as
 * one encoded path segment), and only files under the app's own files folder are served, read-only.
 */
public class ArtworkProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // getPath decodes the path, so the single encoded segment comes back as an absolute path
        // with its slashes.
        String path = uri.getPath();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }

        File file = new File(path);
        String filesDir;
        String filePath;
        try {
            // Canonical paths resolve ".." and symbolic links, so files/../databases/x ends up
            // outside the folder and is refused; the trailing separator stops a sibling such as
            // files_old/a.jpg from passing the prefix test and also refuses the folder itself.
            filesDir = getContext().getFilesDir().getCanonicalPath() + File.separator;
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
        if (!filePath.startsWith(filesDir)) {
            throw new FileNotFoundException(uri.toString());
        }

        // The requested mode is ignored; a caller asking for write access still gets a read-only
        // descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets the same wildcard type; the actual image format is never looked up.
        return "image/*";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

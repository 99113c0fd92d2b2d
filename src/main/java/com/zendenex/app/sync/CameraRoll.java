/*
 * Queries the MediaStore for images and videos on external storage. It either lists the buckets
 * (folders) that hold them or builds LocalFileInfo records for the files in chosen buckets.
 * getMediaBuckets merges the buckets of both media types into one id-to-name map and returns it to
 * WebView script as JSON. Bucket ids of that kind are what the filtered getLocalPhotos and
 * getLocalVideos overloads accept. The overloads without buckets pass null, which returns every
 * file of that type.
 */
package com.zendenex.app.sync;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.model.devices.LocalFileInfo;
import com.zendenex.app.model.dto.NameIdPair;
import com.zendenex.app.model.serialization.IJsonSerializer;
import com.zendenex.app.sync.data.AndroidFileRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CameraRoll {
    private Context context;
    private IJsonSerializer json;

    public CameraRoll(Context context) {
        this.json = new GsonJsonSerializer();
        this.context = context;
    }

    public ArrayList<LocalFileInfo> getLocalPhotos() {
        return getLocalMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    public ArrayList<LocalFileInfo> getLocalVideos() {
        return getLocalMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
    }

    public ArrayList<LocalFileInfo> getLocalPhotos(String[] buckets) {
        return getLocalMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, buckets);
    }

    public ArrayList<LocalFileInfo> getLocalVideos(String[] buckets) {
        return getLocalMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, buckets);
    }

    /**
     * Images are scanned before videos, and getBuckets keeps the first name seen for an id, so a
     * bucket holding both types keeps its image-side name. The JSON array follows HashMap
     * iteration order and is not sorted.
     */
    @JavascriptInterface
    public String getMediaBuckets() {
        HashMap<String, String> buckets = new HashMap<String, String>();
        getBuckets(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, buckets);
        getBuckets(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, buckets);

        ArrayList<NameIdPair> pairs = new ArrayList<NameIdPair>();
        for(Map.Entry<String, String> bucket : buckets.entrySet()){
            NameIdPair pair = new NameIdPair();
            pair.setId(bucket.getKey());
            pair.setName(bucket.getValue());
            pairs.add(pair);
        }

        return json.SerializeToString(pairs);
    }

    /**
     * Adds each bucket id found under contentUri to the caller's map without replacing existing
     * entries. The owner_package_name column is requested only when
     * AndroidFileRepository.supportsPublicDownloads() is true; otherwise ownerPackageNameColumn
     * stays -1 and no rows are skipped.
     */
    public void getBuckets(Uri contentUri, HashMap<String, String> buckets){
        String[] projection;
        if(AndroidFileRepository.supportsPublicDownloads()) {
            projection = new String[]{ "bucket_id", "bucket_display_name", "owner_package_name"};
        }
        else{
            projection = new String[]{ "bucket_id", "bucket_display_name"};
        }
        Cursor cur = context.getContentResolver().query(contentUri, projection, null, null, null);

        // moveToFirst returns false on an empty result, so the do-while body runs only when at
        // least one row exists.
        if (cur.moveToFirst()) {
            int bucketColumn = cur.getColumnIndex(
                    "bucket_id");

            int bucketNameColumn = cur.getColumnIndex(
                    "bucket_display_name");

            int ownerPackageNameColumn = -1;
            if(AndroidFileRepository.supportsPublicDownloads()) {
                ownerPackageNameColumn = cur.getColumnIndex(
                        "owner_package_name");
            }

            do {
                // Skip media written by this app itself
                if(ownerPackageNameColumn >= 0) {
                    String ownerPackageName = cur.getString(ownerPackageNameColumn);
                    String ourPackageName = context.getApplicationContext().getPackageName();
                    if(ourPackageName.equals(ownerPackageName)){
                        // Inside a do-while, continue jumps to the moveToNext() condition, so a
                        // skipped row still advances the cursor.
                        continue;
                    }
                }

                String bucketId = cur.getString(bucketColumn);
                String bucketName = cur.getString(bucketNameColumn);

                if(!buckets.containsKey(bucketId)) {
                    buckets.put(bucketId, bucketName);
                }
            } while (cur.moveToNext());

        }
        cur.close();
    }

    /**
     * Builds one LocalFileInfo for each matching row. The buckets array also serves as the
     * selection arguments, so each placeholder in the selection lines up with one bucket id.
     */
    private ArrayList<LocalFileInfo> getLocalMedia(Uri contentUri, String[] buckets) {
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.SIZE,
                MediaStore.MediaColumns.DATA
        };

        String selection = null;

        // A null array means no filter, so every row of the content URI is returned. Three ids
        // give the selection "bucket_id IN (?,?,?)".
        if (buckets != null) {
            // We only need a placeholder when trying to match on a single bucket, otherwise use WHERE bucket_id IN (?,?,?)
            if (buckets.length == 1) {
                selection = MediaStore.Images.Media.BUCKET_ID + "=?";
            }

            else if (buckets.length > 0) {
                selection = MediaStore.Images.Media.BUCKET_ID + " IN (?";
                for (int i = 1; i < buckets.length; i++) {
                    selection += ",?";
                }
                selection += ")";

            } else {
                // Match nothing -- no buckets selected
                return new ArrayList<>();
            }
        }

        // In the unfiltered case both selection and buckets are null, which the resolver treats as
        // having no WHERE clause.
        Cursor cur = context.getContentResolver().query(contentUri, projection, selection, buckets, null);

        ArrayList<LocalFileInfo> files = new ArrayList<LocalFileInfo>();
        if (cur.moveToFirst()) {
            int albumColumn = cur.getColumnIndex(
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateTakenColumn = cur.getColumnIndex(
                    MediaStore.Images.Media.DATE_TAKEN);
            int idColumn =
                    cur.getColumnIndex(MediaStore.Images.Media._ID);

            int titleColumn = cur.getColumnIndex(MediaStore.Images.Media.TITLE);

            int displayColumn = cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

            int mimeTypeColumn = cur.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);

            int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);

            int bytesColumn = cur.getColumnIndex(MediaStore.MediaColumns.SIZE);

            do {
                // Get the field values
                String album = cur.getString(albumColumn);

                long dateTaken = cur.getLong(dateTakenColumn);
                long id = cur.getLong(idColumn);

                cur.getString(titleColumn);
                String displayName = cur.getString(displayColumn);

                String mimeType = cur.getString(mimeTypeColumn);

                // The file path from the DATA column becomes the id, while the content URI built
                // from _ID is stored separately; CameraUploader derives upload ids from both.
                String path = cur.getString(dataColumn);

                long bytes = cur.getLong(bytesColumn);

                Uri photoUri = ContentUris.withAppendedId(contentUri, id);

                LocalFileInfo file = new LocalFileInfo();
                file.setAlbum(album);
                file.setId(path);
                file.setUri(photoUri);
                file.setMimeType(mimeType);
                file.setName(displayName);
                file.setSize(bytes);
                // DATE_TAKEN is read as epoch milliseconds, which is the unit the Date constructor
                // expects.
                file.setDateAdded(new Date(dateTaken));

                files.add(file);
            } while (cur.moveToNext());

        }
        cur.close();

        return files;
    }
}

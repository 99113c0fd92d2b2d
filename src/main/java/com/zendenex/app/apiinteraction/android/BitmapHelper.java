/*
 * Loads images from a URL and downsamples them while decoding to save memory, or scales a bitmap
 * already in memory to fit a box. fetchAndRescaleBitmap reads the stream twice through mark and
 * reset. The first pass decodes only the header to pick a sample factor; the second decodes the
 * pixels at that factor. getBitmap instead delegates to AlbumArtCache and passes on only its large
 * image.
 */
package com.zendenex.app.apiinteraction.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.zendenex.app.apiinteraction.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BitmapHelper {

    public static Bitmap scaleBitmap(final Bitmap bitmap, int wantedWidth, int wantedHeight) {
        // The smaller of the two ratios keeps the aspect ratio and fits the result inside the box.
        // For example, 1000x500 into 200x200 gives min(0.2, 0.4) = 0.2, so the result is 200x100;
        // the int casts truncate.
        final double scale =
                Math.min(
                        (double) wantedWidth / (double) bitmap.getWidth(),
                        (double) wantedHeight / (double) bitmap.getHeight()
                );
        final int resultingWidth = (int) (bitmap.getWidth() * scale);
        final int resultingHeight = (int) (bitmap.getHeight() * scale);
        return Bitmap.createScaledBitmap(bitmap, resultingWidth, resultingHeight, false);
    }

    public static Bitmap scaleBitmap(int scaleFactor, InputStream stream) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = false;
        // Android decodes about 1/N of each dimension and treats values below 1 as 1.
        bmOptions.inSampleSize = scaleFactor;

        return BitmapFactory.decodeStream(stream, null, bmOptions);
    }

    public static int findScaleFactor(int targetWidth, int targetHeight, InputStream stream) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // A bounds-only decode reads just the header and still consumes the stream, so the caller
        // must mark it first and reset it afterwards.
        BitmapFactory.decodeStream(stream, null, bmOptions);

        int photoWidth = bmOptions.outWidth;
        int photoHeight = bmOptions.outHeight;
        // Integer division rounds down, so the sampled image stays at least as large as the target
        // in both dimensions. For example, 4000x3000 to 400x400 gives min(10, 7) = 7, and 4000/7 =
        // 571 and 3000/7 = 428 are both at least 400.
        return Math.min(photoWidth / targetWidth, photoHeight / targetHeight);
    }

    /**
     * The header decode must finish within this many bytes (1 MiB), or BufferedInputStream.reset
     * throws an IOException.
     */
    private static final int MAX_READ_LIMIT_PER_IMG = 1024 * 1024;
    public static Bitmap fetchAndRescaleBitmap(String uri, int wantedWidth, int wantedHeight) throws IOException {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        Uri parsedUri = Uri.parse(uri);
        // Content URIs from the app's own artwork provider become file URLs built from the URI
        // path, so that java.net.URL below can open them.
        if ("content".equals(parsedUri.getScheme()) &&
                "com.zendenex.app.media.ArtworkProvider".equals(parsedUri.getAuthority())) {
            uri = Uri.fromFile(new File(parsedUri.getPath())).toString();
        }

        URL url = new URL(uri);
        URLConnection connection = url.openConnection();
        BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
        try {
            stream.mark(MAX_READ_LIMIT_PER_IMG);
            int scaleFactor = BitmapHelper.findScaleFactor(wantedWidth, wantedHeight, stream);
            stream.reset();

            return scaleBitmap(scaleFactor, stream);
        } finally {
            // The stream is closed on both success and exceptions. Undecodable data comes back as
            // a null bitmap.
            stream.close();
        }
    }

    public static void getBitmap(String imageUrl, final Response<Bitmap> outerResponse) {
        AlbumArtCache.FetchListener listener = new AlbumArtCache.FetchListener() {
            @Override
            public void onFetched(String artUrl, Bitmap bigImage, Bitmap iconImage) {
                outerResponse.onResponse(bigImage);
            }
        };

        AlbumArtCache.getInstance().fetch(imageUrl, listener);
    }
}

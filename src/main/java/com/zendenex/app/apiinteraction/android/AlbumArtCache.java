/*
 * Keeps decoded artwork in a process-wide LruCache keyed by URL, each entry a two-element array
 * holding a big bitmap and an icon scaled from it. fetch answers from the cache when it can;
 * otherwise it queues work on one background thread that downloads, scales, stores and then
 * delivers. Every delivery, hit or miss, is posted through a handler on the main looper, so the
 * listener is never called from inside fetch itself.
 */
package com.zendenex.app.apiinteraction.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches artwork by URL in the background and keeps a large and an icon-sized bitmap of each in
 * memory. Listeners are always called on the main thread; a failed fetch calls nobody.
 */
public class AlbumArtCache {

    private static final String TAG = "AlbumArtCache";

    /**
     * Upper bound in bytes; sizeOf also counts bytes, so the two units agree.
     */
    private static final int MAX_ALBUM_ART_CACHE_SIZE = 12 * 1024 * 1024;
    private static final int MAX_ART_WIDTH = 800;
    private static final int MAX_ART_HEIGHT = 800;
    private static final int MAX_ART_WIDTH_ICON = 128;
    private static final int MAX_ART_HEIGHT_ICON = 128;

    /**
     * Positions in every cached array; sizeOf and deliver read both slots, so both must always be
     * filled.
     */
    private static final int BIG_BITMAP_INDEX = 0;
    private static final int ICON_BITMAP_INDEX = 1;

    private static final AlbumArtCache instance = new AlbumArtCache();

    private final LruCache<String, Bitmap[]> cache;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AlbumArtCache getInstance() {
        return instance;
    }

    private AlbumArtCache() {
        // Example: with a 256 MB heap limit a quarter is 64 MB, so the 12 MB cap wins; on a 32 MB
        // heap the cache gets 8 MB.
        int maxSize = (int) Math.min(MAX_ALBUM_ART_CACHE_SIZE, Runtime.getRuntime().maxMemory() / 4);

        cache = new LruCache<String, Bitmap[]>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap[] value) {
                return value[BIG_BITMAP_INDEX].getByteCount() + value[ICON_BITMAP_INDEX].getByteCount();
            }
        };
    }

    /**
     * artUrl is the cache key, so the same image under two different URLs is fetched and stored
     * twice.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        Bitmap[] cached = cache.get(artUrl);

        if (cached != null) {
            deliver(artUrl, cached, listener);
            return;
        }

        // One thread runs fetches in order, so two misses for the same URL queued close together
        // download once: the second task finds the entry the first one stored.
        executor.execute(() -> {
            // An earlier queued fetch of the same URL may have filled the cache meanwhile.
            Bitmap[] bitmaps = cache.get(artUrl);

            if (bitmaps == null) {
                try {
                    Bitmap bitmap = BitmapHelper.fetchAndRescaleBitmap(artUrl, MAX_ART_WIDTH, MAX_ART_HEIGHT);

                    // A null decode, like any exception below, ends the task without calling the
                    // listener and without caching, so a later fetch of the URL tries again.
                    if (bitmap == null) {
                        Log.w(TAG, "No image decoded from " + artUrl);
                        return;
                    }

                    // The icon is scaled from the already reduced big bitmap rather than
                    // downloaded again.
                    Bitmap icon = BitmapHelper.scaleBitmap(bitmap, MAX_ART_WIDTH_ICON, MAX_ART_HEIGHT_ICON);
                    bitmaps = new Bitmap[] { bitmap, icon };
                    cache.put(artUrl, bitmaps);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to fetch " + artUrl, e);
                    return;
                }
            }

            deliver(artUrl, bitmaps, listener);
        });
    }

    private void deliver(final String artUrl, final Bitmap[] bitmaps, final FetchListener listener) {
        mainHandler.post(() -> listener.onFetched(artUrl, bitmaps[BIG_BITMAP_INDEX], bitmaps[ICON_BITMAP_INDEX]));
    }

    public static abstract class FetchListener {

        public abstract void onFetched(String artUrl, Bitmap bigImage, Bitmap iconImage);
    }
}

/*
 * Keeps cached spans under a byte cap by evicting the least recently touched first. The cache
 * reports every span addition, removal and touch here. Each accepted span joins a set ordered by
 * touch time and adds its length to a running total. Eviction then takes spans from the front of
 * that set until the total fits. A span whose file is gone or empty is only dropped from the
 * bookkeeping; it is not removed through the cache.
 */
package com.zendenex.app.download.exo;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheEvictor;
import androidx.media3.datasource.cache.CacheSpan;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

/**
 * Size-capped evictor that only tracks spans whose key, the path their content is meant for,
 * resolves under the app cache directory. Spans of any other key are never counted and never
 * evicted.
 */
public class CustomCacheEvictor implements CacheEvictor {



    private final long maxBytes;
    /**
     * Ordered by compare, oldest lastTouchTimestamp first, so first() is always the next eviction
     * candidate.
     */
    private final TreeSet<CacheSpan> leastRecentlyUsed;
    private final File cacheDir;
    /**
     * Sum of the lengths of the spans in leastRecentlyUsed, raised in onSpanAdded and lowered in
     * onSpanRemoved so the two stay in step.
     */
    private long currentSize;

    /**
     * Instance for a {@link CacheEvictor} to inform about the current situation of the downloads cache.
     *
     * @param maxBytes the maximum number of bytes that the cache should not exceed.
     */
    public CustomCacheEvictor(Context context, long maxBytes) {
        this.maxBytes = maxBytes;
        this.leastRecentlyUsed = new TreeSet<>(CustomCacheEvictor::compare);
        cacheDir = context.getCacheDir();
    }

    @Override
    public boolean requiresCacheSpanTouches() {
        // True so the cache calls onSpanTouched on reads, which moves a read span to the young end
        // of the set.
        return true;
    }

    @Override
    public void onStartFile(Cache cache, String key, long position, long maxLength) {
        // When the incoming length is known, room is freed before writing: with a 50 MiB cap, 45
        // MiB tracked and a 10 MiB file, 55 > 50, so spans go until at most 40 MiB is tracked.
        if (maxLength != C.LENGTH_UNSET && isInCacheDir(new File(key))) {
            evictCache(cache, maxLength);
        }
    }

    @Override
    public void onCacheInitialized() {
        // Do nothing.
    }

    @Override
    public void onSpanAdded(Cache cache, CacheSpan span) {
        // A key that does not resolve under cacheDir neither counts toward the cap nor triggers
        // eviction.
        if (isInCacheDir(new File(span.key))) {
            leastRecentlyUsed.add(span);
            currentSize += span.length;
            // A required space of 0 only pulls the total back under the cap after this growth.
            evictCache(cache, 0);
        }
    }

    @Override
    public void onSpanRemoved(Cache cache, CacheSpan span) {
        // remove returns false for untracked or already removed spans, so the size is only lowered
        // for lengths that were added and a repeated removal changes nothing.
        if (leastRecentlyUsed.remove(span)) {
            currentSize -= span.length;
        }
    }

    @Override
    public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
        // The old span must go first: the new span carries a new touch time, and dropping the old
        // one keeps its length from being counted twice.
        onSpanRemoved(cache, oldSpan);
        onSpanAdded(cache, newSpan);
    }

    private void evictCache(Cache cache, long requiredSpace) {
        // The loop only advances because cache.removeSpan reports back through onSpanRemoved,
        // which shrinks the set; it stops once the total fits or nothing tracked remains.
        while (currentSize + requiredSpace > maxBytes && !leastRecentlyUsed.isEmpty()) {
            CacheSpan span = leastRecentlyUsed.first();
            if(span.isCached && cacheFileExists(span.file))
                cache.removeSpan(span);
            else
                onSpanRemoved(cache, span);
        }
    }

    /**
     * Canonical forms resolve symlinks and "..", so the walk compares real directories; for
     * example cacheDir/a/../b/x is found under cacheDir.
     */
    private boolean isInCacheDir(File file) {
        if (file == null)
            return false;

        File targetDir;
        File currentDir;

        try {
            targetDir = cacheDir.getCanonicalFile();
            currentDir = file.getCanonicalFile();
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so its span is ignored.
            e.printStackTrace();
            return false;
        }

        // Climbs the parent chain until getParentFile returns null at the root.
        while (currentDir != null) {
            if (targetDir.equals(currentDir)) {
                return true;
            }
            currentDir = currentDir.getParentFile();
        }

        return false;
    }

    private boolean cacheFileExists(File file){
        // A zero-length file counts as missing, so its span is dropped from tracking without
        // asking the cache to delete it.
        return file != null && file.exists() && file.length() > 0;
    }


    private static int compare(CacheSpan lhs, CacheSpan rhs) {
        // A tie on touch time falls back to CacheSpan's own order, so two distinct spans with
        // equal timestamps are both kept in the TreeSet rather than one being rejected as a
        // duplicate.
        long lastTouchTimestampDelta = lhs.lastTouchTimestamp - rhs.lastTouchTimestamp;
        return lastTouchTimestampDelta == 0
                ? lhs.compareTo(rhs)
                : (lhs.lastTouchTimestamp < rhs.lastTouchTimestamp ? -1 : 1);
    }
}

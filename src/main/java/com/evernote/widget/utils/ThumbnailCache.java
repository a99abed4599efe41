/*
 * Keeps a single, process-wide LRU cache of thumbnail bitmaps keyed by string, with its limit
 * measured in bytes rather than in entries.
 */
package com.evernote.widget.utils;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

public class ThumbnailCache extends LruCache<String, BitmapLRU.BitmapHolder> implements IThumbnailCache {

    public static final int MAX_THUMBNAIL_CACHE = 3 * 1024 * 1024;
    private static final String TAG = "EVWidget-" + ThumbnailCache.class.getSimpleName();
    private static ThumbnailCache instance;


    public synchronized static ThumbnailCache getInstance() {
        if (instance == null) {
            // With a 64 MB heap, a tenth is about 6.7 MB, so the 3 MB cap (3,145,728 bytes) wins.
            int maxSize = Math.min((int) Runtime.getRuntime().maxMemory() / 10, MAX_THUMBNAIL_CACHE);
            Log.d(TAG, "Creating snippet thumbnail cache of size=" + maxSize);
            instance = new ThumbnailCache(maxSize);
        }

        return instance;
    }

    public ThumbnailCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, BitmapLRU.BitmapHolder value) {
        Bitmap bm = value == null ? null : value.bitmap;
        // Bytes are counted as row bytes times height. A null holder or bitmap counts as 0.
        return ((bm != null && bm instanceof Bitmap)) ? (bm.getRowBytes() * bm.getHeight()) : 0;
    }
}

/*
 * Serves only as a namespace for BitmapHolder, which wraps one Bitmap reference that cannot be
 * replaced once the holder exists.
 */
package com.evernote.widget.utils;

import android.graphics.Bitmap;

/**
 * Values of the bitmap caches. The cache stores holders rather than bitmaps, and a holder's
 * bitmap may be null.
 */
public class BitmapLRU {

    public static class BitmapHolder {

        public final Bitmap bitmap;

        public BitmapHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}

/*
 * A single method takes a note guid and gives back a BitmapLRU.BitmapHolder.
 */
package com.evernote.widget.utils;

/**
 * The thumbnail cache of the list rows, keyed by note guid. A note whose thumbnail changed is
 * removed, so its next row loads the new one.
 */
public interface IThumbnailCache {

    BitmapLRU.BitmapHolder remove(String key);
}

/*
 * Holds the list-widget helpers that RemoteViewsCompat reaches only after its HONEYCOMB version
 * check: one returns the ThumbnailCache singleton as an IThumbnailCache, the other sets the click
 * template on the list view.
 */
package com.evernote.cache.thumbnail;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import com.evernote.widget.R;
import com.evernote.widget.utils.IThumbnailCache;
import com.evernote.widget.utils.ThumbnailCache;

/**
 * Class for RemoteViews method calls that were added in HC
 */
public final class RemoteListViews {

    public static IThumbnailCache getThumbnailCache() {
        return ThumbnailCache.getInstance();
    }

    public static void setPendingIntentTemplate(RemoteViews remoteViews, PendingIntent pendingIntent) {
        remoteViews.setPendingIntentTemplate(R.id.list_view, pendingIntent);
    }
}

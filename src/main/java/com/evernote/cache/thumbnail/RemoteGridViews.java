package com.evernote.cache.thumbnail;

import android.content.Intent;
import android.widget.RemoteViews;

import com.evernote.widget.R;

/**
 * This class contains all {@link android.widget.RemoteViews} method calls
 * which are only used with ICS and above
 */
public final class RemoteGridViews {

    /**
     * Two-argument setRemoteAdapter, bound to grid_view; call only on ICS and above.
     */
    public static void setRemoteAdapter(RemoteViews remoteViews, Intent i) {
        remoteViews.setRemoteAdapter(R.id.grid_view, i);
    }
}

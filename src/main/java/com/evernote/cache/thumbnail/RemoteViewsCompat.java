/*
 * Routes widget RemoteViews calls by platform level: each method tests Build.VERSION.SDK_INT and
 * either makes the call itself or delegates to RemoteGridViews or RemoteListViews, so their newer
 * calls run only on devices that pass the check.
 */
package com.evernote.cache.thumbnail;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.evernote.widget.R;
import com.evernote.widget.utils.IThumbnailCache;

public final class RemoteViewsCompat {
    public static void setRemoteAdapterCompat(RemoteViews remoteViews, Intent intent, int id) {
         // Below ICS the form taking the widget id is used; on ICS and above id is ignored.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
             remoteViews.setRemoteAdapter(id, R.id.grid_view, intent);
        } else {
             RemoteGridViews.setRemoteAdapter(remoteViews, intent);
        }
    }

    public static IThumbnailCache getThumbnailCacheCompat() {
        // Callers get null below HONEYCOMB and must handle it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? RemoteListViews.getThumbnailCache() : null;
    }

    public static void setPendingIntentTemplateCompat(RemoteViews views, PendingIntent pendingIntent) {
        // Below HONEYCOMB this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            RemoteListViews.setPendingIntentTemplate(views, pendingIntent);
        }
    }
}

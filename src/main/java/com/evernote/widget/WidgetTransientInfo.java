package com.evernote.widget;

import android.view.View;

/**
 * Per-widget status shared between the list factory and the service. The factory writes isEmpty
 * and isError under this object's lock.
 */
public final class WidgetTransientInfo {
    public boolean isEmpty;
    public boolean isError;
    public boolean needsRefresh;
    /**
     * View.NO_ID means no view recorded yet; the list factory treats it like the list view.
     */
    public int viewId = View.NO_ID;
}

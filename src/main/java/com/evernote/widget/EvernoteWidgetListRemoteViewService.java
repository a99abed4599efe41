/*
 * Supplies the list widget's collection views, each request getting a new
 * EvernoteWidgetListFactory built from the application context and the binding intent.
 */
package com.evernote.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class EvernoteWidgetListRemoteViewService extends RemoteViewsService {

	@Override
	public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new EvernoteWidgetListFactory(getApplicationContext(), intent);
	}

}

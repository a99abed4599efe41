/*
 * Supplies the grid widget's collection views: each factory request gets a new
 * GridRemoteViewsFactory built from the application context and the intent, and onBind only logs
 * before the default binding.
 */
package com.evernote.widget;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViewsService;

public class WidgetProviderServiceGrid extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
      Log.d("EVWidget-WidgetProviderServiceGrid", "EVWidget-onGetViewFactory()");
      return (new GridRemoteViewsFactory(this.getApplicationContext(), intent));
  }
  
  @Override
  public IBinder onBind(Intent intent) {
      Log.d("EVWidget-WidgetProviderServiceGrid", "onBind()");
      return super.onBind(intent);
  }
}

/*
 * Starts the widget application: it initializes release properties, registers a receiver for
 * system locale changes on the application context, then migrates stored widget settings with
 * WidgetSettingsStore.upgradeFromDatabase.
 */
package com.evernote.widget;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.evernote.releaseprops.ReleaseProperties;
import com.evernote.settings.WidgetSettingsStore;

public class WidgetApp extends Application {

  private static final String LOGTAG = "EVWidget-WidgetApp";
  
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    ReleaseProperties.init(this);
    
    IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
    getApplicationContext().registerReceiver(localeReceiver, filter);

    Log.i(LOGTAG, "Evernote widget local receiver installed");
    Log.i(LOGTAG, "Evernote widget start");

    WidgetSettingsStore.upgradeFromDatabase(getApplicationContext());
    
    Log.i(LOGTAG, "Evernote widget onCreate done");
    
  }

  /**
   * The field initializer runs during construction, so the receiver exists by the time onCreate
   * registers it.
   */
  private BroadcastReceiver localeReceiver = new LocaleChangeReceiver(this);
}

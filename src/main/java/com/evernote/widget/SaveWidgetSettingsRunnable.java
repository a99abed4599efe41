/*
 * Stores the given WidgetSettings for the activity's widget id and then closes the setup activity.
 * It reads the old settings first so updateWidget gets both old and new. It returns the id as the
 * result only when it came from the launch extra, then removes dialog 2 and finishes.
 */
package com.evernote.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.util.Log;

import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;

final class SaveWidgetSettingsRunnable implements Runnable
{
  final WidgetSetupActivity activity;
  final WidgetSettings settings;
  
  SaveWidgetSettingsRunnable(WidgetSetupActivity widgetSetupActivity, WidgetSettings widgetSettings)
  {
    this.activity = widgetSetupActivity;
    this.settings = widgetSettings;
  }

  @Override
  public final void run() 
  {
    WidgetSettings oldSettings = null;

    // A failure in the read or the save is only logged; the widget is still updated and the
    // activity still finishes, with oldSettings null if the read failed.
    try 
    {
      oldSettings = WidgetSettingsStore.getWidgetSettings(activity.getApplicationContext(), activity.widgetId);
      
      WidgetSettingsStore.saveSettings(activity, activity.widgetId, settings);
    }
    catch (Exception e)
    {
      Log.e("EVWidget-WidgetSetupActivity", "error while saving for widget settings for widget id=" + activity.widgetId, e);
    }

    if (activity.widgetIdFromExtra) 
    {
      Intent intent = new Intent();
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.widgetId);

      // The result is set only when the widget id came from the launch extra.
      activity.setResult(Activity.RESULT_OK, intent);
    }
    
    activity.updateWidget(settings, oldSettings);
    activity.betterRemoveDialog(2);
    activity.finish();
  }
}

/*
 * Broadcast receiver that redraws every kind of Evernote widget when applications on external
 * storage become available again, or when a broadcast's data URI names a package containing
 * com.evernote. Either match triggers one pass over all widget providers and returns, and any
 * other broadcast is only logged.
 */
package com.evernote.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class WidgetStateReceiver extends BroadcastReceiver
{

    public WidgetStateReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Uri uri = intent.getData();
        Log.d("EVWidget-WidgetStateReceiver", (new StringBuilder()).append("WidgetStateReceiver:onReceive() action=").append(intent.getAction()).append(" data=").append(uri).append("------------------------").toString());
        // This action is handled first because it does not depend on any data URI.
        if(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(intent.getAction()))
        {
            Log.d("EVWidget-WidgetStateReceiver", "WidgetStateReceiver:onReceive:calling updateWidgets-1");
            updateAllWidgets(context);
            return;
        }
        if(uri != null)
        {
            // For a package: URI the scheme-specific part is the package name, and contains
            // matches any package whose name includes the substring, such as com.evernote.widget.
            String packageName = uri.getSchemeSpecificPart();
            Log.d("EVWidget-WidgetStateReceiver", (new StringBuilder()).append("WidgetStateReceiver:onReceive: getSchemeSpecificPart =").append(packageName != null ? packageName : "null").toString());
            if(packageName != null && packageName.contains("com.evernote"))
            {
                Log.d("EVWidget-WidgetStateReceiver", "WidgetStateReceiver:onReceive:calling updateWidgets-2");
                updateAllWidgets(context);
                return;
            }
        }
    }

    /**
     * Each provider class refreshes its own widgets; the snippet provider's updateAllWidgets hides
     * the parent's.
     */
    private static void updateAllWidgets(Context context)
    {
        Log.d("EVWidget-WidgetStateReceiver", "update widgets -----");
        EvernoteWidgetProvider1x1.updateAllWidgets(context);
        EvernoteWidgetProviderGrid.updateAllWidgets(context);
        EvernoteWidgetProvider.updateAllWidgets(context);
        EvernoteWidgetWSnippetProvider.updateAllWidgets(context);
        // The list provider is reached through requestUpdateAll rather than an updateAllWidgets
        // method.
        EvernoteWidgetListProvider.requestUpdateAll(context);
    }
}

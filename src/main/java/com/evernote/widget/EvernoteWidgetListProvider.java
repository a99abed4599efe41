/*
 * Turns widget broadcasts into start requests for EvernoteWidgetListService, carrying the provider
 * class name and, where known, WIDGET_ID and a CAUSE_OF_UPDATE extra. Standard broadcasts reach
 * the overridden callbacks through super.onReceive. The custom update action and two launcher
 * resize actions are matched afterwards. Heights and spans are reduced to a cell count, where one
 * cell hides the list and more show it. A needsRefresh flag on the per-widget WidgetTransientInfo
 * lets the spanY resize suppress the next options-changed call for that widget.
 */
package com.evernote.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evernote.widget.utils.PendingIntentUtils;

public class EvernoteWidgetListProvider extends AppWidgetProvider {
    /**
     * Evaluates to "EvernoteWidgetListProvider.ACTION_UPDATE"; only a broadcast with exactly this
     * action reaches the first branch of onReceive.
     */
    public static final String ACTION_UPDATE = EvernoteWidgetListProvider.class.getSimpleName() + ".ACTION_UPDATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("EVWidget-EvernoteWidgetListProvider", "onReceive() - intent action=" + intent.getAction());
	    // Runs first so the base class can dispatch the standard widget broadcasts; an action
	    // matching none of the branches below is then ignored.
	    super.onReceive(context, intent);
        final String action = intent.getAction();

        if (ACTION_UPDATE.equals(action)) {
            final int appWidgetId = PendingIntentUtils.getWidgetIdFromData(intent);
	           Log.d("EVWidget-EvernoteWidgetListProvider", "ACTION_UPDATE received for widgetId=" + appWidgetId); 
            // The widget id is forwarded without any CAUSE_OF_UPDATE extra, unlike the resize
            // paths.
            final Intent updateIntent = new Intent(Intent.ACTION_RUN).setClass(context, EvernoteWidgetListService.class);
            updateIntent.putExtra("WidgetProviderClass", EvernoteWidgetListProvider.class.getName());
            updateIntent.putExtra("WIDGET_ID", appWidgetId);
            context.startService(updateIntent);
        } else if ("com.sec.android.widgetapp.APPWIDGET_RESIZE".equals(action)) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Nothing is started unless the bundle holds both widgetspany and widgetId.
				if (extras.containsKey("widgetspany")
						&& extras.containsKey("widgetId")) {
					int cellSize = extras.getInt("widgetspany");
					int widgetId = extras.getInt("widgetId");
					final Intent updateIntent = new Intent(Intent.ACTION_RUN)
							.setClass(context,
									EvernoteWidgetListService.class);
					updateIntent.putExtra("WidgetProviderClass",
							EvernoteWidgetListProvider.class.getName());
					updateIntent.putExtra("WIDGET_ID",
							widgetId);
					// Only a span of exactly 1 hides the list; 0, 2 or more show it, whereas
					// onAppWidgetOptionsChanged hides for any computed size up to 1.
					if (cellSize == 1) {
						Log.i("EVWidget-EvernoteWidgetListProvider",
								"onReceive() com.sec.android.widgetapp.APPWIDGET_RESIZE +++++++ HIDE LIST cellSize = "
										+ cellSize);
						updateIntent.putExtra(
								"CAUSE_OF_UPDATE",
								"EXTRA_HIDE_LIST");
					} else {
						Log.i("EVWidget-EvernoteWidgetListProvider",
								"onReceive() com.sec.android.widgetapp.APPWIDGET_RESIZE +++++++ SHOW LIST cellSize = "
										+ cellSize);
						updateIntent.putExtra(
								"CAUSE_OF_UPDATE",
								"EXTRA_SHOW_LIST");
					}
					context.startService(updateIntent);
				}
			}
       } else if ("com.motorola.blur.home.ACTION_SET_WIDGET_SIZE".equals(action)) {
            Bundle extras = intent.getExtras();

            if (null != extras) {
                if (extras.containsKey("spanY") && extras.containsKey("appWidgetId")) {
                    final int cellSize = extras.getInt("spanY");
                    final int widgetId = extras.getInt("appWidgetId");
                    final Intent updateIntent = new Intent(Intent.ACTION_RUN).setClass(context, EvernoteWidgetListService.class);
                    updateIntent.putExtra("WidgetProviderClass", EvernoteWidgetListProvider.class.getName());
                    updateIntent.putExtra("WIDGET_ID", widgetId);
                    if (cellSize == 1) {
                        Log.i("EVWidget-EvernoteWidgetListProvider", "onReceive() com.motorola.blur.home.ACTION_SET_WIDGET_SIZE +++++++ HIDE LIST cellSize = " + cellSize);
                        updateIntent.putExtra("CAUSE_OF_UPDATE", "EXTRA_HIDE_LIST");
                    } else {
                        Log.i("EVWidget-EvernoteWidgetListProvider", "onReceive() com.motorola.blur.home.ACTION_SET_WIDGET_SIZE +++++++ SHOW LIST cellSize = " + cellSize);
                        updateIntent.putExtra("CAUSE_OF_UPDATE", "EXTRA_SHOW_LIST");
                    }
                    context.startService(updateIntent);
                    // flag the widget so that the next onAppWidgetOptionsChanged() call is ignored
                    WidgetTransientInfo  transientInfo = EvernoteWidgetListService.getWidgetState(widgetId);
                    synchronized(transientInfo) {
                        transientInfo.needsRefresh = true;
                    }
                }
            }
       }
	}

	@Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i("EVWidget-EvernoteWidgetListProvider", "onUpdate()+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        // Only the provider class name is put, with no WIDGET_ID or CAUSE_OF_UPDATE, so the
        // appWidgetIds passed in are not forwarded.
        final Intent updateIntent = new Intent(Intent.ACTION_RUN)
                .setClass(context, EvernoteWidgetListService.class);
        updateIntent.putExtra("WidgetProviderClass", EvernoteWidgetListProvider.class.getName());
        context.startService(updateIntent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		  Log.d("EVWidget-EvernoteWidgetListProvider", "onDeleted()"); 
        // clean up the deleted widgets on a background thread
        new Thread(new WidgetListCleanupTask(this, appWidgetIds, context)).start();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {
        Log.i("EVWidget-EvernoteWidgetListProvider", "onAppWidgetOptionsChanged()+++++++");
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // skip this event once if the widget has been flagged to ignore it
        WidgetTransientInfo transientInfo = EvernoteWidgetListService.getWidgetState(appWidgetId);
        synchronized(transientInfo) {
            // The flag is read and cleared under one lock, so only the first call after it was set
            // is skipped.
            if (transientInfo.needsRefresh) {
                Log.i("EVWidget-EvernoteWidgetListProvider", "onAppWidgetOptionsChanged()+++++++ widget id = " + appWidgetId + " has set flag to ignrore this event");
                transientInfo.needsRefresh = false;
                return;
            }
        }
        // getInt yields 0 for a missing key, which maps to one cell and hides the list; maxHeight
        // is used only in the log lines.
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // For example, a minHeight of 120 gives 2 and shows the list, while 100 gives 1 and hides
        // it.
        final int cellSize = getCellSizeByMinHeight(minHeight);

        final Intent updateIntent = new Intent(Intent.ACTION_RUN).setClass(context, EvernoteWidgetListService.class);
        updateIntent.putExtra("WidgetProviderClass", EvernoteWidgetListProvider.class.getName());
        updateIntent.putExtra("WIDGET_ID", appWidgetId);

        if (cellSize <= 1) {
            Log.i("EVWidget-EvernoteWidgetListProvider", "onAppWidgetOptionsChanged()+++++++ HIDE LIST minHeight = " + minHeight + " maxHeight = " + maxHeight + " cell size = " + cellSize);
            updateIntent.putExtra("CAUSE_OF_UPDATE", "EXTRA_HIDE_LIST");
        } else {
            Log.i("EVWidget-EvernoteWidgetListProvider", "onAppWidgetOptionsChanged()+++++++ SHOW LIST minHeight = " + minHeight + " maxHeight = " + maxHeight + " cell size = " + cellSize);
            updateIntent.putExtra("CAUSE_OF_UPDATE", "EXTRA_SHOW_LIST");
        }
        context.startService(updateIntent);
    }

    // maps a widget's minimum height to a number of rows
    private static int getCellSizeByMinHeight(int h) {
        // Checked from the largest threshold down, so the first match wins: 200 fails 250, passes
        // 180 and returns 3. Anything below 110, negatives included, returns 1, so results range
        // from 1 to 4.
        if (h >= 250) {
            return 4;
        } else if (h >= 180) {
            return 3;
        } else if (h >= 110) {
            return 2;
        }
        return 1;
    }

    /**
     * Requests an update of all list widget instances.
     *
     * @param context
     */
    public static void requestUpdateAll(Context context) {
        // Sends no WIDGET_ID, only the cause ACTION_WIDGET_UPDATE_ALL and the provider class name.
        final Intent updateIntent = new Intent(Intent.ACTION_RUN)
                .setClass(context, EvernoteWidgetListService.class);
        updateIntent.putExtra("CAUSE_OF_UPDATE", "ACTION_WIDGET_UPDATE_ALL");
        updateIntent.putExtra("WidgetProviderClass", EvernoteWidgetListProvider.class.getName());
        context.startService(updateIntent);
    }

}

/*
 * install hooks the AppWidgetManager's service with a proxy that sends partial updates to reapply
 * and data-change notices to fill. place creates a widget and saves its settings, and row inserts
 * provider rows. fill builds a widget's RemoteViewsFactory on first use and swaps in a fresh
 * ListView adapter on each data change. Each test calls install first, since it clears the
 * factories and the process state, then places widgets and inserts rows. After that the app's own
 * updates reach the views through the proxy.
 */
package com.evernote.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.android.internal.appwidget.IAppWidgetService;
import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.uri.ProviderConstants;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does for tests the home screen's part that Robolectric's AppWidgetManager leaves out: it applies
 * partial updates to the widget's view, and fills a widget's list from its RemoteViewsFactory when
 * the app reports the list's data changed (onDataSetChanged, then a row view per getViewAt, as the
 * host's adapter does). Rows sit in the ListView, so a tap on them goes through the list's
 * pending-intent template.
 */
public final class WidgetHost {

  /**
   * One factory per widget id, created on first fill and reused afterwards, so onCreate runs once
   * and later fills only call onDataSetChanged; install clears the map.
   */
  private static final Map<Integer, RemoteViewsService.RemoteViewsFactory> factories = new HashMap<>();

  /**
   * Starts from a fresh process (the app's in-memory widget state and settings cache emptied) and
   * a home screen that applies partial updates and fills lists.
   */
  public static ShadowAppWidgetManager install(Context context) throws Exception {
    factories.clear();
    WidgetTestSupport.resetProcess();
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    ShadowAppWidgetManager shadow = shadowOf(manager);
    // A fresh view per full update, whose parent is a widget host view as setRemoteAdapter needs
    shadow.setAlwaysRecreateViewsDuringUpdate(true);
    // Every other call on the service does nothing.
    Object service = Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
        new Class<?>[]{IAppWidgetService.class}, (proxy, method, args) -> {
          // args[1] holds the widget ids; args[2] is either the RemoteViews to merge onto the
          // current view or the id of the list whose data changed.
          if (method.getName().equals("partiallyUpdateAppWidgetIds")) {
            for (int id : (int[]) args[1]) {
              ((RemoteViews) args[2]).reapply(context, shadow.getViewFor(id));
            }
          } else if (method.getName().equals("notifyAppWidgetViewDataChanged")) {
            for (int id : (int[]) args[1]) {
              fill(context, shadow, id, (Integer) args[2]);
            }
          }
          // Methods returning boolean answer false, all others null.
          return method.getReturnType() == boolean.class ? false : null;
        });
    // Replaces the manager's service field, so calls that AppWidgetManager forwards to it reach
    // the proxy.
    ReflectionHelpers.setField(manager, "mService", service);
    return shadow;
  }

  /**
   * Places a widget and stores the settings its setup screen would save (buttons 1 to 5 as given,
   * the others hidden).
   */
  public static int place(Class<? extends AppWidgetProvider> provider, int layout, int widgetType,
      int listType, String listKey, int style, int... buttons) {
    Context context = RuntimeEnvironment.getApplication();
    int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(provider, layout);
    WidgetSettings settings = new WidgetSettings();
    settings.widgetId = id;
    settings.widgetType = widgetType;
    settings.noteListType = listType;
    settings.noteListKey = listKey;
    settings.bottomStyle = style;
    // Pads to five slots with 0, e.g. buttons (2, 4) give button1 2, button2 4 and the rest 0;
    // values past the fifth are dropped.
    int[] slots = Arrays.copyOf(buttons, 5);
    settings.button1 = slots[0];
    settings.button2 = slots[1];
    settings.button3 = slots[2];
    settings.button4 = slots[3];
    settings.button5 = slots[4];
    WidgetSettingsStore.saveSettings(context, id, settings);
    return id;
  }

  /**
   * Inserts a row through the notes app's provider, e.g. row("notes", "guid", "n1", "title", "A").
   */
  public static void row(String path, Object... columnsAndValues) {
    ContentValues values = new ContentValues();
    // Pairs of column and value; an odd count throws ArrayIndexOutOfBoundsException on the last
    // name.
    for (int i = 0; i < columnsAndValues.length; i += 2) {
      Object value = columnsAndValues[i + 1];
      if (value instanceof Number) {
        // Every number is stored as a long, so "value", 7 stores 7L.
        values.put((String) columnsAndValues[i], ((Number) value).longValue());
      } else if (value instanceof byte[]) {
        values.put((String) columnsAndValues[i], (byte[]) value);
      } else {
        // Any other value must be a String or null, or the cast throws.
        values.put((String) columnsAndValues[i], (String) value);
      }
    }
    RuntimeEnvironment.getApplication().getContentResolver().insert(
        Uri.withAppendedPath(ProviderConstants.contentUri, path), values);
  }

  /** Fills the widget's list or grid listId from its RemoteViewsService's factory. */
  public static void fill(Context context, ShadowAppWidgetManager shadow, int id, int listId) throws Exception {
    // The list must already hold the adapter setRemoteAdapter gave it, whose service intent names
    // the RemoteViewsService to build.
    AbsListView list = shadow.getViewFor(id).findViewById(listId);
    RemoteViewsService.RemoteViewsFactory factory = factories.get(id);
    if (factory == null) {
      Intent intent = ReflectionHelpers.callInstanceMethod(list.getAdapter(), "getRemoteViewsServiceIntent");
      factory = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
          .asSubclass(RemoteViewsService.class), intent).create().get().onGetViewFactory(intent);
      factory.onCreate();
      factories.put(id, factory);
    }
    // Runs on every fill, including the first, before the new adapter reads the count.
    factory.onDataSetChanged();
    // Final copy for the anonymous adapter to capture.
    RemoteViewsService.RemoteViewsFactory rows = factory;
    list.setAdapter(new BaseAdapter() {
      public int getCount() { return rows.getCount(); }
      public Object getItem(int position) { return null; }
      public long getItemId(int position) { return rows.getItemId(position); }
      public View getView(int position, View convertView, ViewGroup parent) {
        RemoteViews row = rows.getViewAt(position);
        // Marks the row as a collection child so its clicks go through the list's pending-intent
        // template.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return row.apply(context, parent);
      }
    });
    // A fixed 480 by 2000 pixel size, so the ListView makes a child for every row that fits; rows
    // below 2000 pixels would not be children, and getChildAt in the tests would miss them.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 2000);
  }
}

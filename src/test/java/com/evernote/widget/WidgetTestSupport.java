/*
 * Test helpers that make Robolectric act like a device between two test steps: resetProcess clears
 * the static state an earlier test left, deliverToManifestReceivers hands one broadcast straight
 * to its manifest receivers, and runStartedServices drains the queue of started services. Call
 * resetProcess before a test's first step. Call runStartedServices after any step that may start
 * services, because nothing runs them otherwise. The only state the helpers share with tests is
 * startedElsewhere, which collects foreign intents during a run.
 */
package com.evernote.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts each test as a new process of the app would (resetProcess), and does for tests what
 * Android does for the app between two steps: runs every service the app has started, in order,
 * until none is pending, with the main looper's work after each. Services of other apps (the
 * notes app's) are not run: they are kept in startedElsewhere, which each run empties first.
 */
public final class WidgetTestSupport {

  /**
   * Static, so it outlives a test; it is emptied only when runStartedServices begins, so it holds
   * the foreign intents of the latest run only.
   */
  public static final List<Intent> startedElsewhere = new ArrayList<>();

  /**
   * Robolectric keeps the app's static state from one test to the next, while each test has a new
   * application and data folder: drop what the process held; the app builds it anew on first use.
   */
  public static void resetProcess() throws Exception {
    // Each pair is a class name and one of its static fields. set(null, null) writes null into
    // that static. A class or field that cannot be found throws, and the test fails before it
    // starts.
    for (String[] field : new String[][] {
        {"com.evernote.settings.WidgetSettingsStore", "cache"},
        {"com.evernote.releaseprops.ReleaseProperties", "instance"},
        {"com.evernote.common.util.NotificationStrategy", "instance"},
        {"com.evernote.widget.utils.ThumbnailCache", "instance"}}) {
      Field f = Class.forName(field[0]).getDeclaredField(field[1]);
      f.setAccessible(true);
      f.set(null, null);
    }
    EvernoteWidgetListService.clearAllWidgetUpdates();
    // widgetStates is private, so it is reached by reflection; the raw Map cast clears it whatever
    // its key and value types.
    Field states = EvernoteWidgetListService.class.getDeclaredField("widgetStates");
    states.setAccessible(true);
    ((java.util.Map) states.get(null)).clear();
    WidgetProviderService.pageOffsetsByWidgetId.clear();
  }

  /**
   * Delivers a broadcast to the receivers that the manifest declares for it, as Android does:
   * Robolectric's own delivery matches manifest filters by action only, missing their data schemes.
   */
  public static void deliverToManifestReceivers(Intent intent) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The package manager resolves against the whole intent filter, data scheme included, so only
    // receivers whose filter fully matches are called.
    for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
      // Each receiver is a new instance from its no-argument constructor, built for this one
      // broadcast.
      BroadcastReceiver receiver = (BroadcastReceiver)
          Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
      receiver.onReceive(app, intent);
    }
    // Runs whatever the receivers posted to the main looper before the caller checks results.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Pops started-service intents in start order and runs each one in its own process's services
   * only. Services that a service starts are appended to the same queue, so the loop runs them
   * too.
   */
  public static void runStartedServices() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Idling first lets work already posted to the main looper start its services before the queue
    // is read.
    shadowOf(Looper.getMainLooper()).idle();
    startedElsewhere.clear();
    Intent intent;
    int startId = 0;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      // startId counts every popped intent, foreign ones included, so the first service sees
      // startId 1. A 201st intent in one run is taken as services restarting one another forever.
      if (++startId > 200) {
        throw new IllegalStateException("services keep starting services");
      }
      // An intent with no component, or one naming another package, is kept rather than run.
      if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
        startedElsewhere.add(intent);
        continue;
      }
      Class<? extends Service> serviceClass =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      // A new service instance is built and created for every intent, so fields set while handling
      // one start are not seen by the next.
      Service service = Robolectric.buildService(serviceClass, intent).create().get();
      if (service instanceof IntentService) {
        // IntentService hands the intent to a worker thread; Android's order is kept by calling it here.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // An exception thrown by onHandleIntent reaches the caller wrapped in
        // InvocationTargetException.
        onHandleIntent.invoke(service, intent);
      } else {
        // Flags 0 marks a plain start, not a redelivery or retry.
        service.onStartCommand(intent, 0, startId);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}

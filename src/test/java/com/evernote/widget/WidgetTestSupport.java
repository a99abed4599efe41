package com.evernote.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does for tests what Android does for the app between two steps: runs every service the app has
 * started, in order, until none is pending, with the main looper's work after each. Services of
 * other apps (the notes app's) are not run: they are kept in startedElsewhere, which each run
 * empties first.
 */
public final class WidgetTestSupport {

  public static final List<Intent> startedElsewhere = new ArrayList<>();

  public static void runStartedServices() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(Looper.getMainLooper()).idle();
    startedElsewhere.clear();
    Intent intent;
    int startId = 0;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (++startId > 200) {
        throw new IllegalStateException("services keep starting services");
      }
      if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
        startedElsewhere.add(intent);
        continue;
      }
      Class<? extends Service> serviceClass =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      Service service = Robolectric.buildService(serviceClass, intent).create().get();
      if (service instanceof IntentService) {
        // IntentService hands the intent to a worker thread; Android's order is kept by calling it here.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
      } else {
        service.onStartCommand(intent, 0, startId);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}

package com.evernote.widget.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.*;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.stub.NotesAppStub;
import com.evernote.widget.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app's start under Robolectric, as a launcher and the notes app would run it: places one
 * widget of each provider, saves its setup screen with the defaults, runs the started services,
 * then prints each widget and draws it to target/widgets/. Asserts nothing; see README "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetStart.Launcher.class, qualifiers = "xhdpi")
public class WidgetStart {

  /**
   * The launcher's side: each widget lives in an AppWidgetHostView that gets every update, full or
   * partial; once shown, its collection views get rows from their RemoteViewsService's factory.
   */
  @Implements(AppWidgetManager.class)
  public static class Launcher extends ShadowAppWidgetManager {
    private static final Map<Integer, AppWidgetHostView> HOSTS = new HashMap<>();
    private static final Set<Integer> SHOWN = new HashSet<>();

    @Implementation
    @Override
    protected void updateAppWidget(int id, RemoteViews views) {
      Application app = RuntimeEnvironment.getApplication();
      AppWidgetHostView host = HOSTS.computeIfAbsent(id, k -> new AppWidgetHostView(app));
      host.setAppWidget(id, null);
      if (host.getChildCount() > 0 && host.getTag().equals(views.getLayoutId())) {
        views.reapply(app, host.getChildAt(0));
      } else {
        host.removeAllViews();
        host.addView(views.apply(app, host));
      }
      host.setTag(views.getLayoutId());
      rows(host, SHOWN.contains(id));
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
      if (HOSTS.containsKey(id)) { // ignored before a full update, as on Android
        updateAppWidget(id, views);
      }
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int id, int viewId) {
      View list = HOSTS.containsKey(id) ? HOSTS.get(id).findViewById(viewId) : null;
      if (list instanceof AbsListView && ((AbsListView) list).getAdapter() instanceof Rows rows) {
        rows.refresh();
      }
    }

    @Override
    public View getViewFor(int id) {
      return HOSTS.get(id);
    }

    /** The launcher shows the widget (once its setup is done). */
    static void show(int id) {
      SHOWN.add(id);
      rows(HOSTS.get(id), true);
    }

    private static void rows(View view, boolean show) {
      if (view instanceof AbsListView list) {
        if (list.getAdapter() instanceof RemoteViewsAdapter remote) {
          list.setAdapter(new Rows(remote.getRemoteViewsServiceIntent()));
        }
        if (show && list.getAdapter() instanceof Rows rows && rows.factory == null) {
          rows.refresh();
        }
      } else if (view instanceof ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
          rows(group.getChildAt(i), show);
        }
      }
    }
  }

  /** A collection view's rows, as the launcher's RemoteViewsAdapter has them from the service. */
  static final class Rows extends BaseAdapter {
    private final Intent intent;
    RemoteViewsService.RemoteViewsFactory factory;

    Rows(Intent intent) {
      this.intent = intent;
    }

    void refresh() {
      if (factory == null) {
        try {
          factory = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
              .asSubclass(RemoteViewsService.class), intent).create().get().onGetViewFactory(intent);
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
        factory.onCreate();
      }
      factory.onDataSetChanged();
      notifyDataSetChanged();
    }

    @Override public int getCount() { return factory == null ? 0 : factory.getCount(); }
    @Override public Object getItem(int i) { return null; }
    @Override public long getItemId(int i) { return factory.getItemId(i); }
    @Override public View getView(int i, View convert, ViewGroup parent) {
      RemoteViews row = factory.getViewAt(i);
      row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
      return row.apply(parent.getContext(), parent);
    }
  }

  private static final int[] ATTRS = {android.R.attr.minWidth, android.R.attr.minHeight,
      android.R.attr.initialLayout, android.R.attr.configure};

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication(); // WidgetApp, from the manifest
    System.out.println("app: " + app.getClass().getName());
    NotesAppStub.install(app);
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    File dir = new File("target/widgets");
    dir.mkdirs();
    for (Class<? extends AppWidgetProvider> provider : List.of(EvernoteWidgetProvider.class,
        EvernoteWidgetProvider1x1.class, EvernoteWidgetWSnippetProvider.class,
        EvernoteWidgetListProvider.class, EvernoteWidgetProviderGrid.class)) {
      // The provider's appwidget-provider XML, from its manifest meta-data
      XmlResourceParser xml = app.getPackageManager()
          .getReceiverInfo(new ComponentName(app, provider), 128 /* GET_META_DATA */)
          .loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
      while (xml.next() != XmlResourceParser.START_TAG) {
      }
      TypedArray a = app.getResources().obtainAttributes(Xml.asAttributeSet(xml), ATTRS);
      int id = shadowOf(manager).createWidget(provider, a.getResourceId(2, 0));
      Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
          .setClassName(app, a.getString(3)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
      Activity setup = Robolectric.buildActivity(
          Class.forName(a.getString(3)).asSubclass(Activity.class), configure).setup().get();
      settle(setup);
      setup.findViewById(R.id.done).performClick(); // saves on a thread, then finishes
      for (int i = 0; i < 20 && !setup.isFinishing(); i++) {
        settle(setup);
      }
      Launcher.show(id);
      WidgetTestSupport.runStartedServices();
      View view = shadowOf(manager).getViewFor(id);

      StringBuilder out = new StringBuilder("\n== " + provider.getSimpleName() + " (widget " + id
          + ", setup " + a.getString(3) + (shadowOf(setup).getResultCode() == Activity.RESULT_OK
          ? " saved" : " NOT saved") + ")\n   settings:");
      WidgetSettings s = WidgetSettingsStore.getWidgetSettings(app, id);
      for (Field f : WidgetSettings.class.getFields()) {
        out.append(' ').append(f.getName()).append('=').append(s == null ? "-" : f.get(s));
      }
      List<String> shown = new ArrayList<>();
      List<String> texts = new ArrayList<>();
      walk(view, shown, texts);
      System.out.println(out + "\n   layout: " + app.getResources().getResourceEntryName(
          (Integer) view.getTag()) + ", visible: " + shown + "\n   texts: " + texts);

      int w = a.getDimensionPixelSize(0, 0);
      int h = a.getDimensionPixelSize(1, 0);
      view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
      view.layout(0, 0, w, h);
      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      view.draw(new Canvas(bitmap));
      File png = new File(dir, provider.getSimpleName() + ".png");
      try (FileOutputStream file = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
      }
      System.out.println("   png: " + png);
      a.recycle();
    }
  }

  /** Lets the screen's background work and the main looper run a while. */
  private static void settle(Activity activity) throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** Collects the visible texts and the ids of the visible layouts, rows included. */
  private static void walk(View view, List<String> shown, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView text && text.getText().length() > 0) {
      texts.add(text.getText().toString());
    }
    if (view instanceof ViewGroup group) {
      if (view.getId() != View.NO_ID) {
        shown.add(view.getResources().getResourceEntryName(view.getId()));
      }
      if (group instanceof AbsListView list && list.getAdapter() != null) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
          walk(list.getAdapter().getView(i, null, group), shown, texts);
        }
      } else {
        for (int i = 0; i < group.getChildCount(); i++) {
          walk(group.getChildAt(i), shown, texts);
        }
      }
    }
  }
}

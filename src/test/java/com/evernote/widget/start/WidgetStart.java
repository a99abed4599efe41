/*
 * Places one widget of each of the five providers on a shadow launcher. For each widget it reads
 * the provider's appwidget-provider XML for the minimum size, initial layout and configure
 * activity, creates the widget, and runs its setup screen through Done. It then drains the started
 * services and fills any list or grid, and prints settings, visible layout ids and texts before
 * drawing a PNG. All five widgets share one application, launcher and notes-app stub, so later
 * widgets run with whatever settings and services the earlier ones left.
 */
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
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app's start under Robolectric, as a launcher and the notes app would run it: places one
 * widget of each provider, saves its setup screen with the defaults, runs the started services,
 * then prints each widget and draws it to target/widgets/. Asserts nothing; see README "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class WidgetStart {

  /**
   * Index order matters: TypedArray reads below use 0 for minWidth, 1 for minHeight, 2 for
   * initialLayout and 3 for configure.
   */
  private static final int[] ATTRS = {android.R.attr.minWidth, android.R.attr.minHeight,
      android.R.attr.initialLayout, android.R.attr.configure};

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication(); // WidgetApp, from the manifest
    System.out.println("app: " + app.getClass().getName());
    // The returned shadow acts as the launcher: it creates widget ids and keeps each widget's
    // current view.
    ShadowAppWidgetManager launcher = WidgetHost.install(app);
    NotesAppStub.install(app);
    // Relative to the working directory, which is normally the module root under Maven.
    File dir = new File("target/widgets");
    dir.mkdirs();
    for (Class<? extends AppWidgetProvider> provider : List.of(EvernoteWidgetProvider.class,
        EvernoteWidgetProvider1x1.class, EvernoteWidgetWSnippetProvider.class,
        EvernoteWidgetListProvider.class, EvernoteWidgetProviderGrid.class)) {
      // The provider's appwidget-provider XML, from its manifest meta-data
      XmlResourceParser xml = app.getPackageManager()
          .getReceiverInfo(new ComponentName(app, provider), 128 /* GET_META_DATA */)
          .loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
      // Skips the document start and any text up to the root tag, so the attribute set read next
      // belongs to appwidget-provider.
      while (xml.next() != XmlResourceParser.START_TAG) {
      }
      TypedArray a = app.getResources().obtainAttributes(Xml.asAttributeSet(xml), ATTRS);
      // The widget starts with the provider's initialLayout until the services replace its views.
      int id = launcher.createWidget(provider, a.getResourceId(2, 0));
      // The same configure intent a launcher sends: the activity by class name plus the new widget
      // id.
      Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
          .setClassName(app, a.getString(3)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
      Activity setup = Robolectric.buildActivity(
          Class.forName(a.getString(3)).asSubclass(Activity.class), configure).setup().get();
      // Lets the screen finish loading before Done is pressed.
      settle(setup);
      setup.findViewById(R.id.done).performClick(); // saves on a thread, then finishes
      // Up to 20 more settles, roughly 4 seconds in all, for the save thread to finish the screen;
      // after that the loop goes on either way.
      for (int i = 0; i < 20 && !setup.isFinishing(); i++) {
        settle(setup);
      }
      // The save starts the services that build the widget's real views; they only run here.
      WidgetTestSupport.runStartedServices();
      // The launcher shows the widget: its list or grid asks the service's factory for rows
      for (int list : new int[] {R.id.list_view, R.id.grid_view}) {
        // The list or grid is filled only when the current view holds it.
        if (launcher.getViewFor(id).findViewById(list) != null) {
          WidgetHost.fill(app, launcher, id, list);
        }
      }
      View view = launcher.getViewFor(id);

      StringBuilder out = new StringBuilder("\n== " + provider.getSimpleName() + " (widget " + id
          + ", setup " + a.getString(3) + (shadowOf(setup).getResultCode() == Activity.RESULT_OK
          ? " saved" : " NOT saved") + ")\n   settings:");
      // Null when nothing was saved for this id; each public field then prints as "-".
      WidgetSettings s = WidgetSettingsStore.getWidgetSettings(app, id);
      for (Field f : WidgetSettings.class.getFields()) {
        out.append(' ').append(f.getName()).append('=').append(s == null ? "-" : f.get(s));
      }
      List<String> shown = new ArrayList<>();
      List<String> texts = new ArrayList<>();
      walk(view, shown, texts);
      System.out.println(out + "\n   visible: " + shown + "\n   texts: " + texts);

      // The provider's minimum size in pixels; 0 when the attribute is missing.
      int w = a.getDimensionPixelSize(0, 0);
      int h = a.getDimensionPixelSize(1, 0);
      // The 4x2 widgets (minHeight 110dp) at two rows of four cells of a phone, about 320x200dp
      float dp = app.getResources().getDisplayMetrics().density;
      // At xhdpi the density is 2, so 110dp is 220 px. A widget whose minHeight is at least 220 px
      // is drawn at 640 by 400 px instead of its minimum.
      if (h >= 110 * dp) {
        w = Math.round(320 * dp);
        h = Math.round(200 * dp);
      }
      // The view has no window, so it is measured and laid out by hand at exactly w by h before it
      // is drawn.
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
    // Twenty rounds of idling and a 10 ms sleep, about 200 ms, give background threads time to
    // post results, which the next idle then runs.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** Collects the visible texts and the ids of the visible layouts, rows included. */
  private static void walk(View view, List<String> shown, List<String> texts) {
    // GONE and INVISIBLE views are skipped with all their children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView text && text.getText().length() > 0) {
      texts.add(text.getText().toString());
    }
    if (view instanceof ViewGroup group) {
      // Only view groups with an id are recorded; ids of plain views are not collected.
      if (view.getId() != View.NO_ID) {
        shown.add(view.getResources().getResourceEntryName(view.getId()));
      }
      // List and grid rows come from the adapter, not from the children, so every row is walked,
      // not only those the list has laid out. Each row is built new with a null convertView.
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

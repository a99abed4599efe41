/*
 * Robolectric tests of process start and of the receivers and widget providers. They cover copying
 * old SQLite widget rows into per-widget SharedPreferences files, the locale-change receiver,
 * redraws on package replacement, settings deletion for every provider type, and the launcher info
 * dialog. setUp resets the process before each test. Each test seeds state through
 * WidgetSettingsStore, the widget database or the shadow AppWidgetManager, triggers the app code,
 * then inspects the preference files, the shadow widget views or the recorded broadcasts.
 */
package com.evernote.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evernote.settings.WidgetDatabaseHelper;
import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.widget.dialog.WidgetAppInfoDialogActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The app's start and the receivers and providers that keep its settings and widgets in step. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  private Application app;

  @Before
  public void setUp() throws Exception {
    WidgetTestSupport.resetProcess();
    app = RuntimeEnvironment.getApplication();
  }

  /**
   * Gives button slots 1 to 5 the items 0 to 4. In these tests, topStyle 1 is the value under
   * which the black button bar is seen visible once the widget is redrawn.
   */
  private static WidgetSettings settings(int id, int topStyle) {
    WidgetSettings ws = new WidgetSettings();
    ws.widgetId = id;
    ws.topStyle = topStyle;
    ws.button1 = 0;
    ws.button2 = 1;
    ws.button3 = 2;
    ws.button4 = 3;
    ws.button5 = 4;
    return ws;
  }

  /**
   * Path of a widget's preferences XML, reached from the files directory through the sibling
   * shared_prefs directory. It lets the test check that the file itself is gone, not just its
   * values.
   */
  private File settingsFile(int id) {
    return new File(app.getFilesDir() + "/../shared_prefs/pref_widget_file_" + id + ".xml");
  }

  @Test
  public void startMigratesOldRowsOnceAndKeepsExistingFiles() throws Exception {
    // WidgetDatabaseHelper creates the old widget_settings table. Ids 7 and 8 get identical rows.
    SQLiteDatabase db = new WidgetDatabaseHelper(app).getWritableDatabase();
    for (int id : new int[] {7, 8}) {
      ContentValues row = new ContentValues();
      row.put("widget_id", id);
      row.put("widget_type", 3);
      row.put("top_style", 1);
      row.put("btn_1", 12);
      row.put("note_list_type", 4);
      row.put("note_list_key", "tag-guid");
      db.insert("widget_settings", null, row);
    }
    // Widget 8 already has a file with top style 0, so the copy must keep that file instead of
    // applying the row's top_style 1.
    WidgetSettingsStore.saveSettings(app, 8, settings(8, 0));
    int placed = shadowOf(AppWidgetManager.getInstance(app))
        .createWidget(EvernoteWidgetProvider.class, R.layout.app_widget);
    WidgetSettingsStore.saveSettings(app, placed, settings(placed, 1));
    SharedPreferences defaults = WidgetPreferences.getDefaultPreferences(app);
    // Without the conversion flag, the next start runs the copy from the database.
    defaults.edit().remove("PREF_DB_TO_PREF_CONVERSION").commit();

    // A new process: Android creates the manifest's application class and calls its onCreate.
    WidgetTestSupport.resetProcess();
    Instrumentation.newApplication(Class.forName(app.getApplicationInfo().className), app).onCreate();

    SharedPreferences migrated = app.getSharedPreferences("pref_widget_file_7", 0);
    assertEquals(3, migrated.getInt("PREF_WIDGET_TYPE", -1));
    assertEquals(1, migrated.getInt("PREF_TOP_STYLE", -1));
    assertEquals(12, migrated.getInt("PREF_BTN_1", -1));
    assertEquals("tag-guid", migrated.getString("PREF_NOTE_LIST_KEY", null));
    // Widget 8 keeps 0 from its existing file, not 1 from its row.
    assertEquals(0, app.getSharedPreferences("pref_widget_file_8", 0).getInt("PREF_TOP_STYLE", -1));
    assertTrue(defaults.getBoolean("PREF_DB_TO_PREF_CONVERSION", false));
    // A widget whose file was there before is drawn with its buttons in the same process.
    EvernoteWidgetProvider.updateAllWidgets(app);
    // The placed widget's file was saved before the start, and its button 1 item 0 draws the
    // new-note icon.
    View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(placed);
    assertEquals(R.drawable.widget_btn_ic_newnote,
        shadowOf(((ImageView) widget.findViewById(R.id.btn_1)).getDrawable()).getCreatedFromResId());
    assertEquals(View.VISIBLE, widget.findViewById(R.id.btn_bar_bg_black).getVisibility());

    // Once done, a later start leaves a deleted file deleted.
    WidgetSettingsStore.deleteSettings(app, 7);
    ((WidgetApp) app).onCreate();
    // The flag written by the first run stops this second onCreate from rebuilding file 7 from the
    // database row that is still there.
    assertFalse(settingsFile(7).exists());

    // onCreate must register a LocaleChangeReceiver at runtime for ACTION_LOCALE_CHANGED. The loop
    // ORs the check over every registered receiver.
    boolean localeReceiver = false;
    for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
      localeReceiver |= wrapper.getBroadcastReceiver() instanceof LocaleChangeReceiver
          && wrapper.getIntentFilter().hasAction(Intent.ACTION_LOCALE_CHANGED);
    }
    assertTrue(localeReceiver);
  }

  @Test
  public void localeChangeClearsLayoutMarksAndAsksForRedraw() throws Exception {
    // markWidgetUpdated and updatedWidgetIds are private statics reached by reflection, which is
    // why invoke takes a null target. Marking widget 5 gives the broadcast something to clear.
    Method mark = EvernoteWidgetListService.class.getDeclaredMethod("markWidgetUpdated", int.class);
    mark.setAccessible(true);
    mark.invoke(null, 5);
    Field marks = EvernoteWidgetListService.class.getDeclaredField("updatedWidgetIds");
    marks.setAccessible(true);

    app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
    // Idling runs the runtime-registered receiver on the main looper.
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(((Map) marks.get(null)).isEmpty());
    boolean saveNoteDone = false;
    // The redraw request is seen as a SAVE_NOTE_DONE broadcast among all intents the shadow
    // recorded.
    for (Intent sent : shadowOf(app).getBroadcastIntents()) {
      saveNoteDone |= "com.evernote.action.SAVE_NOTE_DONE".equals(sent.getAction());
    }
    assertTrue(saveNoteDone);
  }

  @Test
  public void packageChangeOfTheNotesAppRedrawsWidgetsAndOthersAreIgnored() throws Exception {
    WidgetSettingsStore.saveSettings(app, 1, settings(1, 0));
    int id = shadowOf(AppWidgetManager.getInstance(app))
        .createWidget(EvernoteWidgetProvider.class, R.layout.app_widget);
    WidgetSettingsStore.saveSettings(app, id, settings(id, 1));
    // This view was taken before any redraw read the saved top style 1, so its black bar starts
    // hidden.
    View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);

    // A replaced package that is not the notes app must not redraw, so the bar stays hidden.
    WidgetTestSupport.deliverToManifestReceivers(
        new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
    widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    assertEquals(View.GONE, widget.findViewById(R.id.btn_bar_bg_black).getVisibility());

    // Replacement of the notes app's package redraws the widget, which reads top style 1 and shows
    // the black bar.
    WidgetTestSupport.deliverToManifestReceivers(
        new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.evernote")));
    widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    assertEquals(View.VISIBLE, widget.findViewById(R.id.btn_bar_bg_black).getVisibility());
  }

  @Test
  public void removingAWidgetDeletesItsSettings() throws Exception {
    // One class per widget provider, so deletion is checked for each of them.
    Class<?>[] providers = {EvernoteWidgetProvider.class, EvernoteWidgetProvider1x1.class,
        EvernoteWidgetWSnippetProvider.class, EvernoteWidgetListProvider.class,
        EvernoteWidgetProviderGrid.class};
    for (int i = 0; i < providers.length; i++) {
      // Ids 40 to 44, one per provider, so no file is left over from another provider.
      int id = 40 + i;
      WidgetSettingsStore.saveSettings(app, id, settings(id, 0));
      Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
      ((AppWidgetProvider) providers[i].getDeclaredConstructor().newInstance()).onReceive(app, deleted);
      // Deletion may finish off the test thread, so this polls up to 100 times at 20 ms each,
      // about 2 seconds, before asserting.
      for (int wait = 0; wait < 100 && settingsFile(id).exists(); wait++) {
        Thread.sleep(20);
      }
      // The provider's simple name is the failure message, so a failure names the provider that
      // left its file behind.
      assertFalse(providers[i].getSimpleName(), settingsFile(id).exists());
      assertNull(WidgetSettingsStore.getWidgetSettings(app, id));
    }
  }

  @Test
  public void launcherEntryShowsInfoAndOkClosesIt() {
    // setup() drives the activity through create, start and resume, so its views exist before the
    // lookups.
    ActivityController<WidgetAppInfoDialogActivity> controller =
        Robolectric.buildActivity(WidgetAppInfoDialogActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    Activity activity = controller.get();
    assertEquals(app.getString(R.string.app_name),
        ((TextView) activity.findViewById(R.id.title)).getText().toString());
    assertEquals(app.getString(R.string.widget_app_info_dialog_message_ics),
        ((TextView) activity.findViewById(R.id.message)).getText().toString());
    Button ok = activity.findViewById(R.id.positiveButton);
    assertEquals(app.getString(R.string.ok), ok.getText().toString());
    ok.performClick();
    // Clicking OK must finish the dialog activity.
    assertTrue(activity.isFinishing());
  }
}

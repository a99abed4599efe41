/*
 * Opens the snippet and list setup screens for a widget already set to notebook nb-w, and checks
 * their list pickers. The type spinner and list spinner load from the provider, and a type with no
 * entries shows an empty message that Done refuses. A chosen tag is what the settings store holds
 * once the screen finishes. pick runs the whole flow for one screen class. idle flushes the main
 * looper after each step, because AsyncTasks run in place still deliver their results as posted
 * main-looper work.
 */
package com.evernote.widget;

import static com.evernote.widget.WidgetHost.place;
import static com.evernote.widget.WidgetHost.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evernote.settings.WidgetSettingsStore;
import com.evernote.stub.NotesAppStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The notebook, tag and saved-search pickers of the snippet and list setup screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupPickerTest {

  @Before
  public void setUp() throws Exception {
    WidgetHost.install(RuntimeEnvironment.getApplication());
    NotesAppStub.installEmpty(RuntimeEnvironment.getApplication());
    // Two notebooks and one tag, and no saved searches, so type 5 has nothing to list.
    row("notebooks", "guid", "nb-w", "name", "Work");
    row("notebooks", "guid", "nb-h", "name", "home");
    row("tags", "guid", "t1", "name", "urgent");
    // The screens load their lists in AsyncTasks: run them in place, their results on the main looper
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  @Test
  public void snippetSetupPicksNotebookTagOrSearch() throws Exception {
    pick(WidgetSnippet4x2Setup.class, EvernoteWidgetWSnippetProvider.class, R.layout.app_widget_two_row, 1);
  }

  @Test
  public void listSetupPicksNotebookTagOrSearch() throws Exception {
    pick(WidgetList4x2Setup.class, EvernoteWidgetListProvider.class, R.layout.app_widget_list_layout, 3);
  }

  private void pick(Class<? extends Activity> screen, Class provider, int layout, int widgetType) throws Exception {
    // Widget type as the screen saves it, list type 3 and notebook nb-w.
    int id = place(provider, layout, widgetType, 3, "nb-w", 0);
    // As the widget's settings button opens it
    Intent open = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widgetId/" + id)).setClass(
        RuntimeEnvironment.getApplication(), screen);
    // setup() runs create, start and resume; the loading these start is finished by the idle
    // after.
    Activity setup = Robolectric.buildActivity(screen, open).setup().get();
    idle();
    Spinner types = setup.findViewById(R.id.spinner_note_list_type);
    Spinner list = setup.findViewById(R.id.spinner_note_list);
    TextView empty = setup.findViewById(R.id.empty_note_list_key);
    // Position 3 in the type spinner is list type 3, as placed.
    assertEquals(3, types.getSelectedItemPosition());
    assertEquals(View.VISIBLE, list.getVisibility());
    // Both notebooks are listed, with the saved nb-w shown as selected.
    assertEquals(2, list.getCount());
    assertEquals("Work", ((TextView) list.getSelectedView()).getText().toString());

    // (position, false): Robolectric's setSelection(position) also calls the listener at once
    types.setSelection(5, false);
    idle();
    assertEquals(View.GONE, list.getVisibility());
    assertEquals(View.VISIBLE, empty.getVisibility());
    // The screen reports the empty saved-search list instead of showing an empty spinner.
    assertEquals("No saved searches found", empty.getText().toString());
    setup.findViewById(R.id.done).performClick();
    idle();
    // Done with no list entry opens a dialog and leaves the screen open.
    AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("No list chosen", shadowOf(refused).getTitle().toString());
    assertEquals(false, setup.isFinishing());

    // Type 4 lists tags; the only tag, urgent, is selected.
    types.setSelection(4, false);
    idle();
    assertEquals("urgent", ((TextView) list.getSelectedView()).getText().toString());
    setup.findViewById(R.id.done).performClick();
    // Saving runs off the main thread. Polls up to 100 times, 20 ms apart (about 2 s), until the
    // screen is finishing, idling in between so its posted work runs.
    for (int wait = 0; wait < 100 && !setup.isFinishing(); wait++) {
      Thread.sleep(20);
      idle();
    }
    // The stored settings carry the new type and key and keep the widget type place gave.
    assertEquals(4, WidgetSettingsStore.getWidgetSettings(setup, id).noteListType);
    assertEquals("t1", WidgetSettingsStore.getWidgetSettings(setup, id).noteListKey);
    assertEquals(widgetType, WidgetSettingsStore.getWidgetSettings(setup, id).widgetType);
  }

  /**
   * Three main-looper passes, so work posted while an earlier pass ran is also done before the
   * asserts.
   */
  private static void idle() {
    for (int i = 0; i < 3; i++) {
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}

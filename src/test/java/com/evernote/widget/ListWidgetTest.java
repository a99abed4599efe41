/*
 * Robolectric tests of the note list widget, fed by a stub content provider. Rows are inserted
 * with WidgetHost.row and widgets are placed with place. list() runs the started services before
 * reading the host's ListView, because those services draw the list. signIn stores the user id and
 * shard id that the view intent's data uses; without them the sign-in layout shows. Native
 * graphics mode lets the thumbnail's decoded pixels be read. The provider from installEmpty can be
 * made to fail queries, which drives the failure layout.
 */
package com.evernote.widget;

import static com.evernote.widget.WidgetHost.place;
import static com.evernote.widget.WidgetHost.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.settings.WidgetSettingsStore;
import com.evernote.stub.NotesAppProvider;
import com.evernote.stub.NotesAppStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The note list widget: EvernoteWidgetListService lays it out, EvernoteWidgetListFactory fills its
 * rows, EvernoteWidgetListClickActionService handles taps on them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListWidgetTest {

  private static final long NOW = System.currentTimeMillis();
  private static final long DAY = 24 * 3600 * 1000L;

  private Application app;
  private ShadowAppWidgetManager host;
  private NotesAppProvider provider;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    host = WidgetHost.install(app);
    provider = NotesAppStub.installEmpty(app);
    // Notebook nb1 exists in every test; nb2, used below, never does.
    row("notebooks", "guid", "nb1", "name", "Work");
  }

  private void signIn() {
    // The user id 7 and shard s1 appear in the view URI checked below.
    row("preference/userid", "var_type", "int", "value", 7);
    row("preference/shardid", "var_type", "string", "value", "s1");
  }

  private ListView list(int id) throws Exception {
    WidgetTestSupport.runStartedServices();
    return host.getViewFor(id).findViewById(R.id.list_view);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  @Test
  public void notesShowTitleRelativeDateSnippetAndThumbnail() throws Exception {
    signIn();
    row("notes", "guid", "n1", "title", "Budget", "notebook_guid", "nb1", "updated", NOW - DAY, "snippet", "<i>Q3</i>",
        "thumb_mime_type", "image/jpeg");
    // A 4x4 RGB565 blue thumbnail for n1, read back as the opaque pixel 0xff0000ff.
    row("notes/n1/thumbnail/data", "width", 4, "height", 4, "pixel_bytes", NotesAppProvider.rgb565(4, 4, 0x0000ff));
    // n2 is in nb2, not the widget's notebook nb1, so only one row shows.
    row("notes", "guid", "n2", "title", "Elsewhere", "notebook_guid", "nb2", "updated", NOW);
    ListView list = list(place(EvernoteWidgetListProvider.class, R.layout.app_widget_list_layout, 3, 3, "nb1", 0));

    assertEquals(1, list.getChildCount());
    View note = list.getChildAt(0);
    assertEquals("Budget", text(note, R.id.title));
    // The content is the relative date plus the snippet with its HTML tags removed.
    assertEquals("Yesterday Q3", text(note, R.id.content));
    assertEquals(View.GONE, note.findViewById(R.id.reminder).getVisibility());
    ImageView picture = note.findViewById(R.id.picture);
    assertEquals(View.VISIBLE, picture.getVisibility());
    assertEquals(0xff0000ff, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0));
  }

  @Test
  public void reminderTapsReachViewDatePickerMarkDoneAndQuickReminder() throws Exception {
    signIn();
    row("notes", "guid", "r1", "title", "Pay rent", "reminder_order", 2, "reminder_time", NOW);
    // r2 has a done time, so its title gets one strikethrough span and its checkbox sends
    // MARK_UNDONE.
    row("notes", "guid", "r2", "title", "Call home", "reminder_order", 1, "reminder_time", NOW, "reminder_done_time", NOW);
    int id = place(EvernoteWidgetListProvider.class, R.layout.app_widget_list_layout, 3, 2, null, 0, 12);
    ListView list = list(id);
    View open = list.getChildAt(0);
    View done = list.getChildAt(1);
    assertEquals("Pay rent", text(open, R.id.title));
    assertEquals("TODAY", text(open, R.id.date));
    Spanned doneTitle = (Spanned) ((TextView) done.findViewById(R.id.title)).getText();
    assertEquals(1, doneTitle.getSpans(0, doneTitle.length(), StrikethroughSpan.class).length);

    // The item click reaches the click-action service, which starts the view activity once started
    // services run.
    list.performItemClick(open, 0, 0);
    WidgetTestSupport.runStartedServices();
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The data path is the user id, the shard and the note guid twice.
    assertEquals("evernote:///view/7/s1/r1/r1", view.getDataString());

    open.findViewById(R.id.date).performClick();
    WidgetTestSupport.runStartedServices();
    Intent picker = shadowOf(app).getNextStartedActivity();
    assertEquals("com.evernote.ui.datetimepicker.action.HEADLESS_MODE", picker.getAction());
    assertEquals("r1", picker.getStringExtra("EXTRA_NOTE_GUID"));
    // EXTRA_DATE passes the reminder time NOW unchanged.
    assertEquals(NOW, picker.getLongExtra("EXTRA_DATE", 0));

    open.findViewById(R.id.checkbox).performClick();
    done.findViewById(R.id.checkbox).performClick();
    WidgetTestSupport.runStartedServices();
    // Both checkbox taps send intents to the notes app's package. They are recorded in
    // startedElsewhere in click order: done for r1, then undone for r2.
    assertEquals(2, WidgetTestSupport.startedElsewhere.size());
    Intent markDone = WidgetTestSupport.startedElsewhere.get(0);
    assertEquals("com.evernote.client.ReminderService.action.MARK_DONE", markDone.getAction());
    assertEquals("r1", markDone.getStringExtra("EXTRA_REMINDER_NOTE_GUID"));
    assertEquals(NotesAppStub.PACKAGE, markDone.getPackage());
    assertEquals("com.evernote.client.ReminderService.action.MARK_UNDONE", WidgetTestSupport.startedElsewhere.get(1).getAction());
    assertEquals("r2", WidgetTestSupport.startedElsewhere.get(1).getStringExtra("EXTRA_REMINDER_NOTE_GUID"));

    host.getViewFor(id).findViewById(R.id.btn_1).performClick();
    WidgetTestSupport.runStartedServices();
    assertEquals("com.evernote.widget.action.CREATE_NEW_QUICK_REMINDER", shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void signInNoNotesAndFailureLayoutsGiveWayToTheList() throws Exception {
    // No user id is stored yet, so the sign-in layout shows, and its button starts an activity in
    // the notes app's package.
    int id = place(EvernoteWidgetListProvider.class, R.layout.app_widget_list_layout, 3, 3, "nb1", 0);
    list(id);
    assertEquals(R.id.signin_widget_layout, shown(id));
    host.getViewFor(id).findViewById(R.id.sign_in_button).performClick();
    assertEquals(NotesAppStub.PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

    // A username row plus LOGIN_RESULT with status 1 moves the widget to the no-notes layout,
    // since nb1 is still empty.
    row("preference/username", "var_type", "string", "value", "someone");
    app.sendBroadcast(new Intent("com.evernote.action.LOGIN_RESULT").putExtra("status", 1));
    list(id);
    assertEquals(R.id.list_no_notes_layout, shown(id));
    row("notes", "guid", "n1", "title", "Budget", "notebook_guid", "nb1");
    // SAVE_NOTE_DONE makes the widget query again and show the new note.
    app.sendBroadcast(new Intent("com.evernote.action.SAVE_NOTE_DONE"));
    assertEquals(1, list(id).getChildCount());
    assertEquals(R.id.list_view, shown(id));

    // While queries fail, APP_STARTED leads to the failure layout. After queries are restored, try
    // again brings the list back.
    provider.failQueries(true);
    app.sendBroadcast(new Intent("com.evernote.action.APP_STARTED"));
    list(id);
    assertEquals(R.id.list_failure_layout, shown(id));
    provider.failQueries(false);
    host.getViewFor(id).findViewById(R.id.try_again_button).performClick();
    assertEquals(1, list(id).getChildCount());
    assertEquals(R.id.list_view, shown(id));
  }

  @Test
  public void listWhoseSettingsAreGoneStillRefreshes() throws Exception {
    signIn();
    row("notes", "guid", "n1", "title", "Budget", "notebook_guid", "nb1", "updated", NOW);
    int id = place(EvernoteWidgetListProvider.class, R.layout.app_widget_list_layout, 3, 3, "nb1", 0);
    assertEquals(1, list(id).getChildCount());

    // With its settings deleted, the widget must still show the new row n2 when filled.
    WidgetSettingsStore.deleteSettings(app, id);
    row("notes", "guid", "n2", "title", "Plan", "notebook_guid", "nb1", "updated", NOW);
    WidgetHost.fill(app, host, id, R.id.list_view);
    assertEquals(2, list(id).getChildCount());
  }

  // The one list or state layout the widget shows
  private int shown(int id) {
    // Fails if more than one of the four layouts is visible, and returns 0 if none is.
    View widget = host.getViewFor(id);
    int shown = 0;
    for (int layout : new int[]{R.id.list_view, R.id.signin_widget_layout, R.id.list_no_notes_layout,
        R.id.list_failure_layout}) {
      if (widget.findViewById(layout).getVisibility() == View.VISIBLE) {
        assertEquals(0, shown);
        shown = layout;
      }
    }
    return shown;
  }

  @Test
  public void resizingToOneRowHidesTheListAndBackShowsIt() throws Exception {
    signIn();
    row("notes", "guid", "n1", "title", "Budget", "notebook_guid", "nb1", "updated", NOW);
    int id = place(EvernoteWidgetListProvider.class, R.layout.app_widget_list_layout, 3, 3, "nb1", 0);
    assertEquals(1, list(id).getChildCount());

    // A min height of 100 hides the list and 110 shows it again with its row, so the cut-off lies
    // between them.
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, height(100));
    assertEquals(View.GONE, list(id).getVisibility());
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, height(110));
    assertEquals(View.VISIBLE, list(id).getVisibility());
    assertEquals(1, list(id).getChildCount());
  }

  /**
   * A bundle holding only the min height; updateAppWidgetOptions passes it on to the provider.
   */
  private static Bundle height(int minHeight) {
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
    return options;
  }
}

/*
 * Checks the 4x2 snippet widget against a small set of notes. It covers which three notes each
 * list type shows and in what order, paging with the arrows, the deleted-list and failed-query
 * layouts, and the layout each package or provider state leads to. setUp inserts rows through
 * WidgetHost.row; note adds a note and tags every nb1 note with t1; page and text read the drawn
 * views back. Widgets are placed with their settings first and drawn by
 * WidgetTestSupport.runStartedServices. provider.failQueries and provider.denyAccess switch the
 * stub's failures on and off around a draw.
 */
package com.evernote.widget;

import static com.evernote.widget.WidgetHost.place;
import static com.evernote.widget.WidgetHost.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
 * The 4x2 snippet widget, drawn by WidgetProviderService from the notes app's provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnippetWidgetTest {

  private Application app;
  private ShadowAppWidgetManager host;
  private NotesAppProvider provider;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    host = WidgetHost.install(app);
    provider = NotesAppStub.installEmpty(app);
    row("preference/userid", "var_type", "int", "value", 7);
    row("notebooks", "guid", "nb1", "name", "Trips");
    row("tags", "guid", "t1", "name", "urgent");
    row("savedsearches", "guid", "s1", "name", "Plans", "query", "plan");
    // d is the last updated but in none of the lists of nb1, t1 or "plan"
    note("a", "Plan A", "nb1", 4, 1, 3, "snippet", "<b>one</b>", "thumb_mime_type", "image/png");
    note("b", "Plan B", "nb1", 3, 3, 1);
    note("c", "Plan C", "nb1", 2, 2, 2);
    note("d", "Other", "nb2", 5, 0, 0);
    // Pixel data for a's thumbnail; a is the only note given a thumb_mime_type.
    row("notes/a/thumbnail/data", "width", 4, "height", 4, "pixel_bytes", NotesAppProvider.rgb565(4, 4, 0xff0000));
  }

  /**
   * Appends the optional column pairs after the fixed six, e.g. note("b", "Plan B", "nb1", 3, 3,
   * 1) inserts six pairs and no more. Every note in nb1 is also tagged t1, so the notebook and tag
   * lists hold the same notes.
   */
  private static void note(String guid, String title, String notebook, long updated, long viewed, long reminder,
      Object... more) {
    Object[] columns = {"guid", guid, "title", title, "notebook_guid", notebook, "updated", updated, "viewed", viewed,
        "reminder_order", reminder};
    Object[] all = java.util.Arrays.copyOf(columns, columns.length + more.length);
    System.arraycopy(more, 0, all, columns.length, more.length);
    row("notes", all);
    if (notebook.equals("nb1")) {
      row("tags/t1/notes", "note_guid", guid);
    }
  }

  private static String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  /**
   * Heading and the three slot titles, e.g. "Trips: Plan A, Plan B, Plan C".
   */
  private static String page(View widget) {
    return text(widget, R.id.name) + ": " + text(widget, R.id.snippet_0_title) + ", "
        + text(widget, R.id.snippet_1_title) + ", " + text(widget, R.id.snippet_2_title);
  }

  @Test
  public void eachListTypeShowsItsNotesInItsTheme() throws Exception {
    int[] ids = new int[6];
    // One widget per list type 0 to 5, each with the key its type needs (notebook nb1, tag t1,
    // search s1), and bottom style 1 only for the notebook widget.
    for (int type = 0; type < 6; type++) {
      ids[type] = place(EvernoteWidgetWSnippetProvider.class, R.layout.app_widget_two_row, 1, type,
          new String[]{null, null, null, "nb1", "t1", "s1"}[type], type == 3 ? 1 : 0);
    }
    WidgetTestSupport.runStartedServices();

    // Each page holds the first three notes. Viewed gives B 3, C 2, A 1. Updated gives d 5, a 4, b
    // 3. Reminder order gives A 3, C 2, B 1. The notebook, tag and search lists show A, B, C, the
    // same order as their updated times 4, 3, 2.
    String[] pages = {"Recently viewed: Plan B, Plan C, Plan A", "Recently updated: Other, Plan A, Plan B",
        "Reminders: Plan A, Plan C, Plan B", "Trips: Plan A, Plan B, Plan C", "urgent: Plan A, Plan B, Plan C",
        "Plans: Plan A, Plan B, Plan C"};
    for (int type = 0; type < 6; type++) {
      assertEquals(pages[type], page(host.getViewFor(ids[type])));
    }
    View notebook = host.getViewFor(ids[3]);
    // The snippet's markup is stripped down to its text.
    assertEquals("one", text(notebook, R.id.snippet_0_content));
    Bitmap thumbnail = ((BitmapDrawable) ((ImageView) notebook.findViewById(R.id.snippet_0_picture_half)).getDrawable()).getBitmap();
    assertEquals(0xffff0000, thumbnail.getPixel(0, 0));
    // Bottom style 1 gives the black background and the dark-theme title color; the tag widget,
    // with style 0, gets the white background.
    assertEquals(View.VISIBLE, notebook.findViewById(R.id.snippet_layout_bg_black).getVisibility());
    assertEquals(app.getColor(R.color.dark_theme_title), ((TextView) notebook.findViewById(R.id.snippet_0_title)).getCurrentTextColor());
    assertEquals(View.VISIBLE, host.getViewFor(ids[4]).findViewById(R.id.snippet_layout_bg_white).getVisibility());
    assertEquals(View.GONE, host.getViewFor(ids[4]).findViewById(R.id.snippet_layout_bg_black).getVisibility());
  }

  @Test
  public void arrowsPageForwardWhileNotesRemainAndBack() throws Exception {
    // Recently updated has four notes: three on the first page and C alone on the second.
    int id = place(EvernoteWidgetWSnippetProvider.class, R.layout.app_widget_two_row, 1, 1, null, 0);
    WidgetTestSupport.runStartedServices();
    View widget = host.getViewFor(id);
    // No left arrow on the first page.
    assertEquals(View.GONE, widget.findViewById(R.id.left_arrow).getVisibility());

    widget.findViewById(R.id.right_arrow).performClick();
    WidgetTestSupport.runStartedServices();
    widget = host.getViewFor(id);
    assertEquals("Plan C", text(widget, R.id.snippet_0_title));
    // An empty slot shows a single space, and with no fifth note the right arrow is gone.
    assertEquals(" ", text(widget, R.id.snippet_1_title));
    assertEquals(View.GONE, widget.findViewById(R.id.right_arrow).getVisibility());

    // Back to the first page, whose right arrow shows again since a note follows it.
    widget.findViewById(R.id.left_arrow).performClick();
    WidgetTestSupport.runStartedServices();
    assertEquals("Recently updated: Other, Plan A, Plan B", page(host.getViewFor(id)));
    assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.right_arrow).getVisibility());
  }

  @Test
  public void deletedNotebookAsksToReconfigureAndFailedQueryToTryAgain() throws Exception {
    // Notebook key "deleted" has no notebooks row.
    int gone = place(EvernoteWidgetWSnippetProvider.class, R.layout.app_widget_two_row, 1, 3, "deleted", 0);
    WidgetTestSupport.runStartedServices();
    View widget = host.getViewFor(gone);
    assertEquals(View.VISIBLE, widget.findViewById(R.id.list_deleted_layout).getVisibility());
    assertEquals(View.GONE, widget.findViewById(R.id.list_failure_layout).getVisibility());
    assertEquals("Notebook not found", text(widget, R.id.list_deleted_text));
    widget.findViewById(R.id.reconfigure_button).performClick();
    // The reconfigure button starts the snippet setup screen with the widget id as the last path
    // segment of its data.
    Intent setup = shadowOf(app).getNextStartedActivity();
    assertEquals(WidgetSnippet4x2Setup.class.getName(), setup.getComponent().getClassName());
    assertEquals(gone, Integer.parseInt(setup.getData().getLastPathSegment()));

    int failing = place(EvernoteWidgetWSnippetProvider.class, R.layout.app_widget_two_row, 1, 4, "t1", 0);
    // Queries fail only during this draw, so the widget shows its failure layout, and the
    // try-again draw afterwards succeeds.
    provider.failQueries(true);
    WidgetTestSupport.runStartedServices();
    provider.failQueries(false);
    widget = host.getViewFor(failing);
    assertEquals(View.VISIBLE, widget.findViewById(R.id.list_failure_layout).getVisibility());
    widget.findViewById(R.id.try_again_button).performClick();
    WidgetTestSupport.runStartedServices();
    widget = host.getViewFor(failing);
    assertEquals(View.GONE, widget.findViewById(R.id.list_failure_layout).getVisibility());
    assertEquals("urgent: Plan A, Plan B, Plan C", page(widget));
  }

  @Test
  public void packageAndProviderStatesShowTheirLayouts() throws Exception {
    int id = place(EvernoteWidgetWSnippetProvider.class, R.layout.app_widget_two_row, 1, 1, null, 0);
    // Each step changes the notes app's package or provider, sends the matching package broadcast,
    // and checks which single state layout shows.
    shadowOf(app.getPackageManager()).removePackage(NotesAppStub.PACKAGE);
    assertEquals(R.id.install_app_layout, stateAfter("android.intent.action.PACKAGE_REMOVED", id));

    // Version 14004 leads to the upgrade layout; 14005 with access denied leads to the reinstall
    // layout.
    NotesAppStub.installPackage(app, 14004);
    assertEquals(R.id.upgrade_app_layout, stateAfter("android.intent.action.PACKAGE_ADDED", id));

    NotesAppStub.installPackage(app, 14005);
    provider.denyAccess(true);
    assertEquals(R.id.reinstall_widget_layout, stateAfter("android.intent.action.PACKAGE_REPLACED", id));

    provider.denyAccess(false);
    // With access back and these three preference rows set, the widget shows the pin-lock layout.
    row("preference/privalege", "var_type", "int", "value", 3);
    row("preference/PIN_ENABLED", "var_type", "int", "value", 1);
    row("preference/WIDGET_DISPLAY_DISPITE_PIN", "var_type", "int", "value", 1);
    assertEquals(R.id.pinlock_layout, stateAfter("android.intent.action.PACKAGE_REPLACED", id));
  }

  // Sends the package broadcast and returns the one state layout the widget then shows
  private int stateAfter(String action, int id) throws Exception {
    // Explicit: Robolectric registers manifest receivers without their data schemes
    app.sendBroadcast(new Intent(action, Uri.parse("package:" + NotesAppStub.PACKAGE)).setClass(app, WidgetStateReceiver.class));
    WidgetTestSupport.runStartedServices();
    View widget = host.getViewFor(id);
    // Fails if more than one state layout is visible, and returns 0 if none is.
    int shown = 0;
    for (int layout : new int[]{R.id.snippet_layout, R.id.install_app_layout, R.id.upgrade_app_layout,
        R.id.reinstall_widget_layout, R.id.pinlock_layout}) {
      if (widget.findViewById(layout).getVisibility() == View.VISIBLE) {
        assertEquals(0, shown);
        shown = layout;
      }
    }
    return shown;
  }
}

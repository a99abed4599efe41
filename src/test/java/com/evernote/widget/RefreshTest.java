/*
 * Checks that broadcasts from the notes app redraw the widgets whose note lists they affect,
 * reading the result back from the views the test host holds. Each test places widgets with
 * WidgetHost.place and runs the services their first draw starts. It then changes provider rows,
 * sends a broadcast through send, and compares the visible rows, pictures or bars. setUp gives
 * every test a fresh host, an empty provider and the same starting rows. Titles are compared in
 * the order the lists show them, joined by rows.
 */
package com.evernote.widget;

import static com.evernote.widget.WidgetHost.place;
import static com.evernote.widget.WidgetHost.row;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.stub.NotesAppProvider;
import com.evernote.stub.NotesAppStub;
import com.evernote.uri.ProviderConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The notes app's broadcasts reach WidgetUpdateReceiver, which has the widgets of the list types
 * they concern redrawn from the provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefreshTest {

  private Application app;
  private ShadowAppWidgetManager host;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    host = WidgetHost.install(app);
    NotesAppStub.installEmpty(app);
    // A signed-in user row; the logout test deletes it so the widgets ask to sign in.
    row("preference/userid", "var_type", "int", "value", 7);
    row("notebooks", "guid", "nb1", "name", "Home");
    row("savedsearches", "guid", "s1", "name", "milk", "query", "milk");
    row("savedsearches", "guid", "s2", "name", "Meetings", "query", "meeting");
    // n1 is the only starting note with a notebook, a view time, a reminder order and a thumbnail.
    // n2 has only an update time, which keeps it out of the reminders list.
    row("notes", "guid", "n1", "title", "Old milk", "notebook_guid", "nb1", "updated", 1, "viewed", 1,
        "reminder_order", 1, "thumb_mime_type", "image/png");
    row("notes", "guid", "n2", "title", "Old meeting", "updated", 2);
    row("notes/n1/thumbnail/data", "width", 2, "height", 2, "pixel_bytes", NotesAppProvider.rgb565(2, 2, 0xff0000));
  }

  /**
   * A list widget (widget type 3) of list type `type` with key `key`, bottom style 0 and all
   * buttons hidden.
   */
  private int list(int type, String key) {
    return place(EvernoteWidgetListProvider.class, R.layout.app_widget_list_layout, 3, type, key, 0);
  }

  /**
   * Joins the title of every row the ListView holds as a child, each followed by ';'. An empty
   * list gives "" and two notes give e.g. "Old meeting;Old milk;". Only children count;
   * WidgetHost.fill lays the list out tall enough that every row in these tests becomes one.
   */
  private String rows(int id) {
    ListView list = host.getViewFor(id).findViewById(R.id.list_view);
    StringBuilder titles = new StringBuilder();
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append(';');
    }
    return titles.toString();
  }

  /**
   * Runs the services the broadcast started, so the redraw is done before the caller asserts.
   */
  private void send(Intent broadcast) throws Exception {
    app.sendBroadcast(broadcast);
    WidgetTestSupport.runStartedServices();
  }

  @Test
  public void noteBroadcastsRedrawTheWidgetsOfTheirListTypes() throws Exception {
    int updated = list(1, null);
    int notebook = list(3, "nb1");
    int reminders = list(2, null);
    int milk = list(5, "s1");
    int meetings = list(5, "s2");
    // A snippet widget of list type 0, the recently viewed list, whose first title shows the last
    // viewed note.
    int viewed = place(EvernoteWidgetWSnippetProvider.class, R.layout.app_widget_two_row, 1, 0, null, 0);
    // Draws every placed widget once from the starting rows.
    WidgetTestSupport.runStartedServices();
    // The higher "updated" comes first: n2 (2) before n1 (1).
    assertEquals("Old meeting;Old milk;", rows(updated));

    // n3 joins every list n1 is in: it is in notebook nb1 with updated 3, viewed 3 and reminder
    // order 2, all above n1's 1.
    row("notes", "guid", "n3", "title", "New milk", "notebook_guid", "nb1", "updated", 3, "viewed", 3, "reminder_order", 2);
    send(new Intent("com.evernote.action.SAVE_NOTE_DONE").putExtra("note_guid", "n3"));
    assertEquals("New milk;Old meeting;Old milk;", rows(updated));
    assertEquals("New milk;Old milk;", rows(notebook));
    assertEquals("New milk", ((TextView) host.getViewFor(viewed).findViewById(R.id.snippet_0_title)).getText().toString());
    // SAVE_NOTE_DONE left the reminders widget as it was; only REMINDER_UPDATED brings in n3, with
    // reminder order 2 before 1.
    assertEquals("Old milk;", rows(reminders));
    send(new Intent("com.evernote.action.REMINDER_UPDATED"));
    assertEquals("New milk;Old milk;", rows(reminders));

    // n4 is in nb1 and its title has "milk"; n5's title has "meeting"; neither has a reminder
    // order.
    row("notes", "guid", "n4", "title", "Sync milk", "notebook_guid", "nb1", "updated", 4);
    row("notes", "guid", "n5", "title", "Sync meeting", "updated", 5);
    // Only the saved-search widget whose query equals SEARCH_QUERY_STRING is redrawn: s1 ("milk")
    // shows n4, while s2 and the notebook list keep their old rows.
    send(new Intent("com.evernote.action.SEARCH_RESULT_RECEIVED").putExtra("SEARCH_QUERY_STRING", "milk"));
    assertEquals("Sync milk;New milk;Old milk;", rows(milk));
    assertEquals("Old meeting;", rows(meetings));
    assertEquals("New milk;Old milk;", rows(notebook));
    // CHUNK_DONE redraws the lists the search broadcast left alone.
    send(new Intent("com.evernote.action.CHUNK_DONE"));
    assertEquals("Sync milk;New milk;Old milk;", rows(notebook));
    assertEquals("Sync meeting;Old meeting;", rows(meetings));
  }

  @Test
  public void thumbnailDoneShowsTheNewThumbnail() throws Exception {
    int notebook = list(3, "nb1");
    WidgetTestSupport.runStartedServices();
    // Replaces n1's thumbnail data with a different color.
    row("notes/n1/thumbnail/data", "width", 2, "height", 2, "pixel_bytes", NotesAppProvider.rgb565(2, 2, 0x00ff00));
    // After a save broadcast without note_guid the row still shows the earlier pixel; only
    // THUMBNAIL_DONE naming n1 shows the new data.
    send(new Intent("com.evernote.action.SAVE_NOTE_DONE"));
    assertEquals(0xffff0000, pixel(notebook));
    send(new Intent("com.evernote.action.THUMBNAIL_DONE").putExtra("note_guid", "n1"));
    assertEquals(0xff00ff00, pixel(notebook));
  }

  /**
   * ARGB value of the top-left pixel of the first row's picture; this throws if that row has no
   * bitmap drawable.
   */
  private int pixel(int id) {
    ListView list = host.getViewFor(id).findViewById(R.id.list_view);
    ImageView picture = list.getChildAt(0).findViewById(R.id.picture);
    return ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0);
  }

  @Test
  public void announcementCountShowsOnTheBarsAndLogoutAsksToSignIn() throws Exception {
    int list = list(3, "nb1");
    // A snippet widget on the same notebook, so the same broadcasts are checked on both layouts.
    int snippet = place(EvernoteWidgetWSnippetProvider.class, R.layout.app_widget_two_row, 1, 3, "nb1", 0);
    WidgetTestSupport.runStartedServices();
    // ExtraNewSinceLastLaunch carries the count the bar shows, 3 here.
    send(new Intent("com.evernote.action.NEW_ANNOUNCEMENTS").putExtra("ExtraNewSinceLastLaunch", 3));
    for (int id : new int[]{list, snippet}) {
      View widget = host.getViewFor(id);
      assertEquals(View.VISIBLE, widget.findViewById(R.id.bugle).getVisibility());
      assertEquals("3", ((TextView) widget.findViewById(R.id.announcement_count)).getText().toString());
      assertEquals(View.VISIBLE, widget.findViewById(R.id.announcement_pad_on).getVisibility());
    }
    // A count of 0 hides the bugle and the pad again.
    send(new Intent("com.evernote.action.ANNOUNCEMENTS_NEW_COUNT_CHANGE").putExtra("ExtraNewSinceLastLaunch", 0));
    assertEquals(View.GONE, host.getViewFor(list).findViewById(R.id.bugle).getVisibility());
    assertEquals(View.GONE, host.getViewFor(snippet).findViewById(R.id.announcement_pad_on).getVisibility());

    // With the user id row deleted, LOGOUT_DONE makes the list widget show its sign-in layout.
    app.getContentResolver().delete(Uri.withAppendedPath(ProviderConstants.contentUri, "preference/userid"), null, null);
    send(new Intent("com.evernote.action.LOGOUT_DONE"));
    assertEquals(View.VISIBLE, host.getViewFor(list).findViewById(R.id.signin_widget_layout).getVisibility());
  }
}

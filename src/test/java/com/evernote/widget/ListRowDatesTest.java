/*
 * Checks the date texts in list widget rows against values computed here from the current time,
 * for the note list (type 1) and the reminder list (type 2). setUp installs a widget host and an
 * empty notes provider and stores a user id. Each test inserts note rows, places a list widget of
 * the wanted type, runs the started services and reads the ListView's children in order. The word
 * helper makes each expectation follow the same year rule as the widget, so the checks hold near a
 * year's end.
 */
package com.evernote.widget;

import static com.evernote.widget.WidgetHost.place;
import static com.evernote.widget.WidgetHost.row;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.stub.NotesAppStub;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The dates of the list widget's rows: relative words, the date column fallback, and the
 * reminder field of note rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRowDatesTest {

  /**
   * Fixed once when the class loads, so every row and every expected text share one instant.
   */
  private static final long NOW = System.currentTimeMillis();
  /**
   * 24 * 3600 * 1000 = 86,400,000 ms; the long factor makes the product a long.
   */
  private static final long DAY = 24 * 3600 * 1000L;

  private Application app;
  private ShadowAppWidgetManager host;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    host = WidgetHost.install(app);
    NotesAppStub.installEmpty(app);
    row("preference/userid", "var_type", "int", "value", 7);
  }

  private View[] rows(int listType) throws Exception {
    // Only the list type varies between tests; the other placement arguments stay fixed.
    int id = place(EvernoteWidgetListProvider.class, R.layout.app_widget_list_layout, 3, listType, null, 0);
    WidgetTestSupport.runStartedServices();
    ListView list = host.getViewFor(id).findViewById(R.id.list_view);
    View[] rows = new View[list.getChildCount()];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = list.getChildAt(i);
    }
    return rows;
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  // The word for a date of this year; another year's date shows in full
  private String word(long time, String word, java.text.DateFormat full) {
    Calendar date = Calendar.getInstance();
    date.setTimeInMillis(time);
    // For example, a date from last December, checked in January, expects the full date instead of
    // the word.
    return date.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? word : full.format(new Date(time));
  }

  @Test
  public void noteRowsShowTimeYesterdayWeekdayOrDateOfUpdatedElseCreated() throws Exception {
    java.text.DateFormat date = android.text.format.DateFormat.getDateFormat(app);
    // Rows t, y, w and o have update times now, one day back, three days back and forty days back.
    // Row f has only a created time, which the content falls back to.
    row("notes", "guid", "t", "title", "t", "updated", NOW, "reminder_order", 1, "reminder_time", NOW + DAY);
    row("notes", "guid", "y", "title", "y", "updated", NOW - DAY, "reminder_order", 1);
    row("notes", "guid", "w", "title", "w", "updated", NOW - 3 * DAY, "reminder_order", 1, "reminder_time", NOW,
        "reminder_done_time", NOW);
    row("notes", "guid", "o", "title", "o", "updated", NOW - 40 * DAY);
    row("notes", "guid", "f", "title", "f", "created", 1583409600000L);
    View[] rows = rows(1);

    // Each content is the date text plus a space, because no row has a snippet.
    assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(new Date(NOW)) + " ", text(rows[0], R.id.content));
    assertEquals(word(NOW - DAY, "Yesterday", date) + " ", text(rows[1], R.id.content));
    assertEquals(word(NOW - 3 * DAY, new SimpleDateFormat("EEEE").format(new Date(NOW - 3 * DAY)), date) + " ",
        text(rows[2], R.id.content));
    assertEquals(date.format(new Date(NOW - 40 * DAY)) + " ", text(rows[3], R.id.content));
    assertEquals(date.format(new Date(1583409600000L)) + " ", text(rows[4], R.id.content));

    // t's reminder due tomorrow reads TOMORROW. y has an order but no time, so its field is
    // visible but empty. w's reminder is done and o has none, so both hide the field.
    assertEquals(word(NOW + DAY, "TOMORROW", new SimpleDateFormat("MMM dd, yyyy")), text(rows[0], R.id.reminder));
    assertEquals(View.VISIBLE, rows[1].findViewById(R.id.reminder).getVisibility());
    assertEquals("", text(rows[1], R.id.reminder));
    assertEquals(View.GONE, rows[2].findViewById(R.id.reminder).getVisibility());
    assertEquals(View.GONE, rows[3].findViewById(R.id.reminder).getVisibility());
  }

  @Test
  public void reminderRowsShowTodayYesterdayTomorrowOrDate() throws Exception {
    SimpleDateFormat full = new SimpleDateFormat("MMM dd, yyyy");
    // Row r5's time of 0 gives a row whose date view is hidden.
    long[] times = {NOW, NOW - DAY, NOW + DAY, NOW + 5 * DAY, NOW - 400 * DAY, 0};
    for (int i = 0; i < times.length; i++) {
      // Rows come out in insertion order, which is also descending reminder_order from 10 to 5.
      row("notes", "guid", "r" + i, "title", "r" + i, "reminder_order", 10 - i, "reminder_time", times[i]);
    }
    View[] rows = rows(2);

    assertEquals("TODAY", text(rows[0], R.id.date));
    assertEquals(word(NOW - DAY, "YESTERDAY", full), text(rows[1], R.id.date));
    assertEquals(word(NOW + DAY, "TOMORROW", full), text(rows[2], R.id.date));
    // Five days ahead in the same year shows month and day without the year.
    assertEquals(word(NOW + 5 * DAY, new SimpleDateFormat("MMM dd").format(new Date(NOW + 5 * DAY)), full),
        text(rows[3], R.id.date));
    // 400 days back always falls in another year, so the full form is expected without the word
    // check.
    assertEquals(full.format(new Date(NOW - 400 * DAY)), text(rows[4], R.id.date));
    assertEquals(View.GONE, rows[5].findViewById(R.id.date).getVisibility());
    // Due by the end of today: the strong colour; later: the faded one
    assertEquals(app.getColor(R.color.en_blue), ((TextView) rows[1].findViewById(R.id.date)).getCurrentTextColor());
    // Tomorrow is due after the end of today, so it gets the faded colour.
    assertEquals(app.getColor(R.color.en_reminder_blue_faded), ((TextView) rows[2].findViewById(R.id.date)).getCurrentTextColor());
  }
}

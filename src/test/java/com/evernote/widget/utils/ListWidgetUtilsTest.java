/*
 * Tests ListWidgetUtils against the notes-app stub, filled anew in setUp. They check which note
 * rows each list cursor returns, in what order, and the column values of the first row. They also
 * check the reminder predicates, including the answer when the provider's queries fail. The
 * fixture holds own notes a and b in notebook nb1, own note c tagged t1, and linked note l.
 */
package com.evernote.widget.utils;

import static com.evernote.widget.WidgetHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.evernote.stub.NotesAppProvider;
import com.evernote.stub.NotesAppStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The list widget's cursors and reminder rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetUtilsTest {

  private Context context;
  private NotesAppProvider provider;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    // installEmpty gives a provider with no rows; each row call then inserts its column and value
    // pairs into the named table URI.
    provider = NotesAppStub.installEmpty(context);
    row("notebooks", "guid", "nb1", "name", "Home");
    row("tags", "guid", "t1", "name", "todo");
    row("savedsearches", "guid", "s1", "name", "Eggs", "query", "egg");
    // Note a is the only one with all three reminder times, and its done time is set.
    row("notes", "guid", "a", "title", "egg a", "notebook_guid", "nb1", "updated", 3, "created", 1, "viewed", 1,
        "reminder_order", 5, "reminder_time", 6, "reminder_done_time", 7);
    row("notes", "guid", "b", "title", "b", "notebook_guid", "nb1", "updated", 2, "viewed", 3);
    // Note c has a reminder order but viewed stays at its default of 0.
    row("notes", "guid", "c", "title", "egg c", "updated", 1, "reminder_order", 8);
    row("linkednotes", "guid", "l", "title", "l", "linked_notebook_guid", "lnb", "updated", 9, "viewed", 2);
    // Links note c to tag t1 through the tag's notes URI.
    row("tags/t1/notes", "note_guid", "c");
  }

  // The guids of the rows, and the whole first row
  private static String rows(Cursor cursor) {
    StringBuilder text = new StringBuilder();
    // Column 0 is read as the guid, which holds for every list asserted below.
    while (cursor.moveToNext()) {
      text.append(cursor.getString(0)).append(' ');
    }
    // moveToFirst goes back to the first row after the loop; on an empty cursor it is false, so
    // the whole result is "".
    if (cursor.moveToFirst()) {
      for (int column = 0; column < cursor.getColumnCount(); column++) {
        text.append('|').append(cursor.getString(column));
      }
    }
    cursor.close();
    return text.toString();
  }

  @Test
  public void eachListTypeGivesItsNotesInTheRowColumns() {
    // Linked note l and never-viewed note c are left out, so b (viewed 3) comes before a (viewed
    // 1).
    assertEquals("b a |b|b|0|0|0|2|0", rows(ListWidgetUtils.getRecentlyViewedNotes(context)));
    // First-row columns for a read guid, title, then 6, 7, 5, 3, 1 from its reminder time, done
    // time, reminder order, updated and created.
    assertEquals("a b c |a|egg a|6|7|5|3|1", rows(ListWidgetUtils.getRecentlyUpdatedNotes(context)));
    // The reminder cursor has four columns. Open reminders come first, so c comes before a, whose
    // done time is set.
    assertEquals("c a |c|egg c|0|0", rows(ListWidgetUtils.getReminderNotes(context)));
    // List type 3 reads a notebook, 4 a tag and 5 a saved search, whose query egg matches the
    // titles of a and c.
    assertEquals("a b |a|egg a|6|7|5|3|1", rows(ListWidgetUtils.getNotes(context, 3, "nb1")));
    assertEquals("c |c|egg c|0|0|8|1|0", rows(ListWidgetUtils.getNotes(context, 4, "t1")));
    assertEquals("a c |a|egg a|6|7|5|3|1", rows(ListWidgetUtils.getNotes(context, 5, "s1")));
    // An unknown list guid gives an empty cursor, not null: rows would throw on null.
    assertEquals("", rows(ListWidgetUtils.getNotes(context, 5, "gone")));
    assertEquals("", rows(ListWidgetUtils.getNotes(context, 3, "gone")));
  }

  @Test
  public void reminderIsSetWithOrWithoutDateUntilDone() {
    // From the cases shown, isReminderSet is true only when the first two arguments are nonzero
    // and the third is zero. isReminderSetWithoutDate is true only for a nonzero first argument
    // with the other two zero.
    assertTrue(ListWidgetUtils.isReminderSet(1, 2, 0));
    assertFalse(ListWidgetUtils.isReminderSet(1, 2, 3));
    assertFalse(ListWidgetUtils.isReminderSet(0, 2, 0));
    assertFalse(ListWidgetUtils.isReminderSet(1, 0, 0));
    assertTrue(ListWidgetUtils.isReminderSetWithoutDate(1, 0, 0));
    assertFalse(ListWidgetUtils.isReminderSetWithoutDate(1, 2, 0));
    assertFalse(ListWidgetUtils.isReminderSetWithoutDate(1, 0, 3));
    assertFalse(ListWidgetUtils.isReminderSetWithoutDate(0, 0, 0));

    assertTrue(ListWidgetUtils.isReminderSetForNote(context, "a"));
    assertFalse(ListWidgetUtils.isReminderSetForNote(context, "b"));
    // An unknown note gives false.
    assertFalse(ListWidgetUtils.isReminderSetForNote(context, "gone"));
    provider.failQueries(true);
    // With queries failing the answer is false rather than an exception.
    assertFalse(ListWidgetUtils.isReminderSetForNote(context, "c"));
  }
}

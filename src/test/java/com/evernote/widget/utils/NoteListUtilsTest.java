/*
 * Tests NoteListUtils, which builds the snippet widget's pages of notes from the notes-app stub.
 * The tests cover each list type's name and note order, how count and offset cut a page and set
 * hasMore, and null for a list that does not exist. They also check that every read throws once
 * the provider's queries fail.
 */
package com.evernote.widget.utils;

import static com.evernote.widget.WidgetHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.evernote.stub.NotesAppProvider;
import com.evernote.stub.NotesAppStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The snippet widget's pages of notes.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteListUtilsTest {

  private Context context;
  private NotesAppProvider provider;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    // Viewed times give the order b (3), l (2), a (1). Note c was never viewed, and only a and c
    // have reminders.
    provider = NotesAppStub.installEmpty(context);
    row("notebooks", "guid", "nb1", "name", "Home");
    row("tags", "guid", "t1", "name", "todo");
    row("savedsearches", "guid", "s1", "name", "Eggs", "query", "egg");
    row("notes", "guid", "a", "title", "egg a", "notebook_guid", "nb1", "updated", 3, "viewed", 1, "reminder_order", 1);
    row("notes", "guid", "b", "title", "b", "notebook_guid", "nb1", "updated", 2, "viewed", 3);
    row("notes", "guid", "c", "title", "egg c", "updated", 1, "reminder_order", 2);
    row("linkednotes", "guid", "l", "title", "l", "linked_notebook_guid", "lnb", "updated", 9, "viewed", 2);
    row("tags/t1/notes", "note_guid", "c");
  }

  /**
   * Renders the list name, each note's guid with @ and its linked notebook when it has one, and a
   * trailing + when more notes follow.
   */
  private static String page(NoteListInfo info) {
    StringBuilder text = new StringBuilder(info.getName()).append(':');
    for (NoteListInfo.NoteInfo note : info.getNotes()) {
      text.append(' ').append(note.guid).append(note.linkedNBGuid == null ? "" : "@" + note.linkedNBGuid);
    }
    return text.append(info.hasMore() ? " +" : "").toString();
  }

  @Test
  public void eachListTypeQueriesItsNotesInOrderUnderItsName() {
    // Unlike the list widget's cursor, this page includes linked note l.
    assertEquals("Recently viewed: b l@lnb a", page(NoteListUtils.getRecentlyViewedNotes(context, 5, 0)));
    assertEquals("Recently updated: a b c", page(NoteListUtils.getRecentlyUpdatedNotes(context, 5, 0)));
    // Both reminders are open, so c (order 2) comes before a (order 1).
    assertEquals("Reminders: c a", page(NoteListUtils.getRecentlyReminderNotes(context, 5, 0)));
    assertEquals("Home: a b", page(NoteListUtils.getRecentlyUpdatedNotes(context, 5, 0, 3, "nb1")));
    assertEquals("todo: c", page(NoteListUtils.getRecentlyUpdatedNotes(context, 5, 0, 4, "t1")));
    assertEquals("Eggs: a c", page(NoteListUtils.getRecentlyUpdatedNotes(context, 5, 0, 5, "s1")));
    // List type 9 is not a notebook, tag or search, so the page is the plain recently updated one
    // and the guid is ignored.
    assertEquals("Recently updated: a b c", page(NoteListUtils.getRecentlyUpdatedNotes(context, 5, 0, 9, "nb1")));
  }

  @Test
  public void pagesStartAtTheOffsetAndTellWhetherMoreFollow() {
    // Three notes by update: count 2 from offset 0 gives a and b, with c still to come, hence +.
    assertEquals("Recently updated: a b +", page(NoteListUtils.getRecentlyUpdatedNotes(context, 2, 0)));
    // From offset 1 the page ends at the last note, c, so there is no +.
    assertEquals("Recently updated: b c", page(NoteListUtils.getRecentlyUpdatedNotes(context, 2, 1)));
    assertEquals("Recently updated: c", page(NoteListUtils.getRecentlyUpdatedNotes(context, 2, 2)));
    // Count 1 from offset 1 gives l; a follows, so hasMore is set.
    assertEquals("Recently viewed: l@lnb +", page(NoteListUtils.getRecentlyViewedNotes(context, 1, 1)));
    // Offset 2 passes both reminders: an empty page that keeps its name.
    assertEquals("Reminders:", page(NoteListUtils.getRecentlyReminderNotes(context, 2, 2)));
  }

  @Test
  public void missingListGivesNullAndFailedQueryThrows() {
    // An unknown notebook, tag or saved search, or a null guid, gives null instead of a page.
    assertNull(NoteListUtils.getRecentlyUpdatedNotes(context, 3, 0, 3, "gone"));
    assertNull(NoteListUtils.getRecentlyUpdatedNotes(context, 3, 0, 4, "gone"));
    assertNull(NoteListUtils.getRecentlyUpdatedNotes(context, 3, 0, 5, "gone"));
    assertNull(NoteListUtils.getRecentlyUpdatedNotes(context, 3, 0, 3, null));
    // A notebook that exists but has an offset past its notes gives an empty page, not null.
    assertEquals("Home:", page(NoteListUtils.getRecentlyUpdatedNotes(context, 3, 5, 3, "nb1")));

    provider.failQueries(true);
    Runnable[] reads = {() -> NoteListUtils.getRecentlyViewedNotes(context, 3, 0),
        () -> NoteListUtils.getRecentlyUpdatedNotes(context, 3, 0),
        () -> NoteListUtils.getRecentlyReminderNotes(context, 3, 0),
        () -> NoteListUtils.getRecentlyUpdatedNotes(context, 3, 0, 3, "nb1"),
        () -> NoteListUtils.getRecentlyUpdatedNotes(context, 3, 0, 4, "t1"),
        () -> NoteListUtils.getRecentlyUpdatedNotes(context, 3, 0, 5, "s1")};
    // fail() throws AssertionError, which the RuntimeException catch does not take, so a read that
    // returns normally fails the test.
    for (Runnable read : reads) {
      try {
        read.run();
        fail();
      } catch (RuntimeException expected) {
      }
    }
  }
}

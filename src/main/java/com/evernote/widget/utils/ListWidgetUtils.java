/*
 * Returns raw cursors for the list widget, where NoteListUtils returns pages. getNotes picks the
 * provider URI and selection by list type, with types 3 and 5 resolving a saved search's query
 * through NoteListUtils.queryByGuid first. The reminder checks read the column positions described
 * on NOTE_COLUMNS. isReminderSetForNote asks the provider about one note. isReminderSet and
 * isReminderSetWithoutDate classify values the caller already read from a row. Every cursor
 * returned here belongs to the caller, who must close it.
 */
package com.evernote.widget.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;

import com.evernote.uri.NoteUris;
import com.evernote.uri.RecentlyViewedPersonalUris;
import com.evernote.uri.ReminderUris;
import com.evernote.uri.SavedSearchUris;

/**
 * Cursors of the list widget, read from the notes app's provider. They hold the account's own
 * notes only, since the rows load snippets and thumbnails as such. A failed query gives null or
 * throws; the caller shows the list failure for both.
 */
public class ListWidgetUtils {

    private static final String TAG = "EVWidget-" + ListWidgetUtils.class.getSimpleName();

    /**
     * Note rows: 0 guid, 1 title, 2 reminder time, 3 reminder done time, 4 reminder order (the
     * callers' due value, non-zero while the note has a reminder), 5 updated, 6 created.
     */
    private static final String[] NOTE_COLUMNS = {"guid", "title", "reminder_time", "reminder_done_time",
            "reminder_order", "updated", "created"};

    /**
     * Reminder rows: 0 guid, 1 title, 2 reminder time, 3 done time.
     */
    private static final String[] REMINDER_COLUMNS = {"guid", "title", "reminder_time", "reminder_done_time"};

    /**
     * Last viewed first.
     */
    public static Cursor getRecentlyViewedNotes(Context context) {
        return context.getContentResolver().query(RecentlyViewedPersonalUris.recentlyViewedPersonalNotesUri,
                NOTE_COLUMNS, null, null, null);
    }

    public static Cursor getRecentlyUpdatedNotes(Context context) {
        // listType 1 falls to the default branch, which lists all notes; the null key is never
        // read.
        return getNotes(context, 1, null);
    }

    /**
     * Done and open reminders, in the provider's reminder order.
     */
    public static Cursor getReminderNotes(Context context) {
        return context.getContentResolver().query(ReminderUris.reminderNotesUri, REMINDER_COLUMNS, null, null, null);
    }

    /**
     * Types 3, 4 and 5 give the notes of the notebook, tag or saved search whose guid is key (no
     * rows when it is gone); any other type gives all notes. Last updated first.
     */
    public static Cursor getNotes(Context context, int listType, String key) {
        switch (listType) {
            case 3:
                // The key is bound as the only selection argument against notebook_guid.
                return context.getContentResolver().query(NoteUris.notesUri, NOTE_COLUMNS,
                        "notebook_guid=?", new String[]{key}, "updated DESC");
            case 4:
                return context.getContentResolver().query(NoteListUtils.buildTagNotesUri(key), NOTE_COLUMNS,
                        null, null, "updated DESC");
            case 5:
                // Only the saved search's query text is fetched. A null key or a missing row
                // yields an empty MatrixCursor with the note columns, so the caller sees zero rows
                // rather than null. A null cursor from that lookup makes queryByGuid throw
                // IllegalStateException.
                String[] search = NoteListUtils.queryByGuid(context, SavedSearchUris.savedSearchesUri, new String[]{"query"}, key);
                if (search == null) {
                    return new MatrixCursor(NOTE_COLUMNS);
                }
                // A null query text becomes an empty query parameter in buildSearchUri.
                return context.getContentResolver().query(NoteListUtils.buildSearchUri(search[0]), NOTE_COLUMNS,
                        null, null, "updated DESC");
            default:
                return context.getContentResolver().query(NoteUris.notesUri, NOTE_COLUMNS, null, null, "updated DESC");
        }
    }

    /**
     * True when the note is on the reminder list, done or not. False when it is not found or the
     * query fails.
     */
    public static boolean isReminderSetForNote(Context context, String guid) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(NoteUris.buildNoteUri(guid), new String[]{"reminder_order"}, null, null, null);
            // A null cursor, no row, or a reminder_order of 0 all give false.
            return cursor != null && cursor.moveToFirst() && cursor.getLong(0) != 0;
        } catch (Exception e) {
            // Any exception is logged with the guid and reported as false.
            Log.e(TAG, "isReminderSetForNote guid=" + guid, e);
            return false;
        } finally {
            // Runs after either return, so the cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * An open reminder with a date: due set, a reminder time, not done.
     */
    public static boolean isReminderSet(long due, long reminderTime, long doneTime) {
        // Example: due 3, reminderTime 1000, doneTime 0 gives true. doneTime 1200 gives false.
        // reminderTime 0 gives false here but true in isReminderSetWithoutDate.
        return due != 0 && reminderTime != 0 && doneTime == 0;
    }

    /**
     * An open reminder without a date: due set, no reminder time, not done.
     */
    public static boolean isReminderSetWithoutDate(long due, long reminderTime, long doneTime) {
        return due != 0 && reminderTime == 0 && doneTime == 0;
    }
}

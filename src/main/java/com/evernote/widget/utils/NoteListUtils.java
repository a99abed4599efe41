/*
 * Builds one page of a note list for the snippet widget. Each public method picks a provider URI,
 * a selection and a page name, then calls queryPage. queryPage adds limit and offset query
 * parameters and turns the rows into a NoteListInfo. For notebooks, tags and saved searches,
 * queryByGuid first reads the item's name (and, for a saved search, its query text), and a missing
 * item gives null. The list-type pages take their names from the note_list_types array by index.
 * ListWidgetUtils reuses queryByGuid, buildTagNotesUri and buildSearchUri.
 */
package com.evernote.widget.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evernote.uri.NoteUris;
import com.evernote.uri.NotebookUris;
import com.evernote.uri.RecentlyViewedUris;
import com.evernote.uri.ReminderUris;
import com.evernote.uri.SavedSearchUris;
import com.evernote.uri.SearchUris;
import com.evernote.uri.TagUris;
import com.evernote.widget.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one page of a note list for the snippet widget from the notes app's provider. A query
 * that fails throws, and a notebook, tag or saved search that no longer exists gives null.
 */
public class NoteListUtils {

    // Columns 0 guid, 1 linked notebook guid (null for the account's own notes), 2 title.
    private static final String[] NOTE_COLUMNS = {"guid", "linked_notebook_guid", "title"};
    /**
     * Same positions as NOTE_COLUMNS, but that provider names the note column note_guid. queryPage
     * reads columns by index, so every array passed in must keep the order guid, linked notebook
     * guid, title.
     */
    private static final String[] RECENTLY_VIEWED_COLUMNS = {"note_guid", "linked_notebook_guid", "title"};

    /**
     * Recently viewed notes of the account and of its linked notebooks, last viewed first.
     */
    public static NoteListInfo getRecentlyViewedNotes(Context context, int count, int offset) {
        // The page is named by entry 0 of the list type names; with no sort order, rows come in
        // the provider's order.
        return queryPage(context, getListTypeName(context, 0), RecentlyViewedUris.recentlyViewedNotesUri,
                RECENTLY_VIEWED_COLUMNS, null, null, null, count, offset);
    }

    public static NoteListInfo getRecentlyUpdatedNotes(Context context, int count, int offset) {
        // listType 1 falls to the default branch, listing all notes under entry 1's name; the null
        // guid is never read.
        return getRecentlyUpdatedNotes(context, count, offset, 1, null);
    }

    /**
     * Types 3, 4 and 5 list the notes of the notebook, tag or saved search with the given guid,
     * named after it, and give null when it is not found. Any other type lists all notes.
     * Notes come last updated first.
     */
    public static NoteListInfo getRecentlyUpdatedNotes(Context context, int count, int offset, int listType, String guid) {
        String[] row;
        switch (listType) {
            case 3:
                // Only the notebook's name is read; row[0] names the page, and the same guid is
                // then bound as the notebook_guid selection.
                row = queryByGuid(context, NotebookUris.notebooksUri, new String[]{"name"}, guid);
                if (row == null) {
                    return null;
                }
                return queryPage(context, row[0], NoteUris.notesUri, NOTE_COLUMNS,
                        "notebook_guid=?", new String[]{guid}, "updated DESC", count, offset);
            case 4:
                row = queryByGuid(context, TagUris.tagsUri, new String[]{"name"}, guid);
                if (row == null) {
                    return null;
                }
                return queryPage(context, row[0], buildTagNotesUri(guid), NOTE_COLUMNS,
                        null, null, "updated DESC", count, offset);
            case 5:
                // Two columns are read: row[0] is the search's name used for the page, and row[1]
                // is its query text passed to buildSearchUri.
                row = queryByGuid(context, SavedSearchUris.savedSearchesUri, new String[]{"name", "query"}, guid);
                if (row == null) {
                    return null;
                }
                return queryPage(context, row[0], buildSearchUri(row[1]), NOTE_COLUMNS,
                        null, null, "updated DESC", count, offset);
            default:
                return queryPage(context, getListTypeName(context, 1), NoteUris.notesUri, NOTE_COLUMNS,
                        null, null, "updated DESC", count, offset);
        }
    }

    /**
     * Notes with a reminder, in the provider's reminder order.
     */
    public static NoteListInfo getRecentlyReminderNotes(Context context, int count, int offset) {
        // The page is named by entry 2 of the list type names.
        return queryPage(context, getListTypeName(context, 2), ReminderUris.reminderNotesUri,
                NOTE_COLUMNS, null, null, null, count, offset);
    }

    /**
     * Returns the columns of the row with this guid, or null when there is none (or no guid).
     */
    static String[] queryByGuid(Context context, Uri uri, String[] columns, String guid) {
        // A null guid gives null without querying, the same result as a missing row.
        if (guid == null) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(uri, columns, "guid=?", new String[]{guid}, null);
        // A null cursor means the query failed and throws. An empty cursor means no such row and
        // gives null.
        if (cursor == null) {
            throw new IllegalStateException("Query failed: " + uri);
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Only the first matching row is read, with values in the order of the columns array.
            String[] row = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = cursor.getString(i);
            }
            return row;
        } finally {
            cursor.close();
        }
    }

    static Uri buildTagNotesUri(String tagGuid) {
        // appendEncodedPath adds the guid without encoding, giving tagsUri/<guid>/notes.
        return TagUris.tagsUri.buildUpon().appendEncodedPath(tagGuid).appendPath("notes").build();
    }

    static Uri buildSearchUri(String query) {
        // appendQueryParameter encodes the text, and a null query is sent as an empty one.
        return SearchUris.searchUri.buildUpon().appendQueryParameter("query", query == null ? "" : query).build();
    }

    /**
     * Asks for one row more than the page holds: a row past the page means hasMore. For example
     * count 3 at offset 3 asks for rows 3 to 6 and shows 3 to 5.
     */
    private static NoteListInfo queryPage(Context context, String name, Uri uri, String[] columns,
                                          String selection, String[] selectionArgs, String sortOrder, int count, int offset) {
        // With count 0 the limit is 1, and any returned row sets hasMore while the list stays
        // empty.
        Uri pageUri = uri.buildUpon()
                .appendQueryParameter("limit", String.valueOf(count + 1))
                .appendQueryParameter("offset", String.valueOf(offset))
                .build();
        Cursor cursor = context.getContentResolver().query(pageUri, columns, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            throw new IllegalStateException("Query failed: " + pageUri);
        }
        try {
            List<NoteListInfo.NoteInfo> notes = new ArrayList<NoteListInfo.NoteInfo>();
            boolean hasMore = false;
            while (cursor.moveToNext()) {
                // The size check comes before a row is read, so the extra row only marks hasMore
                // and is never added.
                if (notes.size() == count) {
                    hasMore = true;
                    break;
                }
                NoteListInfo.NoteInfo note = new NoteListInfo.NoteInfo();
                note.guid = cursor.getString(0);
                note.linkedNBGuid = cursor.getString(1);
                note.title = cursor.getString(2);
                notes.add(note);
            }
            return new NoteListInfo(name, notes, hasMore);
        } finally {
            cursor.close();
        }
    }

    // The setup screens' list type names, in list type order.
    private static String getListTypeName(Context context, int listType) {
        // Indexes 0, 1 and 2 are used here; an index past the array's end throws
        // ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.note_list_types)[listType];
    }
}

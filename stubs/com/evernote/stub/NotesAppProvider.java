/*
 * Answers every query from in-memory SQLite tables. The limit and offset URI parameters become an
 * SQL limit of offset,count: offset alone is ignored, and limit alone starts at 0.
 */
package com.evernote.stub;

// Stands in for the notes app's content provider (authority com.evernote.evernoteprovider), which
// cannot be had here. It answers the URIs and columns the widgets read, from its own in-memory
// SQLite tables, and takes rows through insert, update and delete on its table URIs. Test scope
// only.

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * URIs (content://com.evernote.evernoteprovider/...), their tables and default columns:
 * <pre>
 * preference/NAME                     preferences: var_type, value (insert on preference: name, var_type, value)
 * announcementscount                  total_count, new_count over announcements (insert on announcements)
 * notes, notes/GUID                   notes of the account (linked_notebook_guid null)
 * linkednotes, linkednotes/GUID       notes of linked notebooks (linked_notebook_guid set)
 * (linked)notes/GUID/snippet          snippet, thumb_mime_type, column_resource_count
 * (linked)notes/GUID/thumbnail/data   width, height, pixel_bytes (RGB_565) from thumbnails
 * recentlyviewednotes                 notes with viewed > 0, as note_guid plus the notes columns, last viewed first
 * recentlyviewedpersonalnotes         the same, the account's own notes only
 * remindernotes                       own notes with reminder_order != 0, open first, then reminder_order descending
 * notebooks, tags, savedsearches      guid, name (saved searches also query)
 * tags/GUID/notes                     own notes joined to the tag through note_tags (insert: note_guid)
 * search?query=WORDS                  own notes whose title or snippet holds every word
 * </pre>
 * Every list takes the caller's selection, selectionArgs and sort order, and the query parameters
 * limit and offset.
 */
public class NotesAppProvider extends ContentProvider {

  public static final String AUTHORITY = "com.evernote.evernoteprovider";

  private static final String[] PREFERENCE_COLUMNS = {"var_type", "value"};
  private static final String[] SNIPPET_COLUMNS = {"snippet", "thumb_mime_type", "column_resource_count"};
  private static final String[] THUMBNAIL_COLUMNS = {"width", "height", "pixel_bytes"};
  // Note columns that hold times; the sample file gives them in minutes from loading
  private static final List<String> TIME_COLUMNS = Arrays.asList(
      "created", "updated", "viewed", "reminder_order", "reminder_time", "reminder_done_time");

  private static final String OWN = "notes.linked_notebook_guid IS NULL";
  private static final String LINKED = "notes.linked_notebook_guid IS NOT NULL";

  private static final int PREFERENCES = 1;
  private static final int PREFERENCE = 2;
  private static final int ANNOUNCEMENTS = 3;
  private static final int ANNOUNCEMENTS_COUNT = 4;
  private static final int NOTES = 5;
  private static final int NOTE = 6;
  private static final int NOTE_SNIPPET = 7;
  private static final int NOTE_THUMBNAIL = 8;
  private static final int LINKED_NOTES = 9;
  private static final int LINKED_NOTE = 10;
  private static final int LINKED_NOTE_SNIPPET = 11;
  private static final int LINKED_NOTE_THUMBNAIL = 12;
  private static final int RECENTLY_VIEWED = 13;
  private static final int RECENTLY_VIEWED_PERSONAL = 14;
  private static final int REMINDER_NOTES = 15;
  private static final int NOTEBOOKS = 16;
  private static final int TAGS = 17;
  private static final int TAG_NOTES = 18;
  private static final int SAVED_SEARCHES = 19;
  private static final int SEARCH = 20;

  private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    MATCHER.addURI(AUTHORITY, "preference", PREFERENCES);
    MATCHER.addURI(AUTHORITY, "preference/*", PREFERENCE);
    MATCHER.addURI(AUTHORITY, "announcements", ANNOUNCEMENTS);
    MATCHER.addURI(AUTHORITY, "announcementscount", ANNOUNCEMENTS_COUNT);
    MATCHER.addURI(AUTHORITY, "notes", NOTES);
    MATCHER.addURI(AUTHORITY, "notes/*", NOTE);
    MATCHER.addURI(AUTHORITY, "notes/*/snippet", NOTE_SNIPPET);
    MATCHER.addURI(AUTHORITY, "notes/*/thumbnail/data", NOTE_THUMBNAIL);
    MATCHER.addURI(AUTHORITY, "linkednotes", LINKED_NOTES);
    MATCHER.addURI(AUTHORITY, "linkednotes/*", LINKED_NOTE);
    MATCHER.addURI(AUTHORITY, "linkednotes/*/snippet", LINKED_NOTE_SNIPPET);
    MATCHER.addURI(AUTHORITY, "linkednotes/*/thumbnail/data", LINKED_NOTE_THUMBNAIL);
    MATCHER.addURI(AUTHORITY, "recentlyviewednotes", RECENTLY_VIEWED);
    MATCHER.addURI(AUTHORITY, "recentlyviewedpersonalnotes", RECENTLY_VIEWED_PERSONAL);
    MATCHER.addURI(AUTHORITY, "remindernotes", REMINDER_NOTES);
    MATCHER.addURI(AUTHORITY, "notebooks", NOTEBOOKS);
    MATCHER.addURI(AUTHORITY, "tags", TAGS);
    MATCHER.addURI(AUTHORITY, "tags/*/notes", TAG_NOTES);
    MATCHER.addURI(AUTHORITY, "savedsearches", SAVED_SEARCHES);
    MATCHER.addURI(AUTHORITY, "search", SEARCH);
  }

  private SQLiteOpenHelper helper;
  private volatile boolean failing;
  private volatile boolean denying;

  @Override
  public boolean onCreate() {
    // No file name: the database lives in memory and goes with the provider
    helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE preferences (name TEXT PRIMARY KEY, var_type TEXT, value)");
        db.execSQL("CREATE TABLE announcements (guid TEXT PRIMARY KEY, title TEXT, unread INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE notebooks (guid TEXT PRIMARY KEY, name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE tags (guid TEXT PRIMARY KEY, name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE saved_searches (guid TEXT PRIMARY KEY, name TEXT NOT NULL, query TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE notes (guid TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '', notebook_guid TEXT,"
            + " linked_notebook_guid TEXT, created INTEGER NOT NULL DEFAULT 0, updated INTEGER NOT NULL DEFAULT 0,"
            + " viewed INTEGER NOT NULL DEFAULT 0, reminder_order INTEGER NOT NULL DEFAULT 0,"
            + " reminder_time INTEGER NOT NULL DEFAULT 0, reminder_done_time INTEGER NOT NULL DEFAULT 0,"
            + " content_length INTEGER NOT NULL DEFAULT 0, snippet TEXT, thumb_mime_type TEXT,"
            + " column_resource_count INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE note_tags (note_guid TEXT NOT NULL, tag_guid TEXT NOT NULL, PRIMARY KEY (note_guid, tag_guid))");
        db.execSQL("CREATE TABLE thumbnails (note_guid TEXT PRIMARY KEY, width INTEGER NOT NULL, height INTEGER NOT NULL,"
            + " pixel_bytes BLOB NOT NULL)");
        db.execSQL("CREATE VIEW recently_viewed AS SELECT guid AS note_guid, * FROM notes WHERE viewed > 0");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    return true;
  }

  /**
   * While set, every query but preferences and the announcement count throws, as a provider whose
   * database fails would.
   */
  public void failQueries(boolean fail) {
    failing = fail;
  }

  /**
   * While set, every query throws SecurityException, as the notes app's provider does to a widget
   * app that was not granted its read permission (the widget app installed before the notes app).
   */
  public void denyAccess(boolean deny) {
    denying = deny;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    if (denying) {
      throw new SecurityException("Permission denial: reading " + uri);
    }
    int match = MATCHER.match(uri);
    if (failing && match != PREFERENCE && match != ANNOUNCEMENTS_COUNT) {
      throw new SQLiteException("Query failed: " + uri);
    }
    SQLiteDatabase db = helper.getReadableDatabase();
    if (match == ANNOUNCEMENTS_COUNT) {
      return db.rawQuery("SELECT COUNT(*) AS total_count, COALESCE(SUM(unread), 0) AS new_count FROM announcements", null);
    }
    Target target = target(uri, match);
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables(target.tables);
    String limit = null;
    String count = uri.getQueryParameter("limit");
    if (count != null) {
      String offset = uri.getQueryParameter("offset");
      limit = (offset == null ? 0 : Integer.parseInt(offset)) + "," + Integer.parseInt(count);
    }
    return builder.query(db, projection != null ? projection : target.columns,
        and(target.where, selection), concat(target.args, selectionArgs),
        null, null, sortOrder != null ? sortOrder : target.order, limit);
  }

  /**
   * Rows for the tables: preference (name, var_type, value) or preference/NAME, announcements, notebooks,
   * tags, savedsearches, notes, linkednotes (needs linked_notebook_guid), notes/GUID/thumbnail/data
   * (width, height, pixel_bytes) and tags/GUID/notes (note_guid). A row with the key of an
   * existing one replaces it.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    values = new ContentValues(values);
    String table;
    switch (MATCHER.match(uri)) {
      case PREFERENCE:
        values.put("name", uri.getLastPathSegment());
        table = "preferences";
        break;
      case NOTE_THUMBNAIL:
      case LINKED_NOTE_THUMBNAIL:
        values.put("note_guid", uri.getPathSegments().get(1));
        table = "thumbnails";
        break;
      case TAG_NOTES:
        values.put("tag_guid", uri.getPathSegments().get(1));
        table = "note_tags";
        break;
      case LINKED_NOTES:
        if (values.getAsString("linked_notebook_guid") == null) {
          throw new IllegalArgumentException("A linked note needs linked_notebook_guid");
        }
        table = "notes";
        break;
      default:
        table = target(uri, MATCHER.match(uri)).tables;
        break;
    }
    long id = helper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    return Uri.withAppendedPath(uri, String.valueOf(id));
  }

  /**
   * On the table URIs and on notes/GUID, linkednotes/GUID and preference/NAME.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    Target target = target(uri, MATCHER.match(uri));
    return helper.getWritableDatabase().update(target.tables, values,
        and(target.where, selection), concat(target.args, selectionArgs));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    Target target = target(uri, MATCHER.match(uri));
    return helper.getWritableDatabase().delete(target.tables,
        and(target.where, selection), concat(target.args, selectionArgs));
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  /**
   * Loads a sample file: a JSON object whose arrays preference, announcements, notebooks, tags,
   * savedsearches, notes and linkednotes hold rows by column. A note may add "tags" (tag guids) and
   * "thumbnail" ({width, height, color "#rrggbb"}); its times are minutes from now, 0 for none.
   */
  public void loadSample(File file) throws Exception {
    JSONObject sample = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    long now = System.currentTimeMillis();
    for (String table : new String[]{"preference", "announcements", "notebooks", "tags", "savedsearches", "notes", "linkednotes"}) {
      JSONArray rows = sample.optJSONArray(table);
      for (int i = 0; rows != null && i < rows.length(); i++) {
        JSONObject row = rows.getJSONObject(i);
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
          String key = keys.next();
          Object value = row.get(key);
          if (key.equals("tags") || key.equals("thumbnail")) {
            continue;
          } else if (value == JSONObject.NULL) {
            values.putNull(key);
          } else if (TIME_COLUMNS.contains(key) && table.endsWith("notes")) {
            long minutes = row.getLong(key);
            values.put(key, minutes == 0 ? 0 : now + minutes * 60000L);
          } else if (value instanceof Number) {
            values.put(key, ((Number) value).longValue());
          } else {
            values.put(key, value.toString());
          }
        }
        Uri tableUri = Uri.parse("content://" + AUTHORITY + "/" + table);
        insert(tableUri, values);
        Uri noteUri = tableUri.buildUpon().appendPath(row.optString("guid")).build();
        JSONArray tags = row.optJSONArray("tags");
        for (int t = 0; tags != null && t < tags.length(); t++) {
          ContentValues link = new ContentValues();
          link.put("note_guid", row.getString("guid"));
          insert(Uri.parse("content://" + AUTHORITY + "/tags/" + tags.getString(t) + "/notes"), link);
        }
        JSONObject thumbnail = row.optJSONObject("thumbnail");
        if (thumbnail != null) {
          int width = thumbnail.getInt("width");
          int height = thumbnail.getInt("height");
          ContentValues pixels = new ContentValues();
          pixels.put("width", width);
          pixels.put("height", height);
          pixels.put("pixel_bytes", rgb565(width, height, Integer.parseInt(thumbnail.getString("color").substring(1), 16)));
          insert(noteUri.buildUpon().appendPath("thumbnail").appendPath("data").build(), pixels);
        }
      }
    }
  }

  /**
   * width * height pixels of one colour, two bytes each, low byte first as Bitmap.copyPixelsFromBuffer
   * reads them.
   */
  public static byte[] rgb565(int width, int height, int rgb) {
    int pixel = ((rgb >> 19) & 0x1f) << 11 | ((rgb >> 10) & 0x3f) << 5 | ((rgb >> 3) & 0x1f);
    byte[] bytes = new byte[width * height * 2];
    for (int i = 0; i < bytes.length; i += 2) {
      bytes[i] = (byte) pixel;
      bytes[i + 1] = (byte) (pixel >> 8);
    }
    return bytes;
  }

  /**
   * The tables a URI reads, with its own condition and arguments, default columns and order.
   */
  private static Target target(Uri uri, int match) {
    List<String> segments = uri.getPathSegments();
    String guid = segments.size() > 1 ? segments.get(1) : null;
    switch (match) {
      case PREFERENCES:
        return new Target("preferences", null, null, null, null);
      case PREFERENCE:
        return new Target("preferences", "name=?", new String[]{guid}, PREFERENCE_COLUMNS, null);
      case ANNOUNCEMENTS:
        return new Target("announcements", null, null, null, null);
      case NOTES:
        return new Target("notes", OWN, null, null, null);
      case NOTE:
        return new Target("notes", "guid=? AND " + OWN, new String[]{guid}, null, null);
      case NOTE_SNIPPET:
        return new Target("notes", "guid=? AND " + OWN, new String[]{guid}, SNIPPET_COLUMNS, null);
      case NOTE_THUMBNAIL:
        return new Target("thumbnails JOIN notes ON notes.guid = thumbnails.note_guid",
            "notes.guid=? AND " + OWN, new String[]{guid}, THUMBNAIL_COLUMNS, null);
      case LINKED_NOTES:
        return new Target("notes", LINKED, null, null, null);
      case LINKED_NOTE:
        return new Target("notes", "guid=? AND " + LINKED, new String[]{guid}, null, null);
      case LINKED_NOTE_SNIPPET:
        return new Target("notes", "guid=? AND " + LINKED, new String[]{guid}, SNIPPET_COLUMNS, null);
      case LINKED_NOTE_THUMBNAIL:
        return new Target("thumbnails JOIN notes ON notes.guid = thumbnails.note_guid",
            "notes.guid=? AND " + LINKED, new String[]{guid}, THUMBNAIL_COLUMNS, null);
      case RECENTLY_VIEWED:
        return new Target("recently_viewed", null, null, null, "viewed DESC");
      case RECENTLY_VIEWED_PERSONAL:
        return new Target("recently_viewed", "linked_notebook_guid IS NULL", null, null, "viewed DESC");
      case REMINDER_NOTES:
        return new Target("notes", "reminder_order <> 0 AND " + OWN, null, null,
            "reminder_done_time <> 0, reminder_order DESC");
      case NOTEBOOKS:
        return new Target("notebooks", null, null, null, null);
      case TAGS:
        return new Target("tags", null, null, null, null);
      case TAG_NOTES:
        return new Target("notes JOIN note_tags ON note_tags.note_guid = notes.guid",
            "note_tags.tag_guid=? AND " + OWN, new String[]{guid}, null, null);
      case SAVED_SEARCHES:
        return new Target("saved_searches", null, null, null, null);
      case SEARCH:
        StringBuilder where = new StringBuilder(OWN);
        List<String> args = new ArrayList<String>();
        String query = uri.getQueryParameter("query");
        for (String word : (query == null ? "" : query.trim()).split("\\s+")) {
          if (!word.isEmpty()) {
            where.append(" AND (title LIKE ? OR snippet LIKE ?)");
            args.add("%" + word + "%");
            args.add("%" + word + "%");
          }
        }
        return new Target("notes", where.toString(), args.toArray(new String[0]), null, "updated DESC");
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  private static String and(String where, String selection) {
    if (selection == null || selection.isEmpty()) {
      return where;
    }
    return where == null ? selection : where + " AND (" + selection + ")";
  }

  private static String[] concat(String[] first, String[] second) {
    if (first == null || second == null) {
      return first == null ? second : first;
    }
    String[] all = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, all, first.length, second.length);
    return all;
  }

  private static final class Target {
    final String tables;
    final String where;
    final String[] args;
    final String[] columns;
    final String order;

    Target(String tables, String where, String[] args, String[] columns, String order) {
      this.tables = tables;
      this.where = where;
      this.args = args;
      this.columns = columns;
      this.order = order;
    }
  }
}

package com.evernote.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.evernote.widget.EvernoteWidgetProvider;

/**
 * Opens the legacy widget_settings database, which is read only by the migration in
 * WidgetSettingsStore.
 */
public final class WidgetDatabaseHelper  extends SQLiteOpenHelper {

  /**
   * Reordering or inserting entries shifts the cursor indexes used in
   * WidgetSettingsStore.readSettingsFromCursor.
   */
  public static final String[] columns = {"widget_id",
  "widget_type",
  "widget_size",
  "top_style",
  "bottom_style",
  "btn_1",
  "btn_2",
  "btn_3",
  "btn_4",
  "btn_5",
  "btn_6",
  "btn_7",
  "btn_8",
  "btn_9",
  "btn_10",
  "btn_11",
  "note_list_type",
  "note_list_key"};
  private static final String DATABASE_TABLE = "widget_settings";
  
  protected Context context = null;
  /**
   * Raising this requires a new case at the end of onUpgrade and a matching change to createTable.
   */
  private static final int DB_VERSION = 8;

  public WidgetDatabaseHelper(Context context) {
    // The database file is named after the table, "widget_settings".
    super(context, DATABASE_TABLE, null, DB_VERSION);
    this.context = context;
    Log.d("EVWidget-WidgetDatabaseHelper", "WidgetDatabaseHelper()DB_VERSION="+DB_VERSION);
  }
  
  /*
   * Called when the database is created for the first time. This is where the creation of tables
   * and the initial population of the tables should happen.
   * 
   * @param db The database
   */
  @Override
  public final void onCreate(SQLiteDatabase db) {
    try {
      createTable(db);
    } catch (Throwable t) {
      // Errors are shown as a long toast instead of being thrown.
      Toast.makeText(context, t.toString(), Toast.LENGTH_LONG).show();
    }
  }
  
  /*
   * Called when the database needs to be upgraded. The implementation should use this method to
   * drop tables, add tables, or do anything else it needs to upgrade to the new schema version.
   * 
   * @param db The database
   * @param oldVersion The old database version
   * @param newVersion The new database version
   */
  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.d("EVWidget-WidgetDatabaseHelper", "onUpgrade oldVer="+oldVersion+" newVersion="+newVersion);
    // Cases fall through on purpose. Each old version applies its own step and every later one,
    // e.g. version 4 adds btn_6 to btn_10, rewrites btn_10, shifts note_list_type and adds btn_11.
    // Version 8 or later matches no case.
    switch (oldVersion) {
      case 0: case 1: case 2: case 3:
        db.execSQL("ALTER TABLE widget_settings ADD top_style INTEGER");
        db.execSQL("ALTER TABLE widget_settings ADD bottom_style INTEGER");
      case 4:
        Log.d("EVWidget-WidgetDatabaseHelper", "onUpgrade()::adding new buttons");
        db.execSQL("ALTER TABLE widget_settings ADD btn_6 INTEGER");
        db.execSQL("ALTER TABLE widget_settings ADD btn_7 INTEGER");
        db.execSQL("ALTER TABLE widget_settings ADD btn_8 INTEGER");
        db.execSQL("ALTER TABLE widget_settings ADD btn_9 INTEGER");
        db.execSQL("ALTER TABLE widget_settings ADD btn_10 INTEGER");
      case 5:
        if (EvernoteWidgetProvider.isFroyoOrNewer()) {
          Log.d("EVWidget-WidgetDatabaseHelper", "onUpgrade()::refactoring 10th column for page camera");
          ContentValues cv = new ContentValues();
          // Sets btn_10 to 11 in every row, with no where clause. Below Froyo the column keeps its
          // values.
          cv.put("btn_10", Integer.valueOf(11));
          db.update("widget_settings", cv, null, null);
        }
      case 6:
        // Moves stored types 2 and up by one (2 becomes 3, 3 becomes 4), while 0 and 1 stay the
        // same. The version switch ensures this runs only once.
        db.execSQL("UPDATE widget_settings SET note_list_type=note_list_type+1 WHERE note_list_type >= 2");
      case 7:
        Log.d("EVWidget-WidgetDatabaseHelper", "onUpgrade()::adding quick reminder buttons");
        db.execSQL("ALTER TABLE widget_settings ADD btn_11 INTEGER");
    }
  }
  
  private static void createTable(SQLiteDatabase db) {
    // Already holds the complete version 8 schema, including btn_11, so a new database needs no
    // upgrade steps.
    db.execSQL("CREATE TABLE widget_settings (widget_id INTEGER PRIMARY KEY,widget_type INTEGER,widget_size INTEGER,top_style INTEGER,bottom_style INTEGER,btn_1 INTEGER,btn_2 INTEGER,btn_3 INTEGER,btn_4 INTEGER,btn_5 INTEGER,btn_6 INTEGER,btn_7 INTEGER,btn_8 INTEGER,btn_9 INTEGER,btn_10 INTEGER,btn_11 INTEGER,note_list_type INTEGER,note_list_key TEXT);");
  }
  
}

/*
 * Stores each widget's settings in its own SharedPreferences file named "pref_widget_file_<id>",
 * with a static map in front of those files that is filled on first read by scanning the
 * shared_prefs directory. getWidgetSettings and getAllWidgetSettings fill the map lazily, while
 * saveSettings and deleteSettings change the file and keep a loaded map in step.
 * upgradeFromDatabase copies rows from the older SQLite table into these files once, guarded by a
 * flag in the default preferences. All public methods except upgradeFromDatabase are synchronized
 * on the class, and upgradeFromDatabase writes through saveSettings, so each of its writes still
 * takes the lock.
 */
package com.evernote.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evernote.widget.WidgetPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class WidgetSettingsStore {
  
  /**
   * Keys are Integer widget ids and values are WidgetSettings. Null means either not loaded yet or
   * loaded with nothing found, so an empty directory is rescanned on every call.
   */
  private static HashMap cache = null;
  
  public synchronized static WidgetSettings getWidgetSettings(Context context, int appWidgetId) {
    // A scan that finds no widgets resets the map to null; for example, with no files this returns
    // null now and scans again on the next call.
    if (cache == null) {
      cache = new HashMap();
      loadAllSettings(context, cache);
      if (cache.size() == 0)
        cache = null;
    }
    // The int id is autoboxed to Integer, which matches the keys stored by loadAllSettings and
    // saveSettings.
    return cache != null ? (WidgetSettings)cache.get(appWidgetId) : null;
  }
  
  public synchronized static Map getAllWidgetSettings(Context context) {
    if (cache == null) {
      cache = new HashMap();
      loadAllSettings(context, cache);
      if (cache.size() == 0) {
        cache = null;
        // The empty result is a new map that is not linked to the cache, so later saves do not
        // show up in it.
        return new HashMap();
      }
    }
    // The live cache map itself is returned, so later saves and deletes show up in it for every
    // holder.
    return cache;
  }
  
  private static WidgetSettings readSettings(Context context, int appWidgetId) {
    WidgetSettings settings = null;
    try {
      String filename = context.getFilesDir()+"/../shared_prefs/pref_widget_file_"+appWidgetId+".xml";
      File prefFile = new File(filename);
      // getSharedPreferences would give back empty preferences for a missing file, so the
      // existence check makes an unsaved widget return null instead of settings filled with
      // defaults.
      if (!prefFile.exists()) {
        Log.e("EVWidget-AppWidgetSettings", "cannot find preference file:"+filename);
        return null;
      }
      SharedPreferences preferences = context.getSharedPreferences("pref_widget_file_"+appWidgetId, Context.MODE_PRIVATE);
      if (preferences == null) {
        Log.e("EVWidget-AppWidgetSettings","preferences is null:"+filename);
        return null;
      }
      settings = new WidgetSettings();
      // Missing keys fall back to 0, or to -1 for the bottom style and the buttons, and to null
      // for the note list key.
      settings.appVersion = preferences.getInt("PREF_APP_VERSION", 0);
      settings.widgetId = preferences.getInt("PREF_WIDGET_ID", 0);
      settings.widgetType = preferences.getInt("PREF_WIDGET_TYPE", 0);
      settings.widgetSize = preferences.getInt("PREF_WIDGET_SIZE", 0);
      settings.topStyle = preferences.getInt("PREF_TOP_STYLE", 0);
      settings.bottomStyle = preferences.getInt("PREF_BOTTOM_STYLE", -1);
      settings.button1 = preferences.getInt("PREF_BTN_1", -1);
      settings.button2 = preferences.getInt("PREF_BTN_2", -1);
      settings.button3 = preferences.getInt("PREF_BTN_3", -1);
      settings.button4 = preferences.getInt("PREF_BTN_4", -1);
      settings.button5 = preferences.getInt("PREF_BTN_5", -1);
      settings.button6 = preferences.getInt("PREF_BTN_6", -1);
      settings.button7 = preferences.getInt("PREF_BTN_7", -1);
      settings.button8 = preferences.getInt("PREF_BTN_8", -1);
      settings.button9 = preferences.getInt("PREF_BTN_9", -1);
      settings.button10 = preferences.getInt("PREF_BTN_10", -1);
      settings.button11 = preferences.getInt("PREF_BTN_11", -1);
      settings.noteListType = preferences.getInt("PREF_NOTE_LIST_TYPE", 0);
      settings.noteListKey = preferences.getString("PREF_NOTE_LIST_KEY", null);
    } catch (Exception e) {
      Log.e("EVWidget-AppWidgetSettings", "error while querying for widget settings for widget id="+appWidgetId,e);
      settings = null;
    }
    return settings;
  }
  
  private static void loadAllSettings(Context context, HashMap widgetHash) {
    try {
      String dirName = context.getFilesDir()+"/../shared_prefs";
      File directory = new File(dirName);
      if (directory.exists() && directory.isDirectory()) {
        // If listFiles returns null, indexing throws and the outer catch logs it, which leaves the
        // map empty.
        File files[] = directory.listFiles();
        for (int i = 0; i < files.length; i++) {          
          if (files[i].isFile()) {
            try {
              String fileName = files[i].getName();
              String prefix = "pref_widget_file_";
              // The prefix may appear anywhere in the name, not only at its start.
              if (fileName.indexOf(prefix) != -1) {
                // For "pref_widget_file_42.xml" the last underscore comes just before "42", the
                // tail "42.xml" is cut at ".xml", and 42 is parsed. A name whose tail is not a
                // number throws, and the inner catch skips only that file.
                int loc = fileName.lastIndexOf("_");
                if (loc != -1) {
                  String tempAppId = fileName.substring(loc+1);
                  int xmlLoc = tempAppId.indexOf(".xml");
                  if (xmlLoc != -1) {
                    tempAppId = tempAppId.substring(0, xmlLoc);
                    Integer appId = Integer.parseInt(tempAppId);
                    WidgetSettings settings = readSettings(context, appId);
                    if (settings != null) {
                      widgetHash.put(appId, settings);
                    }
                  }
                }
              }
            } catch (Exception e) {
              Log.e("EVWidget-AppWidgetSettings", "exception while processing file:"+files[i].getAbsolutePath());
            }
          }
        }
        // The count is the number of widgets put into the map, not the number of files seen.
        Log.i("EVWidget-AppWidgetSettings", "total widget converted = "+widgetHash.size());
      }
    } catch (Exception e) {
      Log.e("EVWidget-AppWidgetSettings", "error while querying for widget settings for all widgets",e);
    }
  }
  

  public synchronized static boolean deleteSettings(Context context, int appWidgetId) {
    boolean ret = false;
    try {
      // The entry leaves the cache even when the file delete fails. Because the cache stays
      // non-null, that widget stays absent until the process restarts.
      if (cache != null)
        cache.remove(appWidgetId);
      String filename = context.getFilesDir()+"/../shared_prefs/pref_widget_file_"+appWidgetId+".xml";
      File fileObj = new File(filename);
      if (fileObj.exists()) {
        // Returns true only when the file existed and was actually deleted.
        ret = fileObj.delete();
      }
      Log.d("EVWidget-AppWidgetSettings", "deleted settings for widget id="+appWidgetId+" ret = "+ret);
    } catch (Exception e) {
      Log.e("EVWidget-AppWidgetSettings", "error while deleting settings for widget id="+appWidgetId,e);
      ret = false;
    }
    return ret;
  }
  
  
  public synchronized static void saveSettings(Context context, int appWidgetId, WidgetSettings settings) {
    try {
      SharedPreferences preferences = context.getSharedPreferences("pref_widget_file_"+appWidgetId, Context.MODE_PRIVATE);
      if (preferences == null) {
        Log.e("EVWidget-AppWidgetSettings","preferences is null:");
        return;
      }
      SharedPreferences.Editor editor = preferences.edit();
      // Clearing first removes keys that the new settings do not write, so the file holds exactly
      // this set.
      editor.clear();
      editor.putInt("PREF_APP_VERSION", settings.appVersion);
      editor.putInt("PREF_WIDGET_ID", settings.widgetId);
      editor.putInt("PREF_WIDGET_TYPE", settings.widgetType);
      editor.putInt("PREF_WIDGET_SIZE", settings.widgetSize);
      editor.putInt("PREF_TOP_STYLE", settings.topStyle);
      editor.putInt("PREF_BOTTOM_STYLE", settings.bottomStyle);
      editor.putInt("PREF_BTN_1", settings.button1);
      editor.putInt("PREF_BTN_2", settings.button2);
      editor.putInt("PREF_BTN_3", settings.button3);
      editor.putInt("PREF_BTN_4", settings.button4);
      editor.putInt("PREF_BTN_5", settings.button5);
      editor.putInt("PREF_BTN_6", settings.button6);
      editor.putInt("PREF_BTN_7", settings.button7);
      editor.putInt("PREF_BTN_8", settings.button8);
      editor.putInt("PREF_BTN_9", settings.button9);
      editor.putInt("PREF_BTN_10", settings.button10);
      editor.putInt("PREF_BTN_11", settings.button11);
      editor.putInt("PREF_NOTE_LIST_TYPE", settings.noteListType);
      editor.putString("PREF_NOTE_LIST_KEY", settings.noteListKey);
      // The commit is synchronous and finishes before the cache is updated. A null settings throws
      // before this point and leaves both file and cache untouched. A null cache stays null, so
      // the next read scans every file, this one included.
      editor.commit();
      if (cache != null)
        cache.put(appWidgetId, settings);
    } catch (Exception e) {
      Log.e("EVWidget-AppWidgetSettings", "error while querying for widget settings for widget id="+appWidgetId,e);
    }
  }
  
  /**
   * The indexes follow the order of WidgetDatabaseHelper.columns, which the query in
   * upgradeFromDatabase passes as its projection. The table has no app version column, so that
   * field is 0.
   */
  private static WidgetSettings readSettingsFromCursor(Cursor cursor) {
    WidgetSettings settings = null;
    try {
      settings = new WidgetSettings();
      settings.appVersion = 0;
      settings.widgetId = cursor.getInt(0);
      settings.widgetType = cursor.getInt(1);
      settings.widgetSize = cursor.getInt(2);
      settings.topStyle = cursor.getInt(3);
      settings.bottomStyle = cursor.getInt(4);
      settings.button1 = cursor.getInt(5);
      settings.button2 = cursor.getInt(6);
      settings.button3 = cursor.getInt(7);
      settings.button4 = cursor.getInt(8);
      settings.button5 = cursor.getInt(9);
      settings.button6 = cursor.getInt(10);
      settings.button7 = cursor.getInt(11);
      settings.button8 = cursor.getInt(12);
      settings.button9 = cursor.getInt(13);
      settings.button10 = cursor.getInt(14);
      settings.button11 = cursor.getInt(15);
      settings.noteListType = cursor.getInt(16);
      settings.noteListKey = cursor.getString(17);
    } catch (Exception e) {
      Log.e("EVWidget-AppWidgetSettings", "error while reading values from cursor",e);
      // Null is returned on a read error so that the caller skips the row.
      settings = null;
    }
    return settings;
  }
  
  public static void upgradeFromDatabase(Context context) {
    SQLiteOpenHelper dbHelper = null;
    SQLiteDatabase sqLiteDatabase = null;
    Cursor cursor = null;
    try {
      SharedPreferences preferences  = WidgetPreferences.getDefaultPreferences(context);
      // Once the flag is set, the table is never read again, even if it gains rows later.
      boolean alreadyDone = preferences.getBoolean("PREF_DB_TO_PREF_CONVERSION", false);
      if (alreadyDone) {
        Log.i("EVWidget-AppWidgetSettings", "upgrade: already converted pref set");
        return;
      }
      dbHelper = new WidgetDatabaseHelper(context);
      // Opening the database through the helper runs its create or upgrade step, so the table has
      // every column in the projection, btn_11 included.
      sqLiteDatabase = dbHelper.getWritableDatabase();
      cursor = sqLiteDatabase.query("widget_settings", WidgetDatabaseHelper.columns, null, null, null, null, null);
      if ((cursor != null) && (cursor.moveToFirst())) {
        do {
          WidgetSettings settings = readSettingsFromCursor(cursor);
          if (settings != null) {
            String filename = context.getFilesDir()+"/../shared_prefs/pref_widget_file_"+settings.widgetId+".xml";
            File fileObj = new File(filename);
            // An existing preference file wins over the table row and is not overwritten.
            if (fileObj.exists()) {
              Log.d("EVWidget-AppWidgetSettings", "upgrade: pref file exists for app widget:"+settings.widgetId+" not writing again....");
            } else {
              // When the cache has not been loaded, this write does not add to it; the next read
              // picks up the file through the directory scan.
              saveSettings(context, settings.widgetId, settings);
              Log.d("EVWidget-AppWidgetSettings", "upgrade: pref file written for app widget:"+settings.widgetId);
            }
          }
        } while (cursor.moveToNext());
      } else {
        Log.i("EVWidget-AppWidgetSettings", "upgrade: no rows to convert");
      }
      // The flag is written only after every row has been handled. An exception before this point
      // leaves the flag unset, so the next call retries, and files that were already written are
      // skipped by the existence check.
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean("PREF_DB_TO_PREF_CONVERSION", true);
      editor.commit();
      Log.i("EVWidget-AppWidgetSettings", "upgrade: Preference PREF_DB_TO_PREF_CONVERSION conversion done");
    } catch (Exception e) {
      Log.e("EVWidget-AppWidgetSettings", "upgrade: exception on upgrade",e);
    } finally {
      // The cursor is closed before the helper, and both are closed whether or not the conversion
      // succeeded.
      if (cursor != null)
        cursor.close();
      if (dbHelper != null)
        dbHelper.close();
    }
  }
}

/*
 * Setup screen for the 4x2 list widget (type 3, size 13). The user picks a list type and, for
 * notebook, tag or saved search types, one entry from a content-provider query. A type choice in
 * listTypeSpinner calls loadListItems, which runs a ListLoadTask; the task fills noteListSpinner
 * through one shared NameValueCursorSpinnerAdapter and reads and writes loadingMessage,
 * listAdapter and listLoadTask here. applySettings restores the type and key, collectSettings
 * writes them back, canSave blocks a save without a chosen entry, and updateWidget starts
 * EvernoteWidgetListService with change flags.
 */
package com.evernote.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evernote.auth.MarketApp;
import com.evernote.auth.MarketUtils;
import com.evernote.settings.WidgetSettings;
import com.evernote.uri.NotebookUris;
import com.evernote.uri.SavedSearchUris;
import com.evernote.uri.TagUris;

public class WidgetList4x2Setup extends WidgetSetupActivity {

  @Override
  protected final int getLayoutResId() {
    return R.layout.widget_settings_4x2_snippet ;
  }
  
  protected ScrollView scrollView;

  protected Spinner listTypeSpinner;
  protected Spinner noteListSpinner;
  protected TextView emptyListText;
    
  /**
   * Holds the running load so a new type choice or cancelPendingTasks can cancel it; ListLoadTask
   * clears it when done.
   */
  protected AsyncTask listLoadTask;
  /**
   * Created by the first completed load and reused after; while it is null, type changes load with
   * the restored selectedKey.
   */
  protected NameValueCursorSpinnerAdapter listAdapter = null;

  /**
   * Written by ListLoadTask.onPreExecute just before dialog 11 is requested.
   */
  protected String loadingMessage;
  
  /**
   * Maps a list-type spinner position to the stored noteListType; each position maps to the same
   * number.
   */
  private static final int[] LIST_TYPE_POSITIONS = { 0, 1, 2, 3, 4, 5 };
  
  // Projections used to populate the notebook, tag and saved search lists
  private static final String[] NOTEBOOK_PROJECTION = new String[] {
    "name",
    "guid" };

  /**
   * Like the other projections, guid is column 1, the column ListLoadTask compares with the saved
   * key.
   */
  private static final String[] TAG_PROJECTION = new String[] {
    "name",
    "guid" };
  
  private static final String[] SAVED_SEARCH_PROJECTION = new String[] {
    "name",
    "guid" };
  
  /**
   * -1 matches no spinner position, so the first type selection always counts as a change.
   */
  protected int listType = -1;
  /**
   * Key to preselect on the first load, taken from saved settings by applySettings.
   */
  protected String selectedKey;

  protected boolean firstSetup = true;
    
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Without the Evernote app installed, no views are looked up and the method stops here.
    if (!MarketUtils.isAppInstalled(this, MarketApp.EVERNOTE)) {
      return;
    }

    scrollView = (ScrollView)findViewById(R.id.scroll_view);
     
    View noteStyleGroup = findViewById(R.id.note_style_radio_group);
    noteStyleGroup.setVisibility(View.GONE);
    
    View label = findViewById(R.id.note_style_label);
    label.setVisibility(View.GONE);
            
    listTypeSpinner = (Spinner)findViewById(R.id.spinner_note_list_type);
    noteListSpinner = (Spinner)findViewById(R.id.spinner_note_list);
    emptyListText = (TextView)findViewById(R.id.empty_note_list_key);

    if (listTypeSpinner != null) {
      listTypeSpinner.setOnItemSelectedListener(new ItemSelectionListener());

      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
              this, R.array.note_list_types, R.layout.note_list_spinner_item);
      adapter.setDropDownViewResource(R.layout.note_list_spinner_dropdown_item);
      listTypeSpinner.setAdapter(adapter);
    } 
    
    if (widgetIdFromExtra) {
      applyDefaultSelections();
    }
  }
  
  
  @Override
  public final int getWidgetType() {
    return 3;
  }
    
  @Override
  public final int getWidgetSize() {
    return 13;
  }
  
  @Override
  protected final void applyDefaultSelections() {
    
    super.applyDefaultSelections();
    
    // Position 0 is the default list type, for which the listener hides the note list.
    if (listTypeSpinner != null) listTypeSpinner.setSelection(0);
  }

  @Override
  protected final void applySettings(WidgetSettings settings) {
    
    super.applySettings(settings);
    
    // Values 0 to 5 keep their own position, and any other noteListType falls back to 0: 4 gives
    // 4, 9 gives 0.
    int listTypePos = 0;
    switch (settings.noteListType) {
      case 0:
        listTypePos = 0;
        break;
      case 1:
        listTypePos = 1;
        break;
      case 2:
        listTypePos = 2;
        break;
      case 3:
        listTypePos = 3;
        break;
      case 4:
        listTypePos = 4;
        break;
      case 5:
        listTypePos = 5;
        break;
    }
    // Set before the selection changes so the listener's first load can preselect this key.
    selectedKey = settings.noteListKey;

    listTypeSpinner.setSelection(listTypePos, false);
  }
  
  @Override
  protected final void collectSettings(WidgetSettings settings) {
    
    super.collectSettings(settings);
        
    int position = listTypeSpinner.getSelectedItemPosition();
    if (position >= 0 && position < LIST_TYPE_POSITIONS.length) {
      
      settings.noteListType = LIST_TYPE_POSITIONS[position];
      
      // Positions 2 to 5 take the key from the chosen noteListSpinner entry; positions 0 and 1
      // leave noteListKey as the settings already hold it.
      if (position > 1) {
        NameValuePair pair = (NameValuePair)noteListSpinner.getSelectedItem();
        if (pair != null && pair.value != null) {
          settings.noteListKey = pair.value;
        } else {
          Log.e("EVWidget-WidgetList4x2Setup", "Note List Type position value is invalid: " + position);
        }
      }
    } else {
      Log.e("EVWidget-WidgetList4x2Setup", "Note List Type position value is invalid: " + position);
    }
  }
  
  @Override
  protected final void updateWidget(WidgetSettings settings, WidgetSettings prevSettings) {
    Log.d("EVWidget-WidgetList4x2Setup", "update widget id: " + widgetId);
    
    try {
      // Both flags come from comparing the previous settings with the new ones; startService
      // errors are logged and not rethrown.
      boolean notifyImageDatasetChanged = EvernoteWidgetListService.hasDisplaySettingsChanged(prevSettings, settings);
      boolean updateButtons = EvernoteWidgetListService.hasListSettingsChanged(prevSettings, settings);
      Intent intent = new Intent(Intent.ACTION_RUN) 
      .setClass(this, EvernoteWidgetListService.class)
      .putExtra("CAUSE_OF_UPDATE", "com.evernote.WIDGET_SETTINGS_CHANGED")
      .putExtra("WIDGET_ID", widgetId)
      .putExtra("EXTRA_NOTIFY_DATA_CHANGED", notifyImageDatasetChanged)
      .putExtra("EXTRA_BUTTON_UPDATE", updateButtons);
      startService(intent);
    } catch (Exception e) {
      Log.e("EVWidget-WidgetList4x2Setup", "Error updating widgets", e);
    }    
  }
  
  @Override
  protected final boolean canSave() {
    boolean ok = true;

    int position = listTypeSpinner.getSelectedItemPosition();
    if (position >= 0 && position < LIST_TYPE_POSITIONS.length) {
      // Positions 3 to 5 need a selected entry with a value, and a position outside the table also
      // fails: position 4 with an empty tag list gives a null pair, so dialog 12 shows and false
      // is returned.
      if (position > 2) {
        NameValuePair pair = (NameValuePair)noteListSpinner.getSelectedItem();
        if (pair == null || pair.value == null) {
          ok = false;
          Log.e("EVWidget-WidgetList4x2Setup", "Note List Type position value is invalid: " + position);
        }
      } 
    } else {
      ok = false;
    }
      
    if (!ok) betterShowDialog(12);
    
    return ok;
  }
  
  @Override
  protected final Dialog buildDialog(int id) {
    Dialog dialog;

    switch (id) {
    case 11:
      // loadingMessage was set by ListLoadTask before it asked for this dialog.
      dialog = buildProgressDialog(loadingMessage);
      break;
    case 12:
      dialog = buildAlertDialog(
              getString(R.string.invalid_notelist_title),
              getString(R.string.invalid_notelist_msg),
              getString(R.string.ok));
      break;
    default:
      dialog = super.buildDialog(id);
    }
    return dialog;
  }

  @Override 
  protected final void cancelPendingTasks() {
    super.cancelPendingTasks();
    if (listLoadTask != null) {
      // true lets the running query be interrupted; ListLoadTask.onCancelled then closes any
      // cursor it opened.
      listLoadTask.cancel(true);
      listLoadTask = null;
    }
    if (listAdapter != null) {
      // The adapter's current cursor is closed as well, not only the pending one.
      listAdapter.closeCursor();
    }
  }
    
  private class ItemSelectionListener implements OnItemSelectedListener {

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      if (parent.getId() == R.id.spinner_note_list_type) {
        // An ArrayAdapter's item id is its position, so this is position 0 to 5 of
        // note_list_types.
        int selectedListType = (int)listTypeSpinner.getSelectedItemId();
        // Reselecting the current type does nothing, so a loaded list is not queried again.
        if (selectedListType != listType) {
          if (selectedListType == 0) {
            WidgetList4x2Setup.this.noteListSpinner.setVisibility(View.GONE);
            WidgetList4x2Setup.this.emptyListText.setVisibility(View.GONE);
          } else if (selectedListType == 1) {
              WidgetList4x2Setup.this.noteListSpinner.setVisibility(View.GONE);
              WidgetList4x2Setup.this.emptyListText.setVisibility(View.GONE);
          } else {
            // Only loads before any adapter exists use the saved key; later type changes pass
            // null, so ListLoadTask selects the first entry.
            if (listAdapter == null) {
              WidgetList4x2Setup.this.loadListItems(selectedListType, selectedKey);
            } else {
              WidgetList4x2Setup.this.loadListItems(selectedListType, null);
            }
          }
          listType = selectedListType;
        }
        
      } 
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // don't care
    }
  }
 
  void loadListItems(int listType, String selectedKey) {
    Log.d("EVWidget-WidgetList4x2Setup", "loadListItems listType=" + listType + " key=" + selectedKey);

    // The earlier load is cancelled so its cursor is closed and its result never reaches the
    // spinner.
    if (listLoadTask != null) listLoadTask.cancel(true);

    listLoadTask = new ListLoadTask(WidgetList4x2Setup.this, selectedKey, listType);
    listLoadTask.execute(new Integer[] { listType });    
  }
  
  static protected Cursor queryListCursor(Context context, int listType) {
    Cursor cursor = null;
    
    Uri uri;
    String[] projection;
    switch (listType) {
    case 3:
      uri = NotebookUris.notebooksUri;
      projection = NOTEBOOK_PROJECTION;
      break;
    case 4:
      uri = TagUris.tagsUri;
      projection = TAG_PROJECTION;
      break;
    case 5:
      uri = SavedSearchUris.savedSearchesUri;
      projection = SAVED_SEARCH_PROJECTION;
      break;
    default:
      // Types other than 3, 4 and 5 give null, which ListLoadTask shows as the empty message.
      return cursor;
    }
    
    final String sortColumn = "name";
    // Builds " UPPER (name) COLLATE LOCALIZED ASC", a case-insensitive, locale-aware ascending
    // order by name.
    final StringBuilder sb = new StringBuilder(" UPPER (").append(sortColumn)
        .append(") COLLATE LOCALIZED ASC");
    final String orderByLocalized = sb.toString();

    try {
      cursor = context.getContentResolver().query(uri, projection, null, null, orderByLocalized);
    } catch (Exception e) {
      Log.e("EVWidget-WidgetList4x2Setup", "Error getting cursor of type: " + listType, e);
      cursor = null;
    }
    
    return cursor;
  }
  
}

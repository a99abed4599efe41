/*
 * Loads a notebook, tag or saved search cursor off the UI thread for WidgetList4x2Setup and hands
 * it to that activity's note list spinner. onPreExecute picks the loading and empty texts and
 * shows progress dialog 11. doInBackground queries through WidgetList4x2Setup.queryListCursor and
 * finds the row holding the saved key. onPostExecute installs the cursor, sets the selection and
 * clears owner.listLoadTask. Until changeCursor passes the cursor to the adapter, this task owns
 * it, and the cancel and shutdown paths close it.
 */
package com.evernote.widget;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

class ListLoadTask extends AsyncTask<Integer, Integer, Boolean> {

  final WidgetList4x2Setup owner;
  
  final String noteListKey;
  final int listType;
  
  Cursor cursor = null;
  int selectedPosition = 0;
  /**
   * Starts as the key passed in and is compared with column 1 of each row, which is guid in every
   * projection queryListCursor uses.
   */
  String selectedKey;
  String emptyMessage = null;
  
  ListLoadTask(WidgetList4x2Setup activity, String noteListKey, int listType) {
    super();
    
    this.owner = activity;
    this.noteListKey = noteListKey;
    this.listType = listType;
    this.selectedKey = noteListKey;
  }
  
  @Override
  protected void onPreExecute() {
    owner.loadingMessage = null;
    
    // The loading text is stored on the activity because buildDialog(11) reads it from
    // there.
    switch (listType) {
    case 3:
      owner.loadingMessage = owner.getString(R.string.loading_notebooks);
      emptyMessage = owner.getString(R.string.no_notebooks);
      break;
    case 4:
      owner.loadingMessage = owner.getString(R.string.loading_tags);
      emptyMessage = owner.getString(R.string.no_tags);
      break;
    case 5:
      owner.loadingMessage = owner.getString(R.string.loading_searches);
      emptyMessage = owner.getString(R.string.no_savedsearches);
      break;
    default:
      owner.loadingMessage = owner.getString(R.string.loading_settings);
      emptyMessage = owner.getString(R.string.none);
      break;
    }
    
    owner.betterShowDialog(11);
  }
  
  @Override
  protected void onCancelled() {
    if (cursor != null) {
      cursor.close();
      cursor = null;
    }
  }
  
  @Override
  protected Boolean doInBackground(Integer... params) {
    
    // The type comes from the execute argument, not the listType field; loadListItems passes the
    // same value to both.
    final int listType = params[0];
    
    try {
      cursor = WidgetList4x2Setup.queryListCursor(owner, listType);
      
      // A cancel during the query stops here, and onCancelled closes the open cursor.
      if (isCancelled()) return false;
      
      if (cursor != null) {
        if (selectedKey != null && cursor.moveToFirst()) {
          do {
            if (selectedKey.equals(cursor.getString(1))) {
              break;
            }
            selectedPosition++;
          } while (cursor.moveToNext());
          // With no matching row the loop has counted every row, so the position falls back to the
          // first: 3 rows and no match give 3, which equals getCount and becomes 0, while a match
          // in the second row stops at 1.
          if (selectedPosition == cursor.getCount()) selectedPosition = 0;
        } 
        
        return true;
      }
    } catch (Exception e) {
      Log.e("EVWidget-WidgetList4x2Setup", "Caught exception while loading settings for widget id: " + owner.widgetId);
    }
    
    return false;
  }
  
  /* Runs on UI thread */
  @Override
  protected void onPostExecute(Boolean result) {
    if (owner.destroyed || isCancelled()) {
      // the activity is closing or the task was cancelled, stop
      if (cursor != null) {
        cursor.close();
        cursor = null;
      }
      return;
    }
    
    owner.betterRemoveDialog(11);
    
    if (cursor != null) {
      if (owner.listAdapter == null) {
        owner.listAdapter = new NameValueCursorSpinnerAdapter(owner);
        owner.noteListSpinner.setAdapter(owner.listAdapter);
      }
      
      // changeCursor gives the cursor to the adapter, so it is not closed here.
      owner.listAdapter.changeCursor(cursor);
      
      Log.d("EVWidget-WidgetList4x2Setup", "selectedKey: " + selectedKey);

      if (selectedKey != null) {
        Log.d("EVWidget-WidgetList4x2Setup", "Setting selection to: " + selectedPosition);
        owner.noteListSpinner.setSelection(selectedPosition);
      } else {
        owner.noteListSpinner.setSelection(0);
      }
    }
    
    // A null cursor (failed query or unsupported type) and an empty one both show emptyMessage and
    // hide the spinner.
    if (cursor != null && cursor.getCount() > 0) {
      owner.noteListSpinner.setVisibility(View.VISIBLE);
      owner.emptyListText.setVisibility(View.GONE);
    } else {
      owner.emptyListText.setText(emptyMessage);
      owner.emptyListText.setVisibility(View.VISIBLE);
      owner.noteListSpinner.setVisibility(View.GONE);
    }
    
    // Clearing the reference means cancelPendingTasks finds no load to cancel.
    owner.listLoadTask = null;
  }
  
}

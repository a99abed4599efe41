/*
 * Watches one spinner's selection. When the selection leaves item id 4 and no other spinner holds
 * that setting, it records this spinner in spinnerToRevert and shows dialog 3.
 */
package com.evernote.widget;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener 
{
  final WidgetSetupActivity activity;
  
  protected Spinner spinner = null;
  protected int  lastItemId = -1;


  public SpinnerSelectionListener(WidgetSetupActivity widgetActivity, Spinner paramSpinner) 
  {
    this.activity = widgetActivity;
    spinner = paramSpinner;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
  {
    Log.d("EVWidget-WidgetSetupActivity", "onItemSelected last=" + lastItemId + " new=" + id);
    
    if ((lastItemId == 4) && (id != 4L) && !isSettingsSelectedElsewhere()) 
    {
      activity.spinnerToRevert = spinner;
      activity.betterShowDialog(3);
    }
    
    // Stored after the check so the next call compares against this selection; the first callback
    // starts from -1 and never shows the dialog.
    lastItemId = (int)id;
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapter)
  {
  }
  
  private boolean isSettingsSelectedElsewhere() 
  {
    return activity.isSettingsSelectedElsewhere(spinner);
  }
}

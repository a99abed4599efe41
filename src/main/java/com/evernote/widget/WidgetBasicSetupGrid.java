/*
 * Setup screen for the grid widget (type 2, size 12). It adds four spinners to those from
 * WidgetSetupActivity and stores their choices as button6 to button9. All spinners share one
 * adapter over buttonTypes, which here gains an attachment item (id 10). Choices are set and read
 * by item id, through findPositionOfItemId and getSelectedItemId, so they stay right when
 * device-dependent items move. After a save, a newly added widget is refreshed by starting
 * WidgetProviderServiceGrid, while an existing one has its grid_view data invalidated.
 */
package com.evernote.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.evernote.settings.WidgetSettings;

import java.util.List;

/**
 * A setup activity for configuring Basic widgets
 */
public class WidgetBasicSetupGrid extends WidgetSetupActivity {

  @Override
  protected final int getLayoutResId() {
    return R.layout.widget_settings_grid;
  }
  
  /**
   * buttonSpinner1 to buttonSpinner4 hold button6 to button9 in collectSettings and applySettings.
   */
  protected Spinner buttonSpinner1;
  protected Spinner buttonSpinner2;
  protected Spinner buttonSpinner3;
  protected Spinner buttonSpinner4;
  
  /**
   * Set in onCreate when the button list holds speech to text (id 7). It decides whether
   * button7 is saved.
   */
  boolean speechToTextEnabled = false;
  
  /**
   * Keeps applyDefaultSelections from running until onCreate has looked up and wired the grid
   * spinners.
   */
  private boolean spinnersReady = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // If the base onCreate ended the activity, the grid spinners stay unset and nothing more runs.
    if (finished || isFinishing()) {
      return;
    }

    buttonSpinner1 = (Spinner) findViewById(R.id.btn_spinner_2_1);
    buttonSpinner2 = (Spinner) findViewById(R.id.btn_spinner_2_2);
    buttonSpinner3 = (Spinner) findViewById(R.id.btn_spinner_2_3);
    buttonSpinner4 = (Spinner) findViewById(R.id.btn_spinner_2_4);
    
    if (buttonSpinner1 != null) {
      // Every spinner gets the same adapter, so each lists the same items in the same order.
      buttonSpinner1.setAdapter(adapter);
      buttonSpinner1.setOnItemSelectedListener(new SpinnerSelectionListener(this,buttonSpinner1));
    }
    if (buttonSpinner2 != null) {
      buttonSpinner2.setAdapter(adapter);
      buttonSpinner2.setOnItemSelectedListener(new SpinnerSelectionListener(this,buttonSpinner2));
    }
    if (buttonSpinner3 != null) {
      buttonSpinner3.setAdapter(adapter);
      buttonSpinner3.setOnItemSelectedListener(new SpinnerSelectionListener(this,buttonSpinner3));
    }
    if (buttonSpinner4 != null) {
      buttonSpinner4.setAdapter(adapter);
      buttonSpinner4.setOnItemSelectedListener(new SpinnerSelectionListener(this,buttonSpinner4));
    }
    
    // This is set only after all four spinners are wired, so any earlier applyDefaultSelections
    // call does nothing and the one below sees them.
    spinnersReady = true;
        
    for(WidgetItem button : (List<WidgetItem>) buttonTypes) {
       if(button.id == 7) 
         speechToTextEnabled = true;
     }
    // buttonSpinner2 is the speech-to-text slot, so its whole row is hidden when no item with id 7
    // is offered.
    if(!speechToTextEnabled) {
      // Hide the speech-to-text button
      ViewGroup parent = (ViewGroup)buttonSpinner2.getParent();
      parent.setVisibility(View.GONE);
    }

    // Defaults are applied only when widgetIdFromExtra is set.
    if (widgetIdFromExtra) applyDefaultSelections();
  }
    
  
  @SuppressWarnings("unchecked")
  @Override
  protected final List buildButtonList() {
    Resources resources = this.getResources();
    
    // The attachment item is appended to the base list, so it comes after every base item.
    List buttonTypes = super.buildButtonList();
    
    buttonTypes.add(new WidgetItem(10, 
                                   getString(R.string.btn_type_attachment), 
                                   resources.getDrawable(R.drawable.ic_attach_file)));
        
    return buttonTypes;
  }

  @Override
  protected final void applyDefaultSelections() {
    if (!spinnersReady) return;
    
    // Each spinner is moved to wherever its default id sits in the adapter: 0, 1, 2, 6, 10, 11 and
    // 12 for the base spinners, then 5, 7, 3 and 4 for the grid ones.
    if (spinner1 != null) spinner1.setSelection(findPositionOfItemId(adapter, 0));
    if (spinner2 != null) spinner2.setSelection(findPositionOfItemId(adapter, 1));
    if (spinner3 != null) spinner3.setSelection(findPositionOfItemId(adapter, 2));
    if (spinner4 != null) spinner4.setSelection(findPositionOfItemId(adapter, 6));
    if (spinner5 != null) spinner5.setSelection(findPositionOfItemId(adapter, 10));
    if (spinner10 != null) spinner10.setSelection(findPositionOfItemId(adapter, 11));    
    if (spinner11 != null) spinner11.setSelection(findPositionOfItemId(adapter, 12));

    if (buttonSpinner1 != null) buttonSpinner1.setSelection(findPositionOfItemId(adapter, 5));
    if (buttonSpinner2 != null) buttonSpinner2.setSelection(findPositionOfItemId(adapter, 7));
    if (buttonSpinner3 != null) buttonSpinner3.setSelection(findPositionOfItemId(adapter, 3)); 
    if (buttonSpinner4 != null) buttonSpinner4.setSelection(findPositionOfItemId(adapter, 4));

  }
  
  @Override
  protected final void collectSettings(WidgetSettings settings) {
    
    super.collectSettings(settings);
    
    if (buttonSpinner1 != null) settings.button6 = (int)buttonSpinner1.getSelectedItemId();
    // Without speech to text, button7 is saved as -1 instead of the hidden spinner's value.
    if (buttonSpinner2 != null) 
      if(speechToTextEnabled)
        settings.button7 = (int)buttonSpinner2.getSelectedItemId();
      else
        settings.button7 = -1;
    if (buttonSpinner3 != null) settings.button8 = (int)buttonSpinner3.getSelectedItemId();
    if (buttonSpinner4 != null) settings.button9 = (int)buttonSpinner4.getSelectedItemId();
  }
  
  @Override
  protected final void applySettings(WidgetSettings settings) {    
    
    // Base values are restored first, then the grid spinners take button6 to button9 by item id.
    super.applySettings(settings);
    
    Log.d("EVWidget-WidgetSetupActivity", "settingsLoaded");
    Log.d("EVWidget-WidgetSetupActivity", settings.toString());
    
    if (buttonSpinner1 != null) buttonSpinner1.setSelection(findPositionOfItemId(adapter, settings.button6));
    if (buttonSpinner2 != null) buttonSpinner2.setSelection(findPositionOfItemId(adapter, settings.button7));
    if (buttonSpinner3 != null) buttonSpinner3.setSelection(findPositionOfItemId(adapter, settings.button8));
    if (buttonSpinner4 != null) buttonSpinner4.setSelection(findPositionOfItemId(adapter, settings.button9));
  }
  
  /**
   * Returns true when any spinner, base or grid, other than the given one has item id 4 selected.
   */
  @Override
  protected final boolean isSettingsSelectedElsewhere(Spinner spinner) {
    
    // Base spinners are checked first; the grid spinners are then skipped by reference when one of
    // them is the spinner passed in.
    if (super.isSettingsSelectedElsewhere(spinner)) return true;
    
    if (buttonSpinner1 != null && buttonSpinner1 != spinner && 
        buttonSpinner1.getSelectedItemId() == 4L) return true;

    if (buttonSpinner2 != null && buttonSpinner2 != spinner && 
        buttonSpinner2.getSelectedItemId() == 4L) return true;

    if (buttonSpinner3 != null && buttonSpinner3 != spinner && 
        buttonSpinner3.getSelectedItemId() == 4L) return true;

    if (buttonSpinner4 != null && buttonSpinner4 != spinner && 
        buttonSpinner4.getSelectedItemId() == 4L) return true;
    
    return false;
  }
  
  @Override
  public final int getWidgetType() {
    return 2;
  }
  
  @Override
  public final int getWidgetSize() {
    return 12;
  }
  
  @Override
  protected final void updateWidget(WidgetSettings settings, WidgetSettings prevSettings) {
    Log.d("EVWidget-WidgetSetupActivity", "refreshWidget()::update widget id: ................................" + widgetId + "::mNewWidget=" + widgetIdFromExtra);
    // A new widget is refreshed by starting WidgetProviderServiceGrid with the settings-changed
    // cause and its id; any failure is logged and not rethrown.
    if (widgetIdFromExtra) {
      try {
        Intent intent = new Intent(this, WidgetProviderServiceGrid.class)
          .putExtra("CAUSE_OF_UPDATE", "com.evernote.WIDGET_SETTINGS_CHANGED")
          .putExtra("WIDGET_ID", widgetId);
        
          startService(intent);          
      } catch (Exception e) {
        Log.e("EVWidget-WidgetSetupActivity", "Error updating widgets", e);
      }    
    } else {
      // For an existing widget, notifyAppWidgetViewDataChanged makes the grid_view collection
      // reload its data.
      AppWidgetManager.getInstance(getApplicationContext()).notifyAppWidgetViewDataChanged(widgetId, R.id.grid_view);
    } 
  }
  
  @Override
  protected final WidgetItemAdapter createAdapter() {
    // Wraps buttonTypes, attachment item included, in a GridItemAdapter.
    return new GridItemAdapter(this, buttonTypes);
  }
}

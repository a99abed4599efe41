/*
 * Handles list-type spinner choices in WidgetSnippet4x2Setup. Positions 3, 4 and 5 show the note
 * list spinner and load its items. Any other position hides both that spinner and the empty-list
 * text.
 */
package com.evernote.widget;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

final class SnippetSetupSelectionListener implements AdapterView.OnItemSelectedListener
{
  final WidgetSnippet4x2Setup setup;
  
  SnippetSetupSelectionListener(WidgetSnippet4x2Setup newSetup)
  {
    this.setup = newSetup;
  }

  @Override
  public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
  {
    Log.d("EVWidget-WidgetSetupActivity", "onItemSelected pos=" + pos);
    
    if ((pos == 3) || (pos == 4) || (pos == 5)) 
    {
      // Reloads only when the type changes. The pending selectedKey is passed to that load and
      // then cleared, so the key applies to one load only.
      if (setup.listType != pos)
      {
        setup.emptyListText.setVisibility(View.GONE);
        setup.listType = pos;
        setup.loadListItems(pos, setup.selectedKey);
        setup.selectedKey = null;
      }

      if (setup.noteListSpinner.getVisibility() != View.VISIBLE)
      {
        setup.noteListSpinner.setVisibility(View.VISIBLE);
        // While firstSelection is set, no scroll runs. Otherwise the view scrolls 250 ms after the
        // spinner becomes visible, so the spinner is in view.
        if (!setup.firstSelection)
          setup.scrollView.postDelayed(new ScrollToBottomRunnable(this), 250L);
      }
    } 
    else
    {           
      setup.noteListSpinner.setVisibility(View.GONE);
      setup.emptyListText.setVisibility(View.GONE);
    }

    // Cleared after the first callback, so only that one skips the delayed scroll.
    setup.firstSelection = false;
  }

  @Override
  public final void onNothingSelected(AdapterView<?> arg0)
  {
  }
}

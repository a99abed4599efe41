/*
 * Reacts to spinner selections on the list setup screen by writing straight into the setup
 * object's fields. Positions 3, 4 and 5 show the note-list spinner and reload items only when
 * listType changes; any other position hides the spinner and the empty-list text.
 */
package com.evernote.widget;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

final class ItemSelectionListener implements AdapterView.OnItemSelectedListener {

	final WidgetList4x2Setup setup;

	ItemSelectionListener(WidgetList4x2Setup setup) {
		this.setup = setup;
	}


	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Log.d("EVWidget-WidgetList4x2Setup", "onItemSelected pos=" + pos);
		if (pos == 3 || pos == 4 || pos == 5) {
			//only reload list if the thing has actually changed
			if (setup.listType != pos) {
				setup.emptyListText.setVisibility(View.GONE);
				setup.listType = pos;
				// The stored selectedKey goes into this one reload and is cleared right after, so
				// later reloads start with no selection.
				setup.loadListItems(pos, setup.selectedKey);
				setup.selectedKey = null;
			}
			if (setup.noteListSpinner.getVisibility() != View.VISIBLE) {
				setup.noteListSpinner.setVisibility(View.VISIBLE);
				if (!setup.firstSetup) {
					// Skipped on the first callback; firstSetup is cleared at the end of every
					// call, so only later selections scroll.
					setup.scrollView.postDelayed(new ScrollDownTask(this), 250L);
				}
			}
		} else {
			setup.noteListSpinner.setVisibility(View.GONE);
			setup.emptyListText.setVisibility(View.GONE);
		}

		setup.firstSetup = false;
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {

	}

}

package com.evernote.widget.dialog;

import android.view.View;

/**
 * Used to listen for clicks on the "ok" button of the Widget App Info screen.
 *
 */
final class CloseWidgetAppInfoListener implements View.OnClickListener {

	final WidgetAppInfoDialogActivity activity;

	/**
	 * Constructor
	 */
	CloseWidgetAppInfoListener(WidgetAppInfoDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// OK closes the info dialog by finishing its activity. The clicked view is not used.
		activity.finish();
	}
}

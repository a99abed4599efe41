package com.evernote.widget.dialog;

import android.os.Build;
import android.os.Bundle;

import com.evernote.widget.R;

/**
 * This Activity that implements the "Note List widget is part of Evernote" dialog.
 * This dialog contains a title, message, and OK button
 * and will go away when the OK button is clicked.   It must also go away when the user touches
 * outside the dialog's area.
 *
 */
public class WidgetAppInfoDialogActivity extends CustomDialogActivity {

	/*
	 * (non-Javadoc)
	 * @see com.evernote.widget.dialog.CustomDialogActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// establish the WidgetAppInfo dialog layout and setup text and onClick
		// handlers for the views.
		layoutResId = R.layout.refer_to_widget_app_dialog_layout;
		titleText = getString(R.string.app_name);
		// Build.VERSION.SDK is the API level as a string, and it is parsed to compare with
		// ICE_CREAM_SANDWICH.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			messageText = getString(R.string.widget_app_info_dialog_message_ics);
		} else {
			messageText = getString(R.string.widget_app_info_dialog_message_old);
		}
		positiveText = getString(R.string.ok);
		positiveListener = new CloseWidgetAppInfoListener(this);
		// Rebuilds the views created in super.onCreate. With no negative text, only the OK button
		// shows.
		setUpViews();
	}
}

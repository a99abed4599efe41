package com.evernote.widget.dialog;

import android.content.Intent;
import android.os.Bundle;

import com.evernote.widget.R;

/**
 * This Activity implements the "Get Evernote" dialog box, which offers to get Evernote or to update an outdated
 * Evernote app.
 */
public class GetEvernoteDialogActivity extends CustomDialogActivity {

    /*
     * (non-Javadoc)
     * @see com.evernote.widget.dialog.CustomDialogActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing intent or extra selects the install message rather than the update message.
        boolean need2UpdateApp = false;
        if (intent != null) {
            need2UpdateApp = intent.getBooleanExtra("EXTRA_UPDATE_EVERNOTE", false);
        }
        // establish the GetEvernote dialog layout and fill in View text and
        // onclick handlers.
        layoutResId = R.layout.get_evernote_dialog_layout;
        titleText = getString(R.string.get_evernote_dialog_title);
        if (need2UpdateApp) {
            messageText = getString(R.string.evernote_app_old);
        } else {
            messageText = getString(R.string.get_evernote_dialog_message);
        }
        positiveText = getString(R.string.get_evernote_btn);
        positiveListener = new GetEvernoteClickListener(this);
        // Rebuilds the views created in super.onCreate. negativeText stays null, so the negative
        // button is hidden.
        setUpViews();
    }
}

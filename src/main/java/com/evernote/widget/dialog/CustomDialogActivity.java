package com.evernote.widget.dialog;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evernote.widget.R;

/**
 * This Activity that implements a customized dialog
 */
public class CustomDialogActivity extends Activity implements MotionTouchInterceptor {

    private static final String LOGTAG = "EVWidget-CustomDialogActivity";

    // protected members that can be modified by the derived classes before
    // calling setupViews
    protected int layoutResId = R.layout.custom_dialog_layout;
    /**
     * A null or empty text hides the matching title or button in setUpViews.
     */
    protected String titleText = null;
    protected String messageText = null;
    protected String positiveText = null;
    protected String negativeText = null;
    protected View.OnClickListener positiveListener = null;
    protected View.OnClickListener negativeListener = null;

    // protected members, to be set and accessed in setupViews()
    protected InterceptableRelativeLayout baseLayout = null;
    protected ViewGroup dialogContainer = null;
    protected TextView titleView = null;
    protected TextView messageView = null;
    protected Button positiveButton = null;
    protected Button negativeButton = null;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the views from the default fields. Subclasses change the fields after this call
        // and run setUpViews again, which replaces the content view.
        setUpViews();
    }

    /**
     * Construct the page based on the custom layout, title text, message text, text for buttons and on click listeners
     */
    protected final void setUpViews() {
        // set up the typical views for a popup dialog
        setContentView(layoutResId);
        // The layout must contain base_layout and dialog, because interceptTouch uses
        // dialogContainer without a null check.
        baseLayout = (InterceptableRelativeLayout) findViewById(R.id.base_layout);
        baseLayout.setTouchInterceptor(this);
        dialogContainer = (ViewGroup) findViewById(R.id.dialog);

        // special handling to set up the title.  Hide the title and associated
        // separators if there is no title to display
        if (!TextUtils.isEmpty(titleText)) {
            titleView = (TextView) findViewById(R.id.title);
            titleView.setText(titleText);
        } else {
            // The title pieces are optional in a layout, so any that are missing are skipped.
            View titleLayout = findViewById(R.id.title_layout);
            if (titleLayout != null) {
                titleLayout.setVisibility(View.GONE);
            }
            View title = findViewById(R.id.title);
            if (title != null) {
                title.setVisibility(View.GONE);
            }
            View titleDivider = findViewById(R.id.title_divider);
            if (titleDivider != null) {
                titleDivider.setVisibility(View.GONE);
            }
        }

        // Set up the message if there is a message.
        if (!TextUtils.isEmpty(messageText)) {
            // With no message, the message view is not hidden and keeps whatever text the layout
            // gives it.
            messageView = (TextView) findViewById(R.id.message);
            messageView.setText(messageText);
        }

        // Set up the positive button.  If there is no text set for the button,
        // hide the button
        positiveButton = (Button) findViewById(R.id.positiveButton);
        if (positiveButton != null) {
            if (!TextUtils.isEmpty(positiveText)) {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(positiveText);
                // A null listener removes any click handler from the button.
                positiveButton.setOnClickListener(positiveListener);
            } else {
                positiveButton.setVisibility(View.GONE);
            }
        }

        // Set up the negative button.  If there is no text set for the button,
        // hide the button
        negativeButton = (Button) findViewById(R.id.negativeButton);
        if (negativeButton != null) {
            if (!TextUtils.isEmpty(negativeText)) {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(negativeText);
                negativeButton.setOnClickListener(negativeListener);
            } else {
                negativeButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Get the dialog to display a message about an unknown error.
     */
    protected final void showErrorDialog() {
        // Resets every field, which drops the positive button, and rebuilds the views in place.
        // The error dialog therefore replaces the current one inside the same activity.
        layoutResId = R.layout.custom_dialog_layout;
        titleText = getString(R.string.sorry);
        messageText = getString(R.string.unknown_error);
        positiveText = null;
        negativeText = getString(R.string.ok);
        negativeListener = new CloseDialogClickListener(this);
        setUpViews();
    }

    /**
     * Intercept motion events to be launched only when an event is initiated outside the popup dialog's bounds while
     * the dialog is up.
     */
    @Override
    public final boolean interceptTouch(MotionEvent ev) {

        // only intercept if the event occurs outside the dialog's bounds
        boolean onDialog;
        // This runs for every event of a gesture, from both onInterceptTouchEvent and
        // onTouchEvent, not only for the down. A move or up outside the dialog can also finish the
        // activity.
        Rect r = new Rect();
        // The dialog is a child of baseLayout, so its hit rect is in the event's coordinates.
        dialogContainer.getHitRect(r);
        onDialog = r.contains((int) ev.getX(), (int) ev.getY());
        Log.d(LOGTAG, "touch is on dialog? =" + onDialog);

        // Touches inside the dialog go on to its own views.
        if (!onDialog) {

            // let a touch outside the dialog's bounds do a close
            finish();
        }

        // allow the event to continue to propagate
        return false;
    }
}

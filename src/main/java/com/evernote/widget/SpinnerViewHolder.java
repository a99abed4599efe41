package com.evernote.widget;

import android.widget.TextView;

/**
 * Structure used to store references to the views contained in a spinner row.
 */
final class SpinnerViewHolder {

    /** The TextView used to display the item text */
    TextView label;
}

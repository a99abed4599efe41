/*
 * Label view of a spinner row, kept as its tag by CursorSpinnerAdapter.
 */
package com.evernote.widget;

import android.widget.TextView;

final class TextViewHolder 
{
  TextView textView;
}

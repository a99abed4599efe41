/*
 * Holds a dropdown row's name and icon views, kept as the row tag by WidgetItemAdapter.
 */
package com.evernote.widget;

import android.widget.ImageView;
import android.widget.TextView;

final class DropDownViewHolder
{
  TextView  nameView;
  ImageView iconView;
}

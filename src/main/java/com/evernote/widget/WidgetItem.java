/*
 * One selectable widget button: the id WidgetItemAdapter.getItemId reports, plus the label and
 * icon shown in its rows.
 */
package com.evernote.widget;

import android.graphics.drawable.Drawable;

public final class WidgetItem 
{
  public Drawable icon = null;
  public String   label = null;
  public int      id = -1;

  public WidgetItem(int itemId, String labelText, Drawable iconDrawable) 
  {
    super();
    icon  = iconDrawable;
    label = labelText;
    id    = itemId;
  }
}

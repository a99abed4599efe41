/*
 * Adapts a list of WidgetItem objects to a spinner. Its closed view shows only the item icon, and
 * its dropdown rows show icon and label. getItemId returns each item's own id, which
 * SpinnerSelectionListener compares against, and setItems swaps the list and notifies observers.
 */
package com.evernote.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class WidgetItemAdapter extends BaseAdapter 
{
  protected LayoutInflater inflater;
  /**
   * Raw List whose entries are cast to WidgetItem when read; null entries are allowed.
   */
  protected List           items = null;

  public WidgetItemAdapter(Context context, List widgetItems) 
  {
    super();
    
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    items    = widgetItems;
  }

  public final synchronized void setItems(List widgetItems) 
  {
    items = widgetItems;
    
    super.notifyDataSetChanged();
  }

  @Override
  public int getCount() 
  {
    return items == null ? 0 : items.size();
  }

  @Override
  public Object getItem(int position)
  {
    if (isValidPosition(position))
      return items.get(position);
    else
      return null;
  }

  @Override
  public long getItemId(int position)
  {
    // Invalid positions and null entries both report id 0.
    if (isValidPosition(position))
    {
      WidgetItem widgetItem = (WidgetItem)items.get(position);
      if (widgetItem != null)
        return widgetItem.id;
    }
    
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
    // A fresh view is inflated on every call and convertView is not reused; a bad position or a
    // null entry gives an empty image view, not null.
    ImageView iconView = (ImageView)inflater.inflate(R.layout.settings_button_item, null);
    
    if (isValidPosition(position))
    {
      WidgetItem widgetItem = (WidgetItem)items.get(position);
      if (widgetItem != null)
        iconView.setImageDrawable(widgetItem.icon);
    }
    
    return iconView;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) 
  {
    // Unlike getView, a bad position or a null entry yields null here.
    if (!isValidPosition(position))
      return null;
    
    // A recycled row must carry a DropDownViewHolder tag from an earlier call.
    if (convertView == null) 
    {
      convertView = inflater.inflate(R.layout.settings_button_dropdown_item, null);
      
      DropDownViewHolder viewHolder = new DropDownViewHolder();
      
      viewHolder.nameView = (TextView)convertView.findViewById(R.id.name);
      viewHolder.iconView = (ImageView)convertView.findViewById(R.id.icon);
      
      convertView.setTag(viewHolder);
    }
    
    DropDownViewHolder viewHolder = (DropDownViewHolder)convertView.getTag();
    WidgetItem widgetItem = (WidgetItem)items.get(position);
    
    if (widgetItem == null)
      return null;

    viewHolder.nameView.setText(widgetItem.label);
    viewHolder.iconView.setImageDrawable(widgetItem.icon);
    
    return convertView;
  }

  protected final boolean isValidPosition(int position) 
  {
    // Checks against the current list, so a null list makes every position invalid.
    return (position >= 0) && (items != null) && (position < items.size());
  }
}

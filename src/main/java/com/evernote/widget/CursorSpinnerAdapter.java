/*
 * Adapts a Cursor to a spinner. Column 0 gives the label for both closed and dropdown rows, and
 * getItem pairs it with the key in column 1 as a SpinnerEntry. The adapter closes the cursors it
 * holds: changeCursor closes the old one before swapping, and closeCursor closes the current one.
 * Every accessor first moves the one shared cursor to the requested row.
 */
package com.evernote.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

final class CursorSpinnerAdapter extends BaseAdapter
{
  private Cursor        cursor      = null;
  private int           labelColumn = 0;
  private int           valueColumn = 1;
  private LayoutInflater inflater;

  public CursorSpinnerAdapter(Context context) 
  {
    super();
    
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    labelColumn = 0;
    valueColumn = 1;
  }

  /**
   * Closes the previous cursor before taking the new one, then notifies so the spinner asks
   * getCount and its views again; passing null empties the adapter.
   */
  public final synchronized void changeCursor(Cursor newCursor)
  {
    if (cursor != null)
      cursor.close();
    
    cursor = newCursor;

    super.notifyDataSetChanged();
  }

  @Override
  public final int getCount() 
  {
    return cursor == null ? 0 : cursor.getCount();
  }

  @Override
  public final Object getItem(int position) 
  {
    // Returns null for a missing or closed cursor, or for a position outside 0..count-1, before
    // the cursor is moved.
    if ((cursor == null) || cursor.isClosed() || (position < 0) || (position >= cursor.getCount()))
      return null;
    
    cursor.moveToPosition(position);
    
    return new SpinnerEntry(cursor.getString(labelColumn), cursor.getString(valueColumn));
  }

  @Override
  public final long getItemId(int position)
  {
    return 0;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) 
  {
    if ((cursor == null) || cursor.isClosed() || (position < 0) || (position >= cursor.getCount()))
      return null;
    
    // A new row is inflated and tagged only when no view is recycled; a recycled view must already
    // carry the TextViewHolder tag from an earlier call.
    if (convertView == null) 
    {
      convertView = inflater.inflate(R.layout.note_list_spinner_item, null);
      TextViewHolder viewHolder = new TextViewHolder();
      viewHolder.textView = (TextView)convertView.findViewById(android.R.id.text1);
      
      convertView.setTag(viewHolder);
    }
    
    TextViewHolder viewHolder = (TextViewHolder)convertView.getTag();
    
    cursor.moveToPosition(position);
    viewHolder.textView.setText(cursor.getString(labelColumn));
    
    return convertView;
  }

  @Override
  public final View getDropDownView(int position, View convertView, ViewGroup parent) 
  {
    if ((cursor == null) || cursor.isClosed() || (position < 0) || (position >= cursor.getCount()))
      return null;
    
    if (convertView == null) 
    {
      convertView = inflater.inflate(R.layout.note_list_spinner_dropdown_item, null);
      TextViewHolder viewHolder = new TextViewHolder();
      viewHolder.textView = (TextView)convertView.findViewById(android.R.id.text1);
      
      convertView.setTag(viewHolder);
    }
    
    TextViewHolder viewHolder = (TextViewHolder)convertView.getTag();
    
    cursor.moveToPosition(position);
    viewHolder.textView.setText(cursor.getString(labelColumn));
    
    return convertView;
  }

  /**
   * Unlike changeCursor, this keeps the closed cursor referenced and sends no change notice;
   * getItem and both view methods then return null because isClosed is true.
   */
  public final void closeCursor() 
  {
    if (cursor != null)
      cursor.close();
  }
}

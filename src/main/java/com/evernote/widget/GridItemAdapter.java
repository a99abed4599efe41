/*
 * Builds each grid cell for a list of widget items. Every call inflates a new layout and ignores
 * convertView; when the position passes isValidPosition and the item is non-null, its icon and
 * label are copied in, and otherwise the cell is returned blank.
 */
package com.evernote.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class GridItemAdapter extends WidgetItemAdapter {
  public GridItemAdapter(Context context, List<WidgetItem> items) {
    super(context, items);
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    LinearLayout view = (LinearLayout) inflater.inflate(R.layout.settings_button_item_grid, null);
    if(isValidPosition(position)) {
      WidgetItem item = (WidgetItem) items.get(position);
      if(item != null) {
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        iconView.setImageDrawable(item.icon);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(item.label);
      }
    }

    return view;
  }
}

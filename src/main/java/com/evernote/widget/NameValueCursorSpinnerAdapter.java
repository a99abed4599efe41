/*
 * Spinner adapter over a cursor that it owns: changeCursor swaps in a new cursor and closes the
 * old one, and closeCursor closes the current one. getCount, getItem, getView and getDropDownView
 * all read that same cursor. Each read method first checks that the cursor is open and the
 * position is in range. It then moves the shared cursor to that position before reading, so after
 * any call the cursor sits on the last row asked for. Labels always come from column 0, and
 * getItem pairs that text with column 1.
 */
package com.evernote.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adapter used to display the rows of a cursor in spinners
 *
 */
final class NameValueCursorSpinnerAdapter extends BaseAdapter {
	/**
	 * Obtained once from the context; both view methods inflate their rows with it.
	 */
	private LayoutInflater inflater = null;
	private Cursor cursor = null;
	private int textColumn = 0;           // Which column should be displayed
	private int subtextColumn = 1;        // Which column is returned together with the text from getItem()

	/**
	 * Constructor
	 *
	 * Register the layout inflater for this context.
	 *
	 * @param context The application context
	 */
	public NameValueCursorSpinnerAdapter(Context context) {
		// Only the system inflater is kept; the context itself is not stored.
		inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		textColumn = 0;
		subtextColumn = 1;
	}

	/**
	 * Replace the data for this spinner adapter
	 *
	 * @param c    Cursor to bind the data to
	 */
	public synchronized final void changeCursor(Cursor c) {

		// The adapter owns its cursor. The previous one is closed before being replaced, so
		// callers must not keep using a cursor they handed over earlier.
		if (cursor != null) {
			cursor.close();
		}
		cursor = c;

		// Tells the spinner to query getCount again and rebind its rows against the new cursor.
		super.notifyDataSetChanged();
	}

	/*
	 * Used to implement BaseAdapter
	 */
	@Override
	public final int getCount() {
		// A null cursor shows as an empty list.
		return cursor == null ? 0 : cursor.getCount();
	}

	/**
	 * Retrieve the text and subtext pair for the list item in position.
	 */
	@Override
	public final Object getItem(int position) {
		NameValuePair item = null;
		// A closed cursor or a position outside 0..count-1 gives null instead of an exception.
		if (cursor != null && !cursor.isClosed() && position >= 0 && position < cursor.getCount()) {
			cursor.moveToPosition(position);
			// The cursor must have at least two columns: column 0 is the text and column 1 is the
			// subtext.
			item = new NameValuePair(cursor.getString(textColumn), cursor.getString(subtextColumn));
		}
		return item;
	}

	/*
	 * Used to implement BaseAdapter
	 */
	@Override
	public final long getItemId(int position) {
		// Every row reports id 0, so rows can only be told apart by position or through getItem.
		return 0;
	}

	/*
	 * Used to implement BaseAdapter
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		// Returns a null view under the same conditions in which getItem returns null.
		if (cursor != null && !cursor.isClosed() && position >= 0 && position < cursor.getCount()) {

			// Reuse the view if there is one available
			if (convertView == null) {
				// Inflated with no parent, so the row is returned unattached and the spinner
				// attaches it.
				itemView = inflater.inflate(R.layout.note_list_spinner_item, null);
				SpinnerViewHolder holder = new SpinnerViewHolder();
				// Both row layouts must hold a TextView with id android.R.id.text1, since binding
				// calls setText on it without a null check.
				holder.label = (TextView)itemView.findViewById(android.R.id.text1);
				// The holder is stored as the tag so that recycled rows skip findViewById.
				itemView.setTag(holder);

			} else {
				// A recycled view is expected to carry the SpinnerViewHolder tag set above.
				itemView = convertView;
			}

			// Bind the view to the data
			SpinnerViewHolder holder = (SpinnerViewHolder)itemView.getTag();

			// read the display text from the cursor
			cursor.moveToPosition(position);
			// Only the text column is shown; the subtext column is read by getItem alone.
			holder.label.setText(cursor.getString(textColumn));
		}

		return itemView;
	}

	/*
	 * Used to implement BaseAdapter
	 */
	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		if (cursor != null && !cursor.isClosed() && position >= 0 && position < cursor.getCount()) {

			// Reuse the view if there is one available
			if (convertView == null) {
				// The dropdown uses its own layout but the same holder and binding as getView.
				itemView = inflater.inflate(R.layout.note_list_spinner_dropdown_item, null);
				SpinnerViewHolder holder = new SpinnerViewHolder();
				holder.label = (TextView)itemView.findViewById(android.R.id.text1);
				itemView.setTag(holder);

			} else {
				// A recycled dropdown view must carry a SpinnerViewHolder tag; rows built by this
				// method and by getView both set one with the same label lookup.
				itemView = convertView;
			}

			// Bind the view to the data
			SpinnerViewHolder holder = (SpinnerViewHolder)itemView.getTag();

			// read the display text from the cursor
			cursor.moveToPosition(position);
			holder.label.setText(cursor.getString(textColumn));
		}

		return itemView;
	}

	/**
	 * Close the cursor being used for this resource.
	 */
	public final void closeCursor() {
		// The reference is kept after closing, so getItem and the view methods return null from
		// then on.
		if (cursor != null) {
			cursor.close();
		}
	}
}

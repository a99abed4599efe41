/*
 * Loads the notebook, tag or saved-search rows for the setup screen's second spinner off the UI
 * thread and finds the row whose key matches the widget's saved key. onPreExecute sets the
 * activity's loading text and shows progress dialog 11. doInBackground fills the cursor field and
 * the match position. onPostExecute, back on the UI thread, hands the cursor to the spinner's
 * adapter or shows the empty-list text. The cursor field is shared between threads, and this task
 * closes it only when the task is cancelled or the activity has been destroyed.
 */
package com.evernote.widget;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.evernote.widget.R;

class NoteListLoadTask extends AsyncTask
{

    /**
     * Key searched for among the rows; it starts as the constructor's key and may be null, in
     * which case no search runs and row 0 is selected.
     */
    String targetKey;
    final String key;
    final int listType;
    final WidgetSnippet4x2Setup activity;
    Cursor cursor;
    String emptyMessage;
    /**
     * Index of the matching row, or 0 when nothing matches or there is no key.
     */
    int position;

    NoteListLoadTask(WidgetSnippet4x2Setup setupActivity, String noteListKey, int listType)
    {
        super();
        activity = setupActivity;
        key = noteListKey;
        this.listType = listType;
        cursor = null;
        position = 0;
        targetKey = key;
        emptyMessage = null;
    }

    @Override
    protected void onPreExecute()
    {
        // loadingMessage must be set before dialog 11 is shown, because the activity's buildDialog
        // reads it to build the progress dialog.
        activity.loadingMessage = null;
        switch(listType)
        {
        case 3:
            activity.loadingMessage = activity.getString(R.string.loading_notebooks);
            emptyMessage = activity.getString(R.string.no_notebooks);
            break;

        case 4:
            activity.loadingMessage = activity.getString(R.string.loading_tags);
            emptyMessage = activity.getString(R.string.no_tags);
            break;

        case 5:
            activity.loadingMessage = activity.getString(R.string.loading_searches);
            emptyMessage = activity.getString(R.string.no_savedsearches);
            break;

        // Types 0 to 2, for which queryListCursor returns no cursor, land here and end with the
        // generic empty text.
        default:
            activity.loadingMessage = activity.getString(R.string.loading_settings);
            emptyMessage = activity.getString(R.string.none);
            break;
        }
        activity.betterShowDialog(11);
    }

    @Override
    protected void onCancelled()
    {
        // After cancellation the framework calls this instead of onPostExecute, so a cursor
        // fetched before the cancel is closed here.
        if(cursor != null)
        {
            cursor.close();
            cursor = null;
        }
    }

    protected Boolean doInBackground(Integer types[])
    {
        int type = types[0].intValue();
        boolean result = true;
        try
        {
            cursor = WidgetSnippet4x2Setup.queryListCursor(activity, type);
            // A cancel that arrives during the query returns early, and onCancelled then closes
            // the cursor.
            if(isCancelled())
                return Boolean.valueOf(false);
            if(cursor != null)
            {
                // Find the row whose guid matches the previously selected key
                if(targetKey != null && cursor.moveToFirst())
                    do
                    {
                        if(targetKey.equals(cursor.getString(1)))
                            break;
                        position++;
                    } while(cursor.moveToNext());
                // Worked example: for rows with guids a, b, c, key b stops the loop at position 1,
                // while key z walks all three rows and leaves position 3, equal to the count, so
                // it falls back to 0.
                if(position == cursor.getCount())
                    position = 0;
            } else
            {
                // queryListCursor returns null for types 0 to 2 and when its query throws.
                result = false;
            }
        }
        catch(Exception e)
        {
            result = false;
            Log.e("EVWidget-WidgetSetupActivity", (new StringBuilder()).append("Caught exception while loading settings for widget id: ").append(activity.widgetId).toString());
        }
        return Boolean.valueOf(result);
    }

    protected void onPostExecute(Boolean success)
    {
        // The destroyed flag is checked as well as cancellation, so a cursor that arrives after
        // the activity is torn down is closed rather than given to its views.
        if(activity.destroyed || isCancelled())
        {
            if(cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        } else
        {
            activity.betterRemoveDialog(11);
            if(cursor != null)
            {
                if(activity.noteListAdapter == null)
                {
                    activity.noteListAdapter = new CursorSpinnerAdapter(activity);
                    activity.noteListSpinner.setAdapter(activity.noteListAdapter);
                }
                // From here the cursor is held by the adapter, and this task does not close it.
                activity.noteListAdapter.changeCursor(cursor);
                Log.d("EVWidget-WidgetSetupActivity", (new StringBuilder()).append("selectedKey: ").append(targetKey).toString());
                if(targetKey != null)
                {
                    Log.d("EVWidget-WidgetSetupActivity", (new StringBuilder()).append("Setting selection to: ").append(position).toString());
                    activity.noteListSpinner.setSelection(position);
                } else
                {
                    activity.noteListSpinner.setSelection(0);
                }
            }
            // The empty message replaces the spinner when there is nothing to choose.
            if(cursor == null || cursor.getCount() <= 0)
            {
                activity.emptyListText.setText(emptyMessage);
                activity.emptyListText.setVisibility(View.VISIBLE);
                activity.noteListSpinner.setVisibility(View.GONE);
            } else
            {
                activity.noteListSpinner.setVisibility(View.VISIBLE);
                activity.emptyListText.setVisibility(View.GONE);
            }
            // The activity's reference is cleared only on this normal path, so later calls to
            // loadListItems or cancelPendingTasks do not cancel a finished task.
            activity.noteListLoadTask = null;
        }
    }

    /**
     * AsyncTask is used raw, so the framework calls this Object form, which casts and forwards to
     * the typed method above.
     */
    @Override
    protected Object doInBackground(Object aobj[])
    {
        return doInBackground((Integer[])aobj);
    }

    /**
     * Same forwarding as above, for the result delivered on the UI thread.
     */
    @Override
    protected void onPostExecute(Object obj)
    {
        onPostExecute((Boolean)obj);
    }
}

/*
 * Settings screen for the 4x2 snippet widget, where the user picks a background style and a
 * note-list type, and for notebook, tag and saved-search types a specific entry from a second
 * spinner. onCreate builds two style buttons whose ids are the stored bottomStyle values, and it
 * fills the type spinner. loadListItems runs a NoteListLoadTask, which calls queryListCursor and
 * fills noteListSpinner. applySettings pushes stored settings into the controls, canSave validates
 * them, collectSettings reads them back, and updateWidget asks WidgetProviderService to redraw
 * this widget id. Dialog 11 is the loading progress and dialog 12 the invalid-list alert.
 */
package com.evernote.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evernote.widget.R;
import com.evernote.auth.MarketApp;
import com.evernote.auth.MarketUtils;
import com.evernote.settings.WidgetSettings;
import com.evernote.ui.widget.HorizontalIconRadioGroup;
import com.evernote.ui.widget.RadioButtonView;
import com.evernote.uri.NotebookUris;
import com.evernote.uri.SavedSearchUris;
import com.evernote.uri.TagUris;

public class WidgetSnippet4x2Setup extends WidgetSetupActivity
{

    protected ScrollView scrollView;

    /**
     * Text for progress dialog 11, set by NoteListLoadTask before it shows the dialog.
     */
    protected String loadingMessage;

    /**
     * Saved noteListKey copied in by applySettings.
     */
    protected String selectedKey;

    protected Spinner listTypeSpinner;

    protected Spinner noteListSpinner;

    /**
     * Current loader, or null when none is running; loadListItems cancels any previous one before
     * starting another.
     */
    protected AsyncTask noteListLoadTask;

    protected HorizontalIconRadioGroup styleRadioGroup;

    protected TextView emptyListText;

    /**
     * Created by the first load that returns a cursor and reused afterwards, with only its cursor
     * swapped on later loads.
     */
    protected CursorSpinnerAdapter noteListAdapter = null;

    protected int listType = -1;

    protected boolean firstSelection = true;

    /**
     * Maps a type-spinner position to the stored noteListType; the mapping is the identity for
     * positions 0 to 5.
     */
    private static final int listTypeValues[] = {
            0, 1, 2, 3, 4, 5
    };

    /**
     * Column 0 is the label and column 1 the guid that NoteListLoadTask compares with the saved
     * key; the tag and search arrays keep the same order.
     */
    private static final String notebookColumns[] = {
            "name", "guid"
    };

    private static final String tagColumns[] = {
            "name", "guid"
    };

    private static final String searchColumns[] = {
            "name", "guid"
    };

    @Override
    protected final int getLayoutResId()
    {
        return R.layout.widget_settings_4x2_snippet;
    }

    @Override
    public final int getWidgetType()
    {
        return 1;
    }

    @Override
    public final int getWidgetSize()
    {
        return 13;
    }

    @Override
    protected final void applyDefaultSelections()
    {
        super.applyDefaultSelections();
        // Both controls can be null, because onCreate returns before creating them when the
        // Evernote app is not installed.
        if(styleRadioGroup != null)
            styleRadioGroup.check(0);
        if(listTypeSpinner != null)
            listTypeSpinner.setSelection(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With the Evernote app missing, setup stops after the parent's onCreate, and none of the
        // view fields below are assigned.
        if(!MarketUtils.isAppInstalled(this, MarketApp.EVERNOTE))
            return;
        scrollView = (ScrollView)findViewById(R.id.scroll_view);
        styleRadioGroup = (HorizontalIconRadioGroup)findViewById(R.id.note_style_radio_group);
        RadioButtonView rb = new RadioButtonView(this);
        // The button ids, 0 here and 1 below, are the values saved as bottomStyle and passed back
        // to check in applySettings.
        rb.setId(0);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.note_style_item, null, false);
        v.setBackgroundResource(R.drawable.widget_snippet_bg);
        ((TextView)v.findViewById(R.id.line1)).setTextColor(getResources().getColor(R.color.default_theme_title));
        ((TextView)v.findViewById(R.id.line2)).setTextColor(getResources().getColor(R.color.default_theme_content));
        rb.setView(v);
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Inserting at index 0 and then 1 places these two buttons ahead of any children the
        // layout already gives the group.
        styleRadioGroup.addView(rb, 0, params);
        RadioButtonView rb2 = new RadioButtonView(this);
        rb2.setId(1);
        v = (ViewGroup)inflater.inflate(R.layout.note_style_item, null, false);
        v.setBackgroundResource(R.drawable.widget_snippet_bg_black);
        ((TextView)v.findViewById(R.id.line1)).setTextColor(getResources().getColor(R.color.dark_theme_title));
        ((TextView)v.findViewById(R.id.line2)).setTextColor(getResources().getColor(R.color.dark_theme_content));
        rb2.setView(v);
        params = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        styleRadioGroup.addView(rb2, 1, params);
        styleRadioGroup.check(0);
        listTypeSpinner = (Spinner)findViewById(R.id.spinner_note_list_type);
        noteListSpinner = (Spinner)findViewById(R.id.spinner_note_list);
        emptyListText = (TextView)findViewById(R.id.empty_note_list_key);
        if(listTypeSpinner != null)
        {
            // The selection listener receives this activity so it can react to a new list type.
            listTypeSpinner.setOnItemSelectedListener(new SnippetSetupSelectionListener(this));
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.note_list_types, R.layout.note_list_spinner_item);
            adapter.setDropDownViewResource(R.layout.note_list_spinner_dropdown_item);
            listTypeSpinner.setAdapter(adapter);
        }
        // Defaults are applied only when the parent's widgetIdFromExtra flag is set.
        if(widgetIdFromExtra)
            applyDefaultSelections();
    }

    @Override
    protected final void applySettings(WidgetSettings settings)
    {
        super.applySettings(settings);
        styleRadioGroup.check(settings.bottomStyle);
        int position = 0;
        // Stored types 0 to 5 map to the same spinner position, and any other value leaves
        // position 0, the first type.
        switch(settings.noteListType)
        {
        case 0:
            position = 0;
            break;

        case 1:
            position = 1;
            break;

        case 2:
            position = 2;
            break;

        case 3:
            position = 3;
            break;

        case 4:
            position = 4;
            break;

        case 5:
            position = 5;
            break;
        }
        // selectedKey is stored before the spinner selection changes, so it is already in place
        // for whatever reacts to that change; passing false to setSelection skips the selection
        // animation.
        selectedKey = settings.noteListKey;
        listTypeSpinner.setSelection(position, false);
    }

    @Override
    protected final void collectSettings(WidgetSettings settings)
    {
        super.collectSettings(settings);
        settings.bottomStyle = styleRadioGroup.getCheckedId();
        int selectionPosition = listTypeSpinner.getSelectedItemPosition();
        // An out-of-range position, such as -1 when nothing is selected, is logged and leaves both
        // the stored type and the key unchanged.
        if(selectionPosition < 0 || selectionPosition >= listTypeValues.length)
        {
            Log.e("EVWidget-WidgetSetupActivity", (new StringBuilder()).append("Note List Type position value is invalid: ").append(selectionPosition).toString());
        } else
        {
            settings.noteListType = listTypeValues[selectionPosition];
            // Only positions above 1 take a key from the second spinner; for example, position 4
            // stores type 4 and the chosen entry's key, while positions 0 and 1 keep whatever
            // noteListKey the settings already held.
            if(selectionPosition > 1)
            {
                SpinnerEntry entry = (SpinnerEntry)noteListSpinner.getSelectedItem();
                if(entry == null || entry.label == null)
                    Log.e("EVWidget-WidgetSetupActivity", (new StringBuilder()).append("Note List Type position value is invalid: ").append(selectionPosition).toString());
                else
                    settings.noteListKey = entry.key;
            }
        }
    }

    @Override
    protected final void updateWidget(WidgetSettings settings, WidgetSettings prevSettings)
    {
        Log.d("EVWidget-WidgetSetupActivity", (new StringBuilder()).append("update widget id: ").append(widgetId).toString());
        try
        {
            // The service learns which widget to redraw from WIDGET_ID and why from
            // CAUSE_OF_UPDATE; a failure to start it is logged and not passed on.
            startService((new Intent(Intent.ACTION_RUN)).setClass(this, WidgetProviderService.class).putExtra("CAUSE_OF_UPDATE", "com.evernote.WIDGET_SETTINGS_CHANGED").putExtra("WIDGET_ID", widgetId));
        }
        catch(Exception e)
        {
            Log.e("EVWidget-WidgetSetupActivity", "Error updating widgets", e);
        }
    }

    @Override
    protected final boolean canSave()
    {
        boolean canSave = true;
        int selectionPosition = listTypeSpinner.getSelectedItemPosition();
        if(selectionPosition < 0 || selectionPosition >= listTypeValues.length)
        {
            canSave = false;
        } else
        {
            // Positions 3 to 5 need a chosen entry with a label, so if the load left the second
            // spinner empty the save is refused.
            if(selectionPosition > 2)
            {
                SpinnerEntry entry = (SpinnerEntry)noteListSpinner.getSelectedItem();
                if(entry == null || entry.label == null)
                {
                    Log.e("EVWidget-WidgetSetupActivity", (new StringBuilder()).append("Note List Type position value is invalid: ").append(selectionPosition).toString());
                    canSave = false;
                }
            }
        }
        // Any refusal shows alert dialog 12 before returning false.
        if(!canSave)
            betterShowDialog(12);
        return canSave;
    }

    @Override
    protected final Dialog buildDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
        case 11:
            dialog = buildProgressDialog(loadingMessage);
            break;

        case 12:
            dialog = buildAlertDialog(getString(R.string.invalid_notelist_title), getString(R.string.invalid_notelist_msg), getString(R.string.ok));
            break;

        default:
            // Ids other than 11 and 12 are built by the parent activity.
            dialog = super.buildDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected final void cancelPendingTasks()
    {
        super.cancelPendingTasks();
        if(noteListLoadTask != null)
        {
            // Passing true lets the framework interrupt the background query, and the task's
            // onCancelled closes any cursor it already holds.
            noteListLoadTask.cancel(true);
            noteListLoadTask = null;
        }
        // The adapter's cursor is closed as well, since a finished task leaves its cursor with the
        // adapter.
        if(noteListAdapter != null)
            noteListAdapter.closeCursor();
    }

    void loadListItems(int listType, String selectedKey)
    {
        Log.d("EVWidget-WidgetSetupActivity", (new StringBuilder()).append("loadListItems listType=").append(listType).append(" key=").append(selectedKey).toString());
        // Cancelling the older task means only the newest load reaches onPostExecute and updates
        // the spinners.
        if(noteListLoadTask != null)
            noteListLoadTask.cancel(true);
        noteListLoadTask = new NoteListLoadTask(this, selectedKey, listType);
        noteListLoadTask.execute(new Integer[] {
            Integer.valueOf(listType)
        });
    }

    /**
     * Returns a cursor over name and guid for type 3 notebooks, 4 tags or 5 saved searches, or
     * null for any other type or when the query throws; the caller must close a returned cursor.
     */
    protected static Cursor queryListCursor(Context context, int listType)
    {
        Cursor result = null;
        Uri uri = null;
        String columns[] = null;
        switch(listType)
        {
        case 3:
            uri = NotebookUris.notebooksUri;
            columns = notebookColumns;
            break;

        case 4:
            uri = TagUris.tagsUri;
            columns = tagColumns;
            break;

        case 5:
            uri = SavedSearchUris.savedSearchesUri;
            columns = searchColumns;
            break;

        default:
            return result;
        }
        try
        {
            // Sorts by the upper-cased name with localized collation, so entries that differ only
            // in case sort together, for example apple before Banana.
            String sortOrder = (new StringBuilder()).append(" UPPER (").append("name").append(") COLLATE LOCALIZED ASC").toString();
            result = context.getContentResolver().query(uri, columns, null, null, sortOrder);
        }
        catch(Exception e)
        {
            Log.e("EVWidget-WidgetSetupActivity", (new StringBuilder()).append("Error getting cursor of type: ").append(listType).toString(), e);
            result = null;
        }
        return result;
    }

}

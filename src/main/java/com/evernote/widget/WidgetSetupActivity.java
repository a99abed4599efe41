/*
 * Base activity that lets the user configure one home-screen widget: the button shown in each slot
 * and a light or dark bar style. onCreate works out the widget id from the intent data or the
 * app-widget extra and leaves if there is none. If the Evernote app is missing it opens an install
 * prompt instead. Otherwise it inflates the subclass layout, builds one item list behind a single
 * adapter shared by every spinner, and fills the selections either from defaults or from settings
 * loaded in the background. The back key calls saveSettings, which reads the views on the UI
 * thread and hands the result to a background thread. Subclasses supply the widget type, size and
 * layout, and may override the item list, adapter, save gate and widget refresh.
 */
package com.evernote.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.evernote.auth.MarketApp;
import com.evernote.auth.MarketUtils;
import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.ui.widget.HorizontalIconRadioGroup;
import com.evernote.ui.widget.RadioButtonView;
import com.evernote.widget.dialog.GetEvernoteDialogActivity;
import com.evernote.widget.utils.PendingIntentUtils;
import com.evernote.widget.utils.TranscriptionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the widget setup activities.  Sets up the spinners and handles the
 * done button. Each subclass will setup the UI layout and provide the corresponding
 * constants.
 */
public abstract class WidgetSetupActivity
        extends BetterActivity {

    /**
     * Id of the widget being configured, taken from the intent in onCreate and copied into every
     * saved WidgetSettings.
     */
    protected int widgetId = 0;

    /**
     * True when the id came from the EXTRA_APPWIDGET_ID extra rather than the intent data;
     * onCreate then applies defaults instead of loading stored settings.
     */
    protected boolean widgetIdFromExtra = false;

    /**
     * Filled from getWidgetType() during onCreate; onResume compares it with 3 to pick the minimum
     * Evernote version.
     */
    protected int widgetType = 0;

    protected int widgetSize = 0;

    protected Spinner spinner1;

    protected Spinner spinner2;

    protected Spinner spinner3;

    protected Spinner spinner4;

    protected Spinner spinner5;

    protected Spinner spinner10;

    protected Spinner spinner11;

    /**
     * Not assigned anywhere in this class.
     */
    protected Spinner spinnerToRevert;

    protected Button doneButton;

    protected HorizontalIconRadioGroup barStyleGroup;

    /**
     * One adapter instance backs every spinner, so a change to its items shows in all of them at
     * once.
     */
    protected WidgetItemAdapter adapter;

    /**
     * Item list built by buildButtonList and handed to the adapter; the video-capability task
     * later appends to this same list and resets the adapter's items.
     */
    protected List buttonTypes;

    /**
     * Set by finish() before the activity goes away; finish() also runs on the early-exit paths in
     * onCreate.
     */
    protected boolean finished = false;

    /**
     * Only the settings-loading task is kept here, so cancelPendingTasks can cancel it; the
     * video-capability task is never stored.
     */
    protected AsyncTask loadTask;

    /**
     * Once true, onPostExecute of both background tasks does nothing, so no result is applied to
     * views of an activity that is finishing or destroyed.
     */
    protected boolean tasksCancelled = false;

    /**
     * Position in buttonTypes of the first item after Search, for example 7 when both Froyo checks
     * pass and 5 when neither does.
     */
    protected int firstExtraButtonIndex = -1;

    /**
     * Get the resource id of the layout to initialize.  This should include
     * the spinners and other UI widgets that are required in addition to the
     * R.layout.widget_settings_layout layout.
     *
     * @return the id of the layout to initialize as an int
     */
    protected int getLayoutResId() {
        // Default layout, inflated into the container view of widget_settings_layout; subclasses
        // override this for other widget shapes.
        return R.layout.widget_settings_4x1;
    }

    public abstract int getWidgetType();

    public abstract int getWidgetSize();
    
    /**
     * Get a reference to the adapter used for the spinners.  This will be shared between
     * all the spinners for this activity.
     *
     * @return the adapter as an WidgetItemAdapter
     */
    protected WidgetItemAdapter createAdapter() {
        // Built after buttonTypes is filled, so the adapter starts with the full static list.
        return new WidgetItemAdapter(this, buttonTypes);
    }

    @Override
    public void finish() {
        // Records that finishing has begun before the platform is told to finish.
        finished = true;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("EVWidget-WidgetSetupActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        // A result of -1 means the intent data held no widget id, so the standard extra is checked
        // next.
        widgetId = PendingIntentUtils.getWidgetIdFromData(getIntent());
        if (widgetId == -1) {
            // Falls back to INVALID_APPWIDGET_ID so a missing extra is caught by the check below.
            widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Log.e("EVWidget-WidgetSetupActivity", "Couldn't determine the widget id from extras, so exiting");
                setResult(RESULT_CANCELED);
                finish();
                return;
            } else {
                // Per the inline comment below, an id from the extra means no stored settings
                // exist yet.
                widgetIdFromExtra = true;
            }
        } else {
            widgetIdFromExtra = false;
        }
        // The rest of setup runs only when Evernote is installed; otherwise the user is sent to
        // the install prompt and this activity closes.
        if (!MarketUtils.isAppInstalled(this, MarketApp.EVERNOTE)) {

            Log.d("EVWidget-WidgetSetupActivity", "Evernote app is not installed, show dialog");
            // Launch an activity that explains and then launches a market activity to install the Evernote app
            Intent intent = new Intent();
            intent.setClass(this, GetEvernoteDialogActivity.class);
            // NEW_TASK is set so the prompt runs in its own task while this activity finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        } else {

            // init the widget type
            widgetType = getWidgetType();
            widgetSize = getWidgetSize();
            Log.d("EVWidget-WidgetSetupActivity", "Launched for widget id=" + widgetId
                    + " type=" + widgetType
                    + " size=" + widgetSize);

            // The shared frame is set first because the subclass layout is inflated into its
            // R.id.container child.
            setContentView(R.layout.widget_settings_layout);

            // inflate the views for this layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup container = (ViewGroup) this.findViewById(R.id.container);
            // attachToRoot is true, so the subclass views join the container and findViewById can
            // reach them below.
            inflater.inflate(getLayoutResId(), container, true);

            // set click handlers
            View outsideView = findViewById(R.id.outside_container);
            // Taps on the area around the settings panel are handled by WidgetSetupClickListener.
            outsideView.setOnClickListener(new WidgetSetupClickListener(this));

            // setup the bar style radio group
            barStyleGroup = (HorizontalIconRadioGroup) findViewById(R.id.bar_style_radio_group);
            // Layouts without a bar-style group skip this; collectSettings then stores style 0.
            if (barStyleGroup != null) {
                final RadioButtonView lightStyleLayout = new RadioButtonView(this);
                // View ids 0 and 1 are the values check() and getCheckedId() use, so the saved
                // topStyle is 0 for light and 1 for dark.
                lightStyleLayout.setId(0);
                lightStyleLayout.setIconDrawable(R.drawable.widget_logo);
                lightStyleLayout.setIconBackground(R.drawable.widget_bg);
                FrameLayout.LayoutParams lightStyleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                barStyleGroup.addView(lightStyleLayout, 0, lightStyleParams);

                final RadioButtonView darkStyleLayout = new RadioButtonView(this);
                darkStyleLayout.setId(1);
                darkStyleLayout.setIconDrawable(R.drawable.widget_logo_dark);
                darkStyleLayout.setIconBackground(R.drawable.widget_bg_black);
                FrameLayout.LayoutParams darkStyleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                barStyleGroup.addView(darkStyleLayout, 1, darkStyleParams);

                // Light style is preselected; applySettings may later replace it with the stored
                // style.
                barStyleGroup.check(0);
            }

            // find the spinners
            spinner1 = (Spinner) findViewById(R.id.btn_spinner_1);
            spinner2 = (Spinner) findViewById(R.id.btn_spinner_2);
            spinner3 = (Spinner) findViewById(R.id.btn_spinner_3);
            spinner4 = (Spinner) findViewById(R.id.btn_spinner_4);
            spinner5 = (Spinner) findViewById(R.id.btn_spinner_5);
            // spinner10 is looked up only on Froyo or newer, so it stays null on older devices and
            // every later null check skips it.
            if (EvernoteWidgetProvider.isFroyoOrNewer()) {
                spinner10 = (Spinner) findViewById(R.id.btn_spinner_10);
            }
            spinner11 = (Spinner) findViewById(R.id.btn_spinner_11);

            // setup the done button
            doneButton = (Button) findViewById(R.id.done);
            doneButton.setOnClickListener(new WidgetSetupDoneListener(this));

            // build the spinner list
            buttonTypes = buildButtonList();

            // init the adapter shared between the spinners
            adapter = createAdapter();

            // load video support
            loadVideoCapability();

            // initialize the spinners
            if (spinner1 != null) {
                // Each spinner gets its own SpinnerSelectionListener that knows which spinner
                // fired, while all of them share one adapter.
                spinner1.setAdapter(adapter);
                spinner1.setOnItemSelectedListener(new SpinnerSelectionListener(this,
                        spinner1));
            }
            if (spinner2 != null) {
                spinner2.setAdapter(adapter);
                spinner2.setOnItemSelectedListener(new SpinnerSelectionListener(this,
                        spinner2));
            }
            if (spinner3 != null) {
                spinner3.setAdapter(adapter);
                spinner3.setOnItemSelectedListener(new SpinnerSelectionListener(this,
                        spinner3));
            }
            if (spinner4 != null) {
                spinner4.setAdapter(adapter);
                spinner4.setOnItemSelectedListener(new SpinnerSelectionListener(this,
                        spinner4));
            }
            if (spinner5 != null) {
                spinner5.setAdapter(adapter);
                spinner5.setOnItemSelectedListener(new SpinnerSelectionListener(this,
                        spinner5));
            }
            // On older devices the page-camera spinner is not used, so its parent, which holds the
            // spinner and its label, is hidden instead.
            if (EvernoteWidgetProvider.isFroyoOrNewer()) {
                if (spinner10 != null) {
                    spinner10.setAdapter(adapter);
                    spinner10.setOnItemSelectedListener(new SpinnerSelectionListener(this,
                            spinner10));
                }
            } else {
                // Hide the spinner and it's label
                final View v = findViewById(R.id.btn_spinner_10);
                // Looked up again by id because spinner10 was never assigned on this path.
                if (v != null) {
                    final ViewParent parent = v.getParent();
                    if (parent != null) {
                        ((View) parent).setVisibility(View.GONE);
                    }
                }
            }
            if (spinner11 != null) {
                spinner11.setAdapter(adapter);
                spinner11.setOnItemSelectedListener(new SpinnerSelectionListener(this,
                        spinner11));
            }

            // Stored settings are read only for a widget whose id came from the intent data; a new
            // widget starts from the defaults at once.
            if (widgetIdFromExtra) { // If the id is from the configureIntent, there are no existing settings
                // apply the default spinner settings
                applyDefaultSelections();
            } else {
                // Load settings asynchronously
                betterShowDialog(1);
                loadSettings();
            }

        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending work is cancelled on stop only when the activity is going away, so a stop and
        // restart does not lose the settings load.
        if (isFinishing()) {
            cancelPendingTasks();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled again here for the cases where onStop did not see isFinishing().
        cancelPendingTasks();
    }

    /**
     * Build the list of WidgetItems that will be shown in the spinners.  Subclasses can override
     * this to control whether certain items will or will not appear.
     *
     * @return the list of WidgetItems
     */
    protected List buildButtonList() {
        // Order matters: spinners show items in list order, and findPositionOfItemId falls back to
        // position 0, the Hide item added first.
        ArrayList buttonTypes = new ArrayList();
        Resources res = getResources();
        // Id -1 means the slot shows no button.
        buttonTypes.add(new WidgetItem(
                -1,
                getString(R.string.btn_type_hide),
                res.getDrawable(R.drawable.widget_btn_ic_hide)));
        buttonTypes.add(new WidgetItem(
                0,
                getString(R.string.btn_type_new_note),
                res.getDrawable(R.drawable.widget_btn_ic_newnote)));
        buttonTypes.add(new WidgetItem(
                1,
                getString(R.string.btn_type_snapshot),
                res.getDrawable(R.drawable.widget_btn_ic_photo)));
        // Page camera (id 11) and quick reminder (id 12) sit before Search, so their presence
        // moves every later position and firstExtraButtonIndex.
        if (EvernoteWidgetProvider.isFroyoOrNewer()) {
            buttonTypes.add(new WidgetItem(
                    11,
                    getString(R.string.btn_type_page_camera),
                    res.getDrawable(R.drawable.widget_btn_ic_page_camera)));
        }
        buttonTypes.add(new WidgetItem(
                2,
                getString(R.string.btn_type_audio_note),
                res.getDrawable(R.drawable.widget_btn_ic_audio)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            buttonTypes.add(
                    new WidgetItem(
                            12,
                            getString(R.string.btn_type_quick_reminder),
                            res.getDrawable(R.drawable.widget_btn_ic_reminder)));
        }
        buttonTypes.add(new WidgetItem(
                3,
                getString(R.string.btn_type_search),
                res.getDrawable(R.drawable.widget_btn_ic_search)));
        // remember where the extra buttons start
        firstExtraButtonIndex = buttonTypes.size();
        // Items from here on are the extra buttons; Settings has id 4, the id
        // isSettingsSelectedElsewhere checks for.
        buttonTypes.add(new WidgetItem(
                4,
                getString(R.string.btn_type_settings),
                res.getDrawable(R.drawable.widget_btn_ic_settings)));
        buttonTypes.add(new WidgetItem(
                5,
                getString(R.string.btn_type_quick_snapshot),
                res.getDrawable(R.drawable.widget_btn_ic_quickcam)));
        buttonTypes.add(new WidgetItem(
                6,
                getString(R.string.btn_type_skitch),
                res.getDrawable(R.drawable.widget_btn_ic_skitch)));
        // Speech-to-text (id 7) is offered only when the platform check passes and
        // TranscriptionUtil reports recognition available on this device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO &&
                TranscriptionUtil.getInstance().isRecognitionAvailable(this)) {
            buttonTypes.add(new WidgetItem(
                    7,
                    getString(R.string.btn_type_speech_to_txt),
                    res.getDrawable(R.drawable.widget_btn_speech_to_text)));
        }
        return buttonTypes;
    }

    /**
     * Asynchronously load whether video capturing is available.  Once the capability
     * has been loaded for the current device we add the video option to the adapter
     * so it can show up in the UI.
     */
    private void loadVideoCapability() {
        // The capability check runs off the UI thread; the result may add the video item (id 8) to
        // the end of the shared list.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Uses the application context because the check runs on a worker thread that may
                // outlive this activity.
                return SnippetHelper.isVideoCaptureEnabled(getApplicationContext());
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Skipped if the activity has cancelled its tasks or this task was cancelled, so
                // neither the dialog nor the adapter is touched afterwards.
                if (!tasksCancelled && !isCancelled()) {
                    betterRemoveDialog(1);
                    if (result) {
                        // The video item is appended last, after every static item, so no earlier
                        // positions move.
                        buttonTypes.add(new WidgetItem(
                                8,
                                getString(R.string.btn_type_video_capture),
                                getResources().getDrawable(R.drawable.widget_btn_ic_video)));
                    }
                    // Resets the shared adapter's items so every spinner picks up the new list.
                    adapter.setItems(buttonTypes);
                }
            }

        }.execute();
        // onPostExecute is posted to the main thread and cannot run until this UI-thread call has
        // returned, so dialog 1 is always shown before this task removes it.
        betterShowDialog(1);
    }

    /**
     * Find the position of an id in the adapter.
     *
     * @param adapter the adapter
     * @param id      the id
     * @return the position of the id, or 0 if it isn't found
     */
    protected static int findPositionOfItemId(BaseAdapter adapter, int id) {
        // Position 0 is the fallback when the adapter is null, empty, or has no item with this id;
        // with buildButtonList that is the Hide item.
        int position = 0;
        if (adapter != null && adapter.getCount() > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Compares against adapter.getItemId, so it matches item ids such as 4 for
                // Settings, not list positions; the first match wins.
                if (id == adapter.getItemId(i)) {
                    position = i;
                    break;
                }
            }
        }
        // Example: on a device where page camera is offered, id 3 (Search) is found at position 6
        // and returned.
        return position;
    }

    protected void cancelPendingTasks() {
        // The flag is set before the task is cancelled, so any onPostExecute already queued on the
        // main thread sees it and returns without acting.
        tasksCancelled = true;
        if (loadTask != null) {
            // Interrupts the background read if it is running; the field is cleared so the task is
            // not cancelled twice.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    protected Dialog buildDialog(int id) {
        Dialog d = null;
        // Ids 1 and 2 are the loading and saving progress dialogs, 3 warns the widget can't be
        // configured, and 4 asks the user to upgrade Evernote.
        switch (id) {
            case 1:
                d = buildProgressDialog(getString(R.string.loading_settings));
                break;
            case 2:
                d = buildProgressDialog(getString(R.string.saving_settings));
                break;
            case 3: {
                // The not-configurable alert offers Revert, handled by
                // RestoreSelectionClickListener, or OK, handled by DismissDialogClickListener.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.widget_not_configurable);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.widget_not_configurable_msg);

                final AlertDialog alert = builder.create();
                // The buttons are added after create() so each listener can be given the finished
                // AlertDialog it acts on.
                alert.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.revert),
                        new RestoreSelectionClickListener(this, alert));
                alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.ok),
                        new DismissDialogClickListener(this, alert));
                d = alert;
            }
            break;
            case 4:
                d = createUpgradeDialog();
                break;

            default:
                // Any other id is left to BetterActivity.
                d = super.buildDialog(id);
                break;
        }
        return d;
    }

    /**
     * Handle a key event.  The back key saves the settings.
     *
     * @param keyCode the key code
     * @param event   the key event
     * @return true if the event was handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("EVWidget-WidgetSetupActivity", "onKeyDown()");

        // Back saves instead of leaving, and returning true consumes the key, so the default back
        // handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveSettings();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void applyDefaultSelections() {
        if (barStyleGroup != null) {
            // Defaults are item ids turned into positions, so they still work when optional items
            // shift the list.
            barStyleGroup.check(0);
        }
        // New note, snapshot and audio note go in the first three slots on every version.
        if (spinner1 != null) {
            spinner1.setSelection(findPositionOfItemId(adapter, 0));
        }
        if (spinner2 != null) {
            spinner2.setSelection(findPositionOfItemId(adapter, 1));
        }
        if (spinner3 != null) {
            spinner3.setSelection(findPositionOfItemId(adapter, 2));
        }
        // On Froyo or newer slot 4 gets the quick reminder (12) and slot 11 gets Search (3); on
        // older devices slot 4 gets Search and slot 11 gets quick snapshot (5).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (spinner4 != null) {
                spinner4.setSelection(findPositionOfItemId(adapter, 12));
            }
            if (spinner5 != null) {
                spinner5.setSelection(findPositionOfItemId(adapter, 4));
            }
            if (spinner10 != null) {
                spinner10.setSelection(findPositionOfItemId(adapter, 11));
            }
            if (spinner11 != null) {
                spinner11.setSelection(findPositionOfItemId(adapter, 3));
            }
        } else {
            // spinner10 is looked up only on Froyo or newer, so the spinner10 default on this
            // branch takes effect only if the two version checks disagree.
            if (spinner4 != null) {
                spinner4.setSelection(findPositionOfItemId(adapter, 3));
            }
            if (spinner5 != null) {
                spinner5.setSelection(findPositionOfItemId(adapter, 4));
            }
            if (spinner10 != null) {
                spinner10.setSelection(findPositionOfItemId(adapter, 11));
            }
            if (spinner11 != null) {
                spinner11.setSelection(findPositionOfItemId(adapter, 5));
            }
        }
    }

    protected void applySettings(WidgetSettings prevSettings) {
        Log.d("EVWidget-WidgetSetupActivity", "settingsLoaded");
        Log.d("EVWidget-WidgetSetupActivity", prevSettings.toString());

        // prevSettings must be non-null; loadSettings only calls this with a loaded object.
        if (barStyleGroup != null) {
            barStyleGroup.check(prevSettings.topStyle);
        }
        if (spinner1 != null) {
            // Stored ids are mapped back to positions; an id not in the current list, such as 7
            // when speech recognition is unavailable, selects position 0.
            spinner1.setSelection(findPositionOfItemId(adapter, prevSettings.button1));
        }
        if (spinner2 != null) {
            spinner2.setSelection(findPositionOfItemId(adapter, prevSettings.button2));
        }
        if (spinner3 != null) {
            spinner3.setSelection(findPositionOfItemId(adapter, prevSettings.button3));
        }
        if (spinner4 != null) {
            spinner4.setSelection(findPositionOfItemId(adapter, prevSettings.button4));
        }
        if (spinner5 != null) {
            spinner5.setSelection(findPositionOfItemId(adapter, prevSettings.button5));
        }
        if (spinner10 != null) {
            spinner10.setSelection(findPositionOfItemId(adapter, prevSettings.button10));
        }
        if (spinner11 != null) {
            spinner11.setSelection(findPositionOfItemId(adapter, prevSettings.button11));
        }
    }

    protected void collectSettings(WidgetSettings s) {
        // Records the versionCode of this package; if the lookup throws, appVersion keeps whatever
        // value it already had.
        try {
            s.appVersion = getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .versionCode;
        } catch (Exception x) {
            // FIXME log this
        }

        // Id, type and size come from fields set in onCreate, not from the views.
        s.widgetId = widgetId;

        // these should be set during init
        s.widgetType = widgetType;
        s.widgetSize = widgetSize;
        // save the selected items
        if (barStyleGroup != null) {
            // getCheckedId returns the RadioButtonView id, which is 0 for light and 1 for dark as
            // set in onCreate.
            s.topStyle = barStyleGroup.getCheckedId();
        } else {
            // With no style group the light style value 0 is stored.
            s.topStyle = 0;
        }
        if (spinner1 != null) {
            // getSelectedItemId returns a long and is narrowed to int to match the stored ids; a
            // missing spinner leaves its button field untouched.
            s.button1 = (int) spinner1.getSelectedItemId();
        }
        if (spinner2 != null) {
            s.button2 = (int) spinner2.getSelectedItemId();
        }
        if (spinner3 != null) {
            s.button3 = (int) spinner3.getSelectedItemId();
        }
        if (spinner4 != null) {
            s.button4 = (int) spinner4.getSelectedItemId();
        }
        if (spinner5 != null) {
            s.button5 = (int) spinner5.getSelectedItemId();
        }
        if (spinner10 != null) {
            s.button10 = (int) spinner10.getSelectedItemId();
        }
        if (spinner11 != null) {
            s.button11 = (int) spinner11.getSelectedItemId();
        }
    }

    protected void updateWidget(WidgetSettings settings, WidgetSettings prevSettings) {
        // Refreshes this widget through EvernoteWidgetProvider.  Subclasses can
        // override this to perform widget-specific updates.
        Log.d("EVWidget-WidgetSetupActivity", "update widget id: " + widgetId);
        try {
            // A null manager is only logged; any exception from the manager or the provider update
            // is caught and logged below.
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
            if (widgetManager == null) {
                Log.e("EVWidget-WidgetSetupActivity", "couldn't get a reference to the AppWidgetManager");
            } else {
                // update the widget to show new things
                EvernoteWidgetProvider.updateWidgets(this, widgetManager, new int[]{widgetId});
            }
        } catch (Exception e) {
            // The error is not rethrown, so a failed refresh does not reach the caller.
            Log.e("EVWidget-WidgetSetupActivity", "Error updating widgets", e);
        }
    }

    protected boolean canSave() {
        // Subclasses can return false to stop saveSettings from doing anything.
        return true;
    }

    /**
     * Save the current settings selected by the user.
     */
    protected final void saveSettings() {
        // The method is final; subclasses shape saving through canSave and collectSettings
        // instead.
        if (canSave()) {

            // Dialog id 2 is the saving progress dialog built in buildDialog.
            betterShowDialog(2);

            // save the settings asynchronously
            final WidgetSettings newSettings = new WidgetSettings();
            // Settings are read here on the UI thread because collectSettings reads spinners and
            // the radio group.
            collectSettings(newSettings);
            // Only the prepared settings object is passed to the worker thread, which does not
            // read any views.
            Thread t = new Thread(new SaveWidgetSettingsRunnable(this, newSettings));
            t.start();
        }
    }

    private void loadSettings() {

        // A task already running is cancelled before it is replaced, so at most one result is
        // applied.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // The task is kept in loadTask so cancelPendingTasks can stop it.
        loadTask = new AsyncTask<Void, Void, WidgetSettings>() {

            @Override
            protected WidgetSettings doInBackground(Void... params) {
                WidgetSettings prevSettings = null;
                try {
                    // Reads the stored settings for this widget id on the worker thread.
                    prevSettings = WidgetSettingsStore.getWidgetSettings(WidgetSetupActivity.this,
                            widgetId);
                } catch (Exception e) {
                    Log.e("EVWidget-WidgetSetupActivity", "Caught exception while loading settings for widget id: "
                            + widgetId);
                }
                // Null when nothing was stored or the read threw; both cases lead to default
                // selections.
                return prevSettings;
            }

            @Override
            protected void onPostExecute(WidgetSettings prevSettings) {
                // Same guard as the video task: nothing is applied once tasks are cancelled or
                // this task is cancelled.
                if (!tasksCancelled && !isCancelled()) {
                    WidgetSetupActivity.this.betterRemoveDialog(1);
                    // Removes the loading dialog before filling the selections from stored values
                    // or, without them, from the defaults.
                    if (prevSettings != null) {
                        applySettings(prevSettings);
                    } else {
                        applyDefaultSelections();
                    }
                }
            }
        };
        // Runs with no arguments; all inputs come from the activity's fields.
        loadTask.execute(new Void[0]);
    }

    /**
     * Determine whether a spinner other than the given one already has the
     * Settings item selected.
     *
     * @param spinner the spinner being tested
     * @return true if another spinner has Settings selected; false otherwise
     */
    protected boolean isSettingsSelectedElsewhere(Spinner spinner) {
        // Make sure we don't already have a Settings selected elsewhere
        boolean selectedElsewhere = false;
        // Item id 4 is Settings. The spinner under test and any spinner that was never found are
        // ignored.
        if ((spinner1 != null && spinner1 != spinner
                && spinner1.getSelectedItemId() == 4L)
                || (spinner2 != null && spinner2 != spinner
                && spinner2.getSelectedItemId() == 4L)
                || (spinner3 != null && spinner3 != spinner
                && spinner3.getSelectedItemId() == 4L)
                || (spinner4 != null && spinner4 != spinner
                && spinner4.getSelectedItemId() == 4L)
                || (spinner5 != null && spinner5 != spinner
                && spinner5.getSelectedItemId() == 4L)
                || (spinner10 != null && spinner10 != spinner
                && spinner10.getSelectedItemId() == 4L)
                || (spinner11 != null && spinner11 != spinner
                && spinner11.getSelectedItemId() == 4L)) {
            selectedElsewhere = true;
        }
        return selectedElsewhere;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PackageManager pm = getPackageManager();
        PackageInfo pkgInfo = null;
        try {
            // Runs on every resume, so the version check repeats when the user comes back, for
            // example after a trip to the store.
            pkgInfo = pm.getPackageInfo(
                    MarketUtils.findInstalledPackage(this, MarketApp.EVERNOTE), 0);
            Log.d("EVWidget-WidgetSetupActivity", "internalUpdate() - Evernote App is installed, version=" + pkgInfo.versionCode);
            int compareVersion;
            // the search widget needs a newer Evernote app
            if (widgetType == 3) {
                compareVersion = 15210;
            } else {
                compareVersion = 14005;
            }
            // Example: for widget type 3 with an installed versionCode of 15000, 15000 is below
            // 15210, so the upgrade dialog (id 4) is shown; any other type would pass since 15000
            // is not below 14005.
            if (pkgInfo != null && pkgInfo.versionCode < compareVersion) {
                // ask the user to upgrade the Evernote app
                betterShowDialog(4);
            }
        } catch (PackageManager.NameNotFoundException x) {
            // A missing Evernote package is only logged here; the install prompt is handled in
            // onCreate.
            Log.d("EVWidget-WidgetSetupActivity", "onResume() - Evernote App is NOT installed!");
        }
    }

    private Dialog createUpgradeDialog() {

        // The upgrade prompt uses the same alert layout as the not-configurable dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.upgrade_evernote_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.upgrade_evernote_msg);

        final AlertDialog alert = builder.create();
        // Upgrade is handled by LaunchEvernoteClickListener, given the alert it belongs to.
        alert.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.upgrade),
                new LaunchEvernoteClickListener(this, alert));
        // Later is handled by DismissAndRefreshClickListener.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.later),
                new DismissAndRefreshClickListener(this, alert));
        // Cancelling the dialog, for example with back, goes to WidgetSetupCancelListener rather
        // than the buttons' listeners.
        alert.setOnCancelListener(new WidgetSetupCancelListener(this, alert));
        return alert;
    }
}

/*
 * Supplies the cells of a widget's collection view from that widget's saved button settings. The
 * constructor and onDataSetChanged both load the settings for the widget id. They size itemTypes
 * with countItems and then fill it with populateItemTypes. getCount and getViewAt read that array.
 * Each cell is built from the row layout and gets an icon from setButtonIcon and a click
 * PendingIntent from setClickIntent, both chosen by the cell's integer button type.
 */
package com.evernote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.widget.utils.PendingIntentUtils;

/**
 * Serves one grid cell per enabled button, in button1 to button11 order; negative button
 * types are skipped.
 */
public final class GridRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Replaced on each onDataSetChanged and is null when the store has no entry for widgetId.
     */
    private WidgetSettings settings;
    private Context context = null;
    /**
     * Holds the button types in display order, so a cell's position is its index here; it stays
     * null until settings are first found.
     */
    private int[] itemTypes;
    /**
     * Read from the launching intent's EXTRA_APPWIDGET_ID, or INVALID_APPWIDGET_ID when that extra
     * is absent.
     */
    private int widgetId;


    public GridRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);

        Log.d("EVWidget-GridViewsFactory", "GridViewsFactory()::appWidgetId=" + widgetId);
        settings = WidgetSettingsStore.getWidgetSettings(context, widgetId);

        if (settings == null) {
            Log.e("EVWidget-GridViewsFactory", "Grid widget ctor: settings not found for widget id = " + widgetId);
        } else {
            // The array must be sized before populateItemTypes writes into it by index. The sizes
            // agree only because both methods test the same conditions.
            itemTypes = new int[countItems()];
            populateItemTypes();
        }
    }


    @Override
    public void onCreate() {}

    @Override
    public void onDataSetChanged() {
        Log.d("EVWidget-GridViewsFactory", "onDataSetChanged()");

        // Re-read so that settings saved after construction take effect on refresh. On a null
        // result the earlier itemTypes array stays in place.
        settings = WidgetSettingsStore.getWidgetSettings(context, widgetId);
        if (settings == null) {
            Log.e("EVWidget-GridViewsFactory", "Grid widget: settings not found for widget id = " + widgetId);
        } else {
            itemTypes = new int[countItems()];
            populateItemTypes();
        }
    }


    @Override
    public void onDestroy() {}

    @Override
    public int getCount() {
        // no item list yet when the settings were never found
        return itemTypes == null ? 0 : itemTypes.length;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Each call builds a fresh RemoteViews; both the icon and the click handler target
        // R.id.btn in this layout.
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.row);

        // position must lie in 0 to getCount() minus 1, because getItemType indexes the array
        // directly.
        int itemType = getItemType(position);
        setButtonIcon(context, row, itemType);
        setClickIntent(widgetId, context, row, itemType);

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every cell uses the same row layout, so one view type suffices.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a cell slot rather than a specific button
        // type.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private int getItemType(int position) {
        return itemTypes[position];
    }

    /**
     * Example: button1=0, button2=-1, button3=3 and the rest negative gives itemTypes
     * {0, 3}.
     */
    private void populateItemTypes() {
        // Points at the next free slot; once every check has run it equals the count from
        // countItems for the same settings.
        int index = 0;

        if (settings.button1 >= 0)
            itemTypes[index++] = settings.button1;

        if (settings.button2 >= 0)
            itemTypes[index++] = settings.button2;

        if (settings.button3 >= 0)
            itemTypes[index++] = settings.button3;

        if (settings.button4 >= 0)
            itemTypes[index++] = settings.button4;

        if (settings.button5 >= 0)
            itemTypes[index++] = settings.button5;

        if (settings.button6 >= 0)
            itemTypes[index++] = settings.button6;

        if (settings.button7 >= 0)
            itemTypes[index++] = settings.button7;

        if (settings.button8 >= 0)
            itemTypes[index++] = settings.button8;

        if (settings.button9 >= 0)
            itemTypes[index++] = settings.button9;

        // button10 also depends on isFroyoOrNewer, and the check in countItems must match it
        // exactly.
        if (settings.button10 >= 0 && EvernoteWidgetProvider.isFroyoOrNewer())
            itemTypes[index++] = settings.button10;

        if (settings.button11 >= 0)
            itemTypes[index++] = settings.button11;
    }


    /**
     * Tests the same conditions as populateItemTypes and only counts. For example, button1=0,
     * button2=3, button10=5 with isFroyoOrNewer false and the rest negative gives 2.
     */
    private int countItems() {
        int count = 0;

        if (settings.button1 >= 0)
            count++;

        if (settings.button2 >= 0)
            count++;

        if (settings.button3 >= 0)
            count++;

        if (settings.button4 >= 0)
            count++;

        if (settings.button5 >= 0)
            count++;

        if (settings.button6 >= 0)
            count++;

        if (settings.button7 >= 0)
            count++;

        if (settings.button8 >= 0)
            count++;

        if (settings.button9 >= 0)
            count++;

        // This must stay the same two-part test as the button10 check in populateItemTypes, or the
        // array size and the number of writes diverge.
        if (settings.button10 >= 0 && EvernoteWidgetProvider.isFroyoOrNewer())
            count++;

        if (settings.button11 >= 0)
            count++;

        Log.d("EVWidget-GridViewsFactory", "getCount()::count=" + count);
        return count;
    }


    /**
     * Types 4 and 12 build their own intent and return early. The other handled types only pick an
     * action string, and the shared block at the end turns it into an activity PendingIntent.
     * Types with no case, such as 9, get no click handler.
     */
    private static void setClickIntent(int widgetId, Context ctx, RemoteViews remoteViews, int buttonType) {
        Intent intent = null;
        String action = null;

        switch (buttonType) {
            case 0:
                action = "com.evernote.widget.action.CREATE_NEW_NOTE";
                break;

            case 1:
                action = "com.evernote.widget.action.NEW_SNAPSHOT";
                break;

            case 2:
                action = "com.evernote.widget.action.NEW_VOICE_NOTE";
                break;

            case 3:
                action = "com.evernote.action.SEARCH";
                break;

            case 4:
                // Opens WidgetBasicSetupGrid with the widget id attached through
                // PendingIntentUtils.addWidgetIdData.
                intent = new Intent();
                PendingIntentUtils.addWidgetIdData(intent, widgetId);
                intent.setClass(ctx, WidgetBasicSetupGrid.class);

                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                // non-activity context.
                remoteViews.setOnClickPendingIntent(
                    R.id.btn,
                    PendingIntent.getActivity(ctx, 0,
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));

                return; // must return here; otherwise the intent will be overridden by the one initialized below

            case 5:
                action = "com.evernote.widget.action.NEW_QUICK_SNAPSHOT";
                break;

            case 6:
                action = "com.evernote.widget.action.NEW_SKITCH_NOTE";
                break;

            case 7:
                action = "com.evernote.widget.action.NEW_SPEECH_TO_TEXT_NOTE";
                break;

            case 8:
                action = "com.evernote.widget.action.NEW_VIDEO_NOTE";
                break;

            case 10:
                action = "com.evernote.widget.action.NEW_ATTACHMENT";
                break;

            case 11:
                action = "com.evernote.widget.action.NEW_PAGE_CAMERA_SNAPSHOT";
                break;

            case 12:
                // Type 12 targets a service rather than an activity, with EXTRA_QUICK_REMINDER set
                // to true.
                intent = new Intent(ctx, EvernoteWidgetListClickActionService.class);
                intent.putExtra("EXTRA_QUICK_REMINDER", true);
                // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's
                // extras.
                remoteViews.setOnClickPendingIntent(
                        R.id.btn,
                        PendingIntent.getService(ctx, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                return;

            // Type 9, negative values and anything above 12 land here and leave the cell without a
            // handler.
            default:
                action = null;
        }

        if (action != null) {
            intent = new Intent(action);

            // Request code 0 is shared by all types, but the PendingIntents stay distinct because
            // the action is part of Intent equality.
            remoteViews.setOnClickPendingIntent(
                R.id.btn,
                PendingIntent.getActivity(ctx, 0, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
        }
    }


    /**
     * Type -1 hides the button with GONE and returns at once. Types with no case leave whatever
     * image the layout already shows.
     */
    private static void setButtonIcon(Context ctx, RemoteViews remoteViews, int buttonType) {
        int iconId = -1;

        switch (buttonType) {
            case -1:
                remoteViews.setViewVisibility(R.id.btn, View.GONE);
                return;

            case 0:
                iconId = R.drawable.widget_btn_ic_newnote;
                ctx.getString(R.string.new_note);
                break;

            case 1:
                iconId = R.drawable.widget_btn_ic_photo;
                ctx.getString(R.string.acc_take_snapshot);
                break;

            case 2:
                iconId = R.drawable.widget_btn_ic_audio;
                ctx.getString(R.string.new_audio_note);
                break;

            case 3:
                iconId = R.drawable.widget_btn_ic_search;
                ctx.getString(R.string.search_hint);
                break;

            case 4:
                iconId = R.drawable.widget_btn_ic_settings;
                ctx.getString(R.string.widget_settings);
                break;

            case 5:
                iconId = R.drawable.widget_btn_ic_quickcam;
                ctx.getString(R.string.acc_quick_snapshot);
                break;

            case 6:
                iconId = R.drawable.widget_btn_ic_skitch;
                ctx.getString(R.string.new_skitch_note);
                break;

            case 7:
                iconId = R.drawable.widget_btn_speech_to_text;
                ctx.getString(R.string.speech_to_text);
                break;

            case 8:
                iconId = R.drawable.widget_btn_ic_video;
                ctx.getString(R.string.acc_video_capture);
                break;

            case 10:
                iconId = R.drawable.ic_attach_file;
                ctx.getString(R.string.acc_video_capture);
                break;

            case 11:
                iconId = R.drawable.widget_btn_ic_page_camera;
                ctx.getString(R.string.acc_take_page_camera_snapshot);
                break;

            case 12:
                iconId = R.drawable.widget_btn_ic_reminder;
                ctx.getString(R.string.btn_type_quick_reminder);
                break;

            default:
                iconId = -1;
        }

        // An iconId of -1 means no case matched, so setImageViewResource is called only for known
        // types.
        if (iconId != -1)
            remoteViews.setImageViewResource(R.id.btn, iconId);
    }

}

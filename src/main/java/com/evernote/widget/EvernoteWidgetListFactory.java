/*
 * Supplies the rows of a home-screen note list widget as a RemoteViewsService.RemoteViewsFactory.
 * onDataSetChanged loads the widget's saved settings and checks the shared WidgetTransientInfo for
 * this widget id. If the list may be shown, refreshCursor swaps in a new note cursor chosen by
 * noteListType, and the outcome (error, empty or rows) is reported by starting
 * EvernoteWidgetListService with a matching CAUSE_OF_UPDATE extra. getCount and getViewAt then
 * read that cursor, and fillItemView binds each row as either a reminder row or a note row with
 * date, snippet and thumbnail. The factory owns the cursor: each replacement closes the previous
 * one, and onDestroy closes the last.
 */
package com.evernote.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.uri.ViewUris;
import com.evernote.widget.utils.BitmapLRU;
import com.evernote.widget.utils.ListWidgetUtils;
import com.evernote.widget.utils.ThumbnailCache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class EvernoteWidgetListFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = "EVWidget-EvernoteWidgetListFactory";
    private Context context;
    private Cursor cursor;
    private int appWidgetId;
    /**
     * Selects the query in refreshCursor: 0 recently viewed, 1 all notes, 2 reminders, 3 to 5
     * notes filtered by noteListKey, anything else recently updated. The value from the intent is
     * replaced by the saved settings on each onDataSetChanged.
     */
    private int noteListType = 0;
    private String noteListKey = null;
    private DateFormat fullDateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private DateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
    /**
     * Shared scratch calendar that formatRelativeDate, getDateString and fillReminderView each
     * reset and move before reading, so its value between calls carries no meaning.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Holds three DateFormats by index: 0 time of day, 1 weekday name, 2 locale date. It is filled
     * lazily in refreshCursor for non-reminder lists and read only by getDateString.
     */
    protected ArrayList dateFormats;
    /**
     * Colour span laid over the date prefix of a note row's content line.
     */
    protected ForegroundColorSpan dateSpan;
    /**
     * Icon bitmaps are decoded from resources on first use and reused for every later row.
     */
    private Bitmap fileBitmap;
    private Bitmap audioBitmap;
    /**
     * userId and shardId are reread on each successful refresh and feed the note view URI built
     * for every row.
     */
    private String userId;
    private String shardId;

    /**
     * Volatile so that the value written by onDataSetChanged is seen by getCount on whatever
     * thread calls it.
     */
    private volatile boolean hasError;

    public EvernoteWidgetListFactory(Context context, Intent intent) {
        this.context = context;
        // The widget id falls back to INVALID_APPWIDGET_ID when the extra is absent.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (intent != null) {
            noteListType = intent.getIntExtra("WIDGET_NOTE_LIST_TYPE", 0);
            noteListKey = intent.getStringExtra("WIDGET_NOTE_LIST_KEY");
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "EvernoteWidgetListFactory::onCreate() hashCode = " + hashCode() + "::" + System.currentTimeMillis());
    }

    @Override
    public void onDestroy() {
        // Nulling the field after closing keeps getCount and getViewAt from touching a closed
        // cursor.
        if (cursor != null) {
            cursor.close();
            cursor = null;
            Log.d(TAG, "EvernoteWidgetListFactory::onDestroy() cursor closed hashcode = " + hashCode());
        }
    }

    @Override
    public int getCount() {
        int size = 0;
        // In the error state no rows are reported, and every call asks the service to recheck the
        // widget with ACTION_WIDGET_CHECK_FOR_ERR.
        if (hasError) {
            Log.e(TAG, "EvernoteWidgetListFactory:getCount(): some error condtion exists,bailing out hashcode = " + hashCode());
            Intent i = new Intent().setAction(Intent.ACTION_RUN).setClass(context, EvernoteWidgetListService.class);
            i.putExtra("CAUSE_OF_UPDATE", "ACTION_WIDGET_CHECK_FOR_ERR");
            i.putExtra("WidgetProviderClass", EvernoteWidgetListProvider.class.getName());
            i.putExtra("WIDGET_ID", appWidgetId);
            context.startService(i);
        } else {
            if (cursor != null) {
                size = cursor.getCount();
            }
            Log.d(TAG, "EvernoteWidgetListFactory getCount() = " + size + " hashcode = " + hashCode());
        }
        return size;
    }


    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.app_widget_list_loading_layout);
    }

    @Override
    public int getViewTypeCount() {
        // Two row layouts exist: the reminder item and the plain note item.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, reported as stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Resets the shared error and empty flags, runs the query for noteListType and leaves exactly
     * one result: isError with no cursor, isEmpty with no cursor, or both flags clear with the new
     * cursor installed. For example, type 3 with key K calls getNotes(context, 3, K). The returned
     * object is the shared widget state rather than a copy.
     */
    private WidgetTransientInfo refreshCursor(WidgetSettings widgetSettings) {
        WidgetTransientInfo widgetTransientInfo = null;
        try {
            widgetTransientInfo = EvernoteWidgetListService.getWidgetState(appWidgetId);
            // Every write to the shared flags in this method is made under the state object's own
            // monitor.
            synchronized (widgetTransientInfo) {
                widgetTransientInfo.isError = false;
                widgetTransientInfo.isEmpty = false;
            }

            Log.e(TAG, "EvernoteWidgetListFactory:refreshCursor()");
            Cursor newCursor;
            if (noteListType == 0) {
                newCursor = ListWidgetUtils.getRecentlyViewedNotes(context);
            } else if (noteListType == 1) {
                newCursor = ListWidgetUtils.getNotes(context, noteListType, null);
            } else if (noteListType == 2) {
                newCursor = ListWidgetUtils.getReminderNotes(context);
            } else if (noteListType == 3 || noteListType == 4) {
                newCursor = ListWidgetUtils.getNotes(context, noteListType, noteListKey);
            } else if (noteListType == 5) {
                newCursor = ListWidgetUtils.getNotes(context, noteListType, noteListKey);
            } else {
                newCursor = ListWidgetUtils.getRecentlyUpdatedNotes(context);
            }
            // A null cursor counts as an error; the old cursor is dropped too, so stale rows are
            // not served after a failed query.
            if (newCursor == null) {
                Log.e(TAG, "EvernoteWidgetListFactory:cursor is null");
                synchronized (widgetTransientInfo) {
                    widgetTransientInfo.isError = true;
                }
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                    cursor = null;
                }
                return widgetTransientInfo;
            }
            // A zero-row cursor is closed at once and reported as empty instead of being kept.
            if (newCursor.getCount() <= 0) {
                newCursor.close();
                synchronized (widgetTransientInfo) {
                    widgetTransientInfo.isEmpty = true;
                }
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                    cursor = null;
                }
                return widgetTransientInfo;
            }
            // Only note rows use the date span and the dateFormats list; reminder rows format
            // dates with the fixed short and full formats.
            if (noteListType != 2) {
                if (dateSpan == null) {
                    dateSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.list_note_date_text));
                }
                if (dateFormats == null) {
                    dateFormats = new ArrayList();
                    dateFormats.add(android.text.format.DateFormat.getTimeFormat(context));
                    dateFormats.add(new SimpleDateFormat("EEEE"));
                    dateFormats.add(android.text.format.DateFormat.getDateFormat(context));
                }
            }
            // The old cursor is closed only now, after the new one is known to hold rows, and a
            // failure to close it is ignored.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
                cursor = null;
            }
            this.cursor = newCursor;
            // Concatenating with an empty string turns whatever getUserId returns into text for
            // the URI builder.
            userId = "" + SnippetHelper.getUserId(context);
            shardId = SnippetHelper.getShardId(context);
            Log.e(TAG, "EvernoteWidgetListFactory:refreshCursor count " + " = " + (cursor == null ? -1 : "" + cursor.getCount()));
            return widgetTransientInfo;
        } catch (Exception e) {
            synchronized (widgetTransientInfo) {
                widgetTransientInfo.isError = true;
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
                cursor = null;
            }
            Log.e(TAG, "EvernoteWidgetListFactory:refreshCursor", e);
            return widgetTransientInfo;
        }
    }

    /**
     * Called to reload the list. Saved settings replace the type and key when present; if they
     * cannot be read, the previous values are kept and the load still goes ahead.
     */
    @Override
    public void onDataSetChanged() {
        try {
            WidgetSettings settings = WidgetSettingsStore.getWidgetSettings(context, appWidgetId);
            if (settings != null) {
                noteListType = settings.noteListType;
                noteListKey = settings.noteListKey;
            } else {
                Log.e(TAG, "EvernoteWidgetListFactory:onDataSetChanged hashCode = " + hashCode()
                        + ": could not get settings for widget " + appWidgetId);
            }
            final WidgetTransientInfo widgetState = EvernoteWidgetListService.getWidgetState(appWidgetId);
            // View.NO_ID is the default viewId of a state that has never been set, so it is treated
            // like the list view being shown. The failure and no-notes layouts come from this
            // factory's own last load, so they reload too (Try again, new notes). Any other view
            // makes this factory report an error and return no rows.
            if (widgetState.viewId == R.id.list_view || widgetState.viewId == View.NO_ID
                    || widgetState.viewId == R.id.list_failure_layout || widgetState.viewId == R.id.list_no_notes_layout) {
                // Cleared before the refresh so that getCount reports the new cursor's rows.
                hasError = false;
                Log.d(TAG, "EvernoteWidgetListFactory:onDataSetChanged hashCode = " + hashCode() + " notelistType = " + noteListType
                        + " noteListKey = " + noteListKey + " widgetId = " + appWidgetId);
                WidgetTransientInfo result = refreshCursor(settings);
                Intent i = null;
                // Maps the refresh outcome to a service request: isError sends
                // ACTION_WIDGET_LIST_ERROR, isEmpty sends ACTION_WIDGET_NO_NOTES, and otherwise
                // ACTION_UPDATE_LIST_VIEW is sent.
                if (result != null) {
                    if (result.isError) {
                        Log.d(TAG, "EvernoteWidgetListFactory:onDataSetChanged hashCode = " + hashCode() + " refresh cursor note list error updating widget");
                        i = new Intent().setAction(Intent.ACTION_RUN).setClass(context, EvernoteWidgetListService.class);
                        i.putExtra("CAUSE_OF_UPDATE", "ACTION_WIDGET_LIST_ERROR");
                        i.putExtra("WidgetProviderClass", EvernoteWidgetListProvider.class.getName());
                        i.putExtra("WIDGET_ID", appWidgetId);
                        context.startService(i);
                    } else if (result.isEmpty) {
                        Log.d(TAG, "EvernoteWidgetListFactory:onDataSetChanged hashCode = " + hashCode() + " refresh cursor no notes updating widget");
                        i = new Intent().setAction(Intent.ACTION_RUN).setClass(context, EvernoteWidgetListService.class);
                        i.putExtra("CAUSE_OF_UPDATE", "ACTION_WIDGET_NO_NOTES");
                        i.putExtra("WidgetProviderClass", EvernoteWidgetListProvider.class.getName());
                        i.putExtra("WIDGET_ID", appWidgetId);
                        context.startService(i);
                    } else {
                        Log.d(TAG, "EvernoteWidgetListFactory:onDataSetChanged hashCode = " + hashCode() + " No Errors with cursor");
                        i = new Intent().setAction(Intent.ACTION_RUN).setClass(context, EvernoteWidgetListService.class);
                        i.putExtra("CAUSE_OF_UPDATE", "ACTION_UPDATE_LIST_VIEW");
                        i.putExtra("WidgetProviderClass", EvernoteWidgetListProvider.class.getName());
                        i.putExtra("WIDGET_ID", appWidgetId);
                        context.startService(i);
                    }
                } else {
                    Log.e(TAG, "onDataSetChanged could not get widgetTransientInfo for " + appWidgetId);
                }
                // Rebinds only the header: the announcement marker shows when the stored count is
                // above 0, and the default of -1 hides it. The partial update merges these actions
                // into the widget without replacing its other views.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_list_layout);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int unreadAnnouncementsCount = prefs.getInt("NUM_OF_NEW_ANNOUNCEMENTS", -1);
                views.setViewVisibility(R.id.announcement_pad_on, (unreadAnnouncementsCount > 0) ? View.VISIBLE : View.GONE);
                EvernoteWidgetProvider.bindButtonActions(appWidgetId, context, views, WidgetList4x2Setup.class, settings);
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views);
            } else {
                // Any other view state blocks the list: hasError makes getCount return 0, and the
                // service is asked to recheck the widget.
                hasError = true;
                Log.e(TAG, "EvernoteWidgetListFactory:onDataSetChanged: some error condtion exists,bailing out hashCode = " + hashCode());
                Intent i = new Intent().setAction(Intent.ACTION_RUN).setClass(context, EvernoteWidgetListService.class);
                i.putExtra("CAUSE_OF_UPDATE", "ACTION_WIDGET_CHECK_FOR_ERR");
                i.putExtra("WidgetProviderClass", EvernoteWidgetListProvider.class.getName());
                i.putExtra("WIDGET_ID", appWidgetId);
                context.startService(i);
            }
        } catch (Exception e) {
            // Exceptions are only logged, so the cursor and flags stay in whatever state they had
            // reached.
            Log.e(TAG, "onDataSetChanged:exception", e);
        }
    }

    /**
     * Picks the row layout from noteListType and binds it from the cursor row at index. If there
     * is no cursor or the row is missing, the unbound layout is returned; if building the layout
     * fails, null is returned.
     */
    @Override
    public RemoteViews getViewAt(int index) {
        RemoteViews result = null;
        try {
            if (noteListType == 2) {
                result = new RemoteViews(context.getPackageName(), R.layout.app_widget_list_reminderitem_layout);
            } else {
                result = new RemoteViews(context.getPackageName(), R.layout.app_widget_list_item_layout);
            }
            if (cursor == null) {
                Log.e(TAG, "cursor is null");
            } else if (!cursor.moveToPosition(index))
                Log.e(TAG, "cursor could not be moved to positon:" + index);
            else {
                fillItemView(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "getViewAt pos = " + index + e, e);
        }
        return result;
    }

    /**
     * Column 0 is the note guid. The fill-in intent is merged into the collection's click
     * template, so tapping the row opens the note URI; the rest is bound by list type.
     */
    private void fillItemView(RemoteViews itemView) {
        try {
            String guid = cursor.getString(0);
            Uri uri = ViewUris.buildViewUri(guid, null, userId, shardId);
            Intent i = new Intent();
            i.putExtra("EXTRA_VIEW_NOTE", uri.toString());
            itemView.setOnClickFillInIntent(R.id.root_listitem_layout, i);
            if (noteListType == 2) {
                fillReminderView(itemView, guid);
            } else {
                fillNoteView(itemView, guid);
            }
        } catch (Exception e) {
            Log.e(TAG, "fillChildView", e);
        }
    }


    /**
     * Binds a reminder row from columns 1 (title), 2 (reminder time) and 3 (done time). A value of
     * 0 means no reminder time set, or not done.
     */
    private void fillReminderView(RemoteViews itemView, String guid) {
        String title = cursor.getString(1);
        itemView.setViewVisibility(R.id.title, View.VISIBLE);
        itemView.setTextViewText(R.id.title, title);
        long reminderTime = cursor.getLong(2);
        long reminderDoneTime = cursor.getLong(3);
        // Without a reminder time the date view is hidden and gets no click intent.
        if (reminderTime == 0) {
            itemView.setViewVisibility(R.id.date, View.GONE);
        } else {
            Date remindTime = new Date(reminderTime);
            Date now = new Date();
            String dateDisplayString = formatRelativeDate(context, now, remindTime, shortDateFormat, fullDateFormat, calendar);
            itemView.setViewVisibility(R.id.date, View.VISIBLE);
            itemView.setTextViewText(R.id.date, dateDisplayString);

            // The calendar is moved to 23:59:59 today, with milliseconds left as they were.
            // Reminders at or before that instant are coloured blue and later ones faded; for
            // example, at 10:00 a reminder for 09:00 tomorrow is faded.
            calendar.setTime(now);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            if (calendar.getTime().getTime() >= reminderTime) {
                itemView.setTextColor(R.id.date, context.getResources().getColor(R.color.en_blue));
            } else {
                itemView.setTextColor(R.id.date, context.getResources().getColor(R.color.en_reminder_blue_faded));
            }

            // Tapping the date sends the guid and the current reminder time so the date can be
            // changed.
            Intent i = new Intent();
            i.putExtra("EXTRA_CHANGE_DATE", guid);
            i.putExtra("EXTRA_DATE", reminderTime);

            itemView.setOnClickFillInIntent(R.id.date, i);
        }
        itemView.setViewVisibility(R.id.checkbox, View.VISIBLE);
        if (reminderDoneTime == 0) {
            itemView.setImageViewResource(R.id.checkbox, R.drawable.btn_check_off_reminder);
            itemView.setTextColor(R.id.title, context.getResources().getColor(R.color.en_base));
            itemView.setInt(R.id.root_listitem_layout, "setBackgroundResource", R.drawable.state_list_snippet_reminder);
        } else {
            itemView.setImageViewResource(R.id.checkbox, R.drawable.btn_check_on_reminder);
            itemView.setTextColor(R.id.date, context.getResources().getColor(R.color.en_light_grey));
            // Strikes through characters 0 up to length minus 1 when the title is longer than one
            // character; for example, a 5-character title is struck over span 0 to 4, and a
            // 1-character title over 0 to 1.
            SpannableString strikethroughTitle = new SpannableString(title);
            int length = title.length();
            length = length > 1 ? length - 1 : length;
            strikethroughTitle.setSpan(new StrikethroughSpan(), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemView.setTextViewText(R.id.title, strikethroughTitle);
            itemView.setTextColor(R.id.title, context.getResources().getColor(R.color.en_grey));
            itemView.setInt(R.id.root_listitem_layout, "setBackgroundResource", R.drawable.state_list_snippet_reminder_done);
        }
        // The checkbox intent toggles state: open reminders ask to be marked complete, done ones
        // to be marked incomplete.
        Intent i = new Intent();
        i.putExtra("EXTRA_REMINDER_DONE_UNDONE", guid);
        if (reminderDoneTime == 0) {
            i.putExtra("EXTRA_REMINDER_MARK_COMPLETE", true);
        } else {
            i.putExtra("EXTRA_REMINDER_MARK_UNCOMPLETE", true);
        }
        itemView.setOnClickFillInIntent(R.id.checkbox, i);
    }

    /**
     * Binds a note row. Columns 1 to 4 drive the title and reminder badge, column 5 the shown date
     * with column 6 used when it is 0, then the snippet and thumbnail are loaded by guid.
     */
    private void fillNoteView(RemoteViews itemView, String guid) {
        String title = cursor.getString(1);
        itemView.setViewVisibility(R.id.title, View.VISIBLE);
        itemView.setTextViewText(R.id.title, title);
        long reminderTime = cursor.getLong(2);
        long reminderDoneTime = cursor.getLong(3);
        long dueDate = cursor.getLong(4);
        boolean isReminderSet = ListWidgetUtils.isReminderSet(dueDate, reminderTime, reminderDoneTime);
        boolean isReminderSetWithoutDate = ListWidgetUtils.isReminderSetWithoutDate(dueDate, reminderTime, reminderDoneTime);
        // The badge shows for a set reminder with a date, and also, with empty text, for a
        // reminder set without one.
        if (isReminderSet || isReminderSetWithoutDate) {
            itemView.setViewVisibility(R.id.reminder, View.VISIBLE);
            if (isReminderSet) {
                Date remindTime = new Date(reminderTime);
                Date now = new Date();
                itemView.setTextViewText(R.id.reminder, formatRelativeDate(context, now, remindTime, shortDateFormat, fullDateFormat, calendar));
            } else {
                itemView.setTextViewText(R.id.reminder, "");
            }
            itemView.setViewVisibility(R.id.reminder, View.VISIBLE);
        } else {
            itemView.setViewVisibility(R.id.reminder, View.GONE);
        }

        long date = cursor.getLong(5);
        if (date == 0) {
            date = cursor.getLong(6);
        }

        ///// DATE /////////////////////////////
        String dateStr = getDateString(date, calendar);

        ///// SNIPPET /////////////////////////////////
        String snippet = "";
        final NoteSnippet snippetInfo = SnippetHelper.loadSnippet(context, null, guid);

        if (snippetInfo != null) {
            // A snippet is used only if it has non-blank text; its HTML is reduced to plain text.
            boolean valid = !TextUtils.isEmpty(snippetInfo.snippet) && TextUtils.getTrimmedLength(snippetInfo.snippet) > 0;
            if (valid) {
                snippet = Html.fromHtml(snippetInfo.snippet).toString();
            }
        }

        // The content line is the date, a space, then the snippet, with dateSpan over the date
        // only. For example, date "Monday" with snippet "abc" gives "Monday abc" with the span
        // over 0 to 6; an empty date with "abc" gives " abc" and no span.
        if (!TextUtils.isEmpty(snippet) || !TextUtils.isEmpty(dateStr)) {
            final String contentString = dateStr + " " + snippet;
            SpannableString spannableString = new SpannableString(contentString);
            if (!TextUtils.isEmpty(dateStr)) {
                spannableString.setSpan(dateSpan, 0, dateStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            itemView.setTextViewText(R.id.content, spannableString);
            itemView.setViewVisibility(R.id.content, View.VISIBLE);
        } else {
            itemView.setViewVisibility(R.id.content, View.GONE);
        }

        ////// IMAGE /////////////////////
        if (snippetInfo != null && !TextUtils.isEmpty(snippetInfo.thumbnailType)) {
            Bitmap bitmap = null;
            if (snippetInfo.thumbnailType.startsWith("audio")) {
                if (audioBitmap == null)
                    audioBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_attach_audio)).getBitmap();
                bitmap = audioBitmap;
            } else {
                ThumbnailCache cache = ThumbnailCache.getInstance();
                BitmapLRU.BitmapHolder holder = cache != null ? cache.get(guid) : null;
                if (holder != null)
                    bitmap = holder.bitmap;
                if (bitmap == null) {
                    // set when a thumbnail was expected, so the generic file icon is shown if none could be made
                    boolean needFileBitmap = false;

                    try {
                        if (SnippetHelper.isPreviewableMimeType(snippetInfo.thumbnailType)) {
                            needFileBitmap = true;
                            bitmap = SnippetHelper.getThumbnail(context, guid, false, (int) context.getResources().getDimension(R.dimen.image_width_snippet), (int) context.getResources().getDimension(R.dimen.snippet_height));
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "exception calling getThumbnail", e);
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "exception calling getThumbnail", e);
                    }

                    // Generated thumbnails are cached for later rows. A previewable type that
                    // produced no bitmap gets the generic file icon, while a non-previewable type
                    // gets no picture.
                    if (bitmap != null) {
                        if (cache != null)
                            cache.put(guid, new BitmapLRU.BitmapHolder(bitmap));
                    } else if (needFileBitmap) {
                        if (fileBitmap == null)
                            fileBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_attach_file)).getBitmap();

                        bitmap = fileBitmap;
                    }
                }
            }

            if (bitmap != null) {
                itemView.setImageViewBitmap(R.id.picture, bitmap);
                itemView.setViewVisibility(R.id.picture, View.VISIBLE);
            } else {
                Log.e(TAG, "ListWidget bitmap is null");
                itemView.setViewVisibility(R.id.picture, View.GONE);
            }
        } else {
            itemView.setViewVisibility(R.id.picture, View.GONE);
        }
    }

    /**
     * Returns "" if either date is null. In the same year it compares day of year: 0 gives today,
     * 1 yesterday, -1 tomorrow, and otherwise "MMM dd". A different year gives "MMM dd, yyyy", so
     * on January 1 a reminder on the previous December 31 shows the full date, not yesterday.
     */
    private static String formatRelativeDate(Context context, Date now,
                                             Date date, DateFormat shortDateFormat, DateFormat fullDateFormat, Calendar calendar) {
        String dateDisplayString = "";
        if ((now == null) || (date == null)) {
            dateDisplayString = "";
        } else {
            int thisYear = now.getYear();
            int argYear = date.getYear();
            if (argYear == thisYear) {
                calendar.setTime(now);

                int dayOfYearNow = calendar.get(Calendar.DAY_OF_YEAR);
                calendar.setTime(date);
                int dayOfYearArg = calendar.get(Calendar.DAY_OF_YEAR);
                int dayDiff = dayOfYearNow - dayOfYearArg;

                if (dayDiff == 0) {
                    dateDisplayString = context.getString(R.string.today_caps);
                } else if (dayDiff == 1) {
                    dateDisplayString = context.getString(R.string.yesterday_caps);
                } else if (dayDiff == -1) {
                    dateDisplayString = context.getString(R.string.tomorrow_caps);
                } else {
                    dateDisplayString = shortDateFormat.format(date);
                }
            } else {
                dateDisplayString = fullDateFormat.format(date);
            }
        }

        return dateDisplayString;
    }

    /**
     * Returns "" for 0 or on any failure. The cutoff is midnight six days before today. A later
     * date is labelled by its day-of-year difference from today: 0 gives the time, 1 the yesterday
     * string, 2 to 6 the weekday name, and any other value the locale date. Dates at or before the
     * cutoff also get the locale date. For example, today is day 100 and the note is on day 97:
     * the difference is 3, so the weekday name is shown.
     */
    private String getDateString(long dateMillis, Calendar calendar) {
        String dateString = "";
        if (dateMillis != 0) {
            try {
                final Date date = new Date(dateMillis);
                calendar.setTimeInMillis(System.currentTimeMillis());
                long now = calendar.get(Calendar.DAY_OF_YEAR);
                long nowYear = calendar.get(Calendar.YEAR);
                // Going back six days, not seven, plus today makes a seven-day window for the
                // weekday labels.
                calendar.add(Calendar.DATE, -6);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long lastWeek = calendar.getTimeInMillis();
                if (dateMillis > lastWeek) {
                    calendar.setTimeInMillis(dateMillis);
                    // The difference uses day of year, so a date in the window but in the previous
                    // year gives a negative value and falls through to the locale date.
                    long diffDays = now - calendar.get(Calendar.DAY_OF_YEAR);
                    if (diffDays == 0) {
                        dateString = ((DateFormat) dateFormats.get(0)).format(date);
                    } else if (diffDays == 1) {
                        dateString = context.getResources().getString(R.string.yesterday);
                    } else if (diffDays > 0 && diffDays < 7) {
                        dateString = ((DateFormat) dateFormats.get(1)).format(date);
                    } else {
                        dateString = ((DateFormat) dateFormats.get(2)).format(date);
                    }
                } else {
                    dateString = ((DateFormat) dateFormats.get(2)).format(date);
                }
            } catch (Exception e) {
                Log.e(TAG, "getDateString::", e);
                dateString = "";
            }

            if (dateString == null) {
                dateString = "";
            }
        }
        return dateString;
    }
}

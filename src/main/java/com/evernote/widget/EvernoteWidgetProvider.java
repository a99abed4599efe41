/*
 * Builds and pushes a home-screen widget with a logo button, an optional announcement badge and
 * five shortcut buttons whose actions come from stored per-widget settings. Three paths reach
 * updateWidgets: platform updates through onUpdate, the class's own ACTION_UPDATE broadcast
 * carrying one widget id, and updateAllWidgets. updateWidgets inflates the layout for each id,
 * binds it and hands it to AppWidgetManager. Binding loads the widget's WidgetSettings and then
 * sets, in order, the logo click, the badge, each button's icon and click from its action code,
 * and the bar colors. The static icon, click and binding helpers are also called by the 1x1 and
 * snippet providers.
 */
package com.evernote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.evernote.auth.MarketApp;
import com.evernote.auth.MarketUtils;
import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.widget.dialog.GetEvernoteDialogActivity;
import com.evernote.widget.utils.PendingIntentUtils;

public class EvernoteWidgetProvider extends AppWidgetProvider {
    
    /**
     * Resolves to "EvernoteWidgetProvider.ACTION_UPDATE"; onReceive reads the target widget id
     * back with PendingIntentUtils.getWidgetIdFromData.
     */
    public static final String actionUpdate = EvernoteWidgetProvider.class.getSimpleName() + ".ACTION_UPDATE";
    
    public static boolean isFroyoOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
    
    /**
     * Index i pairs with defaultActions[i] and with button(i+1) in bindWidgetButtons. All
     * three must keep five entries in the same order.
     */
    static int[] buttonIds = new int[] { R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5 };

    /**
     * Action codes 0 to 4, which setButtonIcon draws as new note, snapshot, audio note, search and
     * settings.
     */
    static int[] defaultActions = new int[] {0, 1, 2, 3, 4 };
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the base class still dispatches the standard widget broadcasts to
        // onUpdate and onDeleted; the custom action is checked afterwards.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (actionUpdate.equals(action)) {
            int widgetId = PendingIntentUtils.getWidgetIdFromData(intent);
            Log.d("EVWidget-EvernoteWidgetProvider", "ACTION_UPDATE received for widgetId=" + widgetId);
            // Only the one widget named in the intent is rebuilt, not every instance.
            updateWidgets(context, AppWidgetManager.getInstance(context), new int[] { widgetId });
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("EVWidget-EvernoteWidgetProvider", "ACTION_UPDATE received for multiple widgetId len=" + appWidgetIds.length);
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("EVWidget-EvernoteWidgetProvider", "onDeleted()");

        // Cleanup runs on a new plain thread so this callback returns at once; the task receives
        // this provider, the deleted ids and the context.
        new Thread(new WidgetProviderCleanupTask(this, appWidgetIds, context)).start();
    }
	
	
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (null == appWidgetManager) {
            Log.e("EVWidget-EvernoteWidgetProvider", "appwidget manager is null");
            return;
        }
        // Get all ids
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                EvernoteWidgetProvider.class));
        // The ids above cover only widgets registered to this exact class; widgets of subclasses
        // such as the snippet provider are refreshed by their own updateAllWidgets.
        if (null == appWidgetIds) {
            Log.e("EVWidget-EvernoteWidgetProvider", "no 4x1 widgets to update");
            return;
        }

        Log.d("EVWidget-EvernoteWidgetProvider", "[4x1] widgets to update = " + appWidgetIds.length);
        
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }
    
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        Log.i("EVWidget-EvernoteWidgetProvider", "onUpdate() +++++++++++++");
        if (appWidgetIds == null) {
            Log.i("EVWidget-EvernoteWidgetProvider", "onUpdate() return because appWidgetIds is null");
            return;
        }
        for (int i = 0; i < appWidgetIds.length; i++) {
            Log.d("EVWidget-EvernoteWidgetProvider", " [4x1] widget updating  = " + appWidgetIds[i]);
            int appWidgetId = appWidgetIds[i];
            // A fresh RemoteViews per widget, so no icon or click carries over from another widget
            // or an earlier update.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.app_widget);
            bindButtonActions(appWidgetId, context, remoteViews, WidgetBasic4x1Setup.class);

            // A widget with no stored settings is still pushed, just with the bare layout and none
            // of the icons and clicks that bindWidgetButtons would set.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
    
    public static void bindButtonActions(int appWidgetId, Context context, RemoteViews remoteViews, Class widgetSetupClass ) {
        // Settings are looked up by widget id; a null result is only logged here and passed on,
        // and bindWidgetButtons then returns without binding anything.
        WidgetSettings ws = WidgetSettingsStore.getWidgetSettings(context, appWidgetId);
        if (null == ws) {
            Log.e("EVWidget-EvernoteWidgetProvider", "addActionsToButtons widget settings null for widget id = " + appWidgetId);
        }
        bindButtonActions( appWidgetId, context, remoteViews, widgetSetupClass,  ws);
    }
    
    public static void bindButtonActions(int appWidgetId, Context context, RemoteViews remoteViews, Class widgetSetupClass,
            WidgetSettings ws ) {
        // Always passes isSimpleInterval as true, so the announcement badge is handled for every
        // widget bound through this overload.
        bindWidgetButtons(appWidgetId, context, remoteViews, widgetSetupClass, ws, true);
    }
    
    public static void bindWidgetButtons(int appWidgetId, Context context, RemoteViews remoteViews, Class widgetSetupClass, 
            WidgetSettings ws, boolean isSimpleInterval) {
        if (null == ws) {
            Log.e("EVWidget-EvernoteWidgetProvider", "addActionsToButtons-1 widget settings null for widget id = " + appWidgetId);
            return;
        }
        
        // Checked once and reused for every button: when the MarketApp.EVERNOTE app is absent, all
        // five buttons and the badge open GetEvernoteDialogActivity instead.
        final boolean evernoteInstalled = MarketUtils.isAppInstalled(context, MarketApp.EVERNOTE);
        // Shared fallback intent; the later addFlags calls change this same object, since addFlags
        // returns the intent it was called on.
        Intent getEvernoteIntent = new Intent();
        getEvernoteIntent.setClass(context, GetEvernoteDialogActivity.class);

        // Add action for the logo button
        String evernoteMarketApp = MarketUtils.findInstalledPackage(context, MarketApp.EVERNOTE);
        // The logo starts the launcher activity of the installed package found by MarketUtils;
        // with no package, or a package without a launch intent, it opens
        // GetEvernoteDialogActivity.
        if (null != evernoteMarketApp) {
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(evernoteMarketApp);
            if (null != launchIntent) {
                // NEW_TASK is required to start an activity from a non-activity context, and
                // RESET_TASK_IF_NEEDED brings an existing task of that app forward the way a home
                // launcher does.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                remoteViews.setOnClickPendingIntent(R.id.icon_btn, PendingIntent.getActivity(
                        context, 0, launchIntent, 0));
            } else {
                remoteViews.setOnClickPendingIntent(R.id.icon_btn, PendingIntent.getActivity(
                        context, 0, getEvernoteIntent, 0));
            }
        } else {
            remoteViews.setOnClickPendingIntent(R.id.icon_btn, PendingIntent.getActivity(
                    context, 0, getEvernoteIntent, 0));
        }

        int numOfAnnouncements;
        if (isSimpleInterval) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // -1 marks that no count is stored, and SnippetHelper is then asked directly. Example:
            // the preference is absent, the helper returns 3, so the badge text is "3" and the
            // bugle is visible; a count of 0 or below hides the bugle.
            numOfAnnouncements = preferences.getInt("NUM_OF_NEW_ANNOUNCEMENTS", -1);

            if (numOfAnnouncements == -1) {
                numOfAnnouncements = SnippetHelper.getAnnouncementCount(context);
            }

            if (numOfAnnouncements > 0) {
                remoteViews.setTextViewText(R.id.announcement_count, Integer.toString(numOfAnnouncements));
                remoteViews.setViewVisibility(R.id.bugle, View.VISIBLE);
                if (evernoteInstalled) {
                    // With the app installed, the bugle fires the implicit ACTION_ANNOUNCEMENTS
                    // intent; otherwise it opens GetEvernoteDialogActivity.
                    remoteViews.setOnClickPendingIntent(R.id.bugle, PendingIntent.getActivity(context, 0,
                            new Intent("com.evernote.action.ACTION_ANNOUNCEMENTS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
                } else {
                    remoteViews.setOnClickPendingIntent(R.id.bugle, PendingIntent.getActivity(context, 0,
                            getEvernoteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
                }
            } else {
                remoteViews.setViewVisibility(R.id.bugle, View.GONE);
            }
        }

        int[] btnActionValues = defaultActions;
        if(null != ws) {
            // Example: stored buttons {0, 3, 12, 4, -1} give btn_1 a new note, btn_2 search, btn_3
            // a quick reminder, btn_4 the settings screen and btn_5 an invisible slot with no
            // click.
            btnActionValues = new int[] {
                    ws.button1,
                    ws.button2,
                    ws.button3,
                    ws.button4,
                    ws.button5
            };
        } 

        
        // counter walks btnActionValues in step with buttonIds; both hold five entries.
        int counter = 0;
        for (int btnId : buttonIds) {
            // The icon is set for every button, even when the app is missing and the click only
            // opens GetEvernoteDialogActivity.
            setButtonIcon(context, remoteViews, btnId, btnActionValues[counter]);
                        
            if (evernoteInstalled) {
                // Code 4 is bound here instead of in setButtonAction, which has no case for it,
                // because its intent needs this widget's id and the settings class chosen from the
                // stored type and size.
                if (4 == btnActionValues[counter]) { // settings button opens the widget setup
                    Intent settingsIntent = new Intent();
                    PendingIntentUtils.addWidgetIdData(settingsIntent, appWidgetId);
                    if (null != ws) {
                    	// The settings screen class is chosen from the stored widget type and
                    	// size.
                    	settingsIntent.setClass(context, PendingIntentUtils.getWidgetSettingsClass(ws.widgetType, ws.widgetSize));
                    } else {
                    	settingsIntent.setClass(context, widgetSetupClass);
                    }
                    remoteViews.setOnClickPendingIntent(btnId, PendingIntent.getActivity(context, 0,
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
                } 
                else {
                    setButtonAction(context, remoteViews, btnId, btnActionValues[counter]);
                }
            } else {
                remoteViews.setOnClickPendingIntent(btnId, PendingIntent.getActivity(context, 0,
                        getEvernoteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
            }
            // Index 4 is the fifth button; with settings present its glow overlay is hidden.
            if (5 - 1 == counter) {
                if (null == ws) {
                    remoteViews.setViewVisibility(R.id.btn_5_glow, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.btn_5_glow, View.GONE);
                }
            }
            counter++;
        }
        
        // Runs after every button is bound and needs a non-null ws, which the early return at the
        // top guarantees.
        setButtonBarColors(remoteViews, ws);
    }
    
    /**
     * Maps an action code to a click; most codes become an implicit intent action started as a
     * new-task activity. Codes 4 and -1, and any unlisted value, leave btnId without a click set
     * here.
     */
    public static void setButtonAction(Context context, RemoteViews remoteViews, int btnId, int action) {
        String actionToPerform = null;
        switch (action) {
            case 0:
                actionToPerform = "com.evernote.widget.action.CREATE_NEW_NOTE";
                break;
            case 1:
                actionToPerform = "com.evernote.widget.action.NEW_SNAPSHOT";
                break;
            case 2:
                actionToPerform = "com.evernote.widget.action.NEW_VOICE_NOTE";
                break;
            case 3:
                actionToPerform = "com.evernote.action.SEARCH";
                break;
            case 5:
                actionToPerform = "com.evernote.widget.action.NEW_QUICK_SNAPSHOT";
                break;
            case 6:
                actionToPerform = "com.evernote.widget.action.NEW_SKITCH_NOTE";
                break;
            case 7:
                actionToPerform = "com.evernote.widget.action.NEW_SPEECH_TO_TEXT_NOTE";
                break;
            case 8:
                actionToPerform = "com.evernote.widget.action.NEW_VIDEO_NOTE";
                break;
            case 11:
                actionToPerform = "com.evernote.widget.action.NEW_PAGE_CAMERA_SNAPSHOT";
                break;
            case 12:
            	// Quick reminder depends on the installed app's version: below version code 15210
            	// the button opens GetEvernoteDialogActivity with EXTRA_UPDATE_EVERNOTE; otherwise
            	// it starts EvernoteWidgetListClickActionService with EXTRA_QUICK_REMINDER.
            	try {
            		final PackageManager pm = context.getPackageManager();
            		final String evernotePackage = MarketUtils.findInstalledPackage(context, MarketApp.EVERNOTE);
            		// Any failure here, such as NameNotFoundException when the package is not
            		// installed, is caught below; the button then keeps no click.
            		final PackageInfo info = pm.getPackageInfo(
            				evernotePackage, 0);
            		if ((null != info) 
            				&& (info.versionCode < 15210)) {
            			final Intent iGetEvernoteDialog = new Intent();
            			iGetEvernoteDialog.setClass(context, GetEvernoteDialogActivity.class);
            			iGetEvernoteDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			iGetEvernoteDialog.putExtra("EXTRA_UPDATE_EVERNOTE", true);
            			// FLAG_UPDATE_CURRENT replaces the extras of a matching existing
            			// PendingIntent, so the extra set just above is the one delivered.
            			remoteViews.setOnClickPendingIntent(btnId, PendingIntent.getActivity(context, 0,
            					iGetEvernoteDialog, PendingIntent.FLAG_UPDATE_CURRENT));
            		} else {
            			Intent i = new Intent(context, EvernoteWidgetListClickActionService.class);
            			i.putExtra("EXTRA_QUICK_REMINDER", true);
            			remoteViews.setOnClickPendingIntent(btnId, PendingIntent.getService(context, 0,
            					i, PendingIntent.FLAG_UPDATE_CURRENT));            			
            		}
            	} catch(Exception e) {
            		Log.e("EVWidget-EvernoteWidgetProvider", "exception in addActionToButton:QUICK_REMINDER", e);
            	}
            	return; // here we set the OnClickPendingIntentAction, so return
            default:
                break;
        }

        if (actionToPerform != null) {
            remoteViews.setOnClickPendingIntent(btnId, PendingIntent.getActivity(context, 0, 
                    new Intent(actionToPerform).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
        }
    }
    
    
    /**
     * Makes the button visible and sets the icon for its type; -1 makes it INVISIBLE, which keeps
     * its space in the row, and any unlisted code leaves visibility and image as the layout
     * defines them.
     */
    public static void setButtonIcon(Context context, RemoteViews remoteViews, int btnId,
            int buttonType) {
        int iconToSet = -1;
        String desc = null;
        switch (buttonType) {
            case 0:
                remoteViews.setViewVisibility(btnId, View.VISIBLE);
                iconToSet = R.drawable.widget_btn_ic_newnote;
                desc = context.getString(R.string.new_note);
                break;
            case 1:
                remoteViews.setViewVisibility(btnId, View.VISIBLE);
                iconToSet = R.drawable.widget_btn_ic_photo;
                desc = context.getString(R.string.acc_take_snapshot);
                break;
            case 2:
                remoteViews.setViewVisibility(btnId, View.VISIBLE);
                iconToSet = R.drawable.widget_btn_ic_audio;
                desc = context.getString(R.string.new_audio_note);
                break;
            case 3:
                remoteViews.setViewVisibility(btnId, View.VISIBLE);
                iconToSet = R.drawable.widget_btn_ic_search;
                desc = context.getString(R.string.search_hint);
                break;
            case 4:
                remoteViews.setViewVisibility(btnId, View.VISIBLE);
                iconToSet = R.drawable.widget_btn_ic_settings;
                desc = context.getString(R.string.widget_settings);
                break;
            case 5:
                remoteViews.setViewVisibility(btnId, View.VISIBLE);
                iconToSet = R.drawable.widget_btn_ic_quickcam;
                desc = context.getString(R.string.acc_quick_snapshot);
                break;
            case 6:
                remoteViews.setViewVisibility(btnId, View.VISIBLE);
                iconToSet = R.drawable.widget_btn_ic_skitch;
                desc = context.getString(R.string.new_skitch_note);
                break;
            case 7:
                remoteViews.setViewVisibility(btnId, View.VISIBLE);
                iconToSet = R.drawable.widget_btn_speech_to_text;
                desc = context.getString(R.string.speech_to_text);
                break;
            case 8:
                remoteViews.setViewVisibility(btnId, View.VISIBLE);
                iconToSet = R.drawable.widget_btn_ic_video;
                desc = context.getString(R.string.acc_video_capture);
                break;
            case 11:
                remoteViews.setViewVisibility(btnId, View.VISIBLE);
                iconToSet = R.drawable.widget_btn_ic_page_camera;
                desc = context.getString(R.string.acc_take_page_camera_snapshot);
                break;
            case 12:
                remoteViews.setViewVisibility(btnId, View.VISIBLE);
                iconToSet = R.drawable.widget_btn_ic_reminder;
                desc = context.getString(R.string.btn_type_quick_reminder);
                break;
            case -1:
                remoteViews.setViewVisibility(btnId, View.INVISIBLE);
                break;
            default:
                break;
        }
        if (iconToSet != -1) {
            remoteViews.setImageViewResource(btnId, iconToSet);
        } 
    }


	/**
	 * Chooses the bar from ws.topStyle: 1 shows the black bar, any other value the green one. ws
	 * must be non-null, since both branches and the divider check read ws.userMode.
	 */
	private static void setButtonBarColors(RemoteViews remoteViews, WidgetSettings ws) {
		int btnBarColor = ws != null ? ws.topStyle : -1;
		// Both backgrounds are hidden first so that exactly one ends up visible.
		remoteViews.setViewVisibility(R.id.btn_bar_bg_green, View.GONE);
		remoteViews.setViewVisibility(R.id.btn_bar_bg_black, View.GONE);
		int dividerDrawable;
		switch (btnBarColor) {
		    case 1:
		            remoteViews.setViewVisibility(R.id.btn_bar_bg_black, View.VISIBLE);
		        	// When userMode is 1 the logo image is left as the layout has it; otherwise it
		        	// matches the bar shade.
		        	if( ws.userMode != 1 ) {
		        		remoteViews.setImageViewResource(R.id.icon_btn, R.drawable.widget_logo_dark);
		        	}
		            dividerDrawable = R.drawable.widget_divider_dark;
		            break;
		    default:
		    		remoteViews.setViewVisibility(R.id.btn_bar_bg_green, View.VISIBLE);
		         	if( ws.userMode != 1 ) {
		        		remoteViews.setImageViewResource(R.id.icon_btn, R.drawable.widget_logo);
		        	}
		            dividerDrawable = R.drawable.widget_list_button_divider;
		            break;
		}
		
        // divider_1 is hidden for userMode 1 on Honeycomb and later; otherwise, on Froyo and
        // later, it and dividers 2 to 5 below take the bar's divider drawable. Below Froyo no
        // divider is changed.
        if (ws.userMode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            remoteViews.setViewVisibility(R.id.divider_1, View.GONE);
        }
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// setInt calls View.setBackgroundResource by name when the host applies the views.
			remoteViews.setInt(R.id.divider_1, "setBackgroundResource", dividerDrawable);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			remoteViews.setInt(R.id.divider_2, "setBackgroundResource", dividerDrawable);
			remoteViews.setInt(R.id.divider_3, "setBackgroundResource", dividerDrawable);
			remoteViews.setInt(R.id.divider_4, "setBackgroundResource", dividerDrawable);
			remoteViews.setInt(R.id.divider_5, "setBackgroundResource", dividerDrawable);
		}
	}
}

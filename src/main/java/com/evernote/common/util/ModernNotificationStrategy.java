/*
 * Builds notifications through Notification.Builder on Honeycomb and later. Base fields come from
 * the arguments, then from the generic options. On Jelly Bean and later, the runtime class of the
 * first options object chooses an expanded style: inbox, big picture, big text or custom view. On
 * older SDKs, or with no options, getNotification builds a plain notification.
 */
package com.evernote.common.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Notification.BigPictureStyle;
import android.app.Notification.BigTextStyle;
import android.app.Notification.Builder;
import android.app.Notification.InboxStyle;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import com.evernote.widget.R;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class ModernNotificationStrategy extends NotificationStrategy {

	/**
	 * Computed once per instance; it gates every call that needs API 16, such as setSubText,
	 * setPriority, addAction, build and the expanded styles.
	 */
	boolean supportsExpandedStyles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

	@SuppressLint("NewApi")
	@Override
	public final Notification buildNotification(Context context, CharSequence contentTitle, CharSequence contentText,
			NotificationTarget type, Intent intent, NotificationOptions... optionsVarArgs) {
		
		NotificationOptions options = null;
		if(optionsVarArgs != null && optionsVarArgs.length > 0) {
			options = optionsVarArgs[0];
		}
		
		PendingIntent contentIntent = null;
		if(intent != null) {
			switch(type) {
				case ACTIVITY: {
					contentIntent = PendingIntent.getActivity(context, 0, intent, 0); 	
					break;
				}
				case BROADCAST: {
					contentIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
					break;
				}
			}
		}
		
		// When no intent was given, or the type matched neither case, a DUMMY_ACTION broadcast is
		// used so that setContentIntent always receives a value.
		if(contentIntent == null) {
			// create dummy intent
			Intent dummyIntent = new Intent("com.evernote.common.action.DUMMY_ACTION");
			contentIntent = PendingIntent.getBroadcast(context, 0, dummyIntent, 0);
		}
		
		Builder builder = new Builder(context);
		
		builder.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setLights(Color.GREEN, 300, 1000)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.cmn_ic_statusbar_avail);
		
		if(options != null) {
			
			if(options.largeIcon != null) {
				builder.setLargeIcon(options.largeIcon);
			}
			
			// Counts of 0 or 1 are not passed to the builder, so a number shows only from 2
			// upward.
			if(options.number > 1) {
				builder.setNumber(options.number);
			}
			
			if(!TextUtils.isEmpty(options.contentInfo)) {
				builder.setContentInfo(options.contentInfo);
			}
			
			if(options.deleteIntent != null) {
				builder.setDeleteIntent(options.deleteIntent);
			}
		}
		
		Notification notification;
		
		if(supportsExpandedStyles && options != null) {
			
			if(!TextUtils.isEmpty(options.subText)) {
				builder.setSubText(options.subText);
			}
			
			builder.setPriority(options.priority);

			// actions is a raw List, so every element must be a NotificationAction, or this loop
			// throws ClassCastException.
			for(NotificationAction action : (List<NotificationAction>) options.actions) {
				builder.addAction(action.icon, action.title, action.actionIntent);
			}

			// Each style wraps the builder, so everything set above carries into the expanded
			// notification.
			if(options instanceof InboxNotificationOptions) {
					InboxStyle style = new Notification.InboxStyle(builder);
					if(!TextUtils.isEmpty(((InboxNotificationOptions) options).title)) {
						style.setBigContentTitle(((InboxNotificationOptions) options).title);
					}
					if(((InboxNotificationOptions)options).lines.size() > 0) {
						for(CharSequence s : (List<CharSequence>) ((InboxNotificationOptions) options).lines) {
							style.addLine(s);
						}
					}
					
					notification = style.build();
			} else if(options instanceof BigPictureOptions) {
				BigPictureStyle style = new BigPictureStyle(builder);
				style.bigPicture(((BigPictureOptions)options).bigPicture);
				notification = style.build();
				// number is copied after build, so here it is applied even when it is 0 or 1,
				// bypassing the builder check above.
				notification.number = options.number;
			} else if(options instanceof BigTextOptions) {
				BigTextStyle style = new BigTextStyle(builder);
				style.bigText(((BigTextOptions)options).bigText).setSummaryText("");
				notification = style.build();
			} else if(options instanceof CustomViewOptions) {
				notification = builder.build();
				// The custom view replaces only the expanded layout; the collapsed view is still
				// built from the title and text.
				notification.bigContentView = ((CustomViewOptions)options).contentView;
			} else {
				notification = builder.build();
			}
		} else {
			notification = builder.getNotification();
		}
		
		return notification;
	}
}

/*
 * Two constants with no fields: ACTIVITY has ordinal 0 and BROADCAST has ordinal 1.
 */
package com.evernote.common.util;

/**
 * What a notification's content intent is sent to: an activity or a broadcast receiver.
 */
public enum NotificationTarget {
	ACTIVITY,
	BROADCAST
}

package com.evernote.widget.dialog;

import android.view.MotionEvent;

/**
 * Used to intercept touch events on the enclosing RelativeLayout that surrounds the dialog to handle the case where the user does a touch outside the popup dialog to close the activity.
 *
 */
interface MotionTouchInterceptor {
	/**
	 * @param ev the MotionEvent to be processed
	 */
	public boolean interceptTouch(MotionEvent ev);
}

/*
 * Relative layout that hands touches to an optional MotionTouchInterceptor, both while deciding
 * interception and when handling them; with none set it never intercepts and handles touches as a
 * plain RelativeLayout.
 */
package com.evernote.widget.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Simple customised RelativeLayout to do event interception.
 *
 */
public class InterceptableRelativeLayout extends RelativeLayout {

	public InterceptableRelativeLayout(Context context) {
		super(context);
	}

	public InterceptableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InterceptableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private MotionTouchInterceptor touchInterceptor = null;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean intercept = false;
		if (touchInterceptor != null) {
			// A true result would take the event from the children; CustomDialogActivity's
			// interceptor returns false, so they still receive it.
			intercept = touchInterceptor.interceptTouch(ev);
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (touchInterceptor != null) {
			// Touches that no child consumed arrive here, so the interceptor sees them on this
			// path too.
			handled = touchInterceptor.interceptTouch(ev);
		} else {
			handled = super.onTouchEvent(ev);
		}
		return handled;
	}

	public void setTouchInterceptor(MotionTouchInterceptor ti) {
		this.touchInterceptor = ti;
	}
}

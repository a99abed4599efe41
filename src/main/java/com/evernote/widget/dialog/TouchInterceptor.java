package com.evernote.widget.dialog;

/**
 * Used to decide whether touch events on a WeightedLinearLayout are swallowed.
 * 
 */
interface TouchInterceptor {
	/**
	 * Implemented to allow the calling activity to define how the event should be handled
	 * @return true if the event should get swallowed, false otherwise
	 */
	public boolean shouldIntercept();
}

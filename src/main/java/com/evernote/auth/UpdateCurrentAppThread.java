package com.evernote.auth;

import android.content.Context;

/**
 * <p>Launch a thread to do the current app update off the main thread.
 */
final class UpdateCurrentAppThread extends  Thread {
	
	final Context context;
	

	UpdateCurrentAppThread(final Context ctx) {
		this.context = ctx;
	}
	
	
	// download the product - figure out what that is and go.
	@Override
	public  final void run() {
		// getCurrentApp gives null when the release package variant matches no MarketApp.
		MarketUtils.downloadDirectly( context, MarketUtils.getCurrentApp(context) ); 
	}
	
	


}

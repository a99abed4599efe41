package com.evernote.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.releaseprops.LookupKey;
import com.evernote.releaseprops.PropertyFile;

// run the install operation in a separate thread.
final class InstallAppThread extends Thread {
	
	final MarketApp app;
	final Context context;
	// when set, its url replaces the resolved one; always null here
    final UrlProvider urlProvider;
	

	InstallAppThread( final MarketApp app, final Context ctx) {
		this.app =app;
		this.context = ctx;
		this.urlProvider = null;
	}
	
    @Override
    public final void run() {

        // targetApp may be swapped for the world variant, while this.app keeps the requested app.
        MarketApp targetApp = this.app;
        Log.i("MarketUtils", "installApp app=" + targetApp.toString());

        if (targetApp == MarketApp.EVERNOTE) {
            // An installed world build takes priority here, the reverse of the order in
            // findInstalledPackage.
            if (MarketUtils.isAppInstalled(context, MarketApp.EVERNOTE_WORLD)) {
                // no need to call isInChina here
                targetApp = MarketApp.EVERNOTE_WORLD;
            } else if (MarketUtils.isAppInstalled(context, MarketApp.EVERNOTE)) {
                targetApp = MarketApp.EVERNOTE;
            } else {
                // only if neither app is installed
                boolean inChina = MarketUtils.isInChina(context);
                Log.i("MarketUtils", "installApp app=" + targetApp.toString() + " inChina=" + inChina);
                if (inChina) {
                    // prefer the release property urls, the world one first
                    final String productUri = MarketUtils.lookupUrl(context, PropertyFile.RELEASE, MarketApp.EVERNOTE, LookupKey.PRODUCT_URI);
                    if (!TextUtils.isEmpty(productUri)) {
                        final String productUriWorld = MarketUtils.lookupUrl(context, PropertyFile.RELEASE, MarketApp.EVERNOTE_WORLD, LookupKey.PRODUCT_URI);

                        if (!TextUtils.isEmpty(productUriWorld)) {
                            MarketUtils.sendViewIntent(context,productUriWorld);
                        } else {
                            MarketUtils.sendViewIntent(context,productUri);
                        }

                        return;
                    }

                    targetApp = MarketApp.EVERNOTE_WORLD;
                }
            }
        }

        // resolveUrl never returns empty, so null falls through to the direct download of targetApp.
        String url = MarketUtils.resolveUrl(context, targetApp, LookupKey.PRODUCT_URI);

        if (urlProvider != null) {
            url = urlProvider.getUrl();
        }

        // we have an install URL - invoke that as a view intent.
        if (!TextUtils.isEmpty(url)) {
            MarketUtils.sendViewIntent(context, url);
        } else {
            // no url found - fall back to the direct download.
            MarketUtils.downloadDirectly(context, targetApp);
        }

    }
}

package com.evernote.auth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.common.util.AndroidCommonReceiver;
import com.evernote.common.util.AutoUpdater;
import com.evernote.releaseprops.AppVariant;
import com.evernote.releaseprops.LookupKey;
import com.evernote.releaseprops.PropertyFile;
import com.evernote.releaseprops.ReleaseProperties;
import com.evernote.widget.R;

import java.util.List;

/**
 * Utilities for installing Evernote applications.
 */
public final class MarketUtils {

    private final static String TAG = "MarketUtils";

    // update the current app - implement the default life-cycle operations 
	public static void updateCurrentApp(final Context ctx) {
		Log.i(TAG, "updateCurrentApp" );
		
		// look for a default product url: the release properties first,
		// then the Play properties (if the Play store is installed),
		// then the base properties.
		final String productUrl =lookupDefaultUrl( ctx, LookupKey.PRODUCT_URI ); 
		// An empty or missing store-wide URL counts as none. The current app is then fetched by
		// direct download on a new thread, so the lookup file is read off the calling thread.
		if ( !TextUtils.isEmpty( productUrl ) ) {
			sendViewIntent(ctx, productUrl );
		} else { 
			// no default url - try the direct download for the current app
			new UpdateCurrentAppThread(ctx).start();
		}
		
		
	}
	
	
    /**
     * Install the given app
     */
    public static void installApp(final Context ctx, final MarketApp app) {
        // Returns at once. Picking the variant, looking up the URL and launching the intent all
        // happen on InstallAppThread.
        startInstallThread(ctx, app);
    }

    /**
     *
     * @param ctx The context
     * @param app
     * @return a intent to broadcast when the app install process starts.
     */

    public static Intent getInstallBroadcastIntent(final Context ctx, final MarketApp app) {
        // Null when app is null. Otherwise the extras carry enum ordinals, which
        // MarketApp.fromOrdinal maps back, so reordering MarketApp changes their meaning. Without a
        // current app the calling id is left out, and AndroidCommonReceiver ignores the broadcast.
        Intent intent = null;
        if (app != null) {
            intent = new Intent(ctx, AndroidCommonReceiver.class);
            intent.setAction("com.evernote.common.ACTION_INSTALL_BROADCAST");
            MarketApp currentApp = MarketUtils.getCurrentApp(ctx);
            if (currentApp != null) intent.putExtra("EXTRA_CALLING_APP_ID", currentApp.ordinal());
            intent.putExtra("EXTRA_APP_ID", app.ordinal());
        }
        return intent;
    }



	// create the intent to view the given url. 
	static void sendViewIntent(final Context ctx, final String url) {
		Log.i(TAG, "sendViewIntent = "+ url );
		try {
			// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, e.g.
			// from the install threads. Any failure, such as no app handling the URL, is swallowed
			// and callers get no signal.
			ctx.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse( url ) ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK ) );
		}
		catch ( Exception e ) {
			// ignore
		}
	}


	/**
	 * <p>Download the given app using the direct download.  This involves
	 * finding the file with the direct download URLs - otherwise we
	 * can't proceed.
	 * 
	 * @param ctx
	 * @param app
	 */
	public static void downloadDirectly(final Context ctx, final MarketApp app ) {
		Log.i( TAG, "try to download app " + app + " using direct download mechanism" );
		// Only the base properties are consulted here, not the release or Play files that
		// resolveUrl tries.
		final String directDownloadUrl = lookupUrl(ctx, PropertyFile.BASE, app, LookupKey.DIRECT_DOWNLOAD_LOOKUP_URL);
		
		// if failed, then we're in bad shape - nothing we can do about it here
		// just log, and show a bad balloon.
		if ( !TextUtils.isEmpty( directDownloadUrl ) ) {
			String error = null;
			try {
				// An empty update URL opens nothing and shows no toast. Only an exception is
				// reported to the user.
				final AutoUpdater updater = new AutoUpdater( directDownloadUrl);
				
				if ( !TextUtils.isEmpty(updater.getUpdateUrl()) ) {
					sendViewIntent(ctx, updater.getUpdateUrl());
				} 
				
			} catch ( Exception e) {
				Log.e(TAG, "Failed - exception while reading the direct download lookup file", e);
				error = ctx.getString(R.string.cmn_failed_to_install_app);
			}
			
			if (error != null) {
				showToast(ctx.getApplicationContext(), error);
			}
			
		} else {
			Log.w(TAG, "Failed - didn't find an direct download lookup url in properties");
			showToast(ctx.getApplicationContext(), ctx.getString(R.string.cmn_failed_to_install_app));
		}
		
	}
	private static void showToast(final Context ctx, final String message) {
		// Posts to the main looper because callers run on background threads such as
		// InstallAppThread and UpdateCurrentAppThread.
		new Handler( ctx.getMainLooper() ).post(new ToastRunnable(ctx, message));
	}



	// return whichever installed package matches the given app, or null
	public static String findInstalledPackage(Context ctx, MarketApp app) {
		// Evernote and Skitch exist under several package names. The first installed one in this
		// order wins, e.g. com.evernote before com.evernote.world.
		if(app == MarketApp.EVERNOTE) {
			if(isPackageInstalled(ctx, MarketApp.EVERNOTE.getPackageName())) {
				return MarketApp.EVERNOTE.getPackageName();
			} else if(isPackageInstalled(ctx, MarketApp.EVERNOTE_WORLD.getPackageName())) {
				return MarketApp.EVERNOTE_WORLD.getPackageName();
			} else {
				return null;
			}
		} else if(app == MarketApp.SKITCH) {
			if(isPackageInstalled(ctx, MarketApp.SKITCH.getPackageName())) {
				return MarketApp.SKITCH.getPackageName();
			} else if(isPackageInstalled(ctx, MarketApp.SKITCHDEV.getPackageName())) {
				return MarketApp.SKITCHDEV.getPackageName();
			} else if(isPackageInstalled(ctx, MarketApp.SKITCHBETA.getPackageName())) {
				return MarketApp.SKITCHBETA.getPackageName();
 		    } else if (isPackageInstalled(ctx, MarketApp.SKITCHWORLD.getPackageName())) {
			    return MarketApp.SKITCHWORLD.getPackageName();
			} else {
				return null;
			}
		} else {
			// Any other app is matched by its own package name only.
			return isAppInstalled(ctx, app) ? app.getPackageName() : null;
		}
	}
	
	
	/**
	 * <p>Resolve a URL for the given application and key.  This looks in the release properties first,
	 * then in the Play store properties (if the Play store is installed), then in the
	 * base properties.
	 * 
	 * @param ctx
	 * @param product
	 * @param key
	 * @return the URL, or null if none was found
	 */
	static String resolveUrl( final Context ctx, final MarketApp product, final LookupKey key ) {
		
		// look in the release properties first.
		
		
		String url = lookupUrl( ctx, PropertyFile.RELEASE, product, key);
		
		if ( TextUtils.isEmpty( url ) ) {
	
			// then the Play properties, if the Play store is installed
			
			if ( isPlayStoreInstalled( ctx ) ) {
				url = lookupUrl( ctx, PropertyFile.PLAY, product, key);
				
				if ( !TextUtils.isEmpty( url ) ) {
					return url;
				} 
			}
			
			
			url = lookupUrl(ctx, PropertyFile.BASE, product, key);
			
			// An empty string from the base file is turned into null, so callers see a single
			// not-found value.
			if ( TextUtils.isEmpty( url ) ) {
				url = null;
			}
			
			
		} 
		// The result is either a non-empty URL or null, never an empty string.
		return url;
	}


	// look in the store-wide defaults for a URL, in the same order as resolveUrl
	private static String lookupDefaultUrl(final Context ctx, final LookupKey key) {
		
		// Same order as resolveUrl, but reads store-wide values that aren't tied to a product
		// code.
		String url = lookupUrlForStore(ctx, PropertyFile.RELEASE, key);
		
		if ( TextUtils.isEmpty( url ) ) {
	
			// then the Play properties, if the Play store is installed
			
			
			if ( isPlayStoreInstalled( ctx ) ) {
				url = lookupUrlForStore( ctx, PropertyFile.PLAY, key);
				
				if ( !TextUtils.isEmpty( url ) ) {
					return url;
				} 
			} 
			
			
			url = lookupUrlForStore(ctx, PropertyFile.BASE, key);
			
			if ( TextUtils.isEmpty( url ) ) {
				url = null;
			}
			
			
		} 
		return url;
	}
	
	
	/**
	 * <p>Returns the product corresponding to the current app. If the
	 * package is not a known application, then it's null.
	 * 
	 * @return
	 */
	public static MarketApp getCurrentApp( final Context ctx ) {
		
		// Matches by product code, not package name. The first MarketApp whose AppVariant equals
		// the release package variant is returned.
		AppVariant packageVariant = ReleaseProperties.getInstance( ctx ).getAppPackage();
		
		if ( packageVariant != null ) {
			for ( MarketApp app : MarketApp.values() ) {
				if ( app.getProductCode() == packageVariant ) {
					return app;
				}
			}
		}
		return null;
	}




	// look in a property file for a URL.  Returns null if not found.
	static String lookupUrl( final Context ctx, final PropertyFile file, final MarketApp product, LookupKey key) {
		
		// product must be non-null, since its AppVariant selects the entry within the file.
		return ReleaseProperties.getInstance( ctx ).getValue( file, product.getProductCode(), key );
	}
	
	
	
	// look in a property file for a URL.  Returns null if not found.
	private static String lookupUrlForStore( final Context ctx, PropertyFile file, final LookupKey key) {
		return ReleaseProperties.getInstance( ctx ).getValue( file, key );
	}
	
	

	// does the play store exist?
	private static boolean isPlayStoreInstalled( final Context ctx ) {
		// com.android.vending is the Play Store package name.
		return isPackageInstalled(ctx, "com.android.vending");
	}


    /**
     *
     * @param ctx
     * @param app
     * @return true if the given app is installed.  Otherwise, false.  In particular
     * it checks the special scenarios of Skitch or Evernote.
     */

	public static boolean isAppInstalled(Context ctx, MarketApp app) {
	    // Evernote counts as installed under its main or world package, and Skitch under its main,
	    // dev or beta package.
	    boolean installed = false;
	    if(app == MarketApp.EVERNOTE) {
	        installed = (isPackageInstalled(ctx, MarketApp.EVERNOTE.getPackageName()) || isPackageInstalled(ctx, MarketApp.EVERNOTE_WORLD.getPackageName()));
	    } else if(app == MarketApp.SKITCH) {
	        installed = (isPackageInstalled(ctx, MarketApp.SKITCH.getPackageName()) || isPackageInstalled(ctx, MarketApp.SKITCHDEV.getPackageName()) || isPackageInstalled(ctx, MarketApp.SKITCHBETA.getPackageName()));
	    } else {
            installed = isPackageInstalled(ctx, app.getPackageName());
	    }
	    return installed;
	}

	
	private static boolean isPackageInstalled(Context ctx, String packageName)
	{
	    // Only NameNotFoundException clears found; any other exception propagates to the caller.
	    boolean found = true;
	    PackageManager pm = ctx.getPackageManager();

	    try
	    {
	        pm.getPackageInfo(packageName, 0);
	        Log.d(TAG, "isPackageInstalled() - " + packageName + " is installed");

	    } catch (PackageManager.NameNotFoundException e)
	    {
	        found = false;
	        Log.d(TAG, "isPackageInstalled() - " + packageName + " is not installed");
	    }

	    return found;
	}
	
	
	public static boolean isInChina( final Context ctx ) {
		
		// Returns true if the network country or the SIM country is CN. The location lookup runs
		// only when neither gave a non-empty code.
		Log.d(TAG, "isInChina()");

		boolean foundCountryCode = false;
		
        TelephonyManager telManager = null;
        try {
	        telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            Log.e(TAG, "error getting TelephonyManager", e);
        }

        if (telManager != null) {
	        String networkCountry = telManager.getNetworkCountryIso();
	        Log.d(TAG, "isInChina() - network country iso: " + networkCountry);
	        if (!TextUtils.isEmpty(networkCountry)) {
	        	if(networkCountry.equalsIgnoreCase("CN")) {
	        		return true;
	        	} else {
	        		// A non-CN code is still recorded, so that the location fallback below is
	        		// skipped.
	        		foundCountryCode = true;
	        	}                		
	        }
	        
	        String simCountry = telManager.getSimCountryIso();
	        Log.d(TAG, "isInChina() - sim country iso: " + simCountry);
	        if (!TextUtils.isEmpty(simCountry)) {
	        	if(simCountry.equalsIgnoreCase("CN")) {
	        		return true;
	        	} else {
	        		foundCountryCode = true;
	        	}
	        }
        }
		
		if(!foundCountryCode) {
	        // no country code from the telephony manager - fall back to the last known location
			try {
		        Log.d(TAG, "isInChina() - get country using location");
	
	            LocationManager locManager = null;
	            try {
	                locManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		        } catch (Exception e) {
		            Log.e(TAG, "error getting LocationManager", e);
		        }
		        if(locManager == null) {
		        	Log.e(TAG, "isInChina() - couldn't get LocationManager");
		        } else {
		        	// Only enabled providers are considered. No fresh fix is requested, so the
		        	// last known location may be stale or null.
		        	String bestProvider = locManager.getBestProvider(new Criteria(), true);
		        	if(bestProvider == null) {
		        		Log.e(TAG, "isInChina() - bestProvider returned null");
		        	} else {
			        	Location loc = locManager.getLastKnownLocation(bestProvider);
			        	if(loc == null) {
			        		Log.e(TAG, "isInChina() - lastKnownLocation returned null");
			        	} else {
				        	Geocoder gc = new Geocoder(ctx);
				        	// Geocoder may block on a network lookup, which is why
				        	// InstallAppThread calls this from a worker thread. Only the first
				        	// address is used.
				        	List<Address> addrs = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
	
				        	if(addrs != null && addrs.size() > 0) {
				        		String countryCode = addrs.get(0).getCountryCode();
				        		Log.d(TAG, "isInChina() - location country code: " + countryCode);
				        		
				        		if("CN".equalsIgnoreCase(countryCode)) {
				        			return true;
				        		}
				        	} else {
				        		Log.d(TAG, "couldn't get a location");
				        	}
			        	}
		        	}
		        }
			} catch (Exception e) {
				// Also covers a Geocoder IOException and a SecurityException when location
				// permission is missing; both end as false.
				Log.e(TAG, "isInChina() - Error getting location", e);
			}
		}
		
		return false;
	}

	// install the given app on a background thread.
    private static void startInstallThread(final Context context, final MarketApp app) {
    	new InstallAppThread(app, context ).start();
    }
}

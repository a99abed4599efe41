/*
 * Checks a remote XML release feed for a newer build and, when there is one, posts a notification
 * whose tap opens the download URL. checkForUpdate is the entry point: it reads the feed URL from
 * ReleaseProperties, returns early when auto update is off, and constructs an AutoUpdater, which
 * downloads and parses the feed in its constructor. It then records the check time in default
 * SharedPreferences, compares the feed's version code with the installed one and hands the result
 * to Notifier. isUpdateCheckDue reads the same LastUpdateCheck preference so callers can throttle
 * checks, and a failed notification resets that preference to 0.
 */
package com.evernote.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.releaseprops.LookupKey;
import com.evernote.releaseprops.ReleaseProperties;
import com.evernote.widget.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

public final class AutoUpdater 
{
	/**
	 * These fields are filled from release elements in the feed and keep their defaults when the
	 * feed has none.
	 */
	private String latestPlatform = null;
    private String latestVersionName = "0.0.0";
    private int latestVersionCode = 0;
    private String updateUrl;
    
    /**
     * Performs a blocking HTTP GET on the caller's thread and parses the body; any network, status
     * or parse failure propagates as an exception, which checkForUpdate treats as a failed check.
     */
    public AutoUpdater(String updateXmlUrl) throws Exception {
	
	   	 Log.i("AutoUpdate", "AutoUpdate=" + updateXmlUrl);
	   	 
		 DefaultHttpClient httpClient = new DefaultHttpClient();
		 HttpGet httpget = null;
		 try {
	
			 httpget = new HttpGet(updateXmlUrl);
			 HttpResponse resp = httpClient.execute(httpget);

			 // Only read the entity if the HTTP status was ok
			 if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				 throw new Exception("Failed to retrieve auto-update from: " +  
						 updateXmlUrl + " HTTP Response code: " + 
						 resp.getStatusLine().getStatusCode());
			 }

			 // process XML response
			 XmlPullParser parser = new ParserFactory(this).newParser();
			 parser.setInput(resp.getEntity().getContent(), "utf-8");
			 int eventType;
			 for (eventType = parser.getEventType(); 
			 eventType != XmlPullParser.END_DOCUMENT; 
			 eventType = parser.next()) {
				 switch (eventType) {
				 case XmlPullParser.START_TAG:
					 String nodeName = parser.getName();
					 // Tag names are compared case-insensitively, and every release element
					 // overwrites the fields, so with several the last one wins. A missing or
					 // non-numeric versionCode makes Integer.valueOf throw NumberFormatException,
					 // failing the whole constructor.
					 if (nodeName.toLowerCase().equals("release")){
							this.latestPlatform = parser.getAttributeValue(null, "platform");
							this.latestVersionName = parser.getAttributeValue(null, "versionName");
							this.latestVersionCode = 
								Integer.valueOf(parser.getAttributeValue(null, "versionCode"));
							this.updateUrl = parser.getAttributeValue(null, "updateUrl");
					 }
					 break;
				 case XmlPullParser.END_TAG:
					 break;
				 }              
			 }
		 } finally {
			 // The request is aborted in every case, including after a parse failure, to release
			 // the connection; errors from abort itself are swallowed so they cannot replace the
			 // original exception.
			 if (httpget != null) {
			 	try {
			 		httpget.abort();
			 	} catch (Exception e) {
			 		//ignored
			 	}
			 }
		 }
    }
    
    /**
     * Get latest version code number
     */
    private int getLatestVersionCode() {
    	return this.latestVersionCode;
    }
    
    /**
     * Get update url
     */
    public final String getUpdateUrl() {
       	return this.updateUrl;
    }
    
    /**
     * Returns true only when the installed versionCode is strictly lower: installed 120 against
     * feed 121 gives true, 121 against 121 gives false. Any failure while looking up the package
     * counts as not older.
     */
    private static boolean isInstalledVersionOlder(Context ctx, int compareCode) {     
        boolean retVal = false;
        try {
        	String packageName = ctx.getPackageName();
        	PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
        	int installedCode = packageInfo.versionCode;         
        	if (installedCode < compareCode){ 
        		retVal = true; 
        	}            
        } catch (Exception e)  {
        	// ignored
        } 
        return retVal;    
    }
    
    public static boolean checkForUpdate(Context context) {
    	
    	final String updateXmlUrl = ReleaseProperties.getInstance(context).getValue(LookupKey.AUTO_UPDATE_URL);
   	 	
   	 	if(!isAutoUpdateEnabled(context)) {
   	 		Log.i("AutoUpdate", "checkAutoUpdate()::auto update not enabled");
   	 		return false;
   	 	}
   	 	
   	 	boolean updateAvailable = false;
   	 	boolean success = false;
   	 	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
   	 	
   	     Log.i("AutoUpdate", "checkAutoUpdate()::Looking for updates");
   	     AutoUpdater autoUpdater = null;
   	     try {
   	    	 autoUpdater = new AutoUpdater(updateXmlUrl);
   	         long timeNow = System.currentTimeMillis();
   	         // The timestamp is stored only after the feed downloaded and parsed without error, so
   	         // a failed fetch leaves the check due on the next call.
   	         settings.edit().putLong("LastUpdateCheck", timeNow).commit();
   	         // no exception means success
   	    	 success = true;
   	     } catch (Exception e) {
   	    	 Log.e("AutoUpdate", "AutoUpdate()::error=" + e.toString());
   	     }
   	 
   	     if(success) {
   	    	 try {
   	    		 Log.i("AutoUpdate", "autoUpdateCheck()::UPDATE_XML=" + updateXmlUrl);
   	    		 Log.i("AutoUpdate", "autoUpdateCheck()::" + 
   	    				 autoUpdater.getLatestVersionCode() + " - " + autoUpdater.getUpdateUrl());
   	    		 updateAvailable = isInstalledVersionOlder(context, autoUpdater.getLatestVersionCode());
   	    	 } catch (Exception e) {
   	    		 // ignored
   	    	 }
   	     }
   	 
   	     Uri apkUri = null;
   	     if (updateAvailable) {
   	    	 if (autoUpdater.getUpdateUrl() != null) {
   	    		 apkUri = Uri.parse(autoUpdater.getUpdateUrl());
   	    	 }
   	     }
   	 
   	     // A newer version whose feed has no updateUrl is treated as no update, because the
   	     // notification needs a URI to open.
   	     if (apkUri == null){
   	    	 updateAvailable = false;
   	     }
   	 
   	     Resources resources = context.getResources();
   	     if (updateAvailable){
   	    	 String tickerText = null;
   	    	 // The app label fills the format placeholder in cmn_new_update; when the label is
   	    	 // empty, the string is used unformatted.
   	    	 String label = resources.getString(context.getApplicationInfo().labelRes);
   	    	 if(!TextUtils.isEmpty(label)) {
   	        	 tickerText = String.format(resources.getString(R.string.cmn_new_update), label);
   	    	 } else {
   	    		 tickerText = resources.getString(R.string.cmn_new_update);
   	    	 }
   	    	 
   	    	 Log.d("AutoUpdate", "tickerText=" + tickerText);
   	    	 String bodyText = resources.getString(R.string.cmn_start_download);
   	    	 
   	    	 // ACTION_VIEW on the update URL lets the system choose which handler opens the
   	    	 // download.
   	    	 Intent intent = new Intent(Intent.ACTION_VIEW);
   	    	 intent.setData(apkUri);
   	    	 
   	    	 try {
   	    		 Notifier.show(context.getApplicationContext(), tickerText, bodyText, NotificationTarget.ACTIVITY, intent);
   		        updateAvailable = true;
   	    	 } catch (Exception e) {
   	    		 Log.e("AutoUpdate", "Notification error=" + e.toString(), e);
   	    		 // Resetting LastUpdateCheck to 0 makes isUpdateCheckDue return true on its next
   	    		 // call, so a failed notification is retried instead of waiting a full period.
   	    		 if(updateAvailable) {
   	    			 settings.edit().putLong("LastUpdateCheck", 0).commit();
   	    		 }
   	    		 updateAvailable = false;
   	    	 }
   	     }
   	     
   	     return updateAvailable;
   	}
    
    /**
     * Returns true if an auto-update URL has been set but does not match the HockeyApp flavor
     */
    public static boolean isAutoUpdateEnabled(Context context) {
       	// Auto update is enabled only when the URL property is non-empty, is not the literal
       	// "none" and is not the value isHockeyAppUpdate matches.
       	final String updateUrl = ReleaseProperties.getInstance(context).getValue(LookupKey.AUTO_UPDATE_URL);
       	final boolean isHockeyApp = isHockeyAppUpdate(context);
       	return !isHockeyApp &&
       			!TextUtils.isEmpty(updateUrl) &&
       				!updateUrl.equals("none");
    }
    
    private static boolean isHockeyAppUpdate(Context context) {
    	final String updateUrl = ReleaseProperties.getInstance(context).getValue(LookupKey.AUTO_UPDATE_URL);
    	return "HockeyApp".equals(updateUrl);
    }
    
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; the product fits in an int before it is
     * widened to long.
     */
    private static final long UPDATE_CHECK_PERIOD = 24 * 60 * 60 * 1000; // check for updates once a day by default
    
    /**
     * Returns true if an automatic update check is due
     */
    public static boolean isUpdateCheckDue(Context context) {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    	long lastUpdate = settings.getLong("LastUpdateCheck", 0);
    	
    	long updatePeriod = UPDATE_CHECK_PERIOD;
    	// A numeric AUTO_UPDATE_PERIOD property, in milliseconds because it is compared with a
    	// currentTimeMillis difference, overrides the one-day default; an unparsable value is
    	// logged and the default is kept.
    	String updatePeriodProperty = ReleaseProperties.getInstance(context).getValue(LookupKey.AUTO_UPDATE_PERIOD);
    	if(!TextUtils.isEmpty(updatePeriodProperty)) {
    		try {
    			updatePeriod = Long.parseLong(updatePeriodProperty);
    		} catch(Exception e) {
    			Log.e("AutoUpdate", "couldn't parse updatePeriodProperty into long: " + updatePeriodProperty);
    		}
    	}
    	
    	Log.d("AutoUpdate", "last update=" + 
    			lastUpdate + " updateCheckPeriod=" + updatePeriod);
    	// The comparison is strict: with the default period, a check exactly 86,400,000 ms after
    	// the last one is not yet due, and one millisecond later it is. A stored 0 makes any
    	// current time due.
    	if ((System.currentTimeMillis() - lastUpdate) > updatePeriod){
    		return true;
    	} else {
    		return false;
    	}
    }
}

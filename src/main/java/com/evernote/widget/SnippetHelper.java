/*
 * Static helpers that read widget data from a content provider: preferences, note snippets,
 * resource thumbnails and the announcement count. The querying methods build a Uri, query it
 * through the ContentResolver, read the first row, close the cursor in finally and fall back to a
 * default when the cursor is null or empty or the query throws. Preference rows carry their value
 * in column 1; thumbnail rows carry width, height and RGB_565 pixel bytes in columns 0 to 2.
 * getSnippetThumbnail chooses between drawables and provider thumbnails by MIME prefix and hands
 * provider fetches to getThumbnail.
 */
package com.evernote.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.uri.AnnouncementUris;
import com.evernote.uri.LinkedNoteSnippetUris;
import com.evernote.uri.LinkedNoteThumbnailUris;
import com.evernote.uri.LinkedNoteUris;
import com.evernote.uri.NoteSnippetUris;
import com.evernote.uri.NoteUris;
import com.evernote.uri.PreferenceUris;
import com.evernote.uri.ProviderConstants;
import com.evernote.uri.ResourceThumbnailUris;
import com.evernote.uri.UserLevel;

import java.nio.ByteBuffer;

public final class SnippetHelper {

  private static final String TAG = "EVWidget-com.evernote.widget.Utils";

  /**
   * Gates the extra timing and dimension logs in getThumbnail and loadSnippet.
   */
  private static boolean debugEnabled = false;

  /**
   * Returns false only when the provider rejects the query with a SecurityException; a null or
   * empty cursor or any other exception still yields true, and the column-1 value read here is
   * only logged.
   */
  public static boolean hasPrivilege(Context context) {
    Uri query =
      PreferenceUris.preferenceUri.buildUpon().appendPath("privalege").build();
    Cursor cursor = null;
    try {
      cursor =
        context.getContentResolver().query(query, null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        int privilegePreference = cursor.getInt(1);
        Log.d(TAG, "privilege preference=" + privilegePreference);
      }
    } catch(SecurityException se) {
      Log.e(TAG, "Don't have permissions to read from Evernote app", se);
      return false;
    }
    catch(Exception e) {
      Log.e(TAG, "Error while querying for privilege " + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return true;
  }
  
  /**
   * Chooses the bitmap by thumbnailType. An audio prefix takes the audio icon, and a previewable
   * type with a guid fetches the provider thumbnail, which replaces the audio icon if both match.
   * The exact type notYetKnown gives null, and a null or empty type returns null without touching
   * resources.
   */
  public static Bitmap getSnippetThumbnail(Context context, String guid, boolean isLinked, String thumbnailType, int width, int height) {
    Bitmap thumbnail = null;
    Bitmap scaledThumbnail = null;
    if (!TextUtils.isEmpty(thumbnailType)) {
    	if(thumbnailType.startsWith("audio") ) {
    		thumbnail = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_attach_audio)).getBitmap();
    	}
    	
      if (isPreviewableMimeType(thumbnailType)) {
        if(guid != null) {
          thumbnail = getThumbnail(context, guid, isLinked, width, height);
        } else {
          Log.e(TAG, "getSnippetThumbnail() guid is null");
        }
      }

      if(!thumbnailType.equals("notYetKnown")) {
        // When nothing was found and the type is not video, fall back to the generic file icon; a
        // video type with no provider thumbnail therefore returns null.
        if(thumbnail == null && !thumbnailType.startsWith("video")) {
            thumbnail = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_attach_file)).getBitmap();
        }
        // Rescales only when both target sizes are positive and differ from the bitmap; e.g. a
        // 120x90 bitmap with a 64x64 target becomes 64x64, while a 0x0 target keeps 120x90.
        if(thumbnail != null 
            && ( width > 0 && height > 0) 
            && (width != thumbnail.getWidth() || height !=  thumbnail.getHeight()) ) {  //scale it
            scaledThumbnail = Bitmap.createScaledBitmap(thumbnail, width, height, false);
        }
        if(scaledThumbnail != null) {
          thumbnail = scaledThumbnail;
        }
      } else {
        // a type that is not yet known gets no thumbnail
        thumbnail = null;
      }
    }
    return thumbnail;
  }

  /**
   * Two-step check: the column-1 privilege value must exceed UserLevel.NORMAL, and only then is
   * PIN_ENABLED queried, whose value must equal exactly 1. Any failed or empty query leaves the
   * answer false.
   */
  public static boolean isPinlockRequired(Context context) {
    Uri query = PreferenceUris.preferenceUri.buildUpon().appendPath("privalege").build();

    Cursor cursor = null;
    boolean isPinlockRequired = false;
    try {
      cursor = context.getContentResolver().query(query, null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        int privilegePreference = cursor.getInt(1);
        Log.d(TAG, "privilege preference=" + privilegePreference);
        isPinlockRequired = privilegePreference > UserLevel.NORMAL.getValue();
      }
    } catch(Exception e) {
      Log.e(TAG, "Error while querying for privilege " + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    if(isPinlockRequired) {
    	//check to see if PIN lock is enabled
    	isPinlockRequired = false;
    	query = PreferenceUris.preferenceUri.buildUpon().appendPath("PIN_ENABLED").build();
    	try {
    		cursor = context.getContentResolver().query(query, null, null, null, null);
	        if (cursor != null && cursor.moveToFirst()) {
	           int preferenceValue = cursor.getInt(1);
	            Log.d(TAG, "pinlock preference int value=" + preferenceValue);
	            isPinlockRequired = preferenceValue == 1;
	        }
	    } catch(Exception e) {
	      Log.e(TAG, "Error while querying for pin setting: " + e);
	    } finally {
	      if (cursor != null) {
	        cursor.close();
	      }
	    }
    }
    
    return isPinlockRequired;
  }
  
  /**
   * Any positive column-1 value counts as enabled; zero, a negative value, an empty cursor or an
   * exception gives false.
   */
  public static boolean isVideoCaptureEnabled(Context context) {
	    Uri query = PreferenceUris.preferenceUri.buildUpon().appendPath("VIDEO_CAPTURE_ENABLED").build();
	    boolean isRetVal = false;
	    Cursor cursor = null;
	    try {
		    	cursor = context.getContentResolver().query(query, null, null, null, null);
		        if (cursor != null && cursor.moveToFirst()) {
		           int preferenceValue = cursor.getInt(1);
		            Log.d(TAG, "video capture preference int value=" + preferenceValue);
		            isRetVal = preferenceValue > 0;
		        }
	    } catch(Exception e) {
	      Log.e(TAG, "Error while querying for video capture setting: " + e);
	    } finally {
	      if (cursor != null) {
	        cursor.close();
	      }
	    }
	    return isRetVal;
	  }

  
  /**
   * Defaults to true, so notes show unless the WIDGET_DISPLAY_DISPITE_PIN row exists with a
   * nonzero value; e.g. 0 shows, 1 hides, and a failed query shows.
   */
  public static boolean shouldShowNotes(Context context) {
    boolean showNotes = true;
    Uri query = PreferenceUris.preferenceUri.buildUpon().appendPath("WIDGET_DISPLAY_DISPITE_PIN").build();
    Cursor cursor = null;
    try {

      cursor = context.getContentResolver().query(query, null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
       int preferenceValue = cursor.getInt(1);
        Log.d(TAG, "hidenotes preference int value=" + preferenceValue);
        showNotes = preferenceValue == 0;
      }
    } catch(Exception e) {
      Log.e(TAG, "Error while querying for hide notes: " + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return showNotes;
    
  }

  /**
   * Null when the userid row is absent or the query fails, which is why the return type is Integer
   * rather than int.
   */
  public static Integer getUserId(Context context) {
    return getIntPreference(context, "userid");
  }


  public static String getShardId(Context context) {
    return getStringPreference(context, "shardid");
  }

  public static String getUserName(Context context) {
    return getStringPreference(context, "username");
  }

  /**
   * Shared string reader behind getShardId and getUserName; returns column 1 of the first row
   * under the path preferenceName, or null.
   */
  private static String getStringPreference(Context context, String preferenceName) {
    String preferenceValue = null;
    Uri query = PreferenceUris.preferenceUri.buildUpon().appendPath(preferenceName).build();
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(query, null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        preferenceValue =  cursor.getString(1);
        Log.d(TAG, "username preference preferenceName=" + preferenceName + "::value=" + preferenceValue);
      }
    } catch(Exception e) {
      Log.e(TAG, "Error while querying for username: " + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return preferenceValue;
  }

  /**
   * Integer counterpart of getStringPreference; null, not 0, signals a missing row or a failed
   * query.
   */
  private static Integer getIntPreference(Context context, String preferenceName) {
    Integer preferenceValue = null;
    Uri query = PreferenceUris.preferenceUri.buildUpon().appendPath(preferenceName).build();
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(query, null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        preferenceValue =  cursor.getInt(1);
        Log.d(TAG, preferenceName + " preference value=" + preferenceValue);
      }
    } catch(Exception e) {
      Log.e(TAG, "Error while querying for " + preferenceName + ": " + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return preferenceValue;
  }

  /**
   * Prefix match against each entry of ProviderConstants.mimeTypes that stops at the first hit;
   * image/png matches only if some entry is a prefix of it. Null or empty input gives false.
   */
  public static boolean isPreviewableMimeType(String thumbnailType) {
    boolean retValue = false;
    if (!TextUtils.isEmpty(thumbnailType)) {
      for (String mimetype : ProviderConstants.mimeTypes) {
        if(thumbnailType.startsWith(mimetype)) { 
        	retValue = true;
        	break;
        }
      }
    }

    return retValue;
  }

  /**
   * Reads the first row of the linked or personal thumbnail Uri for the guid and copies the raw
   * column-2 bytes into a new RGB_565 bitmap sized by columns 0 and 1. It then scales to outWidth
   * x outHeight when both are positive and differ. Returns null on an empty cursor, on any query
   * or copy exception, or when scaling runs out of memory.
   */
  public static Bitmap getThumbnail(Context context, String guid, boolean isLinked, int outWidth, int outHeight) {
    long startTime = System.currentTimeMillis();

    Bitmap thumbnail = null;
    Uri queryUri = isLinked ? LinkedNoteThumbnailUris.buildThumbnailUri(guid)
        : ResourceThumbnailUris.buildResourceThumbnailUri(guid);
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(queryUri, null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        final int thumbnailWidth =  cursor.getInt(0);
        final int thumbnailHeight =  cursor.getInt(1);
        
        if(debugEnabled) Log.d(TAG, "getThumbnail width=" + thumbnailWidth + " height=" + thumbnailHeight);

        // RGB_565 takes 2 bytes per pixel, so the blob must hold at least width*height*2 bytes;
        // e.g. 100x50 needs 10000, and a shorter buffer makes copyPixelsFromBuffer throw, which
        // the catch below turns into null.
        thumbnail = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.RGB_565);
        thumbnail.copyPixelsFromBuffer(ByteBuffer.wrap(cursor.getBlob(2)));
      }
    } catch(Exception e) {
      Log.e(TAG, "Error while querying for thumbnail data for guid: " + guid, e);
      thumbnail = null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    long endTime = System.currentTimeMillis();
    if(debugEnabled)  Log.d(TAG, "time to get thumbnail from provider=" + (endTime - startTime));

    Bitmap scaledThumbnail = null;

    if(thumbnail != null) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      boolean thumbnailNeedsScaling = false;
      if(outWidth > 0 && outHeight > 0) {
        options.outHeight = outHeight;
        options.outWidth = outWidth;
        if(outWidth != thumbnail.getWidth() || outHeight != thumbnail.getHeight()) {
          thumbnailNeedsScaling = true;
        }
      } else {//no target size given: keep the bitmap's own size
        options.outHeight =  thumbnail.getWidth();
        options.outWidth = thumbnail.getHeight();
        outWidth = thumbnail.getWidth();
        outHeight = thumbnail.getHeight();
      }

      if(thumbnailNeedsScaling) {
        startTime = System.currentTimeMillis();
        try {
          scaledThumbnail = Bitmap.createScaledBitmap(thumbnail, outWidth, outHeight, false);
        } catch(OutOfMemoryError ooe) {
          Log.e(TAG, "couldn't create scaled thumbnail because out of memory ----");
          // Running out of memory discards the unscaled bitmap too, rather than returning it.
          return null;
        }
        if(scaledThumbnail != null) {
          thumbnail = scaledThumbnail;
        }
        endTime = System.currentTimeMillis();
        if(debugEnabled)  Log.d(TAG, "time to recreate thumbnail=" + (endTime - startTime));
      }
    }
    return thumbnail;
  } 

  /**
   * Always returns a NoteSnippet, never null; its fields keep their defaults (null, 0, false) when
   * the snippet row is missing or a query fails. A non-empty linkedGuid switches both queries to
   * the linked-note Uris, but guid is the key in each.
   */
  public static NoteSnippet loadSnippet(Context context, String linkedGuid, String guid) {
    Cursor snippetCursor = null;
    NoteSnippet noteSnippet = new NoteSnippet();
    Uri snippetUri = !TextUtils.isEmpty(linkedGuid) ? LinkedNoteSnippetUris.buildSnippetUri(guid): NoteSnippetUris.buildNoteSnippetUri(guid);
    try {
      snippetCursor = context.getContentResolver().query(snippetUri, null, null, null, null);
      if(snippetCursor != null && snippetCursor.moveToFirst()) {
        if(debugEnabled){ 
          Log.d(TAG, "Snippet" + snippetCursor.getString(0) + " Type=" + snippetCursor.getInt(1)) ;
          Log.i(TAG, "Snippet thumbnail type=" + snippetCursor.getString(1));
        }
        noteSnippet.snippet = snippetCursor.getString(0);
        noteSnippet.thumbnailType = snippetCursor.getString(1);
        // The inverse of the Uri choice above: true exactly when linkedGuid is null or empty.
        noteSnippet.isLocal = TextUtils.isEmpty(linkedGuid);

        // Closed early because the variable is reused for the content_length query; the finally
        // closes only a cursor that is still open.
        snippetCursor.close();
        Uri noteUri = TextUtils.isEmpty(linkedGuid) ? NoteUris.buildNoteUri(guid):
          LinkedNoteUris.buildLinkedNoteUri(guid);

          // Only the content_length projection is requested and read from column 0; a missing row
          // leaves contentLength at 0.
          snippetCursor = context.getContentResolver().query(noteUri, new String[] {"content_length"}, null, null, null);
          if(snippetCursor != null && snippetCursor.moveToFirst()) {
            noteSnippet.contentLength = snippetCursor.getInt(0);
          }
      }
    } catch(Exception e)  {
      Log.e(TAG, "Error while querying for snippet for guid: " + guid, e);
    } finally {
      if(snippetCursor != null && !snippetCursor.isClosed()) {
        snippetCursor.close();
      }
    }
    return noteSnippet;
  }

  /**
   * Returns the column-1 count and also stores it in the default SharedPreferences as
   * NUM_OF_NEW_ANNOUNCEMENTS with a synchronous commit; a missing row or a failure returns 0 and
   * leaves the stored value unchanged.
   */
  public static int getAnnouncementCount(Context context) {
    Integer numNew = null;
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(AnnouncementUris.announcementsCountUri, null, null, null, null);
      if(cursor != null && cursor.moveToFirst()) {
        numNew = cursor.getInt(1);
        Log.d(TAG, "announcement count=" + numNew);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("NUM_OF_NEW_ANNOUNCEMENTS", numNew).commit();
      }
    } catch(Exception e)  {
      Log.e(TAG, "Error while querying for announcement count", e);
    } finally {
      if(cursor != null) {
        cursor.close();
      }
    }
    return (numNew == null) ? 0 : numNew;
  }
}

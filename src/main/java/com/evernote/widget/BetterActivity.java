/*
 * Activity base class that keeps lifecycle flags and a map of dialogs keyed by int id. Show and
 * remove requests are not acted on directly; they are posted to handler as messages with what 1 or
 * 2 and the id in arg1. When the activity finishes, each showing dialog in the map is dismissed
 * and the map is emptied. Subclasses override buildDialog to supply a dialog per id, while the
 * base version passes an exception to Sneak.sneakyThrow.
 */
package com.evernote.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.widget.utils.Sneak;

import java.util.HashMap;

public class BetterActivity extends Activity {

	protected boolean destroyed = false;
	protected boolean active = true; // activity state (active or background)
	protected HashMap<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	protected Handler handler = new BetterActivityHandler(this);

	@Override
	protected void onStop() {
	    super.onStop();

	    // Cleanup already runs here when finishing and again in onDestroy; the second pass finds
	    // the map already cleared.
	    if (isFinishing()) {
			destroyed = true;
			removeAllDialogs();
	    }
	}

	@Override
	protected void onDestroy() {
		Log.i("EVWidget-BetterActivity", "onDestroy()");
		destroyed = true;
		removeAllDialogs();
	    super.onDestroy();
	}

	public final void betterShowDialog(int id) {
		Log.d("EVWidget-BetterActivity", "betterShowDialog id=" + id);
		handler.sendMessage(handler.obtainMessage(1, id, -1));
	}

	public final void betterRemoveDialog(int id) {
		Log.d("EVWidget-BetterActivity", "betterRemoveDialog id=" + id);
		handler.sendMessage(handler.obtainMessage(2, id, -1));
	}

	private void removeAllDialogs() {
		Log.d("EVWidget-BetterActivity", "betterRemoveAllDialogs");
		// From any thread other than the main looper's, an exception is handed to
		// Sneak.sneakyThrow before the loop is reached.
		boolean main = Looper.getMainLooper().getThread() == Thread.currentThread();
		if (!main) {
			Sneak.sneakyThrow(new Exception("Must be called from UI Thread"));
		}
		for (Dialog d : dialogs.values()) {
			if (d != null && d.isShowing()) {
				d.dismiss();
			}
		}
		dialogs.clear();
	}

	protected Dialog buildDialog(int id) {
		Log.d("EVWidget-BetterActivity", "buildDialog id=" + id);
		Sneak.sneakyThrow(new Exception("Dialog with id=" + id + " not defined"));
		return null;
	}

	protected final Dialog buildProgressDialog(String message) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		// The user cannot cancel it, so the cancel listener runs only if cancel() is called in
		// code.
		dialog.setCancelable(false);
		dialog.setOnCancelListener(new ExitOnCancelListener(this));
		return dialog;
	}

	protected final Dialog buildAlertDialog(String title, String message, String button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		builder.setMessage(message);
		AlertDialog dialog = builder.create();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, button, new DismissOnClickListener(this, dialog));
		dialog.setOnCancelListener(new DismissOnCancelListener(this, dialog));
		return dialog;
	}

}

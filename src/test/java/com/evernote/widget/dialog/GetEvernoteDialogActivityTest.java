/*
 * Robolectric tests of GetEvernoteDialogActivity. They cover the message it shows for an update or
 * an install, the URL its Get button opens depending on the installed store, the installed builds
 * and the direct-download property, the error state when the install cannot start, and closing on
 * a touch outside the box. Each test builds the screen with open, clicks through the real views
 * and reads what was started from the shadow application. TestProps is reset around every test so
 * that a property one test sets is not seen by the next.
 */
package com.evernote.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evernote.releaseprops.AppVariant;
import com.evernote.releaseprops.LookupKey;
import com.evernote.releaseprops.PropertyFile;
import com.evernote.releaseprops.TestProps;
import com.evernote.stub.NotesAppStub;
import com.evernote.widget.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GetEvernoteDialogActivityTest {

  /**
   * A field initialiser, so each test instance takes the application Robolectric made for that
   * test.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Both annotations run it before and after every test.
   */
  @Before
  @After
  public void reset() throws Exception {
    TestProps.reset();
  }

  private GetEvernoteDialogActivity open(boolean update) {
    // With the extra true the screen shows the update message, evernote_app_old; false gives the
    // get-Evernote message.
    Intent intent = new Intent(app, GetEvernoteDialogActivity.class).putExtra("EXTRA_UPDATE_EVERNOTE", update);
    // setup() runs the activity through create, start and resume, so its views exist when this
    // returns.
    return Robolectric.buildActivity(GetEvernoteDialogActivity.class, intent).setup().get();
  }

  private void installPackage(String name) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  /** Clicks Get, waits for the install and returns the URL it opened, or null. */
  private String clickGet(GetEvernoteDialogActivity dialog) throws Exception {
    dialog.findViewById(R.id.positiveButton).performClick();
    // Waits for the install's background work before reading, because the URL is opened from that
    // work.
    TestProps.awaitThreads();
    // getNextStartedActivity removes what it returns, so a second clickGet sees only the activity
    // started by that click.
    Intent started = shadowOf(app).getNextStartedActivity();
    return started == null ? null : started.getDataString();
  }

  @Test
  public void updateDialogOpensStoreForInstalledBuild() throws Exception {
    installPackage("com.android.vending");
    NotesAppStub.installPackage(app, 14000);
    GetEvernoteDialogActivity dialog = open(true);
    assertEquals(app.getString(R.string.evernote_app_old), ((TextView) dialog.findViewById(R.id.message)).getText().toString());

    assertEquals("market://details?id=com.evernote", clickGet(dialog));
    // A successful start of the link also finishes the dialog.
    assertTrue(dialog.isFinishing());

    // Once com.evernote.world is also installed, the link names that package instead of
    // com.evernote.
    installPackage("com.evernote.world");
    assertEquals("market://details?id=com.evernote.world", clickGet(open(true)));
  }

  @Test
  public void withoutStoreGetOpensDirectDownloadOrToastsFailure() throws Exception {
    // No store and no direct-download property: Get opens nothing and toasts
    // cmn_failed_to_install_app.
    GetEvernoteDialogActivity dialog = open(false);
    assertEquals(app.getString(R.string.get_evernote_dialog_message), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    assertNull(clickGet(dialog));
    assertEquals(app.getString(R.string.cmn_failed_to_install_app), ShadowToast.getTextOfLatestToast());

    // The APK URL is only compared with what the dialog opens; the test never fetches it.
    String apk = "http://127.0.0.1:9/notes.apk";
    TestProps.set(PropertyFile.BASE, AppVariant.EVERNOTE, LookupKey.DIRECT_DOWNLOAD_LOOKUP_URL,
        TestProps.serve(TestProps.release(2, apk), new AtomicInteger()));
    assertEquals(apk, clickGet(open(false)));
  }

  @Test
  public void installThatCannotStartTurnsIntoErrorDialog() throws Exception {
    GetEvernoteDialogActivity dialog = open(false);
    // The install fails to start: the platform refuses the install thread (Java 17 still takes a SecurityManager).
    Thread main = Thread.currentThread();
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(java.security.Permission perm) {
      }

      @Override
      public void checkAccess(ThreadGroup group) {
        // checkAccess(ThreadGroup) runs when a thread is created in a group, so any new Thread
        // made on the test thread throws here.
        if (Thread.currentThread() == main) {
          throw new SecurityException("no new threads");
        }
      }
    });
    try {
      dialog.findViewById(R.id.positiveButton).performClick();
    } finally {
      // Restored even if the click throws, so later tests can start threads again.
      System.setSecurityManager(null);
    }
    // The dialog stays open, switches its message to unknown_error and hides Get, leaving only the
    // negative button, which closes it.
    assertFalse(dialog.isFinishing());
    assertEquals(app.getString(R.string.unknown_error), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    assertEquals(View.GONE, dialog.findViewById(R.id.positiveButton).getVisibility());
    dialog.findViewById(R.id.negativeButton).performClick();
    assertTrue(dialog.isFinishing());
  }

  @Test
  public void touchOutsideDialogClosesIt() {
    GetEvernoteDialogActivity dialog = open(false);
    View box = dialog.findViewById(R.id.dialog);
    int[] at = new int[2];
    // at holds the box's screen x and y; the check on at[1] makes sure there is room above the box
    // for the outside touch.
    box.getLocationOnScreen(at);
    assertTrue(box.getWidth() > 0 && at[1] > 0);
    // A touch at the box's centre is inside, so the dialog stays open.
    touch(dialog, at[0] + box.getWidth() / 2, at[1] + box.getHeight() / 2);
    assertFalse(dialog.isFinishing());
    // Half of the box's top y lies above the box, so the same x there counts as outside.
    touch(dialog, at[0] + box.getWidth() / 2, at[1] / 2);
    assertTrue(dialog.isFinishing());
  }

  private static void touch(GetEvernoteDialogActivity dialog, int x, int y) {
    long now = SystemClock.uptimeMillis();
    // A lone ACTION_DOWN is enough for the dialog to decide; no UP event follows.
    dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
  }
}

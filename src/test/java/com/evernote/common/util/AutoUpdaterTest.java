/*
 * Robolectric tests of the update check run by the snippet widget's service. check sets
 * AUTO_UPDATE_URL in the release file, adds a widget and runs the started services. A served
 * release XML with a newer version posts one notification that opens the APK URL and stores
 * LastUpdateCheck. The same version, or no XML at all, posts nothing. hits counts the fetches,
 * which shows when a check was skipped. The last test covers the URL values that turn checking
 * off.
 */
package com.evernote.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evernote.releaseprops.AppVariant;
import com.evernote.releaseprops.LookupKey;
import com.evernote.releaseprops.PropertyFile;
import com.evernote.releaseprops.TestProps;
import com.evernote.widget.EvernoteWidgetWSnippetProvider;
import com.evernote.widget.R;
import com.evernote.widget.WidgetTestSupport;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterTest {

  /**
   * Compared as text with the notification intent's data; the tests only read it back.
   */
  private static final String APK = "http://127.0.0.1:9/widgets.apk";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The default shared preferences, where the tests read the check's LastUpdateCheck time.
   */
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
  /**
   * Passed to TestProps.serve; the tests read it as the number of times a served URL was fetched.
   */
  private final AtomicInteger hits = new AtomicInteger();

  @Before
  @After
  public void reset() throws Exception {
    TestProps.reset();
  }

  /** Points AUTO_UPDATE_URL at url and lets the snippet widget's service run its due check. */
  private void check(String url) throws Exception {
    TestProps.set(PropertyFile.RELEASE, AppVariant.EVERNOTE_WIDGET, LookupKey.AUTO_UPDATE_URL, url);
    shadowOf(AppWidgetManager.getInstance(app)).createWidget(EvernoteWidgetWSnippetProvider.class, R.layout.app_widget_two_row);
    WidgetTestSupport.runStartedServices();
  }

  @Test
  public void newerReleasePostsUpdateNotification() throws Exception {
    // Version 2 in the served XML counts as newer, so one notification appears whose content
    // intent carries the APK URL.
    check(TestProps.serve(TestProps.release(2, APK), hits));
    assertEquals(1, notifications.getAllNotifications().size());
    assertEquals(APK, shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent().getDataString());
    assertTrue(prefs.getLong("LastUpdateCheck", 0) > 0);
  }

  @Test
  public void sameVersionOrMissingXmlPostsNothingAndCheckWaitsUntilDue() throws Exception {
    String url = TestProps.serve(TestProps.release(1, APK), hits);
    check(url);
    assertTrue(prefs.getLong("LastUpdateCheck", 0) > 0);
    // Right after a check LastUpdateCheck is recent, so this second check makes no fetch and hits
    // stays 1.
    check(url);
    assertEquals(1, hits.get());

    // Zeroing LastUpdateCheck makes the next check due again.
    prefs.edit().putLong("LastUpdateCheck", 0).commit();
    // No XML is served: the fetch still counts in hits, but LastUpdateCheck stays 0 and nothing is
    // posted.
    check(TestProps.serve(null, hits));
    assertEquals(2, hits.get());
    assertEquals(0, prefs.getLong("LastUpdateCheck", 0));
    assertEquals(0, notifications.getAllNotifications().size());
  }

  @Test
  public void offUnlessFileSetsUrlOtherThanNoneOrHockeyApp() {
    // With no file setting AUTO_UPDATE_URL, the check is off.
    assertFalse(AutoUpdater.isAutoUpdateEnabled(app));
    for (String off : new String[] {"none", "HockeyApp"}) {
      TestProps.set(PropertyFile.BUILD, AppVariant.EVERNOTE_WIDGET, LookupKey.AUTO_UPDATE_URL, off);
      assertFalse(off, AutoUpdater.isAutoUpdateEnabled(app));
    }
    // Any other URL, set here in the build file, turns the check on.
    TestProps.set(PropertyFile.BUILD, AppVariant.EVERNOTE_WIDGET, LookupKey.AUTO_UPDATE_URL, "http://127.0.0.1:9/r.xml");
    assertTrue(AutoUpdater.isAutoUpdateEnabled(app));
  }
}

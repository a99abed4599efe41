/*
 * Robolectric tests of the install and upgrade links. A store package is installed first, then
 * each test triggers a link and checks the URL of the activity started. One test drives the
 * snippet widget's install button, which opens the main app's store page. The other sends install
 * and upgrade broadcasts to this package and checks that only the upgrade, naming this app as
 * caller, starts an activity.
 */
package com.evernote.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.evernote.auth.MarketApp;
import com.evernote.releaseprops.AppVariant;
import com.evernote.releaseprops.LookupKey;
import com.evernote.releaseprops.PropertyFile;
import com.evernote.releaseprops.TestProps;
import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.widget.EvernoteWidgetWSnippetProvider;
import com.evernote.widget.R;
import com.evernote.widget.WidgetTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidCommonReceiverTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Runs before and after every test, so each test starts after a TestProps.reset and leaves one
   * behind.
   */
  @Before
  @After
  public void reset() throws Exception {
    TestProps.reset();
  }

  /**
   * Waits for TestProps threads, then returns the data of the next started activity, or null when
   * none was started. Each call takes one activity off Robolectric's queue.
   */
  private String openedUrl() throws Exception {
    TestProps.awaitThreads();
    Intent started = shadowOf(app).getNextStartedActivity();
    return started == null ? null : started.getDataString();
  }

  @Before
  public void installStore() {
    // Registers a package named com.android.vending with the shadow package manager before each
    // test.
    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
    shadowOf(app.getPackageManager()).installPackage(store);
  }

  @Test
  public void widgetInstallButtonOpensStore() throws Exception {
    int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(EvernoteWidgetWSnippetProvider.class, R.layout.app_widget_two_row);
    // Default settings are saved for the new id, and the started services then run so the widget's
    // view holds the install button clicked below.
    WidgetSettingsStore.saveSettings(app, id, new WidgetSettings());
    WidgetTestSupport.runStartedServices();

    shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.install_app_button).performClick();
    // No PRODUCT_URI is set in this test, so this URL comes without any TestProps value.
    assertEquals("market://details?id=com.evernote", openedUrl());
  }

  @Test
  public void broadcastFromAnotherAppIsIgnoredAndUpgradeUpdatesThisApp() throws Exception {
    // The widget app's PRODUCT_URI is set in the release file, so the upgrade's URL differs from
    // the main app's.
    TestProps.set(PropertyFile.RELEASE, AppVariant.EVERNOTE_WIDGET, LookupKey.PRODUCT_URI, "market://details?id=com.evernote.widget");
    // Both the caller and target ids are EVERNOTE's ordinal, and the broadcast is limited to this
    // package.
    Intent install = new Intent("com.evernote.common.ACTION_INSTALL_BROADCAST").setPackage(app.getPackageName())
        .putExtra("EXTRA_CALLING_APP_ID", MarketApp.EVERNOTE.ordinal()).putExtra("EXTRA_APP_ID", MarketApp.EVERNOTE.ordinal());
    app.sendBroadcast(install);
    // No activity is started for this broadcast.
    assertNull(openedUrl());

    // The upgrade names only the calling app, EVERNOTE_WIDGET, and opens the URL set above.
    app.sendBroadcast(new Intent("com.evernote.common.ACTION_UPGRADE_BROADCAST").setPackage(app.getPackageName())
        .putExtra("EXTRA_CALLING_APP_ID", MarketApp.EVERNOTE_WIDGET.ordinal()));
    assertEquals("market://details?id=com.evernote.widget", openedUrl());
  }
}

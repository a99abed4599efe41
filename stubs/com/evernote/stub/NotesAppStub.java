/*
 * Registers package com.evernote with Robolectric's shadow package manager, with one launcher
 * activity so that a launch intent resolves, then sets up NotesAppProvider under its authority,
 * filled from SAMPLE unless installEmpty is used.
 */
package com.evernote.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/**
 * Puts the notes app's stand-in in place under Robolectric: its package and the provider with the
 * sample data.
 */
public final class NotesAppStub {

  public static final String PACKAGE = "com.evernote";
  // The lowest version that every widget accepts (the list widget and the quick reminder ask for it)
  public static final int VERSION_CODE = 15210;
  public static final File SAMPLE = new File(System.getProperty("basedir", "."), "stubs/notes-sample.json");

  private NotesAppStub() {
  }

  /**
   * Installs the package at VERSION_CODE and registers the provider loaded with SAMPLE.
   */
  public static NotesAppProvider install(Context context) {
    NotesAppProvider provider = installEmpty(context);
    try {
      provider.loadSample(SAMPLE);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot load " + SAMPLE, e);
    }
    return provider;
  }

  /**
   * The same with no rows in the provider.
   */
  public static NotesAppProvider installEmpty(Context context) {
    installPackage(context, VERSION_CODE);
    return Robolectric.setupContentProvider(NotesAppProvider.class, NotesAppProvider.AUTHORITY);
  }

  /**
   * Installs or replaces package com.evernote, with a launcher activity so that it has a launch
   * intent.
   */
  public static void installPackage(Context context, int versionCode) {
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.versionCode = versionCode;
    info.versionName = String.valueOf(versionCode);
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = PACKAGE;
    ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
    packageManager.installPackage(info);
    ComponentName home = new ComponentName(PACKAGE, PACKAGE + ".Home");
    packageManager.addActivityIfNotPresent(home);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    packageManager.addIntentFilterForActivity(home, filter);
  }
}

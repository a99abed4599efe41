/*
 * Robolectric tests of ReleaseProperties. One test shows the order in which the property files are
 * consulted and the fallback to a key's default. The other shows where the referral code is read
 * from, or written to, on external storage. Both read through the instance from getInstance, with
 * TestProps reset before each new state.
 */
package com.evernote.releaseprops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReleasePropertiesTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  @After
  public void reset() throws Exception {
    TestProps.reset();
  }

  @Test
  public void valuesResolveReleasePlayBaseBuildThenDefault() {
    ReleaseProperties props = ReleaseProperties.getInstance(app);
    for (PropertyFile file : PropertyFile.values()) {
      // Each file gets its own name as the widget's REFERRAL_CODE, so the value read shows which
      // file won.
      TestProps.set(file, AppVariant.EVERNOTE_WIDGET, LookupKey.REFERRAL_CODE, file.name());
    }
    // Set only for the EVERNOTE variant, so the widget's PRODUCT_URI lookup below must still give
    // null.
    TestProps.set(PropertyFile.PLAY, AppVariant.EVERNOTE, LookupKey.PRODUCT_URI, "other app");
    // values() order is the lookup order: the current file must win, and blanking it then passes
    // the lookup to the next file.
    for (PropertyFile file : PropertyFile.values()) {
      assertEquals(file.name(), props.getValue(LookupKey.REFERRAL_CODE));
      TestProps.set(file, AppVariant.EVERNOTE_WIDGET, LookupKey.REFERRAL_CODE, "");
    }
    // With every file blank, the default "none" is returned.
    assertEquals("none", props.getValue(LookupKey.REFERRAL_CODE));
    assertNull(props.getValue(LookupKey.PRODUCT_URI));
  }

  @Test
  public void referralCodeIsReadFromItsFileOrWrittenThere() throws Exception {
    // Storage is mounted so the files under the external storage root can be read and written.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File root = Environment.getExternalStorageDirectory();
    File written = new File(root, ".enref");
    // No file holds a code, so the default is returned and also written to .enref.
    assertEquals("none", referralCode());
    assertEquals("none", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));

    TestProps.reset();
    // The leading space and trailing newline are trimmed on read, giving F1.
    Files.write(written.toPath(), " F1\n".getBytes(StandardCharsets.UTF_8));
    assertEquals("F1", referralCode());

    TestProps.reset();
    File code = new File(root, "Evernote/code.txt");
    code.getParentFile().mkdirs();
    // Evernote/code.txt takes precedence over .enref, which still holds F1.
    Files.write(code.toPath(), "C2".getBytes(StandardCharsets.UTF_8));
    assertEquals("C2", referralCode());
  }

  /**
   * Waits for TestProps threads, then reads the private referralCode field by reflection.
   */
  private String referralCode() throws Exception {
    ReleaseProperties props = ReleaseProperties.getInstance(app);
    TestProps.awaitThreads();
    Field code = ReleaseProperties.class.getDeclaredField("referralCode");
    code.setAccessible(true);
    return (String) code.get(props);
  }
}

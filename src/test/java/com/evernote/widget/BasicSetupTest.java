/*
 * Robolectric tests of the basic 4x1, 1x1 and list widget setup activities. Choices made in the
 * spinners and the bar-style group are saved, the widget is redrawn with the matching icons and
 * click intents, and reopening the setup restores the choices. SetupTestSupport helpers open the
 * activities, either to configure a new id or to reopen a configured one, then finish them and let
 * posted work settle. NotesAppStub installs the notes app; once it is removed, every button and
 * the setup lead to GetEvernoteDialogActivity instead.
 */
package com.evernote.widget;

import static com.evernote.widget.SetupTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.evernote.settings.WidgetSettingsStore;
import com.evernote.ui.widget.RadioButtonView;
import com.evernote.stub.NotesAppStub;
import com.evernote.widget.dialog.GetEvernoteDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class BasicSetupTest {

  private Context ctx;
  private ShadowAppWidgetManager widgets;

  @Before
  public void setUp() throws Exception {
    // The shared reset runs before the context and the widget shadow are taken.
    reset();
    ctx = RuntimeEnvironment.getApplication();
    widgets = shadowOf(AppWidgetManager.getInstance(ctx));
  }

  /**
   * Returns the resource id the ImageView's drawable was created from, so icons compare as
   * R.drawable ids.
   */
  private static int icon(View widget, int id) {
    return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  private static void select(android.widget.Spinner spinner, WidgetSetupActivity setup, int itemId) {
    // Item ids are turned into positions through the setup's adapter, since a position need not
    // equal its item id. settle then runs the work the selection posts.
    spinner.setSelection(WidgetSetupActivity.findPositionOfItemId(setup.adapter, itemId));
    settle();
  }

  @Test
  public void setup4x1SavesRedrawsAndRestores() throws Exception {
    NotesAppStub.install(ctx);
    int id = widgets.createWidget(EvernoteWidgetProvider.class, R.layout.app_widget);
    WidgetBasic4x1Setup setup = open(WidgetBasic4x1Setup.class, configure(id));
    // Defaults: slot 1 holds item 0, slot 5 holds item 4, and style 0 is checked.
    assertEquals(0, setup.spinner1.getSelectedItemId());
    assertEquals(4, setup.spinner5.getSelectedItemId());
    assertEquals(0, setup.barStyleGroup.getCheckedId());

    // Item 3 in slot 1 becomes the search icon and the SEARCH action. Style 1 becomes the black
    // bar with the green bar gone.
    select(setup.spinner1, setup, 3);
    setup.barStyleGroup.findViewById(1).performClick();
    done(setup);

    assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    // The result carries the configured widget id.
    assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    View widget = widgets.getViewFor(id);
    assertEquals(R.drawable.widget_btn_ic_search, icon(widget, R.id.btn_1));
    assertEquals("com.evernote.action.SEARCH", click(widget.findViewById(R.id.btn_1)).getAction());
    assertEquals(View.VISIBLE, widget.findViewById(R.id.btn_bar_bg_black).getVisibility());
    assertEquals(View.GONE, widget.findViewById(R.id.btn_bar_bg_green).getVisibility());

    // Opening the setup again for the same id must show the saved item 3 and style 1.
    WidgetBasic4x1Setup again = open(WidgetBasic4x1Setup.class, reopen(id));
    assertEquals(3, again.spinner1.getSelectedItemId());
    assertEquals(1, again.barStyleGroup.getCheckedId());

    // Clearing the style unchecks its button; a button given a view can take an icon again.
    RadioButtonView dark = (RadioButtonView) again.barStyleGroup.findViewById(1);
    // check(-1) clears the group, and the button that was checked hides its selector view.
    again.barStyleGroup.check(-1);
    assertEquals(View.GONE, dark.findViewById(R.id.selector).getVisibility());
    dark.setView(new View(again));
    dark.setIconDrawable(R.drawable.widget_logo_dark);
  }

  @Test
  public void setup1x1SavesOnBackRedrawsAndRestores() throws Exception {
    NotesAppStub.install(ctx);
    int id = widgets.createWidget(EvernoteWidgetProvider1x1.class, R.layout.app_widget_1x1);
    Widget1x1Setup setup = open(Widget1x1Setup.class, configure(id));
    assertEquals(0, setup.spinner1.getSelectedItemId());

    select(setup.spinner1, setup, 1);
    setup.barStyleGroup.findViewById(1).performClick();
    // The 1x1 setup saves on the back key, and awaitSaved waits for that save before the checks.
    setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    awaitSaved(setup);

    assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    View widget = widgets.getViewFor(id);
    // Item 1 in slot 1 gives the photo icon and the NEW_SNAPSHOT action.
    assertEquals(R.drawable.widget_btn_ic_photo, icon(widget, R.id.btn_1));
    assertEquals("com.evernote.widget.action.NEW_SNAPSHOT", click(widget.findViewById(R.id.btn_1)).getAction());
    assertEquals(View.VISIBLE, widget.findViewById(R.id.btn_bar_bg_black).getVisibility());
    assertEquals(View.GONE, widget.findViewById(R.id.btn_bar_bg_green).getVisibility());

    Widget1x1Setup again = open(Widget1x1Setup.class, reopen(id));
    assertEquals(1, again.spinner1.getSelectedItemId());
    assertEquals(1, again.barStyleGroup.getCheckedId());
  }

  @Test
  public void settingsButtonMovedAwayAsksRevertOrKeep() throws Exception {
    NotesAppStub.install(ctx);
    // Widget 5 is configured without createWidget; only the setup's own dialog logic is under
    // test.
    WidgetBasic4x1Setup setup = open(WidgetBasic4x1Setup.class, configure(5));

    // Moving slot 5 from its default item 4 to 3 raises a dialog.
    select(setup.spinner5, setup, 3);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The positive button reverts slot 5 to item 4.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle();
    assertFalse(dialog.isShowing());
    assertEquals(4, setup.spinner5.getSelectedItemId());

    select(setup.spinner5, setup, 3);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The negative button keeps the new item 3.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    settle();
    assertFalse(dialog.isShowing());
    assertEquals(3, setup.spinner5.getSelectedItemId());
  }

  @Test
  public void oldNotesAppAsksForUpgradeAndLaterSaves() throws Exception {
    NotesAppStub.install(ctx);
    // Installing the package with code 14004 makes opening the setup show the upgrade dialog.
    NotesAppStub.installPackage(ctx, 14004);
    WidgetBasic4x1Setup setup = open(WidgetBasic4x1Setup.class, configure(7));

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(ctx.getString(R.string.upgrade_evernote_title), shadowOf(dialog).getTitle().toString());
    // Declining the upgrade still saves and finishes the setup, and button5 keeps the default 4.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    settle();
    awaitSaved(setup);

    assertTrue(setup.isFinishing());
    assertEquals(4, WidgetSettingsStore.getWidgetSettings(ctx, 7).button5);
  }

  @Test
  public void listWidgetSettingsButtonOpensListSetup() throws Exception {
    NotesAppStub.install(ctx);
    int id = widgets.createWidget(EvernoteWidgetListProvider.class, R.layout.app_widget_list_layout);
    // Started services run both before and after done, so the list widget's view with btn_5 is
    // drawn before it is clicked.
    WidgetTestSupport.runStartedServices();
    done(open(WidgetList4x2Setup.class, configure(id)));
    WidgetTestSupport.runStartedServices();

    Intent settings = click(widgets.getViewFor(id).findViewById(R.id.btn_5));
    assertEquals(WidgetList4x2Setup.class.getName(), settings.getComponent().getClassName());
    // The settings button's intent carries the same data URI that reopen builds for this id.
    assertEquals(reopen(id).getData(), settings.getData());
  }

  @Test
  public void withoutNotesAppButtonsAndSetupOpenGetAppDialog() throws Exception {
    NotesAppStub.install(ctx);
    int id = widgets.createWidget(EvernoteWidgetProvider.class, R.layout.app_widget);
    done(open(WidgetBasic4x1Setup.class, configure(id)));

    // Removing the package from the package manager sends nothing by itself; the broadcast below
    // notifies the app.
    shadowOf(ctx.getPackageManager()).deletePackage(NotesAppStub.PACKAGE);
    // Addressed to the receiver: Robolectric registers manifest filters without their data scheme
    ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + NotesAppStub.PACKAGE))
        .setClass(ctx, WidgetStateReceiver.class));
    settle();

    View widget = widgets.getViewFor(id);
    // Every button of the 4x1 widget now leads to the get-app dialog.
    for (int button : EvernoteWidgetProvider.buttonIds) {
      assertEquals(GetEvernoteDialogActivity.class.getName(), click(widget.findViewById(button)).getComponent().getClassName());
    }
    WidgetBasic4x1Setup setup = open(WidgetBasic4x1Setup.class, reopen(id));
    // A setup opened without the notes app finishes at once and starts that dialog instead.
    assertTrue(setup.isFinishing());
    assertEquals(GetEvernoteDialogActivity.class.getName(),
        shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
  }
}

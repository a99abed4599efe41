/*
 * Checks small rules the setup screens and list service rest on. These are how a spinner position
 * is found for an item id, when Settings counts as chosen on another spinner, which settings
 * changes need the list rebuilt or only redrawn, and how setButtonIcon treats hidden and unknown
 * button codes. Only the second test opens screens, through SetupTestSupport. It calls reset first
 * so that queued AsyncTasks and cached settings from another test are cleared.
 */
package com.evernote.widget;

import static com.evernote.widget.SetupTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.evernote.settings.WidgetSettings;
import com.evernote.stub.NotesAppStub;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {

  private final Context ctx = RuntimeEnvironment.getApplication();

  @Test
  public void findPositionOfItemIdFallsBackToFirstPosition() {
    WidgetItemAdapter adapter = new WidgetItemAdapter(ctx, Arrays.asList(
        new WidgetItem(-1, "hide", null), new WidgetItem(0, "new", null), new WidgetItem(3, "search", null)));
    // Item id 3 is the third item, position 2.
    assertEquals(2, WidgetSetupActivity.findPositionOfItemId(adapter, 3));
    // An id not present (8), an empty adapter and a null adapter all give position 0, the first
    // item.
    assertEquals(0, WidgetSetupActivity.findPositionOfItemId(adapter, 8));
    assertEquals(0, WidgetSetupActivity.findPositionOfItemId(new WidgetItemAdapter(ctx, new ArrayList()), 3));
    assertEquals(0, WidgetSetupActivity.findPositionOfItemId(null, 3));
  }

  @Test
  public void settingsSelectedElsewhereCountsEverySpinnerButTheOneAsked() throws Exception {
    reset();
    NotesAppStub.install(ctx);
    // configure(3) is the launcher's request for a new widget with id 3, so the screen starts from
    // its default buttons.
    WidgetBasic4x1Setup basic = open(WidgetBasic4x1Setup.class, configure(3));
    // Together these show that on a fresh widget spinner5 is the only spinner holding Settings:
    // asking about spinner5 finds no other, while asking about spinner1 finds one.
    assertFalse(basic.isSettingsSelectedElsewhere(basic.spinner5));
    assertTrue(basic.isSettingsSelectedElsewhere(basic.spinner1));

    // On the grid screen a base button holding Settings lets the grid's Settings go without asking
    WidgetBasicSetupGrid grid = open(WidgetBasicSetupGrid.class, configure(4));
    // Picks the item with id 4 on spinner1, then the item with id 3 on buttonSpinner4, settling
    // after each so the screen handles each change.
    grid.spinner1.setSelection(WidgetSetupActivity.findPositionOfItemId(grid.adapter, 4));
    settle();
    grid.buttonSpinner4.setSelection(WidgetSetupActivity.findPositionOfItemId(grid.adapter, 3));
    settle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // No confirmation dialog is showing after the change.
    assertTrue(dialog == null || !dialog.isShowing());
  }

  @Test
  public void listAndDisplaySettingsChanges() {
    WidgetSettings prev = new WidgetSettings();
    WidgetSettings next = new WidgetSettings();
    // Two default settings objects differ in nothing. A null earlier value counts as a list
    // change, and a null new one as a display change.
    assertFalse(EvernoteWidgetListService.hasListSettingsChanged(prev, next));
    assertFalse(EvernoteWidgetListService.hasDisplaySettingsChanged(prev, next));
    assertTrue(EvernoteWidgetListService.hasListSettingsChanged(null, next));
    assertTrue(EvernoteWidgetListService.hasDisplaySettingsChanged(prev, null));

    // A button change alone needs a list rebuild only.
    next.button5 = 4;
    assertTrue(EvernoteWidgetListService.hasListSettingsChanged(prev, next));
    assertFalse(EvernoteWidgetListService.hasDisplaySettingsChanged(prev, next));

    next = new WidgetSettings();
    // A key change alone only needs a redraw.
    next.noteListKey = "guid";
    assertFalse(EvernoteWidgetListService.hasListSettingsChanged(prev, next));
    assertTrue(EvernoteWidgetListService.hasDisplaySettingsChanged(prev, next));
    next.noteListKey = null;
    // A bottomStyle change counts as both kinds of change.
    next.bottomStyle = 1;
    assertTrue(EvernoteWidgetListService.hasListSettingsChanged(prev, next));
    assertTrue(EvernoteWidgetListService.hasDisplaySettingsChanged(prev, next));
  }

  @Test
  public void setButtonIconHidesKeepingSpaceAndIgnoresUnknownCodes() {
    RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.app_widget);
    // Code 0 hides both buttons. Then -1 leaves btn_1 hidden, while 9 makes btn_2 visible again
    // with the new-note icon.
    EvernoteWidgetProvider.setButtonIcon(ctx, views, R.id.btn_1, 0);
    EvernoteWidgetProvider.setButtonIcon(ctx, views, R.id.btn_2, 0);
    EvernoteWidgetProvider.setButtonIcon(ctx, views, R.id.btn_1, -1);
    EvernoteWidgetProvider.setButtonIcon(ctx, views, R.id.btn_2, 9);
    View widget = views.apply(ctx, new FrameLayout(ctx));
    // INVISIBLE rather than GONE, so the hidden button still takes up its space.
    assertEquals(View.INVISIBLE, widget.findViewById(R.id.btn_1).getVisibility());
    ImageView unknown = widget.findViewById(R.id.btn_2);
    assertEquals(View.VISIBLE, unknown.getVisibility());
    assertEquals(R.drawable.widget_btn_ic_newnote, shadowOf(unknown.getDrawable()).getCreatedFromResId());
  }
}

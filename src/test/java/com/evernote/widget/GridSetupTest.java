/*
 * Tests the grid widget setup from start to finish. Extra button spinners are set and saved, the
 * saved values are read back, and the grid's collection cells are filled and clicked.
 * WidgetHost.install supplies the home-screen shadow that both creates the widget and fills its
 * grid view. runStartedServices runs the services started by the save before the settings and
 * cells are read.
 */
package com.evernote.widget;

import static com.evernote.widget.SetupTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.stub.NotesAppStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class GridSetupTest {

  @Test
  public void gridSetupSavesExtraButtonsAndEachCellStartsItsAction() throws Exception {
    reset();
    Context ctx = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager home = WidgetHost.install(ctx);
    NotesAppStub.install(ctx);
    int id = home.createWidget(EvernoteWidgetProviderGrid.class, R.layout.app_widget_grid);
    WidgetBasicSetupGrid setup = open(WidgetBasicSetupGrid.class, configure(id));
    // buttonSpinner1 gets item 2 and buttonSpinner3 gets -1, which read back as button6 and
    // button8.
    setup.buttonSpinner1.setSelection(WidgetSetupActivity.findPositionOfItemId(setup.adapter, 2));
    setup.buttonSpinner3.setSelection(WidgetSetupActivity.findPositionOfItemId(setup.adapter, -1));
    settle();
    done(setup);
    WidgetTestSupport.runStartedServices();

    // The device has no speech recognizer, so the second grid button is saved as none
    WidgetSettings saved = WidgetSettingsStore.getWidgetSettings(ctx, id);
    assertArrayEquals(new int[] {2, -1, -1, 4}, new int[] {saved.button6, saved.button7, saved.button8, saved.button9});

    // The home screen shows the grid's cells as collection items of its grid view
    WidgetHost.fill(ctx, home, id, R.id.grid_view);
    GridView grid = home.getViewFor(id).findViewById(R.id.grid_view);
    // buttons 1-5, 10, 11 keep the grid's defaults 0, 1, 2, 6, 10, 11, 12
    assertEquals(9, grid.getChildCount());
    // Cell 5 shows the audio icon and starts NEW_VOICE_NOTE. Cell 6 opens this setup again with
    // the widget's data URI.
    ImageView button = grid.getChildAt(5).findViewById(R.id.btn);
    assertEquals(R.drawable.widget_btn_ic_audio, shadowOf(button.getDrawable()).getCreatedFromResId());
    assertEquals("com.evernote.widget.action.NEW_VOICE_NOTE", click(button).getAction());
    Intent settings = click(grid.getChildAt(6).findViewById(R.id.btn));
    assertEquals(WidgetBasicSetupGrid.class.getName(), settings.getComponent().getClassName());
    assertEquals(reopen(id).getData(), settings.getData());
  }
}

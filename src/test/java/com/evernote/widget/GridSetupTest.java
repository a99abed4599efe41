package com.evernote.widget;

import static com.evernote.widget.SetupTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;

import com.evernote.settings.WidgetSettings;
import com.evernote.settings.WidgetSettingsStore;
import com.evernote.stub.NotesAppStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GridSetupTest {

  @Test
  public void gridSetupSavesExtraButtonsAndFactoryServesOneCellEach() throws Exception {
    reset();
    Context ctx = RuntimeEnvironment.getApplication();
    NotesAppStub.install(ctx);
    int id = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(EvernoteWidgetProviderGrid.class, R.layout.app_widget_grid);
    WidgetBasicSetupGrid setup = open(WidgetBasicSetupGrid.class, configure(id));
    setup.buttonSpinner1.setSelection(WidgetSetupActivity.findPositionOfItemId(setup.adapter, 2));
    setup.buttonSpinner3.setSelection(WidgetSetupActivity.findPositionOfItemId(setup.adapter, -1));
    settle();
    done(setup);
    WidgetTestSupport.runStartedServices();

    // The device has no speech recognizer, so the second grid button is saved as none
    WidgetSettings saved = WidgetSettingsStore.getWidgetSettings(ctx, id);
    assertArrayEquals(new int[] {2, -1, -1, 4}, new int[] {saved.button6, saved.button7, saved.button8, saved.button9});

    RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetProviderServiceGrid.class).create().get()
        .onGetViewFactory(new Intent(ctx, WidgetProviderServiceGrid.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    factory.onCreate();
    factory.onDataSetChanged();
    // buttons 1-5, 10, 11 keep the grid's defaults 0, 1, 2, 6, 10, 11, 12
    assertEquals(9, factory.getCount());
    View cell = factory.getViewAt(5).apply(ctx, new FrameLayout(ctx));
    ImageView button = cell.findViewById(R.id.btn);
    assertEquals(R.drawable.widget_btn_ic_audio, shadowOf(button.getDrawable()).getCreatedFromResId());
    assertEquals("com.evernote.widget.action.NEW_VOICE_NOTE", click(button).getAction());
    Intent settings = click(factory.getViewAt(6).apply(ctx, new FrameLayout(ctx)).findViewById(R.id.btn));
    assertEquals(WidgetBasicSetupGrid.class.getName(), settings.getComponent().getClassName());
    assertEquals(reopen(id).getData(), settings.getData());
  }
}

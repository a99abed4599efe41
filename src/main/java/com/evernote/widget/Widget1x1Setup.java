/*
 * Configures a 1x1 widget. It reports type 0 and size 0, offers the button actions this device
 * supports, and after a save broadcasts an update to EvernoteWidgetProvider1x1 for this widget id.
 * The rest of the setup flow comes from WidgetSetupActivity; this class supplies the layout, the
 * button list and the refresh step.
 */
package com.evernote.widget;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.evernote.settings.WidgetSettings;
import com.evernote.widget.utils.PendingIntentUtils;
import com.evernote.widget.utils.TranscriptionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A setup activity for configuring 1x1 widgets
 */
public class Widget1x1Setup extends WidgetSetupActivity {

  @Override
  protected final int getLayoutResId() {
    return R.layout.widget_settings_1x1;
  }
 
  @Override
  public final int getWidgetType() {     
    return 0;
  }

  @Override
  public final int getWidgetSize() {
    return 0;
  }
    
  @Override
  protected final void updateWidget(WidgetSettings settings, WidgetSettings prevSettings) {
      Log.d("EVWidget-Widget1x1Setup", "update widget id: " + widgetId);
      
      Intent intent = PendingIntentUtils.getWidgetUpdateAction(this, EvernoteWidgetProvider1x1.class); 
      // The widget id goes into the intent's data before the broadcast, tying the update to this
      // one widget id.
      PendingIntentUtils.addWidgetIdData(intent, widgetId);
      sendBroadcast(intent);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected final List buildButtonList() {

    // Items are added in display order, and the first constructor argument is the id each item
    // keeps whatever its position.
    List<WidgetItem> buttonTypes = new ArrayList<WidgetItem>();

    Resources resources = this.getResources();

    buttonTypes.add(new WidgetItem(0, 
                                   getString(R.string.btn_type_new_note),
                                   resources.getDrawable(R.drawable.widget_btn_ic_newnote)));

    buttonTypes.add(new WidgetItem(1, 
        getString(R.string.btn_type_snapshot),
        resources.getDrawable(R.drawable.widget_btn_ic_photo)));
    
    // Optional entries shift positions between devices: without id 11, audio note (id 2) is third
    // rather than fourth.
    if(EvernoteWidgetProvider.isFroyoOrNewer())
      buttonTypes.add(new WidgetItem(11, 
          getString(R.string.btn_type_page_camera),
          resources.getDrawable(R.drawable.widget_btn_ic_page_camera)));
    
    buttonTypes.add(new WidgetItem(2,  
                                   getString(R.string.btn_type_audio_note),
                                   resources.getDrawable(R.drawable.widget_btn_ic_audio)));
    
    // Quick reminder (id 12) needs API level FROYO or higher.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
      buttonTypes.add(new WidgetItem(12, 
          getString(R.string.btn_type_quick_reminder),
          resources.getDrawable(R.drawable.widget_btn_ic_reminder)));

    buttonTypes.add(new WidgetItem(3,      
                                   getString(R.string.btn_type_search),
                                   resources.getDrawable(R.drawable.widget_btn_ic_search)));

    buttonTypes.add(new WidgetItem(5,      
        getString(R.string.btn_type_quick_snapshot),
        resources.getDrawable(R.drawable.widget_btn_ic_quickcam)));

    buttonTypes.add(new WidgetItem(6,      
        getString(R.string.btn_type_skitch),
        resources.getDrawable(R.drawable.widget_btn_ic_skitch)));

    // Speech to text (id 7) needs API level FROYO and a recognizer reported as available by
    // TranscriptionUtil; otherwise it is left out.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO && 
        TranscriptionUtil.getInstance().isRecognitionAvailable(this)) {
      buttonTypes.add(new WidgetItem(7,      
          getString(R.string.btn_type_speech_to_txt),
          resources.getDrawable(R.drawable.widget_btn_speech_to_text)));
    }
    
    return buttonTypes;
  }
  
}

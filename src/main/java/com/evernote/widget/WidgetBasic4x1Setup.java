package com.evernote.widget;

/**
 * A setup activity for configuring basic 4x1 widgets
 */
public class WidgetBasic4x1Setup extends WidgetSetupActivity {

  /**
   * Type 0 is also what the 1x1 setup reports. Size 12 is also what the grid setup reports.
   */
  @Override
  public final int getWidgetType() {
    return 0;
  }

  @Override
  public final int getWidgetSize() {
    return 12;
  }
  
}

/*
 * Plain mutable record with public fields and no logic. Every int without an initializer starts at
 * 0, and noteListKey starts at null.
 */
package com.evernote.settings;

/**
 * The settings of one widget, as WidgetSettingsStore saves and reads them. Fields start at the
 * store's defaults for missing keys.
 */
public class WidgetSettings {

  public int appVersion;
  public int widgetId;
  public int widgetType;
  public int widgetSize;
  public int topStyle;
  /**
   * Unlike topStyle and the other ints, bottomStyle and all eleven button slots start at -1.
   */
  public int bottomStyle = -1;
  public int button1 = -1;
  public int button2 = -1;
  public int button3 = -1;
  public int button4 = -1;
  public int button5 = -1;
  public int button6 = -1;
  public int button7 = -1;
  public int button8 = -1;
  public int button9 = -1;
  public int button10 = -1;
  public int button11 = -1;
  public int noteListType;
  public String noteListKey;

  /**
   * Read by the widgets, but neither set by the setup screens nor stored.
   */
  public int userMode;
  public int reminderFilter;
}

package com.evernote.ui.widget;

/**
 * <p>This interface definition allows the HorizontalIconRadioGroup to notify
 * listeners when the selected RadioButtonView has changed.</p>
 * 
 * @see com.evernote.ui.widget.HorizontalIconRadioGroup
 */
public interface OnCheckedChangeWidgetListener {
  /**
   * <p>Called when the checked state of a radio button view has changed.</p>
   *
   * @param buttonView The radio button view whose state has changed.
   */
  void onCheckedChanged(RadioButtonView buttonView);
}

package com.evernote.ui.widget;

/**
 * <p>
 * This interface definition allows the HorizontalIconRadioGroup to notify listeners when the selected RadioButtonView has changed.
 * </p>
 * 
 * @see com.evernote.ui.widget.HorizontalIconRadioGroup
 */
public interface OnCheckedIdChangeListener {
}

/*
 * Reacts to a button's checked change. If the group already has a checkedId, it unchecks that
 * button, or re-checks it when it is the same button, so clicking the selected button leaves it
 * selected. It then records the button's id as checkedId.
 */
package com.evernote.ui.widget;

import android.view.View;

final class CheckedChangeListener implements OnCheckedChangeWidgetListener {
  final HorizontalIconRadioGroup group;

  CheckedChangeListener(HorizontalIconRadioGroup group) {
    this.group = group;
  }
  /*
   * (non-Javadoc)
   * @see com.evernote.ui.widget.OnCheckedChangeWidgetListener#onCheckedChanged(com.evernote.ui.widget.RadioButtonView)
   */
  @Override public final void onCheckedChanged(RadioButtonView buttonView) {
    // The flag drops the echo that setChildChecked sends back through RadioButtonView.setChecked.
    if (group.updatingChecked) { return; }

    group.updatingChecked = true;
    if (group.checkedId != View.NO_ID) {

      if (buttonView.getId() == group.checkedId) {
        group.setChildChecked(group.checkedId, true);
      } else {
        group.setChildChecked(group.checkedId, false);
      }
    }
    group.updatingChecked = false;

    group.setCheckedId(buttonView.getId());
  }

}

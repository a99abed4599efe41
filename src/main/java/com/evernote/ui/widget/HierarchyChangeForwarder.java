/*
 * Acts as the group's own hierarchy listener. When a RadioButtonView is added to the group, it is
 * hooked to the group's shared checked-change listener, and when it is removed it is unhooked.
 * Every event, including those for other parents or other child types, is then passed on to
 * delegate.
 */
package com.evernote.ui.widget;

import android.view.View;
import android.view.ViewGroup;

final class HierarchyChangeForwarder implements  ViewGroup.OnHierarchyChangeListener {
  
  final HorizontalIconRadioGroup group;
  /**
   * Set through the group's setOnHierarchyChangeListener override; while null, events stop here.
   */
  ViewGroup.OnHierarchyChangeListener delegate;
  
  HierarchyChangeForwarder(HorizontalIconRadioGroup group) {
    this.group = group;
  }

  /*
   * (non-Javadoc)
   * @see android.view.ViewGroup.OnHierarchyChangeListener#onChildViewAdded(android.view.View, android.view.View)
   */
  @Override public final void onChildViewAdded(View parent, View child) {
    if ((parent == group) && (child instanceof RadioButtonView)) {
      int id = child.getId();
      // a child without an id gets its hashCode() as id
      if (id == View.NO_ID) {
        // The group finds buttons with findViewById(checkedId), so a button needs a real id before
        // it can be checked or unchecked.
        id = child.hashCode();
        child.setId(id);
      }

      RadioButtonView button = (RadioButtonView) child;
      button.setOnCheckedChangeWidgetListener(group.checkedChangeListener);
    }

    // Forward to the user's listener
    if (delegate != null) {
      delegate.onChildViewAdded(parent, child);
    }
  }

  /*
   * (non-Javadoc)
   * @see android.view.ViewGroup.OnHierarchyChangeListener#onChildViewRemoved(android.view.View, android.view.View)
   */
  @Override public final void onChildViewRemoved(View parent, View child) {
    if ((parent == group) && (child instanceof RadioButtonView)) {
      RadioButtonView button = (RadioButtonView) child;
      button.setOnCheckedChangeWidgetListener(null);
    }

    // Forward to the user's listener
    if (delegate != null) {
      delegate.onChildViewRemoved(parent, child);
    }
  }
}

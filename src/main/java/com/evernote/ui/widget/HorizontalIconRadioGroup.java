package com.evernote.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Horizontal row of RadioButtonView children that keeps at most one of them checked. The selection
 * is tracked by view id in checkedId.
 */
public class HorizontalIconRadioGroup extends LinearLayout {

  // holds the checked id; the selection is empty by default
  int checkedId = View.NO_ID;

  // tracks children radio buttons checked state
  OnCheckedChangeWidgetListener checkedChangeListener;

  // when true, checkedChangeListener discards events
  boolean updatingChecked = false;

  // registers checkedChangeListener on added radio buttons and forwards hierarchy events
  private HierarchyChangeForwarder hierarchyListener;

  private OnCheckedIdChangeListener onCheckedIdChangeListener;

  public HorizontalIconRadioGroup(Context context) {
    super(context);
    this.setOrientation(HORIZONTAL);

    initListeners();
  }

  public HorizontalIconRadioGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setOrientation(HORIZONTAL);

    initListeners();
  }

  private void initListeners() {
    checkedChangeListener = new CheckedChangeListener(this);
    hierarchyListener = new HierarchyChangeForwarder(this);
    // Installed on super directly because the override below only stores a delegate. Without this,
    // added buttons would never get checkedChangeListener.
    super.setOnHierarchyChangeListener(hierarchyListener);
  }

  @Override
  public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
    // The user will be listening to this event
    // We can let them, but the real event listener -
    // for this class will be in hierarchyListener
    // and it will handle delegating to this listener
    hierarchyListener.delegate = listener;
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    // An id chosen before inflation finished is applied now that the child exists. updatingChecked
    // stays raised during the call so CheckedChangeListener ignores the echo from setChecked.
    if (checkedId != View.NO_ID) {
      updatingChecked = true;
      setChildChecked(checkedId, true);
      updatingChecked = false;
      setCheckedId(checkedId);
    }
  }

  /**
   * <p>
   * Sets the selection to the radio button whose identifier is passed in parameter. Using -1 as the selection identifier clears the
   * selection.
   * </p>
   * 
   * @param id
   * 
   * @see #getCheckedId()
   */
  public final void check(int id) {

    // don't even bother
    if (id != View.NO_ID && (id == checkedId)) { return; }

    // The old button is unchecked before the new one is checked, so two are never shown checked.
    // An id of -1 only clears. As in onFinishInflate, CheckedChangeListener ignores both echoes.
    updatingChecked = true;
    if (checkedId != View.NO_ID) {
      setChildChecked(checkedId, false);
    }

    if (id != View.NO_ID) {
      setChildChecked(id, true);
    }
    updatingChecked = false;

    setCheckedId(id);
  }

  final void setCheckedId(int id) {
    checkedId = id;
  }

  /**
   * findViewById searches the whole subtree. An id with no match, or one that matches a view other
   * than a RadioButtonView, changes nothing.
   */
  final void setChildChecked(int view_id, boolean checked) {
    View view = findViewById(view_id);
    if ((view != null) && (view instanceof RadioButtonView)) {
      RadioButtonView rb = (RadioButtonView) view;
      rb.setChecked(checked);
    }
  }

  /**
   * <p>
   * Returns the identifier of the selected radio button in this group. Upon empty selection, the returned value is -1.
   * </p>
   * 
   * @return the unique id of the selected radio button in this group
   * 
   * @see #check(int)
   */
  public final int getCheckedId() {
    return this.checkedId;
  }

}

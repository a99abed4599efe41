package com.evernote.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evernote.widget.R;
import com.evernote.widget.WidgetAttrIds;

/**
 * Clickable frame showing an icon, or a view given to setView, plus a selector image that is
 * visible only while checked.
 */
public class RadioButtonView extends FrameLayout {

  Context context;

  View rootView;
  protected FrameLayout viewContainer;
  protected ImageView iconView;
  protected ImageView selectorView;

  protected Drawable iconDrawable;
  protected Drawable iconBackground;
  protected Drawable selectorDrawable;

  protected OnCheckedChangeWidgetListener checkedChangeListener = null;
  protected boolean checked = false;

  public RadioButtonView(Context context) {
    this(context, null);
  }

  public RadioButtonView(Context context, AttributeSet attrs) {
    this(context, attrs, 0); // no default style
  }

  /**
   * Constructor.
   * 
   * @param context
   *          the context.
   * @param attrs
   *          a set of attributes
   * @param defStyle
   *          use this default style
   */
  public RadioButtonView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    this.context = context;

    this.setClickable(true);
    this.setEnabled(true);

    // inflate this view, note add to this object before
    // doing anything that uses R.id on this object
    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot true the layout becomes children of this view and this view is returned,
    // so the lookups below search those children.
    rootView = inflater.inflate(R.layout.radio_button_view, this, true);

    viewContainer = (FrameLayout) rootView.findViewById(R.id.view_container);
    iconView = (ImageView) rootView.findViewById(R.id.icon);
    selectorView = (ImageView) rootView.findViewById(R.id.selector);

    // read attributes
    final TypedArray a = context.obtainStyledAttributes(attrs, WidgetAttrIds.radioButtonViewAttrs, defStyle, 0);

    // note that setting attributes and setting the member variables
    // is the same operation.
    // get icon drawable
    Drawable d = a.getDrawable(0);
    // Indexes 0, 1 and 2 follow the order of ids in WidgetAttrIds.radioButtonViewAttrs. An absent
    // attribute yields null and leaves the layout's default in place.
    if (d != null) {
      setIconDrawable(d);
    }

    // get icon background
    d = a.getDrawable(1);
    if (d != null) {
      setIconBackground(d);
    }

    // get selector icon
    d = a.getDrawable(2);
    if (d != null) {
      setSelectorDrawable(d);
    }

    // The TypedArray must not be read after recycle().
    a.recycle();
  }

  public void setOnCheckedChangeWidgetListener(OnCheckedChangeWidgetListener l) {
    checkedChangeListener = l;
  }

  /**
   * The listener runs on every call, even when the state is unchanged, and runs before the
   * selector visibility is updated.
   */
  public void setChecked(boolean v) {
    checked = v;
    if (checkedChangeListener != null) {
      checkedChangeListener.onCheckedChanged(this);
    }

    if (checked) {
      selectorView.setVisibility(View.VISIBLE);
    } else {
      selectorView.setVisibility(View.GONE);
    }
  }

  /**
   * The given view replaces the container's content. The icon is cleared afterwards.
   */
  public void setView(View view) {
    viewContainer.removeAllViews();
    viewContainer.addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    iconDrawable = null;
    iconView.setImageDrawable(null);
  }
  
  public void setIconDrawable(int resId) {
    setIconDrawable(context.getResources().getDrawable(resId));
  }

  public void setIconDrawable(Drawable drawable) {
    // Removes any view previously placed in the container through setView.
    viewContainer.removeAllViews();
    iconDrawable = drawable;
    iconView.setImageDrawable(iconDrawable);
  }

  public void setIconBackground(int resId) {
    setIconBackground(context.getResources().getDrawable(resId));
  }
  
  public void setIconBackground(Drawable drawable) {
    viewContainer.removeAllViews();
    iconBackground = drawable;
    iconView.setBackgroundDrawable(iconBackground);
  }

  public void setSelectorDrawable(Drawable drawable) {
    selectorDrawable = drawable;
    selectorView.setImageDrawable(selectorDrawable);
  }

  private void toggle() {
    setChecked(!checked);
  }

  /**
   * Clicking toggles, so clicking a checked button unchecks it. The toggle runs before super so
   * click listeners see the new state.
   */
  @Override
  public boolean performClick() {
    Log.d("RadioButtonView", "performClick()");

    /*
     * When clicked, toggle the checked state of the button.
     * setChecked() notifies the registered listener.
     */
    toggle();

    return super.performClick();
  }
}

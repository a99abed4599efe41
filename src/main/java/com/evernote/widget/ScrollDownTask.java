/*
 * Delayed job that scrolls the setup screen's scroll view to the bottom unless setup has already
 * finished.
 */
package com.evernote.widget;

import android.view.View;

final class ScrollDownTask implements Runnable {

  final ItemSelectionListener parent;

  ScrollDownTask(ItemSelectionListener parent) {
    this.parent  = parent;
  }

  @Override
  public final void run() {
    if (!parent.setup.finished) {
      parent.setup.scrollView.fullScroll(View.FOCUS_DOWN);
    }
  }
}

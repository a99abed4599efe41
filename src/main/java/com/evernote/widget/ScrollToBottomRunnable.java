/*
 * Delayed task that scrolls the snippet setup's scroll view to its bottom, skipped if the setup
 * activity has been destroyed by the time it runs.
 */
package com.evernote.widget;

import android.view.View;

final class ScrollToBottomRunnable implements Runnable
{
  final SnippetSetupSelectionListener listener;
  
  ScrollToBottomRunnable(SnippetSetupSelectionListener snippetSetupSelectionListener)
  {
    this.listener = snippetSetupSelectionListener;
  }

  @Override
  public final void run() 
  {
    if (!listener.setup.destroyed)
      listener.setup.scrollView.fullScroll(View.FOCUS_DOWN);
  }
}

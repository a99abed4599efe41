/*
 * Helpers that open a setup screen, run its background work in an order like a device's, and wait
 * for it to save. reset swaps the AsyncTask executor for the background queue, so a task body runs
 * only when settle drains it, after the call that started it has returned. open and awaitSaved
 * (and so done) end in settle. Tests call reset, then open with configure or reopen, then act on
 * views and call done or click.
 */
package com.evernote.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evernote.widget.utils.PendingIntentUtils;

import java.util.ArrayDeque;
import java.util.Queue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the setup screens as Android would: AsyncTask bodies run after the call that started
 * them has returned, the save thread runs to its end.
 */
final class SetupTestSupport {

  /**
   * AsyncTask bodies queued by the executor that reset installs, in order of submission. The queue
   * is static, so it is shared by every screen in a test until reset clears it.
   */
  private static final Queue<Runnable> background = new ArrayDeque<>();

  /** Call first in each test: AsyncTasks queued, and no settings of an earlier test in the store's cache. */
  static void reset() throws Exception {
    background.clear();
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    WidgetTestSupport.resetProcess();
  }

  /** Runs pending AsyncTasks and main looper work until none is left. */
  static void settle() {
    // A task run here can post to the main looper and start further tasks, so the loop repeats
    // until a pass ends with the queue empty.
    do {
      shadowOf(Looper.getMainLooper()).idle();
      Runnable task;
      while ((task = background.poll()) != null) {
        task.run();
      }
      shadowOf(Looper.getMainLooper()).idle();
    } while (!background.isEmpty());
  }

  /** The launcher's configure request for a new widget. */
  static Intent configure(int id) {
    return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
  }

  /** The intent a widget's settings button sends. */
  static Intent reopen(int id) {
    // Only the widget id is set; no action or component.
    Intent intent = new Intent();
    PendingIntentUtils.addWidgetIdData(intent, id);
    return intent;
  }

  static <T extends WidgetSetupActivity> T open(Class<T> screen, Intent intent) {
    T activity = Robolectric.buildActivity(screen, intent).setup().get();
    settle();
    return activity;
  }

  /** Waits for the save thread that Done, back or a dialog starts; it finishes the screen. */
  static void awaitSaved(WidgetSetupActivity activity) throws InterruptedException {
    // Polls up to 500 times, 10 ms apart (about 5 s). If the save has not finished by then it
    // returns anyway, and the caller's asserts show it.
    for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
      Thread.sleep(10);
    }
    settle();
  }

  static void done(WidgetSetupActivity activity) throws InterruptedException {
    activity.findViewById(R.id.done).performClick();
    awaitSaved(activity);
  }

  /** Clicks a view and returns the activity intent it started, or null. */
  static Intent click(View view) {
    // Cleared first so an activity started earlier is not returned as this click's.
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }
}

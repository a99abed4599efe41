/*
 * Shows message in context as a short Toast each time run is called. Both values are fixed when
 * the runnable is built, and it holds no other state.
 */
package com.evernote.auth;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a message as a short toast. MarketUtils posts it to the main looper.
 */
final class ToastRunnable implements Runnable {

    final Context context;
    final String message;

    ToastRunnable(final Context ctx, final String message) {
        this.context = ctx;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}

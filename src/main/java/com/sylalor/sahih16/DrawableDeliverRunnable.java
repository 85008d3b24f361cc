/*
 * Carries a drawable, fixed at construction, to the request's listener when run. A request without
 * a listener is dropped silently.
 */
package com.sylalor.sahih16;

import android.graphics.drawable.Drawable;

final class DrawableDeliverRunnable implements Runnable {
  final DrawableQueueRunner runner;
  final Drawable drawable;

    final DrawableRequest request;

  DrawableDeliverRunnable(DrawableQueueRunner queueRunner,
      DrawableRequest req, Drawable d) {
    this.runner = queueRunner;
    this.request = req;
    this.drawable = d;
  }

  @Override
  public final void run() {
    if (this.request.listener != null) {
      this.request.listener.onDrawableLoaded(this.drawable);
    }
  }
}

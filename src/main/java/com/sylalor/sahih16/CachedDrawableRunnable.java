/*
 * Delivers an already-cached drawable to a request's listener. The drawable is read from the
 * loader's cache by index when the runnable runs, and nothing is delivered without a listener or
 * when the cache entry is null.
 */
package com.sylalor.sahih16;

import android.graphics.drawable.Drawable;

final class CachedDrawableRunnable implements Runnable {
  final DrawableQueueRunner runner;

    final DrawableRequest request;

  CachedDrawableRunnable(DrawableQueueRunner queueRunner,
      DrawableRequest req) {
    this.runner = queueRunner;
    this.request = req;
  }

  @Override
  public final void run() {
    if (this.request.listener != null) {
      Drawable d = this.runner.loader.cache
          .getDrawable(this.request.index);
      if (d != null) {
        this.request.listener.onDrawableLoaded(d);
      }
    }
  }
}

/*
 * Drains the loader's request queue, resolving each request's index to a drawable from a
 * TypedArray. Cache hits are posted to the handler as CachedDrawableRunnable. Misses are loaded
 * from the array, cached, and posted as DrawableDeliverRunnable, so listeners run on the handler's
 * thread. If the array reference is empty, it is reloaded from the context's resources, and
 * requests are skipped while the context or array is unavailable.
 */
package com.sylalor.sahih16;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class DrawableQueueRunner implements Runnable {
  final DrawableLoader loader;

  private DrawableQueueRunner(DrawableLoader loader) {
    this.loader = loader;
  }

  DrawableQueueRunner(DrawableLoader loader, byte unused) {
    this(loader);
  }

  @Override
  public final void run() {
    // Locking on the runner keeps two runs of this instance from draining the queue at the same
    // time.
    synchronized (this) {
      while (this.loader.queue.size() > 0) {
        DrawableRequest req = this.loader.queue
            .remove(0);
        if (req == null) {
          continue;
        }

        if (loader.cache.hasDrawable(req.index)
            && (this.loader.cache.getDrawable(req.index) != null)) {
          this.loader.handler
              .post(new CachedDrawableRunnable(this, req));
          continue;
        }

        Context context = null;
        TypedArray array = null;
        if (this.loader.contextRef != null)
          context = this.loader.contextRef.get();
        if (this.loader.arrayRef != null)
          array = this.loader.arrayRef.get();
        if ((array == null) && (context != null)) {
          this.loader.loadTypedArray(context.getResources());
          if (this.loader.arrayRef != null)
            array = this.loader.arrayRef.get();
        }
        
        if ((context == null) || (array == null) || (req == null)) {
          continue;
        }

        // Indexes outside 0 up to 16777214, or past the array's length, are dropped before indexing.
        if ((req.index < 0)
            || (req.index >= 16777215)
            || (req.index >= array.length())) {
          continue;
        }

        try {
          Drawable drawable = array.getDrawable(req.index);
          if(drawable != null) {
	          // The drawable is cached before delivery so later requests for the same index take the
	          // cached path.
	          this.loader.cache.putDrawable(req.index, drawable);
	          this.loader.handler
	              .post(new DrawableDeliverRunnable(this, req, drawable));
	        }
        } catch (Resources.NotFoundException nfe) {
          // A missing resource skips only this request; the loop continues with the rest of the
          // queue.
          continue;
        }
      }
    }
  }
}

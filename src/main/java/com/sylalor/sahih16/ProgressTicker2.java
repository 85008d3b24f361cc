package com.sylalor.sahih16;

import android.os.Handler;
import android.os.Looper;

/**
 * Blink driver: while blinking, runs the given runnable on the main thread every BLINK_INTERVAL
 * milliseconds until stopBlinking.
 */
final class ProgressTicker2 implements Runnable {

	private static final long BLINK_INTERVAL = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private boolean blinking;

	ProgressTicker2(Runnable blink) {
		this.blink = blink;
	}

	final void startBlinking() {
		if (!blinking) {
			blinking = true;
			// Guarded so a second start does not queue a second, parallel chain of ticks.
			handler.post(this);
		}
	}

	final void stopBlinking() {
		blinking = false;
		// Removes a pending tick; the cleared flag also stops a running tick from reposting.
		handler.removeCallbacks(this);
	}

	@Override
	public final void run() {
		if (blinking) {
			blink.run();
			handler.postDelayed(this, BLINK_INTERVAL);
		}
	}
}

package com.sylalor.sahih16;

import android.graphics.drawable.Drawable;

/** One drawable asked of a DrawableLoader: its index in the loader's drawable array and who gets it. */
final class DrawableRequest {
	/**
	 * Called on the main thread with the drawable loaded for the request's index.
	 */
	interface OnDrawableLoadedListener {
		void onDrawableLoaded(Drawable drawable);
	}

	final int index;
	final OnDrawableLoadedListener listener;

	DrawableRequest(int index, OnDrawableLoadedListener listener) {
		this.index = index;
		this.listener = listener;
	}
}

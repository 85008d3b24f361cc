package com.sylalor.sahih16;

import android.graphics.drawable.Drawable;

/** One drawable asked of a DrawableLoader: its index in the loader's drawable array and who gets it. */
final class DrawableRequest {
	interface OnDrawableLoadedListener {
		void onDrawableLoaded(Drawable drawable);
	}

	final int resourceId;
	final OnDrawableLoadedListener listener;

	DrawableRequest(int resourceId, OnDrawableLoadedListener listener) {
		this.resourceId = resourceId;
		this.listener = listener;
	}
}

package com.sylalor.sahih16;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import java.lang.ref.SoftReference;

/** Drawables by index, softly held: an entry may be there with its drawable already collected. */
final class DrawableCache {
	private final SparseArray<SoftReference<Drawable>> drawables = new SparseArray<SoftReference<Drawable>>();

	synchronized boolean hasDrawable(int id) {
		// True even when the soft reference has been cleared, so getDrawable may still return null
		// afterwards.
		return drawables.indexOfKey(id) >= 0;
	}

	synchronized Drawable getDrawable(int id) {
		SoftReference<Drawable> ref = drawables.get(id);
		return ref == null ? null : ref.get();
	}

	synchronized void putDrawable(int id, Drawable drawable) {
		// A later put for the same id replaces the earlier entry.
		drawables.put(id, new SoftReference<Drawable>(drawable));
	}
}

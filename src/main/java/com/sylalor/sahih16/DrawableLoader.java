/*
 * Each load call appends a request to the shared queue and submits the one runner to a
 * single-thread executor, so runs never overlap. Context and typed array are held weakly, so the
 * loader does not keep them alive.
 */
package com.sylalor.sahih16;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads drawables of an array resource by index off the main thread (DrawableQueueRunner) and
 * hands them to the requests' listeners on the main thread.
 */
final class DrawableLoader {
	/**
	 * Synchronized, as load adds to it on the caller's thread while this same loader is handed to
	 * the runner on the executor thread.
	 */
	final List<DrawableRequest> queue = Collections.synchronizedList(new ArrayList<DrawableRequest>());
	final DrawableCache cache = new DrawableCache();
	final Handler handler = new Handler(Looper.getMainLooper());
	WeakReference<Context> contextRef;
	WeakReference<TypedArray> arrayRef;
	private final int arrayId;
	private final DrawableQueueRunner runner = new DrawableQueueRunner(this, (byte) 0);
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	DrawableLoader(Context context, int arrayId) {
		this.contextRef = new WeakReference<Context>(context);
		this.arrayId = arrayId;
	}

	void loadTypedArray(Resources resources) {
		// The array id given at construction is resolved here; until this runs, arrayRef is null.
		arrayRef = new WeakReference<TypedArray>(resources.obtainTypedArray(arrayId));
	}

	void load(int index, DrawableRequest.OnDrawableLoadedListener listener) {
		queue.add(new DrawableRequest(index, listener));
		executor.execute(runner);
	}
}

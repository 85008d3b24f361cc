// Stand-in for the analytics service the screens report their lifecycle to. That service can't be
// had here, so the events only go to the log.
package com.sylalor.sahih16;

import android.app.Activity;
import android.util.Log;

final class AnalyticsTracker {
	private static final String TAG = "AnalyticsTracker";

	private AnalyticsTracker() {
	}

	private static void event(String name, Activity activity) {
		Log.v(TAG, name + (activity == null ? "" : " " + activity.getClass().getSimpleName()));
	}

	static void onCreate(Activity activity) {
		event("create", activity);
	}

	static void onStart(Activity activity) {
		event("start", activity);
	}

	static void onRestart() {
		event("restart", null);
	}

	static void onResume(Activity activity) {
		event("resume", activity);
	}

	static void onPause(Activity activity) {
		event("pause", activity);
	}

	static void onStop(Activity activity) {
		event("stop", activity);
	}

	static void onDestroy(Activity activity) {
		event("destroy", activity);
	}

	static void onBackPressed(Activity activity) {
		event("back", activity);
	}
}

// Stand-in for the analytics service's application lifecycle hook. That service can't be had
// here, so registering a screen only writes it to the log.
package com.sylalor.sahih16;

import android.app.Activity;
import android.util.Log;

final class AppLifecycle {
	private AppLifecycle() {
	}

	static void register(Activity activity) {
		Log.v("AppLifecycle", "register " + activity.getClass().getSimpleName());
	}
}

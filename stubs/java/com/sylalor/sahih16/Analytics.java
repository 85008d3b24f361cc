// Stand-in for the analytics service's switch. That service can't be had here, so analytics are
// never on (AnalyticsTracker and AppLifecycle only write to the log).
package com.sylalor.sahih16;

final class Analytics {
	private Analytics() {
	}

	static boolean isEnabled() {
		return false;
	}
}

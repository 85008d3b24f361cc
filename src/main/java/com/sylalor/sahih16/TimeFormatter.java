package com.sylalor.sahih16;

/** Formats a time in milliseconds as minutes and seconds, e.g. 65000 gives "1:05". */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Negative times (no position) give "0:00", like the screens' defaults. */
	public static String formatTime(long millis) {
		// Rounds down and has no hours: 65999 gives "1:05", 3600000 gives "60:00".
		long seconds = millis > 0 ? millis / 1000 : 0;
		long rest = seconds % 60;
		return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
	}
}

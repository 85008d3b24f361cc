package com.sylalor.sahih16;

/** What a playlist does at the end of a track and at its ends. */
public enum RepeatMode {
	/**
	 * Default when a saved playlist names no repeat mode.
	 */
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}

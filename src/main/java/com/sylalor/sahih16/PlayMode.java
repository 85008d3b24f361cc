package com.sylalor.sahih16;

/** Order in which a playlist plays its items. */
public enum PlayMode {
	/**
	 * SEQUENTIAL is the mode a new Playlist starts in.
	 */
	SEQUENTIAL,
	SHUFFLE
}

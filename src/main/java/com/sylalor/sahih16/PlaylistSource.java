package com.sylalor.sahih16;

/** Where a playlist comes from. */
public enum PlaylistSource {
	/**
	 * Also the default when a saved file names no source.
	 */
	AUTOMATIC
}

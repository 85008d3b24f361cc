package com.sylalor.sahih16;

/** State of the audio player; broadcasts carry the constant's name. */
public enum PlayerState {
	/**
	 * Broadcasts carry these names as written, so renaming a constant changes the broadcast text.
	 */
	Stopped,
	Preparing,
	Playing,
	Paused
}

package com.sylalor.sahih16;

/**
 * Why a playlist moves on: MANUAL (next/previous asked for by the user) or AUTOMATIC (the track
 * ended). A manual move ignores ONE_TRACK repeat.
 */
public enum TrackAdvance {
	MANUAL,
	/**
	 * The only advance to which ONE_TRACK repeat applies.
	 */
	AUTOMATIC
}

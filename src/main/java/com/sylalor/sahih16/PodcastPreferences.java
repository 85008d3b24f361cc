package com.sylalor.sahih16;

import android.content.Context;
import android.preference.PreferenceManager;

/** Player settings kept in the default shared preferences. */
final class PodcastPreferences {

	static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/** The player type kept in preferences, STREAM when none is kept. */
	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		// A stored name no PlayerType matches throws IllegalArgumentException; only a missing key
		// falls back to STREAM.
		return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
	}
}

package com.sylalor.sahih16;

/**
 * Kind of a playlist entry, named in the screens' track type arrays: "audio" (a file), "stream"
 * (a live stream) or "playlist" (a remote playlist file that must be expanded into its entries).
 */
public enum TrackType {
	AUDIO,
	STREAM,
	PLAYLIST;

	/** An unknown or missing type name counts as an audio file. */
	static TrackType fromName(String name) {
		if (name != null) {
			for (TrackType type : values()) {
				// Case and surrounding spaces are ignored: " Stream " gives STREAM.
				if (type.name().equalsIgnoreCase(name.trim())) {
					return type;
				}
			}
		}
		// An unknown name is never an error; it falls back to AUDIO.
		return AUDIO;
	}

	public boolean isLiveStream() {
		return this == STREAM;
	}
}

package com.sylalor.sahih16;

/** Where a track's data is: an asset in the playlist folder, or a remote address. */
public enum TrackLocation {
	ASSET,
	REMOTE;

	static TrackLocation of(String uri) {
		return uri != null && uri.indexOf("://") > 0 ? REMOTE : ASSET;
	}

	public boolean isLocal() {
		return this == ASSET;
	}
}

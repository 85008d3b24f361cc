package com.sylalor.sahih16;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a screen's Playlist. With track arrays it holds their items; without them it is the empty
 * shell (id and modes) that the playlist manager expands.
 */
public class PlaylistBuilder {

	private final Context context;
	private String path;
	private List<AudioItem> items = new ArrayList<AudioItem>();
	private boolean tracksFailed;
	private PlaylistSource source = PlaylistSource.AUTOMATIC;
	private PlayMode playMode = PlayMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String ownerClass;

	public PlaylistBuilder(Context context) {
		this.context = context;
	}

	/** The playlist's asset folder, which is also its id. */
	public PlaylistBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	/**
	 * One item for each entry of the files array; titles, descriptions and types are matched by
	 * position, and a missing entry gives an empty text or the audio type.
	 */
	public PlaylistBuilder setTrackResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
		// Replaced, not appended: a second call drops the earlier items.
		items = new ArrayList<AudioItem>();
		try {
			// A context passed here wins; the builder's own context is the fallback.
			Resources res = (context != null ? context : this.context).getResources();
			String[] files = res.getStringArray(filesId);
			String[] titles = res.getStringArray(titlesId);
			String[] descriptions = res.getStringArray(descriptionsId);
			String[] types = res.getStringArray(typesId);
			// The files array sets the count; extra titles, descriptions or types are ignored.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null, null, null, null,
						i < descriptions.length ? descriptions[i] : null,
						TrackType.fromName(i < types.length ? types[i] : null)));
			}
		} catch (Resources.NotFoundException e) {
			// Any one missing array makes build return null.
			tracksFailed = true;
		}
		return this;
	}

	public PlaylistBuilder setSource(PlaylistSource source) {
		this.source = source;
		return this;
	}

	public PlaylistBuilder setPlayMode(PlayMode mode) {
		this.playMode = mode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode mode) {
		this.repeatMode = mode;
		return this;
	}

	public PlaylistBuilder setOwnerClass(String ownerClass) {
		this.ownerClass = ownerClass;
		return this;
	}

	/**
	 * Null without a path or when the track arrays could not be read. The name is the last part
	 * of the path. A playlist made in SHUFFLE mode starts shuffled.
	 */
	public Playlist build() {
		// A path with no track arrays still builds: it gives the empty shell that the manager
		// expands.
		if (path == null || path.length() == 0 || tracksFailed) {
			return null;
		}
		// The name is what follows the last '/', so "a/b" gives "b"; a path with no '/' is its own
		// name.
		Playlist playlist = new Playlist(path, path.substring(path.lastIndexOf('/') + 1), null, null, null, null, items);
		playlist.setSource(source);
		playlist.setPlayMode(playMode);
		playlist.setRepeatMode(repeatMode);
		playlist.setOwnerClass(ownerClass);
		// Playlist.setPlayMode does not reorder the items, so the shuffle happens here.
		if (playMode == PlayMode.SHUFFLE) {
			playlist.shuffle();
		}
		return playlist;
	}
}

package com.sylalor.sahih16;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the current index and the play, repeat and player state. The id is
 * the playlist's asset folder ("Audio63233/playlist_..."), so it also names the folder that
 * asset tracks are read from.
 */
public class Playlist {

	// Written after each playlist is made and read by beginSync, so a playlist made on a playlist
	// manager's worker thread is fully visible to the main thread that compares it.
	private static volatile int published;

	private final String id;
	private final String name;
	private final String description;
	private final String artwork;
	private final String category;
	private final String language;
	private final List<AudioItem> items;
	private final Random random = new Random();
	// -1 until a track is chosen.
	private int currentIndex;
	private PlayMode playMode = PlayMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;
	private PlaylistSource source = PlaylistSource.AUTOMATIC;
	private String ownerClass;

	public Playlist(String id, String name, String description, String artwork, String category, String language, List<AudioItem> items) {
		this.id = id;
		this.name = name != null ? name : "";
		this.description = description != null ? description : "";
		this.artwork = artwork != null ? artwork : "";
		this.category = category != null ? category : "";
		this.language = language != null ? language : "";
		// Copied, so shuffling never reorders the caller's list.
		this.items = items != null ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
		this.currentIndex = -1;
		// This volatile write comes after every field is set, which is the ordering beginSync
		// relies on.
		published++;
	}

	/**
	 * Call before comparing playlists that another thread may have made: reading the volatile
	 * counter makes everything written before those playlists were made visible here.
	 */
	static int beginSync() {
		// The value itself is not used; only the volatile read matters.
		return published;
	}

	/**
	 * True when the data behind these arrays holds an entry that must be expanded first: a
	 * "playlist" type, or a remote .m3u/.pls file. Such a screen goes through its playlist
	 * manager. Missing arrays give false.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		try {
			Resources res = context.getResources();
			String[] types = res.getStringArray(typesArrayId);
			String[] files = res.getStringArray(filesArrayId);
			for (String type : types) {
				if (TrackType.fromName(type) == TrackType.PLAYLIST) {
					return true;
				}
			}
			for (String file : files) {
				if (isPlaylistFile(file)) {
					return true;
				}
			}
		} catch (Resources.NotFoundException e) {
			// A missing array gives false even when the other array holds an expandable entry.
			return false;
		}
		return false;
	}

	/** A remote .m3u, .m3u8 or .pls address: a playlist file to expand. */
	static boolean isPlaylistFile(String file) {
		// Locale.US keeps lowercasing fixed; in a Turkish locale "I" would not become "i".
		String path = file.toLowerCase(java.util.Locale.US);
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		// Greater than 0, not at least 0: a string starting with "://" has no scheme.
		return path.indexOf("://") > 0 && (path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls"));
	}

	public String getId() {
		return id;
	}

	/** The asset folder that asset tracks are relative to. */
	public String getFolder() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getArtwork() {
		return artwork;
	}

	public String getCategory() {
		return category;
	}

	public String getLanguage() {
		return language;
	}

	public PlaylistSource getSource() {
		return source;
	}

	void setSource(PlaylistSource source) {
		this.source = source;
	}

	/** Class name of the screen that made this playlist. */
	public String getOwnerClass() {
		return ownerClass;
	}

	void setOwnerClass(String ownerClass) {
		this.ownerClass = ownerClass;
	}

	public int size() {
		return items.size();
	}

	/** The item at index, or null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	/** Index of the first item that is the same item, or -1. */
	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first item with this URI, or -1. */
	public int indexOfUri(String uri) {
		// A null uri finds nothing.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Sets a valid index, or -1 for none; other values are ignored. */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			// -1 clears the choice; 5 on a 3-item list is ignored.
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never current, even when no track is chosen.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public PlayMode getPlayMode() {
		return playMode;
	}

	/** Only the mode changes: going back to SEQUENTIAL keeps the shuffled order. */
	public void setPlayMode(PlayMode mode) {
		if (mode != null) {
			// null is ignored, as in the other mode setters.
			playMode = mode;
		}
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (mode != null) {
			repeatMode = mode;
		}
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState state) {
		if (state != null) {
			playerState = state;
		}
	}

	/** Puts the items in a new random order; the current item stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		if (current != null) {
			// indexOf uses equals, so if the list holds two equal items, the first becomes
			// current.
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Moves to the next track and tells whether there is one. At the end of a track (AUTOMATIC)
	 * ONE_TRACK repeats it. At the end of the list ALL_TRACKS goes back to the start (in a new
	 * order when shuffling); otherwise the last track stays current and false is returned.
	 */
	public boolean moveToNext(TrackAdvance advance) {
		if (items.isEmpty()) {
			currentIndex = -1;
			return false;
		}
		// Only an automatic advance repeats ONE_TRACK; a next asked for by the user still moves
		// on.
		if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track (-1), this moves to the first one.
		if (currentIndex < items.size() - 1) {
			currentIndex++;
			return true;
		}
		// currentIndex stays on the last track.
		if (repeatMode != RepeatMode.ALL_TRACKS) {
			return false;
		}
		// A single item is not reshuffled; it simply starts over.
		if (playMode == PlayMode.SHUFFLE && items.size() > 1) {
			AudioItem last = items.get(currentIndex);
			Collections.shuffle(items, random);
			// Keeps the track just played from coming first again: with [A,B,C] ending on C, a C
			// shuffled to index 0 is swapped to index 1 or 2.
			if (items.get(0) == last) {
				Collections.swap(items, 0, 1 + random.nextInt(items.size() - 1));
			}
		}
		currentIndex = 0;
		return true;
	}

	/**
	 * Moves to the previous track and tells whether there is one. With no current track, or at
	 * the start under ALL_TRACKS, it goes to the last track; otherwise the first track stays
	 * current and false is returned.
	 */
	public boolean moveToPrevious() {
		if (items.isEmpty()) {
			currentIndex = -1;
			return false;
		}
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		// With currentIndex -1 this falls through to the last track, whatever the repeat mode.
		if (currentIndex == 0 && repeatMode != RepeatMode.ALL_TRACKS) {
			return false;
		}
		currentIndex = items.size() - 1;
		return true;
	}

	/** The same object: the very playlist the caller holds. */
	public boolean isEqualTo(Object other) {
		// Identity only; matches and isSamePlaylist compare content.
		return this == other;
	}

	/** The same playlist (the same id), whatever its order, items or state. */
	public boolean isSamePlaylist(Playlist other) {
		// A null id matches nothing, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same items (by URI) in the same order, whatever the playlist id. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			String uri = items.get(i).getUri();
			// A null URI matches only a null URI.
			if (uri == null ? other.items.get(i).getUri() != null : !uri.equals(other.items.get(i).getUri())) {
				return false;
			}
		}
		return true;
	}

	/** The same items (by URI), each as often, in any order: a shuffled copy has the same items. */
	public boolean hasSameItems(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		List<String> mine = new ArrayList<String>();
		List<String> theirs = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++) {
			// valueOf turns a null URI into a string, so both lists can be sorted.
			mine.add(String.valueOf(items.get(i).getUri()));
			theirs.add(String.valueOf(other.items.get(i).getUri()));
		}
		// Sorting both lists compares them as multisets: [a,a,b] and [a,b,b] differ.
		Collections.sort(mine);
		Collections.sort(theirs);
		return mine.equals(theirs);
	}

	/** The same playlist holding the same items in the same order. */
	public boolean matches(Playlist other) {
		return isSamePlaylist(other) && hasSameOrder(other);
	}
}

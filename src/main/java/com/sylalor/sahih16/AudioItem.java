package com.sylalor.sahih16;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its URI is either an asset file name inside the playlist folder or a
 * remote address. It travels in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

	private final String uri;
	private final String title;
	private final String album;
	private final String artist;
	private final String year;
	private final String description;
	private final TrackType trackType;

	public AudioItem(String uri, String title, String album, String artist, String year, String description, TrackType trackType) {
		// Only uri may stay null. The other texts become "" and the type becomes AUDIO, so their
		// getters never return null.
		this.uri = uri;
		this.title = title != null ? title : "";
		this.album = album != null ? album : "";
		this.artist = artist != null ? artist : "";
		this.year = year != null ? year : "";
		this.description = description != null ? description : "";
		this.trackType = trackType != null ? trackType : TrackType.AUDIO;
	}

	/** An item with no URI: it is the same item as nothing, not even another empty item. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, null, null, null, TrackType.AUDIO);
	}

	/** True when both are items for the same track; a null or empty item is the same as nothing. */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameItem(b);
	}

	/** Same URI, title and type; an item without URI matches nothing. */
	public boolean isSameItem(AudioItem other) {
		// Album, artist, year and description are not compared, so a retagged track still counts
		// as the same item.
		return other != null && uri != null && uri.equals(other.uri)
				&& title.equals(other.title) && trackType == other.trackType;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getYear() {
		return year;
	}

	public String getDescription() {
		return description;
	}

	public TrackType getTrackType() {
		return trackType;
	}

	public TrackLocation getLocation() {
		return TrackLocation.of(uri);
	}

	/** An http or https address, shown after the title in the "listening to" text. */
	public boolean hasWebUri() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	/** A file inside the playlist's asset folder. */
	public boolean isAsset() {
		// An empty or null URI is never an asset.
		return uri != null && uri.length() > 0 && getLocation().isLocal();
	}

	/** A remote audio file, which the cache can download; live streams and playlists are not. */
	public boolean isDownloadable() {
		return hasWebUri() && trackType == TrackType.AUDIO;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match createFromParcel. Only uri can be null here.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

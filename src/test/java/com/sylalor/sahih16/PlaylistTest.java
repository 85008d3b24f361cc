/*
 * Unit tests of Playlist, AudioItem, PlaylistBuilder and TimeFormatter, with no screens or
 * services. Most tests build a playlist of generated items with a chosen repeat mode and play
 * mode, then check the index and order rules through public calls. The expandable and builder
 * tests read the app's per-screen resource arrays.
 */
package com.sylalor.sahih16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the playlist model: next/previous, shuffle, comparisons, expandable data, parcels, times. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(int size, RepeatMode repeat, PlayMode mode) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++) {
			// Items t0.wav, t1.wav and so on, with titles and the AUDIO type; the other fields
			// stay null.
			items.add(new AudioItem("t" + i + ".wav", "Track " + i, null, null, null, null, TrackType.AUDIO));
		}
		Playlist p = new Playlist("A/list", "list", null, null, null, null, items);
		p.setRepeatMode(repeat);
		p.setPlayMode(mode);
		return p;
	}

	private static List<String> uris(Playlist p) {
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < p.size(); i++) {
			uris.add(p.getItemUri(i));
		}
		return uris;
	}

	/**
	 * Checks every repeat mode in turn. From no current track, next goes to 0 under every mode.
	 * From the last index 2, only ALL_TRACKS wraps to 0 and returns true; the others return false
	 * and stay at 2.
	 */
	@Test
	public void nextAtTheEndWrapsOnlyUnderRepeatAll() {
		for (RepeatMode repeat : RepeatMode.values()) {
			Playlist p = playlist(3, repeat, PlayMode.SEQUENTIAL);
			assertTrue(p.moveToNext(TrackAdvance.MANUAL));
			assertEquals("no current track: next starts at the first", 0, p.getCurrentIndex());
			p.setCurrentIndex(2);
			boolean moved = p.moveToNext(TrackAdvance.MANUAL);
			assertEquals(repeat.name(), repeat == RepeatMode.ALL_TRACKS, moved);
			assertEquals(repeat.name(), repeat == RepeatMode.ALL_TRACKS ? 0 : 2, p.getCurrentIndex());
		}
	}

	@Test
	public void trackEndRepeatsOneTrackButManualNextMovesOn() {
		Playlist p = playlist(3, RepeatMode.ONE_TRACK, PlayMode.SEQUENTIAL);
		p.setCurrentIndex(1);
		// AUTOMATIC under ONE_TRACK repeats the same index and returns true.
		assertTrue(p.moveToNext(TrackAdvance.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		// MANUAL ignores ONE_TRACK and moves on, but does not wrap from the last track.
		assertTrue(p.moveToNext(TrackAdvance.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		assertFalse("the last track ends the list", p.moveToNext(TrackAdvance.MANUAL));
	}

	@Test
	public void previousAtTheStartWrapsOnlyUnderRepeatAll() {
		for (RepeatMode repeat : RepeatMode.values()) {
			Playlist p = playlist(3, repeat, PlayMode.SEQUENTIAL);
			p.setCurrentIndex(1);
			assertTrue(p.moveToPrevious());
			assertEquals(0, p.getCurrentIndex());
			assertEquals(repeat.name(), repeat == RepeatMode.ALL_TRACKS, p.moveToPrevious());
			assertEquals(repeat.name(), repeat == RepeatMode.ALL_TRACKS ? 2 : 0, p.getCurrentIndex());
		}
		// With no items, both moves fail, the index stays -1 and there is no current item.
		Playlist empty = playlist(0, RepeatMode.ALL_TRACKS, PlayMode.SEQUENTIAL);
		assertFalse(empty.moveToPrevious());
		assertFalse(empty.moveToNext(TrackAdvance.MANUAL));
		assertEquals(-1, empty.getCurrentIndex());
		assertNull(empty.getCurrentItem());
	}

	@Test
	public void shuffleKeepsEveryItemOnceAndTheCurrentItem() {
		// Twenty items, enough that the test expects the shuffled order to differ from the
		// original.
		Playlist p = playlist(20, RepeatMode.OFF, PlayMode.SHUFFLE);
		List<String> before = uris(p);
		p.setCurrentIndex(7);
		AudioItem current = p.getCurrentItem();
		p.shuffle();
		List<String> after = uris(p);
		assertNotEquals(before, after);
		assertEquals(before.size(), after.size());
		assertTrue(after.containsAll(before));
		// The current index follows the item that was current to its new place.
		assertSame(current, p.getCurrentItem());
		// Back to SEQUENTIAL only changes the mode: the shuffled order stays.
		p.setPlayMode(PlayMode.SEQUENTIAL);
		assertEquals(after, uris(p));
	}

	@Test
	public void shuffledListWrapsIntoANewOrderNotStartingWithTheLastTrack() {
		// Two items under ALL_TRACKS and SHUFFLE, checked for ten rounds. Wrapping from index 1
		// must put the other track first, with no track lost or doubled.
		Playlist p = playlist(2, RepeatMode.ALL_TRACKS, PlayMode.SHUFFLE);
		for (int round = 0; round < 10; round++) {
			p.setCurrentIndex(1);
			String last = p.getItemUri(1);
			assertTrue(p.moveToNext(TrackAdvance.AUTOMATIC));
			assertEquals(0, p.getCurrentIndex());
			assertNotEquals(last, p.getItemUri(0));
			assertEquals(2, new java.util.HashSet<String>(uris(p)).size());
		}
	}

	@Test
	public void comparisonsStayApart() {
		Playlist p = playlist(5, RepeatMode.OFF, PlayMode.SEQUENTIAL);
		Playlist copy = playlist(5, RepeatMode.OFF, PlayMode.SEQUENTIAL);
		// isEqualTo holds for the same object but not for a copy with equal contents.
		assertTrue(p.isEqualTo(p));
		assertFalse(p.isEqualTo(copy));
		// matches compares contents in order. After the copy is shuffled, isSamePlaylist and
		// hasSameItems still hold, but hasSameOrder and matches fail.
		assertTrue(p.matches(copy));
		copy.shuffle();
		assertTrue(p.isSamePlaylist(copy));
		assertTrue(p.hasSameItems(copy));
		assertFalse(p.hasSameOrder(copy));
		assertFalse(p.matches(copy));
		assertFalse(p.hasSameItems(playlist(4, RepeatMode.OFF, PlayMode.SEQUENTIAL)));
		// Two empty items never count as the same track, and indexOfItem never finds an empty
		// item.
		assertFalse("an empty item is the same as nothing", AudioItem.isSameTrack(AudioItem.empty(), AudioItem.empty()));
		assertEquals(-1, p.indexOfItem(AudioItem.empty()));
	}

	@Test
	public void expandableDataGoesThroughThePlaylistManager() {
		Context context = RuntimeEnvironment.getApplication();
		// Audio63235's arrays hold a playlist entry. Audio63233's do not, and Audio63234's remote
		// entry is a plain audio file, so neither is expandable.
		assertTrue(Playlist.isExpandable(context, R.array.Audio63235_track_types, R.array.Audio63235_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio63233_track_types, R.array.Audio63233_track_files));
		assertFalse("a remote audio file is no playlist", Playlist.isExpandable(context, R.array.Audio63234_track_types, R.array.Audio63234_track_files));
		// Resource ids of 0 give false rather than an error.
		assertFalse(Playlist.isExpandable(context, 0, 0));
	}

	@Test
	public void builderMakesItemsFromTheArraysOrNothingWithoutAPath() {
		Context context = RuntimeEnvironment.getApplication();
		Playlist p = new PlaylistBuilder(context).setPath("Audio63234/playlist_469679_503402_63234")
				.setTrackResources(context, R.array.Audio63234_track_files, R.array.Audio63234_track_titles,
						R.array.Audio63234_track_descriptions, R.array.Audio63234_track_types)
				.build();
		// Audio63234 gives three items: an asset first, which is not downloadable, and a remote
		// file last, which is downloadable and not local.
		assertEquals(3, p.size());
		assertTrue(p.getItem(0).isAsset());
		assertFalse(p.getItem(0).isDownloadable());
		assertTrue(p.getItem(2).isDownloadable());
		assertFalse(p.getItem(2).getLocation().isLocal());
		// A builder with no path builds nothing.
		assertNull(new PlaylistBuilder(context).build());
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("http://localhost:1/s", "T", "Al", "Ar", "2001", "D", TrackType.STREAM);
		Parcel parcel = Parcel.obtain();
		// writeParcelable writes the item together with its class. The data position is rewound to
		// 0 before reading, and readParcelable needs a class loader to find AudioItem.
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertTrue(back.isSameItem(item));
		// Album, artist, year and description all come back through the parcel, joined here as one
		// string.
		assertEquals("Al|Ar|2001|D", back.getAlbum() + "|" + back.getArtist() + "|" + back.getYear() + "|" + back.getDescription());
		assertTrue(back.getTrackType().isLiveStream());
		assertFalse(back.isDownloadable());
		assertTrue(back.hasWebUri());
	}

	@Test
	public void timeFormat() {
		// Minutes and seconds, with seconds padded to two digits.
		assertEquals("0:00", TimeFormatter.formatTime(0));
		// A negative time, such as the service's -1, shows as 0:00.
		assertEquals("0:00", TimeFormatter.formatTime(-1));
		// Parts of a second are dropped, not rounded: 59999 ms shows 0:59.
		assertEquals("0:59", TimeFormatter.formatTime(59999));
		assertEquals("1:05", TimeFormatter.formatTime(65000));
		// 4500000 ms is 75 minutes, shown as 75:00 with no hours field.
		assertEquals("75:00", TimeFormatter.formatTime(4500000));
	}
}

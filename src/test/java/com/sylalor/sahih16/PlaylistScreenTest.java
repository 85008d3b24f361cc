/*
 * Runs each test once for Audio63233 and once for Audio63234, starting the screen as its launcher
 * entry would. AudioService is made unbindable, so the screen works on its own list with no player
 * behind it. Rows are built through the adapter's getView, and the current row is the one that is
 * activated. Buttons are clicked and the main looper is idled, so row states and toasts can be
 * read right after.
 */
package com.sylalor.sahih16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A screen started from its launcher entry lists its tracks; with no player holding its playlist,
 * next/previous and the repeat and shuffle indicators only act on the list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {
	/**
	 * The screen name labels each parameterized run.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio63233" }, { "Audio63234" } });
	}

	private final String screen;
	private final Host host = new Host();
	/**
	 * Set by start; every helper reads from it, so start must run first.
	 */
	private SherlockListActivity activity;

	public PlaylistScreenTest(String screen) {
		this.screen = screen;
	}

	private void start() throws Exception {
		// The player service is not there, so the screen is not playing.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
		// Asks the package manager for the app's MAIN/LAUNCHER activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
			// Matches on the class name's last segment, so a screen that is not a launcher entry
			// fails the test.
			if (info.activityInfo.name.endsWith("." + screen)) {
				// setup() takes the activity through create, start and resume before the looper is
				// idled.
				activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(SherlockListActivity.class)).setup().get();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(screen + " is no launcher entry");
	}

	private String[] array(String suffix) {
		// Looks up an array such as Audio63234_track_titles by name, because each screen has its
		// own set of resources.
		return activity.getResources().getStringArray(activity.getResources().getIdentifier(screen + suffix, "array", activity.getPackageName()));
	}

	private View row(int position) {
		return activity.getListAdapter().getView(position, null, activity.getListView());
	}

	private String title(int position) {
		return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
	}

	/**
	 * Returns -1 when no row is activated and fails if more than one is.
	 */
	private int currentRow() {
		int current = -1;
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			if (row(i).isActivated()) {
				assertEquals("one current row", -1, current);
				current = i;
			}
		}
		return current;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void indicatorsShowTheKeptModesAtStart() throws Exception {
		// Committed before start, so the screen reads both modes as it comes up.
		host.app.getSharedPreferences("com.sylalor.sahih16.AudioActivity", 0).edit()
				.putString("REPEAT_MODE", RepeatMode.ALL_TRACKS.name()).putString("PLAYLIST_MODE", PlayMode.SHUFFLE.name()).commit();
		start();
		assertEquals(R.drawable.ic_indicator_repeat_all, shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(((ImageView) activity.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void listsTracksAndNextPreviousMoveTheCurrentRow() throws Exception {
		start();
		assertTrue(activity.getListAdapter() instanceof PlaylistAdapter);
		String[] titles = array("_track_titles");
		assertEquals(titles.length, activity.getListAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], title(i));
			assertEquals(array("_track_descriptions")[i], ((TextView) row(i).findViewById(android.R.id.text2)).getText().toString());
		}
		// With no player, no row is current at first.
		assertEquals(-1, currentRow());
		click(R.id.next);
		assertEquals(0, currentRow());
		click(R.id.next);
		assertEquals(1, currentRow());
		click(R.id.prev);
		assertEquals(0, currentRow());
		click(R.id.prev);
		// Previous at the first row with repeat off keeps that row and does not close the screen.
		assertEquals("repeat is off: the first row stays", 0, currentRow());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void repeatAllIndicatorMakesNextWrapAround() throws Exception {
		start();
		int count = activity.getListAdapter().getCount();
		// count + 1 clicks: the first makes row 0 current, the next count - 1 reach the last row,
		// and the extra click shows next stays there; with 3 rows the rows go 0, 1, 2, 2.
		for (int i = 0; i <= count; i++) {
			click(R.id.next);
		}
		assertEquals(count - 1, currentRow());
		// Two taps step OFF to ONE_TRACK to ALL_TRACKS, which the toast text confirms.
		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.next);
		// Under ALL_TRACKS, next from the last row wraps to row 0, and previous from row 0 wraps
		// back to the last.
		assertEquals(0, currentRow());
		click(R.id.prev);
		assertEquals(count - 1, currentRow());
	}

	@Test
	public void shuffleIndicatorReordersTheRowsKeepingEachOnce() throws Exception {
		start();
		List<String> titles = new ArrayList<String>(Arrays.asList(array("_track_titles")));
		// Next makes row 0 current, so its title is the one to follow through the shuffle.
		click(R.id.next);
		String current = title(0);
		click(R.id.indicator_shuffle_box);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < titles.size(); i++) {
			shown.add(title(i));
		}
		// Same number of rows, and every title is still there.
		assertEquals(titles.size(), shown.size());
		assertTrue(shown.containsAll(titles));
		// The current row may move, but it still holds the same title.
		assertEquals("the current track stays current", current, title(currentRow()));
	}
}

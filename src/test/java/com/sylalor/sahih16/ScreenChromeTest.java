/*
 * Runs every test once for each launcher screen named by screens(), starting that screen through a
 * new Host and checking its action bar title and its menus. Share is read from two places that
 * must agree: the intent started by the Share menu item, and the intent held by the action bar's
 * share provider model. Tests that play or list remote tracks start the Host's placeholder HTTP
 * server first and stop it in finally, so a failed assertion does not leave it running for the
 * next test.
 */
package com.sylalor.sahih16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen chrome of each launcher screen: action bar title, Share (menu, provider, context menu),
 * the mode submenus, About, Go to current track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenChromeTest {
	/**
	 * Each row is one constructor argument, and the name pattern labels each run with its screen,
	 * e.g. "[Audio63234]".
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio63233" }, { "Audio63234" }, { "Audio63235" } });
	}

	private final String screen;
	/**
	 * JUnit builds a new instance for every test, so each test gets its own Host.
	 */
	private final Host host = new Host();

	public ScreenChromeTest(String screen) {
		this.screen = screen;
	}

	private SherlockListActivity start() throws Exception {
		return (SherlockListActivity) host.startLauncherEntry(screen);
	}

	/**
	 * Clicks Share and takes the started intent off the shadow's queue, so a second call sees only
	 * a later start. If nothing was started, sent is null and the assertions fail with a
	 * NullPointerException.
	 */
	private String sharedText(SherlockListActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void actionBarShowsAppTitle() throws Exception {
		SherlockListActivity activity = start();
		assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void shareWithoutCurrentTrackOffersAppTitle() throws Exception {
		SherlockListActivity activity = start();
		// With no track playing, the shared line is listening_to filled with the app name rather
		// than with a track title.
		String expected = activity.getString(R.string.listening_to, activity.getString(R.string.app_name));
		assertEquals(expected, sharedText(activity));
		assertEquals(expected, providedText(activity));
	}

	/** The text of the intent the action bar's provider offers, under its own history file. */
	private static String providedText(SherlockListActivity activity) throws Exception {
		// The provider's model class is package-private.
		Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
		// The method is public but its class is not, so reflective calls fail without this.
		get.setAccessible(true);
		// get is static, hence the null target; the lookup uses the history file name
		// "share_history.xml".
		Object model = get.invoke(null, activity, "share_history.xml");
		Method getIntent = model.getClass().getMethod("getIntent");
		getIntent.setAccessible(true);
		return ((Intent) getIntent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareWithCurrentTrackOffersItsTitle() throws Exception {
		// The media device: every source plays for ten seconds and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Asset sources reach the shadow player as file descriptors; naming each one by its offset
		// gives it a plain source string.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		HttpServer server = host.servePlaceholders();
		try {
			SherlockListActivity activity = start();
			ListView list = activity.getListView();
			// Clicking position 1, the second row, plays it; settle lets the service prepare and
			// start it before the share text is read.
			list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
			host.settle();

			assertEquals(activity.getString(R.string.listening_to, "Second tone"), sharedText(activity));
			assertEquals(activity.getString(R.string.listening_to, "Second tone"), providedText(activity));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void contextMenuSharesThatTrack() throws Exception {
		HttpServer server = host.servePlaceholders();
		try {
			SherlockListActivity activity = start();
			// The context menu is built directly with menu info for position 1, so the share text
			// names that row's track without anything playing.
			ContextMenuBuilder menu = new ContextMenuBuilder(activity);
			activity.onCreateContextMenu(menu, activity.getListView(), new AdapterView.AdapterContextMenuInfo(activity.getListView(), 1, 1));
			// Share is the last entry.
			activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(menu.size() - 1));

			// Only the context menu item selected Share here, so the next started activity is its
			// ACTION_SEND.
			Intent sent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals(activity.getString(R.string.listening_to, "Second tone"), sent.getStringExtra(Intent.EXTRA_TEXT));
		} finally {
			server.stop(0);
		}
	}

	/** The options menu as the host builds and prepares it before showing it. */
	private static MenuBuilder optionsMenu(SherlockListActivity activity) {
		// A new builder on each call means checked states come only from onPreparePanel at that
		// moment, not from items left over from an earlier menu.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	@Test
	public void modeSubmenusSetTheModesAndCheckTheirItems() throws Exception {
		HttpServer server = host.servePlaceholders();
		try {
			SherlockListActivity activity = start();
			// Repeat off is the checked repeat item on a fresh start.
			assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_off).isChecked());

			// Each selection takes its item from a freshly built menu.
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(R.id.repeat_mode_all));
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(R.id.shuffle_mode_on));

			// The choices must reach the bound AudioService, and the next prepared menu must show
			// them checked.
			AudioService service = host.service(AudioService.class);
			assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
			assertEquals(PlayMode.SHUFFLE, service.getPlayMode());
			MenuBuilder menu = optionsMenu(activity);
			assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aboutOpensDialogWithVersion() throws Exception {
		SherlockListActivity activity = start();
		// After the click, the dialog is found as the latest AlertDialog.
		shadowOf(activity).clickMenuItem(R.id.about);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		// The expected version is read from the package info, so the test follows whatever
		// versionName the package carries.
		String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		TextView line = (TextView) dialog.findViewById(R.id.app_version);
		assertEquals(activity.getString(R.string.about_dialog_app_version, version), line.getText().toString());
		assertEquals(activity.getString(R.string.about_dialog_title, activity.getString(R.string.app_name)),
				shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void gotoCurrentTrackShowsItsRowOrToast() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		HttpServer server = host.servePlaceholders();
		try {
			SherlockListActivity activity = start();
			shadowOf(activity).clickMenuItem(R.id.goto_current_track);
			// Before any track has played, the item only shows a toast.
			assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

			// A list one row high: playing its last row, then scrolling back to the top.
			ListView list = activity.getListView();
			// last = getCount() - 1, e.g. 2 when the list has three rows.
			int last = list.getCount() - 1;
			// getChildAt(0) needs a laid-out list with at least one row. Its height then limits
			// the list to one visible row, so scrolling shows up in getFirstVisiblePosition.
			list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, list.getChildAt(0).getHeight()));
			list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
			host.settle();
			// setSelection takes effect on the next layout pass, hence the idle before the check.
			list.setSelection(0);
			ShadowLooper.idleMainLooper();
			assertEquals(0, list.getFirstVisiblePosition());

			shadowOf(activity).clickMenuItem(R.id.goto_current_track);
			ShadowLooper.idleMainLooper();
			// Going to the current track brings the playing last row to the top.
			assertEquals(last, list.getFirstVisiblePosition());
		} finally {
			server.stop(0);
		}
	}
}

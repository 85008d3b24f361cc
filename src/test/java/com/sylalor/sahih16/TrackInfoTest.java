/*
 * Runs every test for each of the three screens, opening the Track info flow and waiting for the
 * info dialog that the screen's background task produces. The HTTP server from setUp serves the
 * placeholder data and a status page at /7.html whose body is statusPage. When holding is set, the
 * handler blocks on the hold latch, which keeps the task in flight until the test or tearDown
 * counts the latch down. Tracks outside the screen's list are put in place by writing the screen's
 * item field through reflection and then showing dialog 3, the id the tests treat as the progress
 * dialog. Dialogs are watched through ShadowDialog, and results posted to the main thread run when
 * the main looper is idled.
 */
package com.sylalor.sahih16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info from the context menu of each screen: asset tags, live stream status, failures, cancel. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The field names differ from screen to screen, so the tests reach them by name through
	 * reflection.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each screen with the field its context menu hands the chosen track to, and its info task field.
		return Arrays.asList(new Object[][] {
				{ "Audio63233", "trackInfoItem", "infoTask" },
				{ "Audio63234", "pendingInfoItem", "infoTask" },
				{ "Audio63235", "pendingItem", "loadTask" } });
	}

	private final String screen;
	private final String itemField;
	private final String taskField;
	private final Host host = new Host();
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it.
	 */
	private volatile String statusPage = "";
	/**
	 * A one-shot latch: after the first countDown, every await returns at once.
	 */
	private final CountDownLatch hold = new CountDownLatch(1);
	private volatile boolean holding;

	public TrackInfoTest(String screen, String itemField, String taskField) {
		this.screen = screen;
		this.itemField = itemField;
		this.taskField = taskField;
	}

	/** This machine's port 8765 serves the placeholder data and a status page. */
	@Before
	public void setUp() throws Exception {
		server = host.servePlaceholders();
		server.createContext("/7.html", exchange -> {
			try {
				if (holding) {
					// Waits at most ten seconds, so a test that never releases the latch still
					// gets its reply.
					hold.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// statusPage is read when the request arrives, so a test may set it after setUp.
			Host.send(exchange, statusPage.getBytes("UTF-8"));
		});
	}

	@After
	public void tearDown() {
		// Releases a handler that is still waiting, so its thread does not stay blocked after the
		// test.
		hold.countDown();
		server.stop(0);
		// Clears the file descriptor transform that tests set on DataSource, so it does not carry
		// into the next test.
		DataSource.reset();
	}

	private SherlockListActivity start() throws Exception {
		return (SherlockListActivity) host.startLauncherEntry(screen);
	}

	/** Long-press on a row and choose Track info. */
	private void chooseTrackInfo(SherlockListActivity activity, int position) {
		ListView list = activity.getListView();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The entry is found by its shown title string.
			if (activity.getString(R.string.audio_context_menu_track_info).equals(item.getTitle().toString())) {
				activity.onContextItemSelected(item);
				return;
			}
		}
		fail("no Track info entry");
	}

	/** Asks for the info of a track that is not in the screen's list, as the context menu does. */
	private void askTrackInfo(SherlockListActivity activity, AudioItem item) throws Exception {
		// This is the field the screen's context menu fills, so showing the dialog proceeds as if
		// the track had been chosen from the list.
		field(activity, itemField).set(activity, item);
		activity.showDialog(3);
	}

	private Field field(Object target, String name) throws Exception {
		// getDeclaredField searches only the activity's own class, so the field must be declared
		// in the screen class itself.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static ProgressDialog progressDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The progress dialog must be the latest dialog and showing; anything else fails here.
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		return (ProgressDialog) dialog;
	}

	/** Runs the main looper until the info dialog shows. */
	private static Dialog awaitInfoDialog() throws InterruptedException {
		// Polls for up to 15 seconds, idling the main looper every 20 ms so the results the
		// background task posts get delivered.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The progress dialog is skipped, so the first other showing dialog counts as the info
			// dialog.
			if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				return dialog;
			}
		}
		throw new AssertionError("no track info dialog");
	}

	/** The text of a field of the info dialog, or null when the field is hidden. */
	private static String shown(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden fields count as absent, so null means the dialog left that field out.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private AudioItem liveStream(int port) {
		// A stream on localhost at the given port; its title and description are what the dialog
		// must show.
		return new AudioItem("http://localhost:" + port + "/stream", "Live radio", null, null, null, "Around the clock.", TrackType.STREAM);
	}

	@Test
	public void assetTrackShowsItsTags() throws Exception {
		SherlockListActivity activity = start();
		// For Audio63233, screen.substring(5) is "63233", giving
		// Audio63233/playlist_469679_503402_63233/tone_1.wav.
		String path = screen + "/playlist_469679_503402_" + screen.substring(5) + "/tone_1.wav";
		// The asset's start offset becomes the source name the retriever is handed.
		long offset = activity.getAssets().openFd(path).getStartOffset();
		// The retriever gets a fresh descriptor of the asset: it is known by its place in the package.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		String source = "asset@" + offset;
		// The shadow retriever returns metadata keyed by that source name.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
		// No artist tag: the album artist stands in.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		chooseTrackInfo(activity, 0);
		// The progress dialog is up with the getting-track-info message before the result arrives.
		assertEquals(activity.getString(R.string.getting_track_info), shadowOf(progressDialog()).getMessage().toString());
		Dialog info = awaitInfoDialog();

		// The progress dialog is done with (the host's removeDialog only forgets it).
		assertNull(shadowOf(activity).getDialogById(3));
		// The title shown is the list's title, not the "Tag title" metadata.
		assertEquals("First tone", shown(info, R.id.title_text));
		assertEquals("The Band", shown(info, R.id.artist_text));
		assertEquals("Tones", shown(info, R.id.album_text));
		assertEquals("1999", shown(info, R.id.year_text));
		// The shoutcast_text field stays hidden for a file.
		assertNull(shown(info, R.id.shoutcast_text));
		assertEquals(activity.getResources().getStringArray(activity.getResources().getIdentifier(
				screen + "_track_descriptions", "array", activity.getPackageName()))[0], shown(info, R.id.description_text));
	}

	@Test
	public void rotationWhileGettingAssetInfoStillShowsIt() throws Exception {
		// Bound by hand because the screen is built through a controller here, which makes
		// recreate available.
		host.bind(AudioService.class);
		ActivityController<? extends SherlockListActivity> controller = Robolectric.buildActivity(
				Class.forName("com.sylalor.sahih16." + screen).asSubclass(SherlockListActivity.class)).setup();
		// Lets the binding and the list loading finish before the menu is used.
		host.settle();
		String path = screen + "/playlist_469679_503402_" + screen.substring(5) + "/tone_1.wav";
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		ShadowMediaMetadataRetriever.addMetadata("asset@" + controller.get().getAssets().openFd(path).getStartOffset(),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		chooseTrackInfo(controller.get(), 0);
		// The task begun by the old instance must deliver its result to the new one.
		controller.recreate();
		// Android brings the progress dialog back with the new screen, before an expandable playlist
		// has loaded again; Robolectric keeps managed dialogs to itself, so the test brings it back.
		controller.get().showDialog(3);

		// Only the year tag was set, so the year field shows it after the rotation.
		assertEquals("1999", shown(awaitInfoDialog(), R.id.year_text));
	}

	@Test
	public void liveStreamShowsServerStatus() throws Exception {
		// The fields match the assertions below: 12 and 9 are the current listeners, 30 the peak,
		// 100 the maximum and 128 the bitrate. Everything after the sixth comma is the song, "Song
		// A, Part 2", commas included.
		statusPage = "<html><body>12,1,30,100,9,128,Song A, Part 2</body></html>";
		SherlockListActivity activity = start();

		askTrackInfo(activity, liveStream(server.getAddress().getPort()));
		Dialog info = awaitInfoDialog();

		// The dialog joins its lines with the platform line separator.
		String nl = System.getProperty("line.separator");
		// The song follows the stream title after a blank line.
		assertEquals("Live radio" + nl + nl + "Song A, Part 2", shown(info, R.id.title_text));
		assertEquals(activity.getString(R.string.metadata_status_online) + nl
				+ activity.getString(R.string.metadata_current_listeners, 12, 9) + nl
				+ activity.getString(R.string.metadata_peak_listeners, 30) + nl
				+ activity.getString(R.string.metadata_max_listeners, 100) + nl
				+ activity.getString(R.string.metadata_bitrate, 128), shown(info, R.id.shoutcast_text));
		assertNull(shown(info, R.id.artist_text));
		assertEquals("Around the clock.", shown(info, R.id.description_text));
	}

	@Test
	public void offlineStreamShowsOffline() throws Exception {
		// This page has zeros where the online page has 12, 1, 9 and 128, and no song after the
		// last comma. The status then reads offline and the title stands alone.
		statusPage = "0,0,30,100,0,0,";
		SherlockListActivity activity = start();

		askTrackInfo(activity, liveStream(server.getAddress().getPort()));
		Dialog info = awaitInfoDialog();

		assertEquals("Live radio", shown(info, R.id.title_text));
		assertTrue(shown(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_offline)));
	}

	@Test
	public void unreachableStatusPageShowsTitleWithoutStatus() throws Exception {
		int port;
		// Port 0 gets a free port. Closing the socket before the request leaves nothing listening
		// there, so the status request fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		SherlockListActivity activity = start();

		askTrackInfo(activity, liveStream(port));
		Dialog info = awaitInfoDialog();

		assertEquals("Live radio", shown(info, R.id.title_text));
		// The failed request hides shoutcast_text, while the title and the description still show.
		assertNull(shown(info, R.id.shoutcast_text));
		assertEquals("Around the clock.", shown(info, R.id.description_text));
	}

	@Test
	public void remoteFileShowsItsTags() throws Exception {
		// A remote URL is handed to the retriever as it is, so the metadata is keyed by the URL.
		String uri = "http://localhost:8765/audio/remote_tone.wav";
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1990");
		SherlockListActivity activity = start();

		askTrackInfo(activity, new AudioItem(uri, "Remote tone", null, null, null, "Over HTTP.", TrackType.AUDIO));
		Dialog info = awaitInfoDialog();

		assertEquals("Remote tone", shown(info, R.id.title_text));
		assertEquals("Remote Artist", shown(info, R.id.artist_text));
		// There is no album tag, so the field is hidden.
		assertNull(shown(info, R.id.album_text));
		assertEquals("1990", shown(info, R.id.year_text));
		assertNull(shown(info, R.id.shoutcast_text));
		assertEquals("Over HTTP.", shown(info, R.id.description_text));
	}

	@Test
	public void nothingToDescribeEndsInToast() throws Exception {
		SherlockListActivity activity = start();
		// With no item there is nothing to look up, so a toast replaces both dialogs.
		askTrackInfo(activity, null);
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
	}

	@Test
	public void cancellingProgressCancelsTask() throws Exception {
		// holding makes the status request wait on the latch, which keeps the task running while
		// the progress dialog is cancelled.
		statusPage = "12,1,30,100,9,128,Song";
		holding = true;
		SherlockListActivity activity = start();
		try {
			askTrackInfo(activity, liveStream(server.getAddress().getPort()));
			AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(activity, taskField).get(activity);
			assertNotNull(task);

			// Cancelling the dialog must cancel the task, clear the task field and drop dialog 3.
			progressDialog().cancel();
			ShadowLooper.idleMainLooper();

			assertTrue(task.isCancelled());
			assertNull(field(activity, taskField).get(activity));
			assertNull(shadowOf(activity).getDialogById(3));
		} finally {
			// Released in finally, so a failed assertion does not leave the handler waiting for
			// ten seconds.
			hold.countDown();
		}
		// The answer that comes after all is dropped: no info dialog opens.
		Thread.sleep(300);
		// The sleep gives the late reply time to return, and idling delivers anything posted. The
		// latest dialog must still be the hidden progress dialog.
		ShadowLooper.idleMainLooper();
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue(latest instanceof ProgressDialog && !latest.isShowing());
	}

}

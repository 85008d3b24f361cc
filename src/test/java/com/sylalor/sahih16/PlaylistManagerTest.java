/*
 * Runs the playlist managers of Audio63233 and Audio63235 by sending the same action intents the
 * screens send. It checks their work only through the broadcasts a receiver on the application
 * collects, the status each manager records, its static current playlist and the files it writes.
 * The Host's local HTTP server serves the remote playlist, with its /playlist.m3u handler swapped
 * for one that counts fetches. setUp clears both static playlists, so each test starts without
 * one. saved63233 writes a real saved file for the LOAD and CANCEL tests to read.
 */
package com.sylalor.sahih16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import com.actionbarsherlock.view.MenuItem;

/**
 * The playlist managers' LOAD, EXPAND, SAVE and CANCEL, started as the screens start them, and
 * the expandable playlist of Audio63235 from its launcher screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every manager extra key; each key is this prefix plus a name such as FILENAME,
	 * STATUS or PLAYLIST_ID.
	 */
	private static final String EXTRA = "com.sylalor.sahih16.PlaylistManager.extra.";
	// The port the shipped Audio63235 data names for its remote playlist.
	private static final int PORT = 8765;
	private static final String M3U = "#EXTM3U\n#EXTINF:3,Remote tone\nremote_tone.wav\n"
			+ "#EXTINF:-1,Remote radio\nhttp://localhost:" + PORT + "/radio\n";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver as broadcasts are delivered on the main looper; await scans it and
	 * the tests count and index it.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Incremented from the HTTP server's handler thread rather than the test thread, so it must be
	 * atomic.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	/**
	 * Set only by serve, which is why tearDown checks for null.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		Audio63233_PlaylistManager.setCurrentPlaylist(null);
		Audio63235_PlaylistManager.setCurrentPlaylist(null);
		// Five broadcast names for each of the two screens, all on one receiver, so a test sees
		// everything either manager sends.
		IntentFilter filter = new IntentFilter();
		for (String screen : new String[] { "Audio63233", "Audio63235" }) {
			for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
				filter.addAction("com.sylalor.sahih16." + screen + ".PlaylistManager.broadcast." + b);
			}
		}
		// Every category an intent carries must appear in the filter, so this keeps broadcasts
		// that carry CATEGORY_DEFAULT matching.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * A bind step that may throw BindException, so onPort can run it again.
	 */
	private interface Binding<T> {
		T bind() throws IOException;
	}

	/** Another test run on this machine may hold the port for a while: retry until it is free. */
	private static <T> T onPort(Binding<T> binding) throws Exception {
		// Retries every 200 ms and gives up after 120 seconds by rethrowing the last
		// BindException; any other IOException is not retried.
		long deadline = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				return binding.bind();
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	private void serve() throws Exception {
		server = new Host().servePlaceholders();
		// The Host's server already has a /playlist.m3u context, and HttpServer will not create a
		// second one on the same path, so the old one is removed first.
		server.removeContext("/playlist.m3u");
		server.createContext("/playlist.m3u", exchange -> {
			fetches.incrementAndGet();
			Host.send(exchange, M3U.getBytes(StandardCharsets.UTF_8));
		});
	}

	/**
	 * The action is the screen's manager prefix plus the action name; the FILENAME extra names the
	 * file that the tests later find under the app's files directory, for example
	 * Audio63233_playlist.json.
	 */
	private static Intent request(String screen, String action) {
		return new Intent("com.sylalor.sahih16." + screen + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
	}

	/** startService as the system runs it: onCreate, onStartCommand, then the worker thread. */
	private <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent) {
		// Setting the class makes the intent explicit for the service under test.
		intent.setClass(app, cls);
		// Flags 0 and start id 1; the cancel-during-load test later sends id 2 to the same
		// instance.
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}

	/** Waits for the manager's broadcast that ends with this name. */
	private Intent await(String name) throws InterruptedException {
		// Polls for up to 20 seconds. Each round it idles the main looper so broadcasts from the
		// worker thread reach the receiver, then scans everything received so far.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			for (Intent intent : received) {
				// Returns the first match, so asking for the same name again returns the same
				// earlier intent.
				if (intent.getAction().endsWith(".broadcast." + name)) {
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + name + " broadcast; got " + received);
	}

	/**
	 * Builds Audio63233's playlist with current index 1 and ALL_TRACKS and saves it through SAVE.
	 * It then clears the received list and the static playlist, so a later LOAD has to read the
	 * file to get anything back.
	 */
	private Playlist saved63233() throws Exception {
		Playlist playlist = new PlaylistBuilder(app).setPath("Audio63233/playlist_469679_503402_63233")
				.setTrackResources(app, R.array.Audio63233_track_files, R.array.Audio63233_track_titles,
						R.array.Audio63233_track_descriptions, R.array.Audio63233_track_types)
				.setRepeatMode(RepeatMode.ALL_TRACKS).build();
		playlist.setCurrentIndex(1);
		Audio63233_PlaylistManager.setCurrentPlaylist(playlist);
		start(Audio63233_PlaylistManager.class, request("Audio63233", "SAVE"));
		await("PLAYLIST_SAVED");
		received.clear();
		Audio63233_PlaylistManager.setCurrentPlaylist(null);
		return playlist;
	}

	@Test
	public void screenExpandsItsRemotePlaylistShowsRefreshProgressAndReloadsAfterRestart() throws Exception {
		serve();
		Host host = new Host();
		host.bind(AudioService.class);
		ActivityController<Audio63235> controller = Robolectric.buildActivity(Audio63235.class).setup();
		host.settle();
		Audio63235 activity = controller.get();
		String[] titles = app.getResources().getStringArray(R.array.Audio63235_track_titles);
		// The "playlist" entry gave way to the two tracks it lists.
		assertEquals(titles.length + 1, activity.getListAdapter().getCount());
		// Index titles.length - 1 holds the first expanded track, which puts the playlist entry
		// last among the resource arrays.
		assertEquals("Remote tone", ((AudioItem) activity.getListAdapter().getItem(titles.length - 1)).getTitle());
		// Setting the screen up already fetched the remote playlist once.
		assertEquals(1, fetches.get());
		assertTrue(new File(app.getFilesDir(), "Audio63235_playlist.json").exists());

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// refreshMenuItem is private, so reflection reads it to see the item's action view.
		Field field = Audio63235.class.getDeclaredField("refreshMenuItem");
		field.setAccessible(true);
		MenuItem refresh = (MenuItem) field.get(activity);
		// The progress view is set as soon as refresh is chosen, before settle lets the expansion
		// finish.
		assertNotNull("progress view while expanding", refresh.getActionView());
		host.settle();
		// The refresh fetched the M3U a second time.
		assertEquals(2, fetches.get());
		assertNull("progress view gone on PLAYLIST_EXPANDED", refresh.getActionView());

		// Stopping and restarting keeps the same activity, so the restart path alone must bring
		// the playlist back.
		controller.pause().stop();
		host.settle();
		controller.restart().start().resume();
		host.settle();
		// The count is still 2, so the restart read the saved file rather than fetching again.
		assertEquals("the saved playlist came back without a new expansion", 2, fetches.get());
		assertEquals(PlaylistStatus.SAVED, Audio63235_PlaylistManager.readStatus(activity));
		assertEquals(titles.length + 1, activity.getListAdapter().getCount());
	}

	@Test
	public void loadOfMissingFileIsNotFoundAndNotLoaded() throws Exception {
		// No file was saved in this test, so LOAD has nothing to read.
		start(Audio63233_PlaylistManager.class, request("Audio63233", "LOAD"));
		Intent notLoaded = await("PLAYLIST_NOT_LOADED");
		assertEquals("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio63233_PlaylistManager.readStatus(app));
		assertNull(Audio63233_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadOfFreshFileGivesTheSavedPlaylist() throws Exception {
		Playlist saved = saved63233();
		start(Audio63233_PlaylistManager.class, request("Audio63233", "LOAD"));
		await("PLAYLIST_LOADED");
		// FRESH is recorded for a saved file younger than the limit the stale test goes past.
		assertEquals(PlaylistStatus.FRESH, Audio63233_PlaylistManager.readStatus(app));
		Playlist loaded = Audio63233_PlaylistManager.getCurrentPlaylist();
		// Loading builds a new object rather than returning the saved one, yet its contents must
		// match in order, along with the index, repeat mode and each description.
		assertFalse(loaded == saved);
		assertTrue(loaded.matches(saved));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		for (int i = 0; i < saved.size(); i++) {
			assertTrue(loaded.getItem(i).isSameItem(saved.getItem(i)));
			assertEquals(saved.getItem(i).getDescription(), loaded.getItem(i).getDescription());
		}
	}

	@Test
	public void loadOfDayOldFileIsStale() throws Exception {
		saved63233();
		File file = new File(app.getFilesDir(), "Audio63233_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// 86400000 ms is 24 hours; one minute more puts the saved timestamp just past a day old,
		// which the manager reports as STALE.
		json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		start(Audio63233_PlaylistManager.class, request("Audio63233", "LOAD"));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio63233_PlaylistManager.getCurrentPlaylist());
	}

	private Intent expand() {
		// A shell with only the path. EXPAND fills it from the four resource arrays named by id,
		// and SAVE_AFTER_EXPANDING asks the manager to save it once expanded.
		Playlist shell = new PlaylistBuilder(app).setPath("Audio63235/playlist_469679_503402_63235").build();
		Audio63235_PlaylistManager.setCurrentPlaylist(shell);
		return request("Audio63235", "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio63235_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio63235_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio63235_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio63235_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandReplacesTheRemotePlaylistEntryByItsTracksThenSaves() throws Exception {
		serve();
		start(Audio63235_PlaylistManager.class, expand());
		Intent expanded = await("PLAYLIST_EXPANDED");
		assertEquals("Audio63235/playlist_469679_503402_63235", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		await("PLAYLIST_SAVED");
		// The second await returns the same PLAYLIST_SAVED intent as the first, so comparing
		// positions in received checks that EXPANDED came before SAVED.
		assertTrue(received.indexOf(expanded) < received.indexOf(await("PLAYLIST_SAVED")));
		assertEquals(PlaylistStatus.SAVED, Audio63235_PlaylistManager.readStatus(app));

		String[] files = app.getResources().getStringArray(R.array.Audio63235_track_files);
		Playlist playlist = Audio63235_PlaylistManager.getCurrentPlaylist();
		// One entry of the arrays gave way to the M3U's two tracks, so the list is one longer than
		// the arrays.
		assertEquals(files.length + 1, playlist.size());
		// Stops before the last array entry, the playlist entry that was replaced.
		for (int i = 0; i < files.length - 1; i++) {
			assertEquals(files[i], playlist.getItemUri(i));
		}
		// The remote tone takes the replaced entry's place at files.length - 1, and the radio
		// follows it.
		AudioItem tone = playlist.getItem(files.length - 1);
		assertEquals("http://localhost:" + PORT + "/remote_tone.wav", tone.getUri());
		assertEquals("Remote tone", tone.getTitle());
		assertEquals(TrackType.AUDIO, tone.getTrackType());
		AudioItem radio = playlist.getItem(files.length);
		assertEquals("Remote radio", radio.getTitle());
		assertTrue("#EXTINF:-1 is a live stream", radio.getTrackType().isLiveStream());
	}

	@Test
	public void expandWithServerDownIsErrorExpanding() throws Exception {
		// The port is held by a socket that does not listen, so the fetch is refused; it binds
		// only while no server listens there.
		Socket holder = onPort(() -> {
			Socket socket = new Socket();
			// Reuse lets the bind succeed while an earlier connection on the port is still
			// closing.
			socket.setReuseAddress(true);
			try {
				socket.bind(new InetSocketAddress("localhost", PORT));
			} catch (IOException e) {
				socket.close();
				throw e;
			}
			return socket;
		});
		try {
			start(Audio63235_PlaylistManager.class, expand());
			Intent error = await("ERROR");
			assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
			assertEquals("Audio63235/playlist_469679_503402_63235", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
			// The failed expansion wrote no file, even though a save after expanding was
			// requested.
			assertFalse(new File(app.getFilesDir(), "Audio63235_playlist.json").exists());
		} finally {
			// Closing the socket frees the port for later tests.
			holder.close();
		}
	}

	@Test
	public void expandAfterCancelReportsTheCancelOnce() throws Exception {
		// The CANCEL is handled first, through the normal start path.
		Audio63235_PlaylistManager manager = start(Audio63235_PlaylistManager.class, request("Audio63235", "CANCEL")).get();
		// onHandleIntent runs EXPAND directly on the test thread, after the cancel is already
		// recorded.
		manager.onHandleIntent(expand());
		ShadowLooper.idleMainLooper();
		// Only one broadcast arrives in all, and it carries CANCELLED_EXPANDING.
		assertEquals(1, received.size());
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio63235_PlaylistManager.readStatus(app));
	}

	@Test
	public void saveWithNoPlaylistIsErrorSaving() throws Exception {
		start(Audio63233_PlaylistManager.class, request("Audio63233", "SAVE"));
		Intent error = await("ERROR");
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		// The error names the file the manager tried to write.
		assertEquals("Audio63233_playlist.json", error.getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void cancelDuringLoadReportsCancelledLoading() throws Exception {
		saved63233();
		File file = new File(app.getFilesDir(), "Audio63233_playlist.json");
		byte[] json = Files.readAllBytes(file.toPath());
		// The saved bytes are kept in memory and the file is removed, so a named pipe can take its
		// path.
		file.delete();
		// A pipe in the file's place holds the load in its read until the test writes.
		assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
		ServiceController<Audio63233_PlaylistManager> manager = start(Audio63233_PlaylistManager.class, request("Audio63233", "LOAD"));
		// Opening a FIFO for writing blocks until a reader opens it, so this returns only once the
		// manager's worker has opened the file to load it.
		FileOutputStream pipe = new FileOutputStream(file);
		// With the worker held in its read, the recorded status is LOADING.
		assertEquals(PlaylistStatus.LOADING, Audio63233_PlaylistManager.readStatus(app));
		// A second start, with id 2, delivers CANCEL to the same instance while the load is
		// blocked.
		manager.get().onStartCommand(new Intent("com.sylalor.sahih16.Audio63233.PlaylistManager.action.CANCEL", null, app, Audio63233_PlaylistManager.class), 0, 2);
		// Writing the JSON and closing the pipe gives the read its data and end of file, so the
		// load finishes and the manager then finds the cancel.
		pipe.write(json);
		pipe.close();
		assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio63233_PlaylistManager.getCurrentPlaylist());
		// Only the CANCELLED_LOADING error arrived; no PLAYLIST_LOADED was sent.
		assertEquals(1, received.size());
	}
}

/*
 * Tests AudioCacheService only through its intents and its binder, with a loopback HttpServer
 * standing in for the network. A receiver registered in setUp records every cache broadcast in the
 * heard list. send() calls onStartCommand on the service under test. drive() delivers any service
 * starts the app queued, and await() repeats drive, runs main-looper tasks and checks a condition
 * until a 15-second deadline. Each test builds its own cache service. tearDown releases the slow
 * handler, stops the server and destroys the services that drive started.
 */
package com.sylalor.sahih16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The audio cache service through its intents and binder, against a loopback HTTP server. The
 * services it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader) are run the way the system
 * runs them: one instance per class, each start delivered to it with onStartCommand.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Action and broadcast names are built as CACHE + "action." + name and CACHE + "broadcast." +
	 * name.
	 */
	private static final String CACHE = "com.sylalor.sahih16.AudioCache.";
	private static final String EXTRA = "com.sylalor.sahih16.extra.";
	/**
	 * setUp fills this with (byte)(n * 7). For example, n = 37 gives 259, stored as 3. Because the
	 * bytes are non-uniform, assertArrayEquals catches truncated or shifted copies.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The /slow.mp3 handler keeps writing until this latch opens. A count still at 1 after a
	 * cancel proves the server did not end the transfer itself.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Holds one controller per service class, so repeated starts reach the same instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
	/**
	 * Lets the save/load test destroy the first cache service before it builds the second.
	 */
	private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
	private final List<Intent> heard = new ArrayList<>();
	private HttpServer server;
	/**
	 * Shared by send and drive, so every start gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		for (int n = 0; n < AUDIO.length; n++) {
			AUDIO[n] = (byte) (n * 7);
		}
		// Port 0 asks the system for a free port, and url() reads that port back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/track.mp3", ex -> reply(ex, "audio/mpeg", AUDIO));
		server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html>not here</html>".getBytes("UTF-8")));
		// A long file sent slowly, until the client goes away or the test ends.
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The handler announces 1,000,000 bytes but sends 512 bytes every 20 ms, which is
			// about 25.6 KB/s. At that rate the full file would take about 39 s, longer than
			// await's 15 s limit, so only a cancel can finish the transfer.
			ex.sendResponseHeaders(200, 1000000);
			OutputStream out = ex.getResponseBody();
			try {
				// The wait returns true once tearDown counts the latch down. A write fails once
				// the client disconnects, and both cases end the loop.
				while (!release.await(20, TimeUnit.MILLISECONDS)) {
					out.write(AUDIO, 0, 512);
					out.flush();
				}
			} catch (Exception e) {
				// the client went away
			}
			ex.close();
		});
		// A thread pool lets the endless slow reply run without blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String what : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
			filter.addAction(CACHE + "broadcast." + what);
		}
		// An intent matches the filter only if the filter lists every category the intent carries.
		// Adding the default category lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		// Opening the latch first lets a still-running slow handler leave its loop before the
		// server stops.
		release.countDown();
		server.stop(0);
		for (ServiceController<? extends Service> controller : started.values()) {
			controller.destroy();
		}
	}

	private static void reply(HttpExchange ex, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private AudioCacheService newCacheService() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		caches.add(controller);
		return controller.get();
	}

	/** Sends an intent to the cache service, as startService does. */
	private void send(AudioCacheService service, String action, String extra, String value) {
		Intent intent = new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
		intent.putExtra(EXTRA + extra, value);
		// The service is called directly instead of through the system's start queue.
		service.onStartCommand(intent, 0, ++startId);
	}

	/** Delivers each service start the app asked for to that service's one instance. */
	@SuppressWarnings("unchecked")
	private void drive() throws Exception {
		Intent intent;
		// The loop keeps popping until the queue is empty, so starts queued while earlier ones are
		// handled are also delivered.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = started.get(cls);
			if (controller == null) {
				// Only the first start builds the service. Later starts of the same class go to
				// the existing instance, as the system does.
				controller = Robolectric.buildService(cls, intent).create();
				started.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private void await(String what, BooleanSupplier done) throws Exception {
		// Each pass delivers pending starts, runs posted main-thread work such as broadcasts,
		// checks the condition, then sleeps 10 ms.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			drive();
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what);
	}

	private Intent heard(String what) {
		for (Intent intent : heard) {
			if (intent.getAction().equals(CACHE + "broadcast." + what)) {
				return intent;
			}
		}
		return null;
	}

	private String download(AudioCacheService service, String uri) throws Exception {
		send(service, "DOWNLOAD", "FROM_URI", uri);
		await("DOWNLOADED", () -> service.getStatus(uri) == CacheStatus.DOWNLOADED);
		return service.getFilePath(uri);
	}

	@Test
	public void downloadWritesTheFileAndASecondDownloadFindsItInTheCache() throws Exception {
		AudioCacheService service = newCacheService();
		String uri = url("/track.mp3");
		String path = download(service, uri);

		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.hasFile(uri));
		assertEquals(uri, heard("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, heard("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));

		// A file already cached is answered during onStartCommand itself, so idling the looper is
		// enough and no drive is needed.
		send(service, "DOWNLOAD", "FROM_URI", uri);
		ShadowLooper.idleMainLooper();
		assertEquals(path, heard("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		// The second request starts no service, so nothing is fetched again.
		assertNull("no second download", shadowOf(app).getNextStartedService());
	}

	@Test
	public void htmlReplyIsRefusedWithError() throws Exception {
		AudioCacheService service = newCacheService();
		String uri = url("/page.mp3");
		send(service, "DOWNLOAD", "FROM_URI", uri);
		await("ERROR", () -> service.getStatus(uri) == CacheStatus.ERROR);

		assertTrue(heard("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(service.hasFile(uri));
	}

	@Test
	public void cancelThroughTheBinderStopsARunningDownload() throws Exception {
		AudioCacheService created = newCacheService();
		// The service comes back through the binder, as a bound client would reach it.
		AudioCacheService service = (AudioCacheService) ((ServiceBinder) created.onBind(new Intent(app, AudioCacheService.class))).getService();
		String uri = url("/slow.mp3");
		assertTrue(service.startDownload(uri, false, false));
		await("DOWNLOADING", () -> service.getStatus(uri) == CacheStatus.DOWNLOADING);

		service.cancelDownload(uri);
		// The server is still sending, so only the cancel can end the download.
		await("CANCELLED", () -> service.getStatus(uri) == CacheStatus.CANCELLED);
		// The latch was never counted down, so the server was still sending when the download
		// ended.
		assertEquals(1, release.getCount());
		String path = service.getFilePath(uri);
		assertFalse(new File(path).exists());
		// The partial download file is removed as well as the final one.
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		AudioCacheService service = newCacheService();
		String uri = url("/track.mp3");
		String path = download(service, uri);

		send(service, "DELETE", "FROM_URI", uri);
		await("DELETED", () -> heard("DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(service.hasFile(uri));
		assertEquals(CacheStatus.READY, service.getStatus(uri));
	}

	@Test
	public void saveThenLoadInANewServiceBringsTheItemsBack() throws Exception {
		AudioCacheService first = newCacheService();
		String uri = url("/track.mp3");
		String path = download(first, uri);
		// The value 42 is stored before saving and checked after loading, to show that item data
		// as well as the file survives.
		first.setItemInt(uri, 42);
		send(first, "SAVE_CACHE", "FILENAME", "test_cache.dat");
		await("SAVED", () -> heard("SAVED") != null);
		// Destroying the first instance means the second one can only learn of the item from the
		// saved file.
		caches.get(0).destroy();

		AudioCacheService second = newCacheService();
		assertFalse(second.hasItem(uri));
		send(second, "LOAD_CACHE", "FILENAME", "test_cache.dat");
		await("LOADED", () -> heard("LOADED") != null);
		assertTrue(second.hasFile(uri));
		assertEquals(path, second.getFilePath(uri));
		assertEquals(CacheStatus.DOWNLOADED, second.getStatus(uri));
		assertEquals(42, second.getItem(uri).value);

		// Switching files saves the loaded one first, then loads the other (new, so empty).
		heard.clear();
		// A single call must save the currently loaded file and then load the new one, so both
		// broadcasts are expected.
		second.loadOrQueue("other_cache.dat");
		await("LOADED other", () -> heard("LOADED") != null);
		assertNotNull(heard("SAVED"));
		assertEquals("other_cache.dat", heard("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertFalse(second.hasItem(uri));
	}
}

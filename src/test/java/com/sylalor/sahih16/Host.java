package com.sylalor.sahih16;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part that Android plays and Robolectric leaves to the test: binding the real
 * AudioService, running the services the app starts, and this machine's side of the placeholder
 * data's remote addresses.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per service class, shared by bind, service and settle.
	 */
	final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	/** Creates the service (once) and hands its binder to every bindService call for it. */
	<T extends Service> T bind(Class<T> cls) {
		T service = service(cls);
		Intent intent = new Intent(app, cls);
		// A screen's bindService for this component is answered with this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(intent));
		return service;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Starts a launcher screen with AudioService bound, as the launcher would. */
	<T extends Activity> T start(Class<T> cls) {
		// Binding comes before setup, so the screen's bind during setup finds the binder.
		bind(AudioService.class);
		T activity = Robolectric.buildActivity(cls).setup().get();
		settle();
		return activity;
	}

	/** Starts the screen through its launcher entry in the manifest, as the launcher would. */
	Activity startLauncherEntry(String screen) throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			// Matching "." plus the name keeps a class whose name merely ends in the same letters
			// from matching.
			if (info.activityInfo.name.endsWith("." + screen)) {
				return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class));
			}
		}
		throw new AssertionError(screen + " is no launcher entry");
	}

	/** Runs every service start the app has asked for (IntentServices synchronously), then idles. */
	void settle() {
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				// onHandleIntent is called on the test thread, so the work is done when settle
				// returns. onStartCommand would pass it to the IntentService's worker thread.
				if (service instanceof IntentService) {
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				} else {
					service.onStartCommand(intent, 0, 1);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// The looper is idled after each start, so its broadcasts arrive before the next start
			// runs, and starts it queued are picked up by this loop.
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Serves what the placeholder data names on localhost:8765: the remote playlist, which lists
	 * the remote tone, and the tone itself. Tests add or replace pages on the returned server.
	 * Waits while another run holds the port.
	 */
	HttpServer servePlaceholders() throws Exception {
		HttpServer server = null;
		// Binding is retried every 200 ms for up to two minutes. After that the BindException is
		// thrown.
		for (long end = System.currentTimeMillis() + 120000; server == null;) {
			try {
				// The port is fixed because the placeholder data names localhost:8765.
				server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		// The tone is read once and the same bytes are served on every request.
		final byte[] tone = asset("Audio63234/playlist_469679_503402_63234/tone_2.wav");
		server.createContext("/playlist.m3u", exchange -> send(exchange,
				"#EXTM3U\n#EXTINF:1,Remote tone\nhttp://localhost:8765/audio/remote_tone.wav\n".getBytes("UTF-8")));
		server.createContext("/audio/remote_tone.wav", exchange -> send(exchange, tone));
		server.start();
		return server;
	}

	/**
	 * No Content-Type header is set.
	 */
	static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	byte[] asset(String path) throws IOException {
		InputStream in = app.getAssets().open(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}

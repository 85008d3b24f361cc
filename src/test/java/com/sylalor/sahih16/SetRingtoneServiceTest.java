/*
 * Starts a screen, picks a sound entry from a row's context menu, then runs the SetRingtoneService
 * that the screen queued, through Host.settle. It checks the results: a file copied into the
 * matching public directory, a media store row with the right flags, the system default for that
 * sound type, and a reply broadcast. MediaStoreStandIn records each insert so the rows can be
 * checked, and the placeholder HTTP server supplies the remote track. The refusal cases check for
 * a toast and that no service was queued.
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

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Set as ringtone, notification sound or alarm, chosen from a screen's context menu and carried
 * out by SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** Stands in for the device's media store: keeps the rows it is given and their MIME types. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Package-private so tests can check it directly, e.g. that it stays empty after a
		 * failure.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Stores a copy, so later changes by the caller do not alter the recorded row.
			rows.add(new ContentValues(values));
			// Ids are 1-based positions in rows: the first insert gets id 1 and the second id 2.
			// With delete doing nothing, ids never shift.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		ContentValues row(Uri uri) {
			// Reverses insert's numbering; an id that was never handed out throws
			// IndexOutOfBoundsException.
			return rows.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public String getType(Uri uri) {
			// Answers with the MIME type stored in the row, so the type follows whatever the
			// service inserted.
			return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Host host = new Host();
	private MediaStoreStandIn mediaStore;
	private HttpServer server;
	private byte[] remoteTone;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// Entries outside the internal store are named with the user's id, as on a device.
		ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, mediaStore);
		// These bytes are what a track fetched over HTTP must end up as.
		remoteTone = host.asset("Audio63234/playlist_469679_503402_63234/tone_2.wav");
		server = host.servePlaceholders();
	}

	@After
	public void tearDown() {
		// Null when setUp failed before the server started.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Long-presses a row and chooses the context menu entry with that title. */
	private static void choose(SherlockListActivity activity, int position, int title) {
		// This is the same menu the screen builds on a long press; the menu info has no target
		// view, only the row's position and id.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, activity.getListView(),
				new AdapterView.AdapterContextMenuInfo(null, position, position));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Entries are matched by their shown title.
			if (item.getTitle().toString().equals(activity.getString(title))) {
				activity.onContextItemSelected(item);
				return;
			}
		}
		// Reached only when no entry has that title, e.g. the ringtone entry on a device without
		// telephony.
		fail("no context entry " + activity.getString(title));
	}

	private Intent lastBroadcast() {
		// Broadcasts from the whole app are kept in order; scanning backwards returns the newest
		// one from the service.
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			// Only actions under the service's prefix count, so broadcasts from other parts of the
			// app are skipped.
			if (sent.get(i).getAction().startsWith("com.sylalor.sahih16.SetRingtoneService.")) {
				return sent.get(i);
			}
		}
		// No service reply yet; callers then fail with a NullPointerException.
		return null;
	}

	/** Chooses the entry and runs the service the screen starts; returns the new default sound. */
	private Uri setAs(SherlockListActivity activity, int position, int title, int type) {
		choose(activity, position, title);
		// peek leaves the intent queued, so settle still runs it.
		Intent started = shadowOf(host.app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		// Runs the queued service, which copies the track and sends its reply.
		host.settle();
		Intent reply = lastBroadcast();
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, reply.getAction());
		assertTrue(reply.hasCategory(Intent.CATEGORY_DEFAULT));
		// The default is read back from system settings; it is null when the service set none.
		return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
	}

	private void assertStored(Uri uri, String directory, String name, String column, byte[] audio) throws Exception {
		// The file keeps the track's file name and sits under the public directory for the sound
		// type.
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		ContentValues row = mediaStore.row(uri);
		// The row must point at the copied file.
		assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		// The chosen type's flag must be true and IS_MUSIC false.
		assertTrue(row.getAsBoolean(column));
		assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
	}

	@Test
	public void assetTrackSetAsNotificationSoundIsCopiedRegisteredAndMadeDefault() throws Exception {
		SherlockListActivity activity = host.start(Audio63234.class);
		// Row 0 is tone_1.wav in this screen's playlist asset folder.
		Uri uri = setAs(activity, 0, R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION);
		assertNotNull(uri);
		assertStored(uri, Environment.DIRECTORY_NOTIFICATIONS, "tone_1.wav",
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, host.asset("Audio63234/playlist_469679_503402_63234/tone_1.wav"));
		// Only the notification flag is set; the row is not also marked as a ringtone.
		assertFalse(mediaStore.row(uri).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// The screen's receiver takes the reply.
		assertFalse(shadowOf(host.app).getReceiversForIntent(lastBroadcast()).isEmpty());
	}

	@Test
	public void ringtoneAndAlarmEntriesOnTheOtherScreens() throws Exception {
		Uri ringtone = setAs(host.start(Audio63233.class), 1, R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE);
		assertStored(ringtone, Environment.DIRECTORY_RINGTONES, "tone_2.wav",
				MediaStore.Audio.AudioColumns.IS_RINGTONE, host.asset("Audio63233/playlist_469679_503402_63233/tone_2.wav"));
		Uri alarm = setAs(host.start(Audio63235.class), 0, R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM);
		assertStored(alarm, Environment.DIRECTORY_ALARMS, "tone_1.wav",
				MediaStore.Audio.AudioColumns.IS_ALARM, host.asset("Audio63235/playlist_469679_503402_63235/tone_1.wav"));
	}

	@Test
	public void remoteTrackIsFetchedOverHttp() throws Exception {
		// Row 2 of this screen is a remote track, which the service downloads from the placeholder
		// server instead of copying an asset.
		Uri uri = setAs(host.start(Audio63234.class), 2, R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM);
		// The copy must equal the asset bytes read in setUp, so the placeholder server has to
		// serve exactly that content for this track.
		assertStored(uri, Environment.DIRECTORY_ALARMS, "remote_tone.wav",
				MediaStore.Audio.AudioColumns.IS_ALARM, remoteTone);
	}

	@Test
	public void missingAssetEndsInError() throws Exception {
		SherlockListActivity activity = host.start(Audio63234.class);
		choose(activity, 0, R.string.audio_context_menu_notification_sound);
		// The intent is still queued, so changing its extra before settle changes the item the
		// service receives.
		Intent started = shadowOf(host.app).peekNextStartedService();
		// The same track, but its file is not among the assets.
		started.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
				new AudioItem("missing.wav", "Missing", null, null, null, null, TrackType.AUDIO));
		host.settle();
		// On failure the service replies with its error action, leaves the default sound unset and
		// inserts nothing.
		assertEquals(SetRingtoneService.ACTION_ERROR, lastBroadcast().getAction());
		assertTrue(lastBroadcast().hasCategory(Intent.CATEGORY_DEFAULT));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(mediaStore.rows.isEmpty());
	}

	@Test
	public void liveStreamIsRefusedWithAToast() throws Exception {
		SherlockListActivity activity = host.start(Audio63235.class);
		// Row 2 on this screen is a live stream, which has no file to copy.
		assertEquals(TrackType.STREAM, ((PlaylistAdapter) activity.getListAdapter()).getItem(2).getTrackType());
		choose(activity, 2, R.string.audio_context_menu_notification_sound);
		// The toast names the sound type chosen, here the notification sound.
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void withoutExternalStorageNothingIsStarted() throws Exception {
		SherlockListActivity activity = host.start(Audio63233.class);
		// Storage is removed only after the screen has started, so the check happens when the
		// entry is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(activity, 0, R.string.audio_context_menu_alarm_sound);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void withoutTelephonyARingtoneIsRefused() throws Exception {
		SherlockListActivity activity = host.start(Audio63234.class);
		// Phone type none makes the device count as having no telephony.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, activity.getListView(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		// No entry may carry the ringtone title.
		for (int i = 0; i < menu.size(); i++) {
			assertFalse(menu.getItem(i).getTitle().toString().equals(activity.getString(R.string.audio_context_menu_ringtone)));
		}
		// The ringtone entry's handler (group 1) refuses it too.
		activity.onContextItemSelected(menu.add(1, 0, 0, R.string.audio_context_menu_ringtone));
		// The refusal has its own message and queues no service.
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedService());
	}
}

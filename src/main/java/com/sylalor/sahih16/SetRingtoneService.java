package com.sylalor.sahih16;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stores a track as the ringtone, notification sound or alarm: copies its audio (the asset at
 * folder/file, or the remote file) into the shared external folder for that kind of sound,
 * registers the copy with the media store as that kind and makes it the default sound of the
 * type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	public static final String EXTRA_AUDIO_ITEM = "com.sylalor.sahih16.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.sylalor.sahih16.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.sylalor.sahih16.SetRingtoneService.RINGTONE_TYPE";

	public static final String ACTION_RINGTONE_SET = "com.sylalor.sahih16.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.sylalor.sahih16.SetRingtoneService.ERROR";

	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays false on any exception, so ERROR is broadcast.
		boolean set = false;
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			// -1 when the type extra is missing, which setRingtone rejects as an invalid type.
			set = setRingtone(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
					intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
		} catch (IOException | RuntimeException e) {
			// A missing source, a failed copy, a refused media store entry or settings write.
			Log.w(TAG, "Unable to set the sound", e);
		}

		Intent reply = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(reply);
	}

	private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
		String directory;
		// The type is checked first, so a bad type fails before anything is copied.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		// A live stream has no finite file to copy.
		if (item == null || item.getTrackType().isLiveStream()) {
			throw new IOException("No audio file to copy");
		}

		String source = item.getUri();
		// The copy keeps the source's file name, e.g. sounds/bell.mp3 becomes bell.mp3 in the
		// chosen folder; an address with no path segment fails.
		String name = Uri.parse(source).getLastPathSegment();
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (name == null || (!dir.isDirectory() && !dir.mkdirs())) {
			throw new IOException("No place for " + source + " in " + dir);
		}
		// An existing file of the same name is overwritten.
		File file = new File(dir, name);

		InputStream in;
		HttpURLConnection connection = null;
		if (item.isAsset()) {
			// Asset tracks are stored relative to the playlist folder when it has one.
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + source : source);
		} else {
			connection = (HttpURLConnection) new URL(source).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + source);
			}
			in = connection.getInputStream();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A partial copy is removed so no truncated file stays behind.
			file.delete();
			throw e;
		} finally {
			// Closed whether the copy succeeded or not, and the connection with it.
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// The extension decides the MIME type; an unknown extension leaves the column unset.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		// The entry is marked as exactly the chosen kind of sound, and never as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// A copy stored before under the same path is replaced by the new entry.
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Matched by the exact path, so only an entry for this file is removed.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = resolver.insert(table, values);
		// A null insert fails the whole call instead of setting no sound.
		if (uri == null) {
			throw new IOException("The media store did not take " + path);
		}

		// setActualDefaultRingtoneUri ignores an entry it cannot read, so the result is checked.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
	}
}

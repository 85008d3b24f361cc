package com.sylalor.sahih16;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the current item of the playlist the screens hand it, with MediaPlayer: an asset of the
 * playlist folder, a remote file or a live stream. Bound by the screens (START) and started with
 * the play, pause, stop, next and previous actions; every change goes out as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	static final String ACTION_PLAY = "com.sylalor.sahih16.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.sylalor.sahih16.audio.action.PAUSE";
	static final String ACTION_STOP = "com.sylalor.sahih16.audio.action.STOP";
	static final String ACTION_NEXT = "com.sylalor.sahih16.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.sylalor.sahih16.audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = "com.sylalor.sahih16.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.sylalor.sahih16.extra.PLAYER_TYPE";

	static final String BROADCAST_STATE_CHANGED = "com.sylalor.sahih16.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.sylalor.sahih16.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.sylalor.sahih16.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.sylalor.sahih16.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.sylalor.sahih16.broadcast.ERROR";

	/**
	 * The main looper, so the release runs on the same thread as the lifecycle calls that post and
	 * cancel it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private boolean trackLoaded;
	private String nowPlayingText = "";
	private RepeatMode repeatMode = RepeatMode.OFF;
	private int playerType;
	private boolean autoResume;
	private int holdTimeout;

	// Drops the playlist and ends the service once the hold time after the last unbind has passed
	// with nothing playing.
	private final Runnable releasePlaylist = new Runnable() {
		@Override
		public void run() {
			// Only when Stopped. A paused or playing service keeps its playlist and keeps running.
			if (state == PlayerState.Stopped) {
				playlist = null;
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		holdPlaylist();
		return new ServiceBinder(this);
	}

	@Override
	public void onRebind(Intent intent) {
		holdPlaylist();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (state == PlayerState.Stopped) {
			// holdTimeout stays 0 until setHoldTimeout is called. With 0, the release runs on the
			// next turn of the main loop.
			handler.postDelayed(releasePlaylist, holdTimeout);
		}
		// Returning true makes the next bind call onRebind, which cancels the pending release.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			// Kept from every command that carries it, and sent with each state change.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
				// With no current track, play starts at the first.
				if (index == -1 && playlist != null) {
					// A current index of -1 (no track) gives 0.
					index = Math.max(playlist.getCurrentIndex(), 0);
				}
				// Play on the paused track resumes it; any other track starts from the beginning.
				if (state == PlayerState.Paused && playlist != null && playlist.isCurrentIndex(index)
						&& AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
					player.start();
					setState(PlayerState.Playing);
				} else {
					play(index);
				}
			} else if (ACTION_PAUSE.equals(action)) {
				if (state == PlayerState.Playing) {
					player.pause();
					setState(PlayerState.Paused);
				}
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.moveToNext(TrackAdvance.MANUAL)) {
					play(playlist.getCurrentIndex());
				} else {
					stop();
				}
			} else if (ACTION_PREVIOUS.equals(action)) {
				// At the first track (repeat not ALL_TRACKS) that track starts again.
				if (playlist != null) {
					playlist.moveToPrevious();
					play(playlist.getCurrentIndex());
				}
			}
		}
		// Not sticky, so a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(releasePlaylist);
		releasePlayer();
		super.onDestroy();
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		// A playlist handed back no longer shows the player's state on its current row.
		if (this.playlist != null && this.playlist != playlist) {
			this.playlist.setPlayerState(PlayerState.Stopped);
		}
		this.playlist = playlist;
	}

	/** Called after the playlist was handed over or changed: it takes the player's state. */
	void notifyPlaylistChanged() {
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
	}

	/** A client holds the playlist again: a release pending since the last unbind is dropped. */
	void holdPlaylist() {
		handler.removeCallbacks(releasePlaylist);
	}

	/** How long (ms) the playlist is kept after the last client unbinds while nothing plays. */
	void setHoldTimeout(int millis) {
		holdTimeout = millis;
	}

	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	boolean isAutoplayRequested() {
		return autoResume;
	}

	PlayerState getPlayerState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isIdle() {
		return state == PlayerState.Stopped;
	}

	/** True once the current track is prepared, until it stops or fails. */
	boolean isTrackLoaded() {
		return trackLoaded;
	}

	/** Playing a remote file or live stream rather than an asset. */
	boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The position in ms, or -1 with no track loaded. */
	int getCurrentPosition() {
		return trackLoaded ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, or -1 with no track loaded. */
	int getDuration() {
		return trackLoaded ? player.getDuration() : -1;
	}

	void seekTo(int millis) {
		if (trackLoaded) {
			player.seekTo(millis);
			Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
			intent.putExtra("com.sylalor.sahih16.extra.SEEK_POSITION", millis);
			sendBroadcast(intent);
		}
	}

	RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : repeatMode;
	}

	void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	PlayMode getPlayMode() {
		return playlist != null ? playlist.getPlayMode() : PlayMode.SEQUENTIAL;
	}

	private void play(int index) {
		// An index outside the playlist stops playback instead of throwing.
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		// Callbacks check mp == player, so anything from a replaced player is ignored.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		nowPlayingText = describe(currentItem);
		// Preparing goes out before TRACK_CHANGED and the text. Playing follows from onPrepared.
		setState(PlayerState.Preparing);
		sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
		sendBroadcast(broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra("com.sylalor.sahih16.extra.NOW_PLAYING_TEXT", nowPlayingText));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.getFolder();
				// The asset path is "folder/uri". A null or empty folder means the asset root.
				String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.getUri() : currentItem.getUri();
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor can be closed once setDataSource has returned.
					afd.close();
				}
			} else {
				player.setDataSource(currentItem.getUri());
			}
			// Preparing asynchronously keeps network setup off the main thread. onPrepared then
			// starts playback.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A failure here stops playback and broadcasts ERROR. The track stays current in the
			// playlist.
			fail(e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == player) {
			trackLoaded = true;
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/** At a track's end the playlist moves on as its repeat and play modes say, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == player) {
			if (playlist != null && playlist.moveToNext(TrackAdvance.AUTOMATIC)) {
				play(playlist.getCurrentIndex());
			} else {
				stop();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail("error " + what + " (" + extra + ")");
		}
		// Returning true marks the error as handled, so onCompletion is not called after it.
		return true;
	}

	private void stop() {
		// Releasing clears trackLoaded, so position and duration read -1 once stopped.
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	// The Stopped state goes out first, so the screens show the message it would otherwise clear.
	private void fail(String reason) {
		stop();
		String title = currentItem != null ? describe(currentItem) : "";
		Intent intent = broadcastIntent(BROADCAST_ERROR);
		intent.putExtra("com.sylalor.sahih16.extra.ERROR_MESSAGE",
				"Unable to play " + title + (reason != null ? ": " + reason : ""));
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		trackLoaded = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		// The playlist mirrors the state so that its current row can show it.
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
		intent.putExtra("com.sylalor.sahih16.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(intent);
	}

	private static Intent broadcastIntent(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** "Title (Album, Artist, Year)" with the empty parts left out; the URI when untitled. */
	private static String describe(AudioItem item) {
		String title = item.getTitle();
		if (title == null || title.length() == 0) {
			// An untitled item is described by its URI, or by "" when it has none.
			return item.getUri() != null ? item.getUri() : "";
		}
		StringBuilder details = new StringBuilder();
		for (String part : new String[] { item.getAlbum(), item.getArtist(), item.getYear() }) {
			if (part != null && part.length() > 0) {
				details.append(details.length() > 0 ? ", " : "").append(part);
			}
		}
		// A title "Song" with album "A", no artist and year "1999" gives "Song (A, 1999)".
		return details.length() > 0 ? title + " (" + details + ")" : title;
	}
}

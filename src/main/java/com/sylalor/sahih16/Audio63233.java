package com.sylalor.sahih16;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * One click listener serves every control button and the two indicator boxes; onClick tells them
 * apart by view id, so a new control only needs a case there and a setOnClickListener call in
 * onCreate.
 */
public class Audio63233 extends SherlockListActivity implements View.OnClickListener {

	private static boolean sFirstLaunch = true;
	/**
	 * Static, so every instance of the screen shares one styler; onCreate asks it for the "list"
	 * style when configuring the action bar.
	 */
	private static ActionBarStyler sThemeHelper = new ActionBarStyler();

	/**
	 * Group ids for context menu items. onContextItemSelected switches on the group id, while the
	 * item id carries the list position of the long-pressed row. onCreateContextMenu here adds
	 * only the info, ringtone, notification, alarm and share groups.
	 */
	private static final int CONTEXT_SET_RINGTONE_INDEX = 1;
	private static final int CONTEXT_SET_NOTIFICATION_SOUND_INDEX = 2;
	private static final int CONTEXT_SET_ALARM_INDEX = 3;
	private static final int CONTEXT_SHARE_ITEM_INDEX = 4;
	private static final int CONTEXT_INFO_ITEM_INDEX = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY_INDEX = 11;
	private static final int CONTEXT_DOWNLOAD_INDEX = 12;
	private static final int CONTEXT_STOP_DOWNLOAD_INDEX = 13;
	private static final int CONTEXT_PLAY_INDEX = 14;
	private static final int CONTEXT_PLAY_ITEM_INDEX = 15;
	private static final int CONTEXT_PLAY_PAUSE_ITEM_INDEX = 16;
	private static final int CONTEXT_STOP_PLAY_ITEM_INDEX = 17;
	private static final int CONTEXT_REPLAY_ITEM_INDEX = 18;
	private static final int CONTEXT_REMOVE_DOWNLOADED_SONG_INDEX = 19;

	/**
	 * -1 means the theme has not been read yet; onCreate then fills it from ActivityUtil, and it
	 * is reused for the action bar theme in onStart and for the app title in share texts.
	 */
	int themeIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cancelled and cleared both in onStop and when the cache service is released.
	 */
	private CacheUpdateTask cacheRefreshTask;
	/**
	 * Null whenever the receiver is not registered; onStart registers a new one only while this is
	 * null, and onStop unregisters it and clears it again.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	boolean paused;
	boolean cacheBound;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved with the instance state and put back on the title by onCreate; AudioServiceReceiver
	 * also compares it with the no_track text.
	 */
	String statusText;
	/**
	 * The screen's own playlist: null until onCreate builds it or PlaylistManagerReceiver installs
	 * the manager's one, and compared with the service's playlist to decide whether playback
	 * controls act on the service or only move the local cursor.
	 */
	Playlist playlist;
	PendingTask pendingTask;
	/**
	 * Null until the service connection supplies it, and again after onDestroy; nearly every
	 * playback path checks it before sending a command.
	 */
	AudioService audioService;
	/**
	 * When this is null, download and delete requests are sent as intents that start
	 * AudioCacheService instead of being direct calls.
	 */
	AudioCacheService audioCacheService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundImage;
	/**
	 * A single reused toast, so quickly toggling shuffle or repeat replaces the previous message
	 * instead of queueing one toast per click.
	 */
	private Toast toast = null;
	/**
	 * Looked up lazily by setCurrentTimeText; AudioServiceReceiver also shows it again after
	 * stopping the blink.
	 */
	TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * The trackInfo texts feed the info dialog; they are written to the saved instance state and
	 * read back in onCreate so a recreated screen can show the same dialog, and clearTrackInfo
	 * resets all of them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Cached title view. playTrack and onStop set it to null, which makes the next refreshSeekBar
	 * write the service's now-playing text into the title again.
	 */
	private TextView trackTitleView;
	/**
	 * Reassigned on every refreshSeekBar and set to null in onStop, so position broadcasts are
	 * ignored until the next refresh finds the view again.
	 */
	SeekBar seekBar;
	/**
	 * Cleared in onStop; playTrack binds the service itself when this is false and only refreshes
	 * the seek bar when it is true.
	 */
	boolean boundToService = false;
	/**
	 * Guards bindService and unbindService: onStart binds only when this is false, and onStop
	 * unbinds only when it is true, keeping each bind paired with one unbind.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * These four flags decide both whether onCreateContextMenu offers an action and whether
	 * onContextItemSelected carries it out.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of attaching a share
	 * provider.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Added to a list position to get a playlist index in onListItemClick and both context menu
	 * methods. With its default of 0, list position 3 is playlist index 3.
	 */
	private int indexOffset;
	
	/**
	 * Reset in onCreate; while true, the next updateListAdapter may start playback of track 0 and
	 * then clears it, so the check runs once.
	 */
	boolean playlistSyncPending;
	boolean blinkVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Posts the info dialog and error toast runnables from onPrepareDialog, so they run after the
	 * dialog preparation has returned.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * List view state from the saved instance state; onResume applies it once and clears it so a
	 * later resume does not jump back.
	 */
	private Parcelable listState;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * Null before the options menu exists or when the refresh item was removed; showProgressAction
	 * then records the request in progressPending instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Kept so a now-playing text broadcast can give the share button a fresh intent.
	 */
	private ShareActionProvider shareProvider;
	/**
	 * Set when a progress spinner was requested before the refresh item existed;
	 * onCreateOptionsMenu applies it once the item is there. It is also saved with the instance
	 * state.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track resources describe a playlist the manager must load or expand; onRestart
	 * and onStop act only when it is true.
	 */
	private boolean playlistExpandable;
	
	// How long (ms) the audio service keeps this screen's playlist after the screen unbinds.
	static final int HOLD_PLAYLIST_TIMEOUT = 60000;
	/**
	 * Both connections get this activity, through which the service objects reach audioService and
	 * audioCacheService.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheServiceConnection = new CacheServiceConnection(this); 

	/**
	 * Vertical scroll of the info dialog, saved only while the dialog is showing.
	 */
	int trackInfoScrollY;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the playlist manager to load the playlist from its JSON file, passing maxAge as the
	 * largest age in milliseconds; onCreate and onRestart pass 86400000, which is 24 × 60 × 60 ×
	 * 1000, one day. The outcome comes back as a LOADED or NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAge) {
		
		Intent intent = new Intent("com.sylalor.sahih16.Audio63233.PlaylistManager.action.LOAD", null, this, Audio63233_PlaylistManager.class);
		intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", "Audio63233_playlist.json");
		intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	@Override
	public void onBackPressed() {
		
		AnalyticsTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		
		if (v != null) {
			BaseAdapter adapter;
			RepeatMode repeatMode;
			
			switch(v.getId()) {
			// Play hands this screen's playlist to the service first, so the service plays this
			// list rather than one from another screen, then starts at the current index, or at 0
			// when there is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.sylalor.sahih16.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.sylalor.sahih16.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
				
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				
				break;
			// When the service is playing this list, the step goes to the service; otherwise only
			// the local cursor moves and the list is redrawn to mark the new current row, with no
			// audio change.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.moveToNext(TrackAdvance.MANUAL);
					adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	
				break;
			case R.id.indicator_shuffle_box:
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the box acts as a
				// two-state toggle.
				if (getShuffleMode() == PlayMode.SEQUENTIAL) {
					setShuffleMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
				break;
			case R.id.indicator_repeat_box:
				repeatMode = getRepeatMode();

				// Each click moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, back to
				// OFF, with a toast naming the new mode.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				
				break;
			}
		}
		
	}
	
	/**
	 * Builds the text put inside the listening_to string. With title "A", album "B", no artist and
	 * year "2000" the inner text is "A (B, 2000)"; a web URI is appended after a space. With no
	 * title the URI alone is used, and a null item or a missing URI leaves the inner text empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		
		String itemText = "";
		
		if (audioItem != null) {
			itemText = audioItem.getTitle();
			
			if (itemText != null && itemText.length() > 0) {
				String album;
				String artist;
				String year;
				boolean haveAlbum;
				boolean haveArtist;
				boolean haveYear;
				String text;
				
				album = audioItem.getAlbum();
				artist = audioItem.getArtist();
				year = audioItem.getYear();

				haveAlbum = album != null && album.length() > 0;
				haveArtist = artist != null && artist.length() > 0;
				haveYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of album, artist and year is
				// present, and its parts are joined with ", " in that order.
				if (haveAlbum || haveArtist || haveYear) {
					text = itemText + " (";
					if (haveAlbum) {
						text += album;
						if (haveArtist) {
							text += ", " + artist;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveArtist) {
						text += artist;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					
					itemText = text + ")";
				}
				
				if (audioItem.hasWebUri()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += audioItem.getUri();
				}
				
			} else {
				String uri = audioItem.getUri();
				if (uri != null && uri.length() > 0) {
					itemText = audioItem.getUri();
				} else {
					itemText = "";
				}
				
			}
		}

		return getString(R.string.listening_to, itemText);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		View musicControls;
		
		setContentView(R.layout.audio_list);
		
		// The stub swaps in the music controls layout. Setting the inflated id to View.NO_ID makes
		// the inflated root keep the id from its own layout instead of taking the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView)musicControls.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// Color.parseColor may throw IllegalArgumentException; the title then keeps its
						// layout color.
						textView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
					}
				}
			}
		}
		
		// The buttons may already be cached by updatePlayPauseButtons, so they are looked up only
		// when still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		musicControls = findViewById(R.id.indicator_shuffle_box);
		if (musicControls != null) {
			musicControls.setOnClickListener(this);
		}

		musicControls = findViewById(R.id.indicator_repeat_box);
		if (musicControls != null) {
			musicControls.setOnClickListener(this);
		}
		
		if (themeIndex == -1) {
			themeIndex = ActivityUtil.getThemeIndex(this); 
		}
		
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			ActivityUtil.configureActionBar(actionBar, false, sThemeHelper.getStyle(this, "list"));
			ActivityUtil.applyTheme(this, actionBar, themeIndex);
		}
		
		final ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio63233_background_image);
		}

		// A translucent color over the background image.
		musicControls = findViewById(R.id.background_frosting);
		if (musicControls != null) {
			musicControls.setBackgroundColor(0x7F333333);
		}
		
		// True when the restored state had the info dialog open or a fetch under way; onCreate
		// then passes 0 instead of one day as the load's maximum age.
		boolean fetching = false;
		
		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean(RETAIN_SHOWING_TRACK_INFO);
			trackInfoItem = savedInstanceState.getParcelable(RETAIN_GETTING_TRACK_INFO_ITEM);
			fetching = trackInfoItem != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString(RETAIN_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(RETAIN_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(RETAIN_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(RETAIN_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(RETAIN_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(RETAIN_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString(RETAIN_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean(RETAIN_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(RETAIN_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(RETAIN_PLAYLIST_IS_EXPANDABLE);
		}

		playlistSyncPending = false;

		// When the manager is not already busy, an expandable playlist is requested from the
		// manager and shown later through PlaylistManagerReceiver, while a plain one is built here
		// from the track arrays and shown at once with the stored modes.
		if (!Audio63233_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63233_track_types, R.array.Audio63233_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad((!showingTrackInfo && !fetching) ? 86400000L : 0L);
			} else {
				playlist = new PlaylistBuilder(this)
						.setPath("Audio63233/playlist_469679_503402_63233")
						.setTrackResources(this, R.array.Audio63233_track_files, R.array.Audio63233_track_titles, R.array.Audio63233_track_descriptions, R.array.Audio63233_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlayMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClass(getClass().getName())
						.build();
				
				updateListAdapter(listView);
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}
		} else {
			// The manager is still busy, for example after a rotation, so its broadcast will
			// deliver the playlist. A fresh start works out expandability again; a recreated
			// screen already read it from the saved state. The spinner shows only while expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63233_track_types, R.array.Audio63233_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio63233_PlaylistManager.isExpanding(this)) {
				showProgressAction();
			}
		}
		
		// Volume keys control the music stream.
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AnalyticsTracker.onCreate(this);
		AppLifecycle.register(this);
		
		// The rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the new playlist, so the list
	 * view keeps its adapter. Scroll position comes back from the preferences written by
	 * savePlaybackPosition. When a sync is pending, track 0 starts if the service asked for
	 * autoplay or is idle while holding another list.
	 */
	void updateListAdapter(ListView listView) {
		
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63233));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore scroll position

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			if (playlistSyncPending && playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isAutoplayRequested() || (audioService.isIdle() && !isCurrent)) {
					playTrack(0);
				}

				playlistSyncPending = false;
			}
		}
		
	}

	// Hands the loaded playlist to the service, keeping the track the service is on.
	void syncServicePlaylist(Playlist loaded) {
		
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.beginSync();
				if (!current.isEqualTo(playlist)) {
					if (!current.isSamePlaylist(loaded)) {
						return;
					}
					
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loaded.indexOfItem(item);
							if (index == -1) {
								index = loaded.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				
				// The service's player state is copied into the new list whenever the service
				// already had a playlist, including one equal to the loaded list.
				loaded.setPlayerState(audioService.getPlayerState());
			}
			
			audioService.setPlaylist(loaded);
			audioService.notifyPlaylistChanged();
		}
		
	}

	boolean isTrackCached(String uri) {
		
		// True only when the cache service is bound, the URI is non-empty and a file exists at the
		// cache path the service gives for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	// The cache refresh task reads the cache service, so it is stopped when the service is lost.
	final void releaseCacheService() {
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		audioCacheService = null;
	}

	/**
	 * Saves scroll position and playlist cursor each time the screen leaves the foreground, and
	 * ends the retaining state set by onRetainNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		
		AnalyticsTracker.onPause(this);
		super.onPause();
		savePlaybackPosition();
		retainingConfig = false;
		
	}
	
	/**
	 * Bundle keys for the state written in onSaveInstanceState and read in onCreate; a key changed
	 * on one side only loses that value.
	 */
	final static String RETAIN_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	final static String RETAIN_NEED_REFRESH_ACTION = "NeedRefreshAction";
	final static String RETAIN_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	final static String RETAIN_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
	final static String RETAIN_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	final static String RETAIN_INFO_TITLE = "TrackInfoTitle";
	final static String RETAIN_INFO_ALBUM = "TrackInfoAlbum";
	final static String RETAIN_INFO_ARTIST = "TrackInfoArtist";
	final static String RETAIN_INFO_YEAR = "TrackInfoYear";
	final static String RETAIN_INFO_SHOUTCAST = "TrackInfoShoutcast";
	final static String RETAIN_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String RETAIN_STATUS_TEXT = "StatusText";

	/**
	 * Stores the first visible row and its pixel offset; row 12 scrolled 30 px up is kept as index
	 * 12 and top -30, which setSelectionFromTop in updateListAdapter restores. An empty list
	 * stores a top of 0. The player state name and current track are stored as well, and commit
	 * writes synchronously.
	 */
	private void savePlaybackPosition() {
		
		// Save scroll position
		
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;
		final View v = getListView().getChildAt(0);
		if (v != null) {
			listTop = v.getTop();
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", listIndex);
				ed.putInt("listTop", listTop);
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}

	}
	
	/**
	 * The stored REPEAT_MODE written by setRepeatMode wins, defaulting to OFF when the key is
	 * absent; the playlist, service and OFF fallbacks apply only when no preferences object is
	 * returned.
	 */
	final RepeatMode getRepeatMode() {
		
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.sylalor.sahih16.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * Same rule as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	final PlayMode getShuffleMode() {
		
		PlayMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.sylalor.sahih16.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			mode = PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayMode();
			} else if (audioService != null) {
				mode = audioService.getPlayMode();
			} else {
				mode = PlayMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	final boolean isPlayingCurrentPlaylist() {

		// True only when the service and the local playlist both exist and the service holds the
		// same playlist; the transport buttons, seek bar and AudioServiceReceiver all act on this
		// test.
		return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}

	/**
	 * The text comes from the service's loaded track when there is one, skipping the no_track
	 * placeholder and adding its web URI; otherwise from the local current item; and when both
	 * give nothing, the app title is used, so the text is never empty.
	 */
	private Intent createShareIntent() {
		
		String shareText;
		AudioItem current;
		
		shareText = "";
		if (audioService != null && audioService.isTrackLoaded()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
				shareText += getString(R.string.listening_to, nowPlayingText);
			}

			current = audioService.getCurrentItem();
			if (current != null && current.hasWebUri()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += current.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ActivityUtil.getAppTitle(this, themeIndex));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		
		return shareIntent;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		// The list menu is inflated before the default one, so its items come first. The refresh
		// item is kept only when needRefreshAction is set, and a spinner requested earlier is
		// applied now that the item exists.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					// The share history is kept in its own file. The intent is renewed whenever
					// the now-playing text changes.
					provider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					
					provider.setShareIntent(intent);
					shareProvider = provider;
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so updateListAdapter returns the list to the same
			// rows once the expanded playlist arrives.
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			
			break;
		// Repeat items count as handled only when a playlist exists; shuffle items never set
		// handled, so after switching mode they still pass to ActivityUtil and super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayMode.SHUFFLE, null);
			break;
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				getListView().setSelection(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}
		
		// Items not handled here go to ActivityUtil first and reach super only if it declines
		// them.
		return handled ? handled : ActivityUtil.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Restore scroll position
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		AnalyticsTracker.onResume(this);
		
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);
		
		// The list state is also kept in the field, so onResume restores it even when
		// onRestoreInstanceState is not called.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(RETAIN_GETTING_TRACK_INFO_ITEM, trackInfoItem);
		}
		
		savedInstanceState.putBoolean(RETAIN_SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The dialog's scroll offset is read only while the dialog is showing; otherwise the
		// previous value stays in the field and is not written to the bundle.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		savedInstanceState.putString(RETAIN_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(RETAIN_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(RETAIN_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(RETAIN_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(RETAIN_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(RETAIN_INFO_DESCRIPTION, trackInfoDescription);
		
		savedInstanceState.putBoolean(RETAIN_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		savedInstanceState.putBoolean(RETAIN_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(RETAIN_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(RETAIN_STATUS_TEXT, statusText);
		
	}

	/**
	 * Posted one second later by refreshSeekBar while the service is playing.
	 */
	Runnable seekRunnable = new ProgressUpdateRunnable(this);
	/**
	 * Started when the player pauses and stopped on the Preparing, Stopped and Playing states,
	 * which also make the current time visible again.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable(this));
	
	// Refresh SeekBar position.
	
	final void refreshSeekBar() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				
				if (audioService.isTrackLoaded()) {
					int duration;

					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.formatTime(duration));
					} else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
		
	}
	
	private void setTotalTimeText(String text) {
		
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
		
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		
		int resourceId;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(resourceId);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * for the ringtone type a telephony device. Only when all pass is the work handed to
	 * SetRingtoneService with the item, the playlist folder and the type; each failed check shows
	 * its own toast.
	 */
	private void setRingtone(int index, int ringtoneType) {

		// External storage must be mounted to set a sound.

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			
			AudioItem audioItem;
			
			if (playlist != null) {

				// Get currently selected item
				
				audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				
				if (audioItem != null) {

					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(
								this, 
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						
						// A ringtone can't be set on a device without telephony.
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sylalor.sahih16.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.sylalor.sahih16.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.sylalor.sahih16.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						
						startService(intent);
					}
					
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
		} else {
			
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
		}

	}
	
	private boolean hasTelephony() {
		
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
		// device without a phone radio.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean handled = true;
		
		boolean sameList;
		// The item id is the list position given in onCreateContextMenu, and adding indexOffset
		// back gives the playlist index. Row 5 with the alarm item arrives as group 3, id 5, and
		// calls setRingtone(5, TYPE_ALARM).
		int index = item.getItemId();

		if (index != -1) {
			index += indexOffset;
			switch (item.getGroupId()) {
			case CONTEXT_SET_RINGTONE_INDEX:
				if (allowRingtone) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			case CONTEXT_SET_NOTIFICATION_SOUND_INDEX:
				if (allowNotificationSound) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			case CONTEXT_SET_ALARM_INDEX:
				if (allowAlarmSound) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			case CONTEXT_SHARE_ITEM_INDEX:
				if (allowShare) {
					// The share text for a row is built from that row's item rather than from the
					// now-playing track.
					Intent shareIntent = null;
					AudioItem audioItem;
					
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityUtil.getAppTitle(this, themeIndex));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				
				break;
			case CONTEXT_INFO_ITEM_INDEX:
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						trackInfoItem = audioItem;
						// The item is stored before showDialog because onPrepareDialog reads
						// trackInfoItem to start the fetch.
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				
				break;
			case CONTEXT_DOWNLOAD_AND_PLAY_INDEX:
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					// Only downloadable items that are not live streams are fetched; a bound cache
					// service gets a direct call, otherwise an intent starts AudioCacheService
					// with AUTOPLAY set to true.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							Intent downloadIntent = new Intent("com.sylalor.sahih16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.sylalor.sahih16.extra.FROM_URI", audioItem.getUri());
							downloadIntent.putExtra("com.sylalor.sahih16.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				
				break;
			case CONTEXT_DOWNLOAD_INDEX:
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					// Same as download-and-play, with AUTOPLAY false on the intent path.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							Intent downloadIntent = new Intent("com.sylalor.sahih16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.sylalor.sahih16.extra.FROM_URI", audioItem.getUri());
							downloadIntent.putExtra("com.sylalor.sahih16.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				
				break;
			case CONTEXT_STOP_DOWNLOAD_INDEX:
				
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				
				break;
			case CONTEXT_PLAY_INDEX:
				playTrack(index);
				break;
			case CONTEXT_PLAY_ITEM_INDEX:
				playTrack(index);
				break;
				
			case CONTEXT_PLAY_PAUSE_ITEM_INDEX:
				// Pause acts only when the chosen row is the current track of the list the service
				// is playing, and auto-resume is turned off first.
				if (audioService != null && playlist != null) {
					sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(index)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				
				break;
				
			case CONTEXT_STOP_PLAY_ITEM_INDEX:
				if (audioService != null && playlist != null) {
					sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(index)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				
				break;
				
			case CONTEXT_REPLAY_ITEM_INDEX:
				// For the service's current track, playback seeks to 0; whenever the cache service
				// is bound, the item's cached value is reset to 0 as well. The list redraws only
				// when one of these happened.
				if (audioService != null && playlist != null) {
					boolean changed;
					
					sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(index)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemInt(playlist.getItemUri(index), 0);
						}
						
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemInt(playlist.getItemUri(index), 0);
						
						changed = true;
					} else {
						changed = false;
					}
					
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
				
			case CONTEXT_REMOVE_DOWNLOADED_SONG_INDEX:
				
				// Deletion goes through the bound cache service, or through a DELETE intent that
				// starts it when it is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					Intent removeIntent;
					
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							removeIntent = new Intent("com.sylalor.sahih16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							removeIntent.putExtra("com.sylalor.sahih16.extra.FROM_URI", audioItem.getUri());
							startService(removeIntent);
						}
					}
				}
				
				break;
				
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	private void playTrack(int index) {
		
		AudioItem item;
		
		// The local cursor moves first, so the playlist handed to the service already points at
		// the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		// The adapter item confirms a row exists at this index before the service is touched.
		item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			audioService.setAutoResume(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.sylalor.sahih16.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// The play intent doubles as the bind intent when the screen is not yet bound; once
			// bound, the seek bar is refreshed at once, and the cleared title view makes that
			// refresh write the new title.
			trackTitleView = null;
			if (!boundToService) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	void updatePlayPauseButtons(boolean playing) {
		
		// Pause is shown only while playing this screen's list, and play in every other case, so
		// exactly one of the two buttons is visible when both exist.
		boolean myPlaylist = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (myPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (myPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
		
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (indicator != null) {
			// Any mode without its own icon shows the off icon.
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}

	}

	private void updateShuffleIndicator(PlayMode playMode) {
		
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (indicator != null) {
			switch (playMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}	
	}
	
	/**
	 * The mode goes to the service and the local playlist, then the indicator and the REPEAT_MODE
	 * preference, so getRepeatMode returns it from now on. Menu items pass a null text and change
	 * the mode without a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.sylalor.sahih16.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}		
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}

	}
	
	/**
	 * The local list is reshuffled when SHUFFLE is chosen. The service's list gets its own shuffle
	 * only when it does not match the local one, so a list that matches is not shuffled a second
	 * time here. The mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(PlayMode mode, String text) {
		
		if (playlist != null) {
			playlist.setPlayMode(mode);
			
			if (mode == PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null) {
			servicePlaylist.setPlayMode(mode);
			
			if (mode == PlayMode.SHUFFLE) {
				boolean equalList;
				
				if (playlist != null) {
					equalList = servicePlaylist.matches(playlist);
				} else {
					equalList = false;
				}
				
				if (!equalList) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.sylalor.sahih16.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			showToast(text);
		}
		
	}
	
	private void showToast(String text) {
		
		// Empty or null texts show nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
		
	}

	/**
	 * Asks the playlist manager to expand the Audio63233/playlist_469679_503402_63233
	 * playlist and to save it after expanding.
	 */
	final void expandPlaylist() {
		
		Intent intent = new Intent("com.sylalor.sahih16.Audio63233.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63233_PlaylistManager.class);
		// The playlist is built with path, source and modes but without track resources, unlike
		// onCreate's, and is published to the manager before the EXPAND intent carries the
		// resource ids. The result arrives as PLAYLIST_EXPANDED or ERROR, both of which hide the
		// spinner shown here.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		
		Playlist fresh = builder.setPath("Audio63233/playlist_469679_503402_63233")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlayMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName())
				.build();
		
		if (fresh != null) {
			Audio63233_PlaylistManager.setCurrentPlaylist(fresh);

			intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63233_track_files);
			intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63233_track_titles);
			intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63233_track_descriptions);
			intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63233_track_types);
			intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", "Audio63233_playlist.json");
			intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			showProgressAction();
		} else {
			// When no playlist could be built, the list is rebound to the existing playlist so the
			// screen still shows it.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			updateListAdapter(getListView());
		}
	}

	final void setTrackTitle(String text) {
		
		// statusText is recorded before the view lookup, so the text survives into the saved state
		// even without a title view.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
		
	}

	void setCurrentTimeText(String text) {
		
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
		
	}
	
	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	final void savePlaylist() {
		
		Intent intent = new Intent("com.sylalor.sahih16.Audio63233.PlaylistManager.action.SAVE", null, this, Audio63233_PlaylistManager.class);
		intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", "Audio63233_playlist.json");
		
		// The manager reads the playlist to save from setCurrentPlaylist, so it is published
		// before the SAVE intent.
		Audio63233_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		
	}
	
	private void showProgressAction() {

		// Without a refresh item the request is remembered in progressPending and applied by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}

	}
	
	final void hideProgressAction() {
		
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		// The pending flag is cleared even without a refresh item, so a spinner requested earlier
		// is not shown later.
		progressPending = false;
		
	}
	
	@Override
	protected void onDestroy() {
	
		AnalyticsTracker.onDestroy(this);
		super.onDestroy();
		
		// An info fetch still running is cancelled, and the item cleared, so its callback finds no
		// item to show.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		int itemIndex;
		
		// A negative index is skipped; the click is passed to super either way.
		itemIndex = indexOffset + position;
		if (itemIndex >= 0) {
			playTrack(itemIndex);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Managed dialog ids; they must differ from each other and from ActivityUtil.DIALOG_ABOUT_ID
	 * handled in onCreateDialog.
	 */
	private final static int DIALOG_GETTING_TRACK_INFO_ID = 3;
	private final static int DIALOG_TRACK_INFO_ID = 2;

	/**
	 * Inflated in onCreateDialog; the info texts are written into it by updateTrackInfoDialog.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched; non-null also means a fetch is pending, and it is
	 * saved with the instance state so a recreated screen can show the dialog again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The fetch running for trackInfoItem; onDestroy cancels it.
	 */
	MetadataSource infoTask;

	/**
	 * True while the info dialog is to be shown; onPrepareDialog fills the dialog only then, and
	 * it is saved with the instance state.
	 */
	boolean showingTrackInfo;
	
	/** Ends the info fetch and clears the texts of the info dialog. */
	void clearTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
	}
	
	/** The info dialog opens at its top. */
	void scrollToTrackInfoTop() {
		trackInfoScrollY = 0;
		View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
		if (scrollView != null) {
			scrollView.scrollTo(0, 0);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		
		// Activity caches a managed dialog once created, so this runs once per id while
		// onPrepareDialog runs on every showDialog; the progress dialog's cancel listener lets the
		// user cancel the fetch.
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskListener(this));
			
			break;
		case DIALOG_TRACK_INFO_ID:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
					android.R.string.ok, new DialogClickListener(this)).setOnCancelListener(new DialogCancelListener(this)).create();
			break;
		
		case ActivityUtil.DIALOG_ABOUT_ID:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * The title falls back to track_has_no_title. Artist, album, year, shoutcast and description
	 * each have a heading, a divider line and a value, shown together when the text is non-empty
	 * and hidden together otherwise. A description also posts a ScrollToRunnable to the scroll
	 * view, so the scroll runs after layout.
	 */
	void updateTrackInfoDialog(Dialog dialog) {
		
		if (trackInfoView != null) {
			TextView trackView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (trackView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					trackView.setText(trackInfoTitle);
				} else {
					trackView.setText(getString(R.string.track_has_no_title));
				}
			}

			View labelView = trackInfoView.findViewById(R.id.artist_heading);
			View dividerView = trackInfoView.findViewById(R.id.artist_line);
			TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				
				if (dividerView != null) {
					dividerView.setVisibility(View.VISIBLE);
				}
				
				if (valueView != null) {
					valueView.setText(trackInfoArtist);
					valueView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				
				if (dividerView != null) {
					dividerView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}

			labelView = trackInfoView.findViewById(R.id.album_heading);
			dividerView = trackInfoView.findViewById(R.id.album_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
			
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				
				if (dividerView != null) {
					dividerView.setVisibility(View.VISIBLE);
				}

				if (valueView != null) {
					valueView.setText(trackInfoAlbum);
					valueView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				
				if (dividerView != null) {
					dividerView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}

			labelView = trackInfoView.findViewById(R.id.year_heading);
			dividerView = trackInfoView.findViewById(R.id.year_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
			
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				
				if (dividerView != null) {
					dividerView.setVisibility(View.VISIBLE);
				}
				
				if (valueView != null) {
					valueView.setText(trackInfoYear);
					valueView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				
				if (dividerView != null) {
					dividerView.setVisibility(View.GONE);
				}

				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}

			labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
			dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				
				if (dividerView != null) {
					dividerView.setVisibility(View.VISIBLE);
				}
				
				if (valueView != null) {
					valueView.setText(trackInfoShoutcast);
					valueView.setVisibility(View.VISIBLE);
				}
				
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (dividerView != null) {
					dividerView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}

			labelView = trackInfoView.findViewById(R.id.description_heading);
			dividerView = trackInfoView.findViewById(R.id.description_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
			
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				
				if (dividerView != null) {
					dividerView.setVisibility(View.VISIBLE);
				}
				
				if (valueView != null) {
					valueView.setText(trackInfoDescription);
					valueView.setVisibility(View.VISIBLE);
					
					ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (sv != null) {
						sv.post(new ScrollToRunnable(this, sv));
					}
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (dividerView != null) {
					dividerView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}
		}
		
	}
	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);

		AudioItem item;
		
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			// The dialog is filled only while showingTrackInfo is set and the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				updateTrackInfoDialog(dialog);
			}
			
			break;
			
		case DIALOG_GETTING_TRACK_INFO_ID:
			item = trackInfoItem;
			
			// One of three fetches starts: live streams use AudioFetchTask on the URI, asset
			// tracks a MetadataTask on an asset file descriptor, and all others a StreamFetchTask
			// on the URI; the callbacks receive the results.
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					trackInfoItem = item;
					StreamInfoCallback callback = new StreamInfoCallback(this, item);
					AudioFetchTask streamTask = new AudioFetchTask(callback);
					infoTask = streamTask;
					streamTask.execute(new String[]{item.getUri()});
				} else {
					trackInfoItem = item;
					MetadataResultCallback callback = new MetadataResultCallback(this, item);
					if (item.isAsset()) {
						MetadataTask assetTask = new MetadataTask(callback);
						infoTask = assetTask;
						
						try {
							String path = item.getUri();
							// With folder "Audio63233/playlist_469679_503402_63233" and URI
							// "x.mp3", the asset opened is
							// "Audio63233/playlist_469679_503402_63233/x.mp3".
							String folder = (playlist != null) ? playlist.getFolder() : "Audio63233/playlist_469679_503402_63233";
							// Asset tracks are stored relative to the playlist folder; an empty
							// folder leaves the URI as the whole path. A playlist still loading
							// after a rotation has the folder every playlist of this screen is
							// built with.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException ex) {
							// When the asset cannot be opened, the fetch state is cleared and the
							// item's own info is shown through a posted runnable.
							ex.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new ShowInfoDialogRunnable(this, item));
							}
						}
					} else {
						StreamFetchTask fetchTask = new StreamFetchTask(callback);
						infoTask = fetchTask;
						
						fetchTask.execute(new String[]{item.getUri()});
					}
				}
			} else {
				// Without an item, an error toast is posted instead of starting a fetch.
				if (handler != null) {
					handler.post(new ShowErrorToastRunnable(this));
				}			
			}
			
			break;
		}
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The submenu items matching the stored shuffle and repeat modes are checked each time the
		// menu opens, so the menu follows modes changed by the indicator boxes.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			PlayMode mode;
			
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				mode = getShuffleMode();
				menuItem = subMenu.findItem(mode == PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			RepeatMode repeatMode;
			int menuId;
			
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
				
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		// Only an expandable playlist is refreshed: an EXPANDED status expands again, a SAVED one
		// reloads with a one-day maximum age, and other statuses do nothing.
		if (playlistExpandable) {
			AnalyticsTracker.onRestart();
			PlaylistStatus status = Audio63233_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");

	}

	@Override
	protected void onStart() {
		
		super.onStart();
		AnalyticsTracker.onStart(this);
		ActivityUtil.applyActionBarTheme(getSupportActionBar(), themeIndex);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The service is bound with the START action once per start; serviceBindRequested keeps a
		// second onStart from binding again before onStop.
		if (!boundToService) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent intent = new Intent("com.sylalor.sahih16.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.sylalor.sahih16.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters and clears
		// all three, so each registration has exactly one unregistration.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.sylalor.sahih16.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sylalor.sahih16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sylalor.sahih16.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sylalor.sahih16.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sylalor.sahih16.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.sylalor.sahih16.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.sylalor.sahih16.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// Run last, so the seek bar reflects a service that was already bound.
		refreshSeekBar();
	}
	
	@Override
	protected void onStop() {
	
		super.onStop();
		
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Audio63233_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		if (serviceBindRequested) {
			unbindService(audioServiceConnection);
			boundToService = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are cleared so the next start finds them again and the title is
		// rewritten.
		trackTitleView = null;
		seekBar = null;
		
		// The spinner is removed, and a pending one forgotten, so a restarted screen does not show
		// stale progress.
		hideProgressAction();
		
		AnalyticsTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

		// Items are added with the list position as item id, not the playlist index;
		// onContextItemSelected adds indexOffset back. An invalid index gets no items, and the
		// ringtone item also needs telephony.
		int index = adapterMenuInfo.position + indexOffset;
		
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(CONTEXT_INFO_ITEM_INDEX, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
	
				if (allowRingtone) {
					if (hasTelephony()) {
						menu.add(CONTEXT_SET_RINGTONE_INDEX, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (allowNotificationSound) {
					menu.add(CONTEXT_SET_NOTIFICATION_SOUND_INDEX, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
				}
				
				if (allowAlarmSound) {
					menu.add(CONTEXT_SET_ALARM_INDEX, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (allowShare) {
					menu.add(CONTEXT_SHARE_ITEM_INDEX, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
		
	}

	/**
	 * Translates the audio service's broadcasts into view updates. Every broadcast is ignored
	 * unless the service is playing this screen's playlist, so broadcasts from another list's
	 * playback leave this screen as it is.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Audio63233 activity;
		
		public AudioServiceReceiver(Audio63233 activity) {
			
			this.activity = activity;
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if (activity.isPlayingCurrentPlaylist()) {
				if ("com.sylalor.sahih16.broadcast.STATE_CHANGED".equals(action)) {
					String playerStateName = intent.getStringExtra("com.sylalor.sahih16.extra.STATE");
					PlayerState state = PlayerState.valueOf(playerStateName);
					
					// Preparing shows the new title and a zeroed position with the pause button;
					// Stopped zeroes the bar and shows play; Playing refreshes the bar, which
					// restarts the one-second updates; Paused starts blinking the current time.
					switch (state) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						
						activity.updatePlayPauseButtons(true);
						if (activity.timeBlinker != null && activity.timeCurrentView != null) {
							activity.timeBlinker.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
	
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						
						break;
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						
						if (activity.timeBlinker != null && activity.timeCurrentView != null) {
							activity.timeBlinker.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared unless it already shows the no_track text.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						
						break;
					case Playing:
						activity.refreshSeekBar();
						activity.updatePlayPauseButtons(true);
						
						if (activity.timeBlinker != null && activity.timeCurrentView != null) {
							activity.timeBlinker.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
	
						break;
					case Paused:
	
						activity.updatePlayPauseButtons(false);
						if (activity.timeBlinker != null) {
							activity.timeBlinker.startBlinking();
						}
	
						break;
					default:
						break;
					}
					
					// The list is redrawn after every state change, so the rows show the new
					// player state.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} else if ("com.sylalor.sahih16.broadcast.POSITION_CHANGED".equals(action)) {
	
					// Position updates need the seek bar found by refreshSeekBar; between onStop
					// and the next refresh they are dropped.
					if (activity.seekBar != null) {
						int progress = intent.getIntExtra("com.sylalor.sahih16.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(progress);
						activity.setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
					
				} else if ("com.sylalor.sahih16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	
					String text = intent.getStringExtra("com.sylalor.sahih16.extra.NOW_PLAYING_TEXT");
					
					// An empty text becomes the no_track placeholder; a non-empty text becomes
					// blank while the player is stopped and the title is not already the
					// placeholder.
					if (text == null || text.length() == 0) {
						text = activity.getString(R.string.no_track);
					} else if (activity.audioService != null) {
						PlayerState state = activity.audioService.getPlayerState();
						if (state == PlayerState.Stopped) {
							if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					
					activity.setTrackTitle(text);
					// The share intent is renewed here, so the share button follows the new text.
					if (activity.shareProvider != null) {
						activity.shareProvider.setShareIntent(activity.createShareIntent());
					}
					
				} else if ("com.sylalor.sahih16.broadcast.TRACK_CHANGED".equals(action)) {
					
				} else if ("com.sylalor.sahih16.broadcast.ERROR".equals(action)) {
	
					String errorMessage = intent.getStringExtra("com.sylalor.sahih16.extra.ERROR_MESSAGE");
					
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
					
				}
			}
		}
		
	}
	
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		Audio63233 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts are not handled here.
		}

	}
	
	public static class SetRingtoneReceiver extends BroadcastReceiver {

		final Audio63233 activity;
		
		public SetRingtoneReceiver(Audio63233 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.sylalor.sahih16.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.sylalor.sahih16.SetRingtoneService.ERROR".equals(action)) {
				
			}
			
		}
		
	}

	/**
	 * Reacts to the playlist manager's broadcasts. A loaded or expanded list replaces the local
	 * one, gets the stored modes, is synced with the service and rebound to the list; NOT_LOADED
	 * starts an expansion; an ERROR with status ERROR_EXPANDING hides the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {

		final Audio63233 activity;
		
		public PlaylistManagerReceiver(Audio63233 activity) {
			
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			boolean hasService;
			boolean serviceTakesPlaylist;
			RepeatMode repeatMode;
			PlayMode playMode;
			PlayerState state;
			Playlist playlist;
			
			if ("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceTakesPlaylist is worked out before the playlist is replaced. It is true when
				// the service has no playlist or holds the same one as the activity.
				hasService = activity.audioService != null;
				serviceTakesPlaylist = hasService && ((activity.audioService.getPlaylist() == null) == true || 
						activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				
				// The stored modes are read before the new list replaces the old one and are
				// written into it, so a list from the manager does not override the user's modes.
				repeatMode = activity.getRepeatMode();
				playMode = activity.getShuffleMode();
				
				playlist = Audio63233_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayMode(playMode);
					
					activity.syncServicePlaylist(activity.playlist);
					
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// A loaded list is saved again, and the seek bar is refreshed, with the blink
					// restarted when the service is paused on this list.
					activity.savePlaylist();
					
					if (serviceTakesPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
					
					activity.refreshSeekBar();
					
					state = activity.audioService != null ? activity.audioService.getPlayerState() : null;
					if (activity.audioService != null && activity.isPlayingCurrentPlaylist() && state == PlayerState.Paused) {
						if (activity.timeBlinker != null) {
							activity.timeBlinker.startBlinking();
						}
					}
					
				}
				
			} else if ("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				activity.expandPlaylist();
			} else if ("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// As in the loaded case, serviceTakesPlaylist is worked out against the list still
				// in place, before the expanded one replaces it.
				hasService = activity.audioService != null;
				serviceTakesPlaylist = hasService && ((activity.audioService.getPlaylist() == null) == true || 
						activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

				repeatMode = activity.getRepeatMode();
				playMode = activity.getShuffleMode();
				
				playlist = Audio63233_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayMode(playMode);
					
					activity.syncServicePlaylist(activity.playlist);
					
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					
					if (serviceTakesPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
					
				}
				
				// The spinner is hidden even when the manager gave no playlist.
				activity.hideProgressAction();
				
			} else if ("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String statusName = intent.getStringExtra("com.sylalor.sahih16.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideProgressAction();
						break;
					default:
						break;
					}
				}
				
			}
			
		}
		
	}
	
}

/*
 * Shows a fixed list of audio tracks and drives playback by binding to AudioService and starting
 * it with action intents that carry a track index. The playlist is built at once from resource
 * arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Audio63234_PlaylistManager service. That service replies by broadcast to
 * Audio63234_PlaylistManagerReceiver, player broadcasts go to Audio63234_AudioServiceReceiver, and
 * both receivers call back into this class's package-private members. Shuffle and repeat modes are
 * kept in shared preferences and pushed to both the local and the service playlist. onStart binds
 * and registers the receivers, and onStop undoes both.
 */
package com.sylalor.sahih16;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio63234 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * -1 means not yet resolved. onCreate fills it from ActivityUtil.getThemeIndex, and it then
	 * picks the action bar theme and the app title used in share texts.
	 */
	int themeIndex = -1;
	
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created on first use by showToast and then reused, with its text replaced for each new
	 * prompt.
	 */
	private Toast toast = null;
	
	/**
	 * Reset to false in onStop. While it is false, playTrack binds to the service instead of
	 * refreshing the seek bar.
	 */
	boolean serviceConnected = false;
	
	/**
	 * True from a bindService call until onStop unbinds. onStart binds only when both this flag
	 * and serviceConnected are false, so no second bind is issued while one is pending.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * This screen's own playlist, null until onCreate builds it or a load or expand broadcast
	 * installs the manager's copy. The service may hold this list or a different one, and
	 * isPlayingCurrentPlaylist tells which.
	 */
	Playlist playlist;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and nulled in onStop, so null means not registered.
	 */
	private Audio63234_AudioServiceReceiver audioServiceReceiver;
	
	private Audio63234_SetRingtoneReceiver setRingtoneReceiver;
	
	private Audio63234_PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Each of these four flags gates both the entry added in onCreateContextMenu and the matching
	 * case in onContextItemSelected. The ringtone entry also needs hasTelephony().
	 */
	private boolean ringtoneEnabled = true;
	
	private boolean notificationEnabled = true;
	
	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of wiring a
	 * ShareActionProvider.
	 */
	private boolean shareMenuEnabled = true;
	
	boolean blinkVisible = false;
	
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in every onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Bundle keys written by onSaveInstanceState. onCreate reads all of them except LISTSTATE,
	 * which onRestoreInstanceState reads.
	 */
	private static final String LISTSTATE = "listState";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	/**
	 * List scroll state taken from the saved bundle. onResume applies it once and then nulls it,
	 * so later resumes keep the live scroll position.
	 */
	private Parcelable listState;
	
	/**
	 * The refresh action, whose action view is swapped for an indeterminate progress layout while
	 * the playlist expands. It is null before the options menu exists or when the menu has no
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Kept so Audio63234_AudioServiceReceiver can give the share action a new intent whenever the
	 * now-playing text changes.
	 */
	ShareActionProvider shareProvider;
	
	/**
	 * Records a progress request made before refreshMenuItem existed, which onCreateOptionsMenu
	 * then replays. It is saved across configuration changes.
	 */
	private boolean progressPending;
	
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Checked and then cleared by refreshList, which may start track 0 while the flag is set.
	 * onCreate sets it false.
	 */
	boolean playlistSyncPending;
	
	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays. When it is true, the list
	 * goes through the playlist manager, onStop saves it, and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Looked up lazily and cached. playTrack and onStop null it so that the next updateSeekBar
	 * with a loaded track rewrites the title from the service.
	 */
	private TextView trackTitleView;
	
	/**
	 * Holds the loaded background, whose drawables onDestroy clears.
	 */
	private ImageView backgroundImage;
	
	/**
	 * Content view of the track info dialog. It is inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	
	/**
	 * Added to list row positions to get playlist indices, both in onListItemClick and for context
	 * menu item ids. Its default is 0.
	 */
	private int positionOffset;
	
	/**
	 * Re-found by updateSeekBar on each call, also written by the service receiver, and nulled in
	 * onStop.
	 */
	SeekBar seekBar;
	
	/**
	 * Found lazily. updatePlayPauseButtons makes one of the two buttons visible and the other
	 * gone.
	 */
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	/**
	 * Cached by setCurrentTimeText. The service receiver also uses it to make the time visible
	 * again after blinking stops.
	 */
	TextView currentTimeView;
	
	private TextView totalTimeView;
	
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * across rotation, and the service receiver compares it with the no_track string.
	 */
	String statusText;
	
	/**
	 * Cancelled and dropped both in onStop and in releaseCacheService.
	 */
	private CacheRefreshTask cacheRefreshTask;
	
	PendingTask pendingTask;
	
	/**
	 * The bound player, or null while unbound. onDestroy drops it.
	 */
	AudioService audioService;
	
	boolean cacheBound;
	
	/**
	 * When null, isCached returns false and the download and delete menu actions send intents to
	 * AudioCacheService instead of calling it.
	 */
	AudioCacheService audioCacheService;
	
	/**
	 * True while the track info dialog is meant to be up. It is saved across rotation, it makes
	 * onPrepareDialog fill the dialog, and it makes onCreate load the playlist with a max age of
	 * 0.
	 */
	boolean showingTrackInfo;
	
	/** Ends the info fetch and clears the texts of the info dialog. */
	void clearTrackInfo()
	{
		// Only the reference to the fetch task is dropped here. onDestroy is where a running task
		// gets cancel(true).
		infoTask = null;
		pendingInfoItem = null;
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
	}
	
	/** The info dialog opens at its top. */
	void scrollToTrackInfoTop()
	{
		// trackInfoScrollY is reset as well as the view because the field outlives the dialog view
		// and is the value that gets saved.
		trackInfoScrollY = 0;
		
		View scrollView = (trackInfoView != null) ? trackInfoView.findViewById(R.id.scrollview) : null;
		
		if (scrollView != null)
		{
			scrollView.scrollTo(0, 0);
		}
	}
	
	/**
	 * The running info fetch: an AudioFetchTask, MetadataTask or StreamFetchTask started by
	 * onPrepareDialog and cancelled in onDestroy.
	 */
	MetadataSource infoTask;
	
	/**
	 * Item whose info was asked for from the context menu. It is saved across rotation so the
	 * fetch can be set up again when the progress dialog is prepared.
	 */
	AudioItem pendingInfoItem;
	
	/**
	 * Results shown by the track info dialog. Each null or empty value hides its heading,
	 * underline and text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;
	
	String trackInfoDescription;
	
	/**
	 * Scroll offset of the info dialog, saved only while the dialog is showing. A restore without
	 * that key gives 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * Created on the main thread together with the activity, so runnables posted from
	 * onPrepareDialog run on the UI thread after that call returns.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Display rotation read at the end of onCreate, or -1 if no display was found.
	 */
	private int rotation = -1;
	
	/**
	 * Static, so all instances share one helper. onCreate asks it for the "list" action bar style.
	 */
	private static ActionBarStyler sThemeHelper = new ActionBarStyler();
	
    private static boolean sEnabled = true;
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT_ID = 0;
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	
	/**
	 * Context menu group ids; the item id of each entry carries the list row position.
	 * onCreateContextMenu adds only groups 1, 2, 3, 4 and 6, while onContextItemSelected also
	 * switches on the other constants and on 13, 15 and 18, which have no named constant.
	 */
	private static final int GROUP_SET_AS_RINGTONE = 1;
	private static final int GROUP_SET_AS_NOTIFICATION = 2;
	private static final int GROUP_SET_AS_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_AND_PLAY = 11;
	private static final int GROUP_CACHE = 12;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_DELETE_FROM_CACHE = 19;
    
    // How long (ms) the audio service keeps this screen's playlist after the screen unbinds.
    static final int HOLD_PLAYLIST_TIMEOUT = 60000;
    
    /**
     * Passed to bindService in onStart and playTrack, and to unbindService in onStop.
     */
    private ServiceConnection playerConnection = new SecondAudioServiceConnection(this);
    
    private ServiceConnection cacheConnection = new SecondCacheServiceConnection(this);
	
	/**
	 * Makes the current time blink while paused. The service receiver starts it on Paused and
	 * stops it on Stopped, Preparing and Playing.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new SecondBlinkRunnable(this));
    
    /**
     * Posted on the seek bar with a one-second delay by updateSeekBar while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressTicker(this);
	
	
	/**
	 * Builds the "listening to" line. An untitled item falls back to its URI, or to "" with no
	 * URI. A titled item gets album, artist and year in brackets, and its URI when hasWebUri() is
	 * true. Example: title "T", artist "A", year "2000", no album gives "T (A, 2000)".
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		
		if (item != null)
		{
			nowPlaying = item.getTitle();
			
			if ((nowPlaying == null) || (nowPlaying.length() <= 0))
			{
				// With no title, the URI is used bare, with no metadata in brackets and no second
				// copy of the URI.
				nowPlaying = item.getUri();
				
				if ((nowPlaying == null) || (nowPlaying.length() <= 0))
				{
					nowPlaying = "";
				}
				else
				{
					nowPlaying = item.getUri();
				}
			}
			else
			{				
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				
				// Brackets appear only when at least one part is present, and the parts are joined
				// by ", ". Example: title "T", album "B" and year "1999" give "T (B, 1999)"; with
				// no parts the result stays "T".
				if (haveAlbum || haveArtist || haveYear)
				{
					nowPlaying = nowPlaying + " (";
					
					if (haveAlbum)
					{
						nowPlaying = nowPlaying + album;
						
						if (haveArtist)
						{
							nowPlaying = nowPlaying + ", " + artist;
						}
						
						if (haveYear)
						{
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if (haveArtist)
					{
						nowPlaying = nowPlaying + artist;
						
						if (haveYear)
						{
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if (haveYear)
					{
						nowPlaying = nowPlaying + year;
					}
					
					nowPlaying = nowPlaying + ")";
				}
				
				// A web URI follows after a space. In this branch nowPlaying starts as a non-empty
				// title, so the space is always added.
				if (item.hasWebUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying = nowPlaying + " ";
					}
					
					nowPlaying = nowPlaying + item.getUri();
				}
			}
		}
		
		// Every path, including a null item, returns the listening_to format string with the built
		// text as its argument.
		return getString(R.string.listening_to, nowPlaying);
	}
	
	
	/**
	 * Checks run in order: external storage must be mounted, a playlist must exist, the index must
	 * be valid, live streams are refused, and a ringtone type needs telephony. An accepted request
	 * goes to SetRingtoneService as an intent carrying the item, the playlist folder and the type.
	 * Its outcome comes back as a broadcast to Audio63234_SetRingtoneReceiver. An invalid index
	 * leaves item null and shows the could-not-get-item toast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				
                if (item != null)
                {
                	if (item.getTrackType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
                	else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
                	else
                	{
                		Intent intent = new Intent(this, SetRingtoneService.class);
                		
                		intent.putExtra("com.sylalor.sahih16.SetRingtoneService.AUDIO_ITEM", item);
                		intent.putExtra("com.sylalor.sahih16.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                		intent.putExtra("com.sylalor.sahih16.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                		
                		startService(intent);
                	}
				}
                else
                {
                	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Asks the playlist manager service to read the saved playlist file with the given maximum
	 * age. The reply arrives as PLAYLIST_LOADED, which installs the list, or as
	 * PLAYLIST_NOT_LOADED, which starts expandPlaylist. Callers pass 86400000 (24 hours in
	 * milliseconds), or 0 from onCreate when track info was showing or pending.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.sylalor.sahih16.Audio63234.PlaylistManager.action.LOAD", null, this, Audio63234_PlaylistManager.class);
		
		intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", "Audio63234_playlist.json");
		intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}
	
	
	/**
	 * Creates the adapter once and afterwards only gives it the current playlist. It then restores
	 * the row and pixel offset stored by saveListPosition. The selection is applied to
	 * getListView() whatever view was passed, and a null argument skips the whole method.
	 */
	void refreshList(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63234));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// A pending sync runs once with a bound service. Track 0 starts when the service
			// requested autoplay, or when it is paused on a different playlist, and the flag is
			// cleared either way. Without a service the flag stays set for a later call.
			if (playlistSyncPending && (playlist != null) && (audioService != null))
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isAutoplayRequested() || (audioService.isPaused() && (!sameList)))
				{
					playTrack(0);
				}
				
				playlistSyncPending = false;
			}
		}
	}
	
	
	/**
	 * True when the bound service holds this screen's playlist, going by Playlist.isSamePlaylist. False
	 * while unbound or before a playlist exists.
	 */
	final boolean isPlayingCurrentPlaylist()
	{
		boolean isPlaying = false;
		
		if ((audioService != null) && (playlist != null))
		{
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		
		return isPlaying;
	}
	
	
	/**
	 * Any mode other than SHUFFLE shows the off icon. mode must not be null, since a switch on a
	 * null enum throws NullPointerException.
	 */
	void updateShuffleIndicator(PlayMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (indicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					
					break;
					
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					
					break;
					
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}
	
	
	/**
	 * The mode is applied first to the local playlist, which is reshuffled when switching to
	 * SHUFFLE. It then goes to the service's playlist, is shown on the indicator, and is saved to
	 * preferences under PLAYLIST_MODE.
	 */
	private void setShuffleMode(PlayMode mode, String prompt)
	{
		if (playlist != null)
		{
			playlist.setPlayMode(mode);

			if (mode == PlayMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
			
		Playlist serviceList = null;
		
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		
		if (serviceList != null)
		{
			serviceList.setPlayMode(mode);
			
			if (mode == PlayMode.SHUFFLE)
			{
				if (playlist == null)
				{
					serviceList.shuffle();
				}
				else
				{
					// The service list is reshuffled only when hasSameOrder reports that it
					// differs from the list just shuffled above. With no local playlist it is
					// reshuffled without that check.
					if (!serviceList.hasSameOrder(playlist))
					{
						serviceList.shuffle();
					}
				}
			}
		}
		
		updateShuffleIndicator(mode);

		// getShuffleMode reads the enum name stored here back with PlayMode.valueOf.
		SharedPreferences prefs = getSharedPreferences("com.sylalor.sahih16.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Menu callers pass null and the shuffle box passes a message, so only the box shows a
		// toast.
		if ((prompt != null) && (prompt.length() > 0))
		{
			showToast(prompt);
		}
	}
	
	
	/**
	 * OFF and any unlisted mode show the off icon. A null mode throws NullPointerException in the
	 * switch.
	 */
	void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (indicator != null)
		{
			switch (mode)
			{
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
			}
		}
	}
	
	
	/**
	 * Follows the same flow as setShuffleMode: the service, then the local playlist, the
	 * indicator, preferences under REPEAT_MODE, and a toast only for a non-empty prompt.
	 */
	private void setRepeatMode(RepeatMode mode, String prompt)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.sylalor.sahih16.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((prompt != null) && (prompt.length() > 0))
		{
			showToast(prompt);
		}
	}
	
	
	private void showToast(String message)
	{
		// Null or empty messages are dropped, so callers can pass null to stay silent.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	
	void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when the service is playing and holds this screen's
		// playlist; in every other case the play button shows.
		boolean currentPlaylist = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (currentPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (currentPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	
	// True when the cache service has a local file for the given track URI.
	boolean isCached(String uri)
	{
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	// The cache refresh task reads the cache service, so it is stopped when the service is lost.
	final void releaseCacheService()
	{
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		audioCacheService = null;
	}
	
	
	// Hands the new playlist to the player, keeping the playing track selected when the service queue matches it.
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.beginSync();
				
				// When the service already holds a list equal to the screen's old playlist,
				// newPlaylist keeps its own current index and only receives the player state.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						// The service is on some other playlist. Returning here also skips
						// setPlaylist below, so that playback is left alone.
						return;
					}
					
					// The service's index is reused when it still points at the item being played.
					// Otherwise the playing item is searched for in newPlaylist, first as an item
					// and then by URI. Example: if service index 3 names a different item than
					// getCurrentItem and the current item is found at 5 in newPlaylist, the index
					// becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					
					if ((index == -1)
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						
						if (current != null)
						{
							index = newPlaylist.indexOfItem(current);
							
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index that fails isValidIndex, such as the -1 from a failed search,
					// leaves newPlaylist's current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Copied so the rows of the new list show the service's playing or paused state.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			
			// With no service playlist, newPlaylist is handed over as is, without an index or
			// state copy.
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}
	
	
	/**
	 * The order matters: the local current index is set, the service is given this playlist with
	 * auto-resume off, and only then is the play action started with TRACK_INDEX. getListAdapter()
	 * must already be set, as refreshList does, because a null adapter throws
	 * NullPointerException. With no bound service, nothing is started and no bind happens.
	 */
	void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			audioService.setAutoResume(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.sylalor.sahih16.extra.TRACK_INDEX", index);
			
			startService(intent);
			
			// Forces updateSeekBar to rewrite the title from the service for the new track.
			trackTitleView = null;

			if (serviceConnected)
			{
				updateSeekBar();
			}
			else
			{
				// Binds with the same play intent. serviceBinding keeps onStart from binding a
				// second time.
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	
	/**
	 * Looks up the total time view on first use and keeps it. Nothing happens when the layout has
	 * no such view.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	
	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException. Only setAsRingtone calls it, for its error toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName = "";
		
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				
				break;
				
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return typeName;
	}
	
	
	/**
	 * Package-private so the service receiver can reset the time to "0:00". It caches its view
	 * like setTotalTimeText.
	 */
	void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	
	final void setTrackTitle(String title)
	{
		// statusText is stored before the view lookup, so the text survives rotation through
		// onSaveInstanceState even when no title view exists.
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	
	/**
	 * Starts the manager's EXPAND action on a new, empty playlist with this screen's folder, modes
	 * and owner. The playlist reaches the service through the static setCurrentPlaylist before the
	 * intent is started, and the intent names the four track resource arrays and the file to save
	 * to afterwards. Progress stays on the refresh item until the playlist receiver sees
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status and calls hideProgress.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.sylalor.sahih16.Audio63234.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63234_PlaylistManager.class);
		
		Playlist emptyPlaylist = new PlaylistBuilder(this)
										   .setPath("Audio63234/playlist_469679_503402_63234")
										   .setSource(PlaylistSource.AUTOMATIC)
										   .setPlayMode(getShuffleMode())
										   .setRepeatMode(getRepeatMode())
										   .setOwnerClass(getClass().getName())
										   .build();
		
		if (emptyPlaylist != null)
		{
			Audio63234_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
			
			intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63234_track_files);
			intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63234_track_titles);
			intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63234_track_descriptions);
			intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63234_track_types);
			intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", "Audio63234_playlist.json");
			intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			
			showExpandingProgress();
		}
		else
		{
			// If the builder returned null, the current playlist is redrawn as it is.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			refreshList(getListView());
		}
	}
	
	
	/**
	 * Preferences decide the mode. RepeatMode.valueOf never returns null, so the fallback to the
	 * playlist, then the service, then OFF runs only if getSharedPreferences returned null. A
	 * stored name that is not an enum constant throws IllegalArgumentException.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.sylalor.sahih16.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	
	/**
	 * Follows the same rule as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlayMode getShuffleMode()
	{
		PlayMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.sylalor.sahih16.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			mode = PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name()));
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlayMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlayMode();
			}
			else
			{
				mode = PlayMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	
	/**
	 * Stores the first visible row and its top edge in pixels, which refreshList restores with
	 * setSelectionFromTop. Example: row 12 scrolled 30 pixels above the list top is saved as
	 * listIndex 12, listTop -30. The player state and current track index are stored too when a
	 * playlist exists.
	 */
	private void saveListPosition()
	{
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        int listTop = 0;
        
        View firstRow = getListView().getChildAt(0);
        
        if (firstRow != null)
        {
        	listTop = firstRow.getTop();
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
            	editor.putInt("listIndex", firstVisiblePosition);
            	editor.putInt("listTop", listTop);
            	
            	if (playlist != null)
            	{
                	editor.putString("playerState", playlist.getPlayerState().name());
            		editor.putInt("currentTrack", playlist.getCurrentIndex());
            	}
            	
            	editor.commit();
            }
        }
	}
	
	
	/**
	 * Answers true when no TelephonyManager is available and false only for PHONE_TYPE_NONE. The
	 * result hides the ringtone menu entry and blocks the ringtone type in setAsRingtone.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm != null)
		{
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return result;
	}
	
	
	/**
	 * Picks the text in this order. With a loaded track, it uses the service's now-playing text
	 * unless that is the no_track placeholder, plus the current item's web URI. Otherwise it uses
	 * the local current item through getNowPlayingText, and failing that the app title. A loaded
	 * track with no usable text and no web URI falls through to the app title, not to the local
	 * item.
	 */
	Intent createShareIntent()
	{
		Intent shareIntent = null;

		String shareText = "";
		
		if ((audioService != null) && audioService.isTrackLoaded())
		{
			String trackName = audioService.getNowPlayingText();
			
			if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track)))
			{
				shareText = getString(R.string.listening_to, trackName);
			}
			
			AudioItem currentItem = audioService.getCurrentItem();
			
			if ((currentItem != null) && currentItem.hasWebUri())
			{
				if (shareText.length() > 0)
				{
					shareText = shareText + " ";
				}
				
				shareText = shareText + currentItem.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			shareText = getNowPlayingText(playlist.getCurrentItem());
		}
		
		if (shareText.length() == 0)
		{
			shareText = getString(R.string.listening_to, ActivityUtil.getAppTitle(this, themeIndex));
		}
			
		shareIntent = new Intent(Intent.ACTION_SEND);
		
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}
	
	
	/**
	 * Shows the spinner right away when the refresh item exists. Otherwise it sets progressPending
	 * so onCreateOptionsMenu shows the spinner once the menu is built.
	 */
	private void showExpandingProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	
	/**
	 * Also clears progressPending, so a request not yet shown is dropped too.
	 */
	final void hideProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		
		progressPending = false;
	}
	
	
	/**
	 * Enables the seek bar only while the bound service holds this screen's playlist. With a
	 * loaded track it sets the maximum to the duration, shows position and total with -1 values
	 * written as "0:00", schedules progressRunnable after 1000 ms while playing, and hooks up
	 * SeekBarListener2. Without a loaded track it resets progress to 0.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
			    if (audioService.isTrackLoaded())
			    {
			    	seekBar.setMax(audioService.getDuration());
			    	
			    	// A null cached title view, as left by playTrack and onStop, makes the title
			    	// come from the service.
			    	if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
				    
					int position = audioService.getCurrentPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int total = audioService.getDuration();
					
					if (total != -1)
					{
						setTotalTimeText(TimeFormatter.formatTime(total));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
			    }
			    else
			    {
					seekBar.setProgress(0);
			    }
			    
				seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	
	/**
	 * Saves through the manager service. The playlist is handed over first by the static
	 * setCurrentPlaylist, then the SAVE intent names the file.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.sylalor.sahih16.Audio63234.PlaylistManager.action.SAVE", null, this, Audio63234_PlaylistManager.class);
		
		intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", "Audio63234_playlist.json");
		
		Audio63234_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onBackPressed()
	{
		AnalyticsTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	
    @Override
    public void onClick(View v)
    {
    	if (v != null)
    	{
	    	switch (v.getId())
	    	{
	    		case R.id.play:
	    		{
	    			// Play hands this playlist to the service and starts the current local index,
	    			// or index 0 without a playlist.
	    			if (audioService != null)
	    			{
	    				audioService.setPlaylist(playlist);
	    				audioService.notifyPlaylistChanged();
	    				
	    				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    				intent.putExtra("com.sylalor.sahih16.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
	    				intent.putExtra("com.sylalor.sahih16.extra.PLAYER_TYPE", 0);
	    				startService(intent);
	    			}
	    		}
	    		
	    		break;
	    		
	    		case R.id.pause:
	    		{
	    			if (audioService != null)
	    			{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
	    			}
	    		}
	    		
	    		break;
	    		
	    		case R.id.stop:
	    		{
	    			if (audioService != null)
	    			{
	    				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    				startService(intent);
	    			}
	    		}
	    		
	    		break;
	    		
	    		case R.id.prev:
	    		{
		    		// When the service is on this playlist, it moves to the previous track itself.
		    		// Otherwise only the local selection moves and the rows are redrawn, without
		    		// starting playback.
		    		if (isPlayingCurrentPlaylist())
		           	{
		    			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		        		startService(intent);
		           	}
		    		else
		    		{
		               	if (playlist != null)
		               	{
		               		playlist.moveToPrevious();
		               		
		               		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		               		
		               		if (adapter != null)
		               		{
		               			adapter.notifyDataSetChanged();
		               		}
		               	}
		               	else
		               	{
		               		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		               	}
		    		}
	    		}
	    		
	    		break;
	    		
	    		case R.id.next:
	    		{
		    		if (isPlayingCurrentPlaylist())
		           	{
		    			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        		startService(intent);
		           	}
		    		else
		    		{
		               	if (playlist != null)
		               	{
		               		playlist.moveToNext(TrackAdvance.MANUAL);
		               		
		               		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		               		
		               		if (adapter != null)
		               		{
		               			adapter.notifyDataSetChanged();
		               		}
		               	}
		               	else
		               	{
		               		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		               	}
		    		}
	    		}
	    		
	    		break;
	    		
	    		case R.id.indicator_shuffle_box:
	    		{
	    			PlayMode mode = getShuffleMode();
	    			
	    			// Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
	    			if (mode == PlayMode.SEQUENTIAL)
	    			{
	    				setShuffleMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    			}
	    			else
	    			{
	    				setShuffleMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    			}
	    		}
	    		
	    		break;
	    		
	    		case R.id.indicator_repeat_box:
	    		{
	    			RepeatMode mode = getRepeatMode();
	    			
	    			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
	    			// each step.
	    			switch (mode)
	    			{
	    				case OFF:
	    				{
	    					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    				}
	    				
	    				break;
	    					
	    				case ONE_TRACK:
	    				{
	    					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    				}
	    				
	    				break;
	    					
	    				case ALL_TRACKS:
	    				{
	    					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	    				}
	    				
	    				break;
	    			}
	    		}
	    		
	    		break;
	    	}
    	}
    }

    
    /**
     * The item id is the list row position set in onCreateContextMenu, and -1 goes to the
     * superclass. positionOffset turns the row into a playlist index before the group picks the
     * action.
     */
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		
		int trackIndex = item.getItemId();
		
		if (trackIndex != -1)
		{
			handled = true;
			
			trackIndex += positionOffset;
			
			switch (item.getGroupId())
			{
				case GROUP_SET_AS_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				
				break;
				
				case GROUP_SET_AS_NOTIFICATION:
				{
					if (notificationEnabled)
					{
						setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				
				break;
				
				case GROUP_SET_AS_ALARM:
				{
					if (alarmEnabled)
					{
						setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				
				break;
				
				case GROUP_SHARE:
				{
					if (shareEnabled)
					{
						// Sharing a row uses that row's own getNowPlayingText, not the service's
						// text as createShareIntent does.
						Intent intent = null;
						
						if (playlist != null)
						{
			    			AudioItem audioItem = playlist.getItem(trackIndex);
			    			
			            	if (audioItem != null)
			            	{
								String shareText = getNowPlayingText(audioItem);
								
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, ActivityUtil.getAppTitle(this, themeIndex));
								}
									
								intent = new Intent(Intent.ACTION_SEND);
								
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
			            	}
							else
			            	{
			            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			            	}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
				}
				
				break;
				
				case GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						if (audioItem != null)
						{
							audioItem.getTrackType().isLiveStream();
							
							// Only the item is recorded here. Showing the progress dialog runs
							// onPrepareDialog, which starts the fetch.
							pendingInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				}
					
				break;
				
				case GROUP_CACHE_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						// Only downloadable, non-live items are cached. A bound cache service is
						// called directly; otherwise a DOWNLOAD intent carries the URI and
						// AUTOPLAY true. GROUP_CACHE below does the same with false.
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.getUri(), false, true);
							}
							else
							{
								Intent intent = new Intent("com.sylalor.sahih16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.sylalor.sahih16.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.sylalor.sahih16.extra.AUTOPLAY", true);
								
								startService(intent);
							}
						}
					}
				}
					
				break;
				
				case GROUP_CACHE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.getUri(), false, false);
							}
							else
							{
								Intent intent = new Intent("com.sylalor.sahih16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.sylalor.sahih16.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.sylalor.sahih16.extra.AUTOPLAY", false);
								
								startService(intent);
							}
						}
					}
				}
					
				break;
				
				case 13:
				{
					// Cancelling a download needs the bound cache service; without it nothing
					// happens.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				
				break;

				case GROUP_PLAY_TRACK:
				{
					playTrack(trackIndex);
				}
				
				break;

				// Group 15 plays the row just as GROUP_PLAY_TRACK does.
				case 15:
				{
					playTrack(trackIndex);
				}
				
				break;

				case GROUP_PAUSE_TRACK:
				{
					if ((audioService != null) && (playlist != null))
					{
						// Pause and stop act only when the row is the current track of the list
						// the service holds. The service is told the playlist changed, and
						// auto-resume is turned off, before the action is sent.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.notifyPlaylistChanged();
							audioService.setAutoResume(false);
							
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				
				break;
				
				case GROUP_STOP_TRACK:
				{
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.notifyPlaylistChanged();
							audioService.setAutoResume(false);
							
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				
				break;
				
				case 18:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean updated = false;
						
						// Group 18 sets the cache service's stored int for the track to 0. When
						// the row is the service's current track, it also seeks playback to 0,
						// even without a bound cache service. Rows are redrawn only if something
						// changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.notifyPlaylistChanged();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null)
							{
								audioCacheService.setItemInt(playlist.getItemUri(trackIndex), 0);
							}
							
							updated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemInt(playlist.getItemUri(trackIndex), 0);
							
							updated = true;
						}
						
						if (updated)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				
				break;

				case GROUP_DELETE_FROM_CACHE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						if (audioItem != null)
						{
							// Deletion goes to the bound cache service, or is sent as a DELETE
							// intent with the URI when the service is unbound.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.sylalor.sahih16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										
								intent.putExtra("com.sylalor.sahih16.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
				}
				
				break;
				
				default:
					handled = super.onContextItemSelected(item);
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
    

    /**
     * Builds the view, restores dialog and title state from the bundle, then decides how the
     * playlist arrives. The service bind, and the receivers that deliver load results, come later
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
        	musicControlsStub.setLayoutResource(R.layout.music_controls);
        	// NO_ID leaves the inflated root with the id it has inside music_controls.
        	musicControlsStub.setInflatedId(View.NO_ID);
        	View control = musicControlsStub.inflate();

            if (control != null)
            {
            	TextView titleView = (TextView)control.findViewById(R.id.track_title);
            	
            	if (titleView != null)
            	{
            		try
            		{
            			titleView.setTextColor(Color.parseColor("#bebebe"));
            		}
            		catch (IllegalArgumentException e)
            		{
            		}
            	}
            }
            else
            {
            	musicControlsStub.setVisibility(View.GONE);
            }
        }
        
    	if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
    	
    	if (playButton != null)
		{
    		playButton.setOnClickListener(this);
		}
    	
    	if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
    	
    	if (pauseButton != null)
		{
    		pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.next);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		View indicatorButton = findViewById(R.id.indicator_shuffle_box);
		
		if (indicatorButton != null)
		{
			indicatorButton.setOnClickListener(this);
		}
		
		indicatorButton = findViewById(R.id.indicator_repeat_box);
		
		if (indicatorButton != null)
		{
			indicatorButton.setOnClickListener(this);
		}
		
		if (themeIndex == -1)
		{
			themeIndex = ActivityUtil.getThemeIndex(this);
		}
		
        ActionBar bar = getSupportActionBar();

        if (bar != null)
        {
            ActivityUtil.configureActionBar(bar, false, sThemeHelper.getStyle(this, "list"));
           	ActivityUtil.applyTheme(this, bar, themeIndex);
        }

        ListView listView = getListView();
        
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        
        if (backgroundImage != null)
        {
            ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio63234_background_image);
        }
        
        View frosting = findViewById(R.id.background_frosting);
        
        if (frosting != null)
        {
        	// An ARGB colour whose alpha byte 0x7f makes the frosting about half transparent over
        	// the background image.
        	frosting.setBackgroundColor(0x7f333333);
        }
    	
        boolean haveTrackInfo = false;
        
		if (savedInstanceState != null)
		{
			// A pending info item or an open info dialog from before rotation makes the playlist
			// load below use a max age of 0.
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			
			if (pendingInfoItem != null)
			{
				haveTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT);
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		playlistSyncPending = false;

		// When the manager is idle, an expandable playlist is loaded from its file and shows up
		// later by broadcast, while a fixed one is built from the resource arrays and shown at
		// once. When the manager is still busy, no new request is made; the running one reports to
		// the receiver registered in onStart.
		if (!Audio63234_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63234_track_types, R.array.Audio63234_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				loadPlaylist(showingTrackInfo || haveTrackInfo ? 0 : 86400000L);
			}
			else
			{
				playlist = new PlaylistBuilder(this)
							   .setPath("Audio63234/playlist_469679_503402_63234")
							   .setTrackResources(this, R.array.Audio63234_track_files, R.array.Audio63234_track_titles, R.array.Audio63234_track_descriptions, R.array.Audio63234_track_types)
							   .setSource(PlaylistSource.AUTOMATIC)
							   .setPlayMode(getShuffleMode())
							   .setRepeatMode(getRepeatMode())
							   .setOwnerClass(getClass().getName())
							   .build();
	
				refreshList(listView);
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}
		}
		else
		{
			// A fresh start has no saved flags, so they are recomputed. After a restore, the saved
			// values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63234_track_types, R.array.Audio63234_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio63234_PlaylistManager.isExpanding(this))
			{
				showExpandingProgress();
			}
		}
		
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AnalyticsTracker.onCreate(this);
        AppLifecycle.register(this);
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }


    /**
     * Items carry the row position as their id, not the playlist index, and onContextItemSelected
     * adds positionOffset again. No entries are added for a row outside the playlist. The track
     * info entry needs a non-null item, and the ringtone entry also needs hasTelephony().
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds for a ListView, whose context menus get an AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int trackIndex = info.position + positionOffset;
		
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(GROUP_SET_AS_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled)
			{
				menu.add(GROUP_SET_AS_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled)
			{
				menu.add(GROUP_SET_AS_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
				menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	
    /**
     * The framework creates each managed dialog once per id, then calls onPrepareDialog on every
     * showDialog, which is where the contents are filled.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	
		LayoutInflater factory = LayoutInflater.from(this);
		
    	switch (id)
    	{
	    	case DIALOG_ABOUT_ID:
	    	{
	    		dialog = AboutDialogs.createAboutDialog(this);
	    	}
	    	
	    	break;
	    	
	    	case DIALOG_TRACK_INFO_ID:
	    	{
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			
				dialog
					= new AlertDialog.Builder(this)
						  	 .setTitle(R.string.track_info_dialog_title)
						  	 .setView(trackInfoView)
						  	 .setPositiveButton(android.R.string.ok, new ClickDismissListener(this))
						  	 .setOnCancelListener(new CancelDismissListener(this))
						  	 .create();
	    	}
	    	
	    	break;
	    	
	    	case DIALOG_GETTING_TRACK_INFO_ID:
	    	{
	    		ProgressDialog progress = new ProgressDialog(this);
	    		
	    		dialog = progress;
	    		
	            progress.setMessage(getString(R.string.getting_track_info));
	            progress.setIndeterminate(true);
	            progress.setOnCancelListener(new CancelTaskListener2(this));
	    	}
	    	
	    	break;
	    	
	    	default:
	    		dialog = super.onCreateDialog(id);
    	}
    	
    	return dialog;
    }
    

	/**
	 * Inflates the screen's menu and the shared default menu into one. The share provider gets the
	 * current share intent and is kept for later updates. The refresh item is kept only while
	 * needRefreshAction holds, and a progress request made before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();
				
				if (shareProvider != null)
				{
					// History file first, then the share intent.
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
					this.shareProvider = shareProvider;
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressPending)
			{
				showExpandingProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Cancels a running info fetch and drops the service reference. It also clears the background
	 * drawables so the image is not held after the activity ends.
	 */
	@Override
    protected void onDestroy()
    {
		AnalyticsTracker.onDestroy(this);
		
        super.onDestroy();
		
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingInfoItem = null;
		audioService = null;
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
    }
	
	
	/**
	 * A tap plays the tapped row. A negative index after adding positionOffset is ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int trackIndex = position + positionOffset;
		
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
		}

		super.onListItemClick(l, v, position, id);
	}


	/**
	 * Items not handled here go to ActivityUtil.handleOptionsItem and then to the superclass.
	 * Shuffle items leave handled false after acting, and repeat items leave it false when there
	 * is no playlist, so both also reach that path.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				handled = true;
			}
			
			break;
			
			case R.id.refresh:
			{
				// The position is saved before expanding so refreshList can restore it when the
				// expanded list arrives.
				saveListPosition();
				
				expandPlaylist();
				
				handled = true;
			}
			
			break;
			
			case R.id.share:
			{
				handled = true;

				startActivity(createShareIntent());
			}
			
			break;
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(PlayMode.SHUFFLE, null);
			}
				
			break;
				
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(PlayMode.SEQUENTIAL, null);
			}
				
			break;
		
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);

					handled = true;
				}
			}
				
			break;
				
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);

					handled = true;
				}
			}
				
			break;
				
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);

					handled = true;
				}
			}
				
			break;
				
			case R.id.goto_current_track:
			{
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					getListView().setSelection(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
			}
			
			break;
		}
		
		if (!handled)
		{
			handled = ActivityUtil.handleOptionsItem(this, item);

			if (!handled)
			{
				handled = super.onOptionsItemSelected(item);
			}
		}
		
		return handled;
	}

	
    /**
     * Saves the list position on every pause, so refreshList can restore it after any restart.
     */
    @Override
    protected void onPause()
    {
    	AnalyticsTracker.onPause(this);
    	
        super.onPause();
        
        saveListPosition();
        
        retainingInstance = false;
    }
    

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
    	switch (id)
    	{
	    	case DIALOG_TRACK_INFO_ID:
	    	{
	    		// Filled only while showingTrackInfo is set. The title always shows, with a
	    		// placeholder when empty. Artist, album, year, shoutcast and description each show
	    		// their heading, underline and text only when non-empty.
	    		if (showingTrackInfo && (trackInfoView != null))
	    		{
	    	    	TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

	    	    	if (titleView != null)
	    	    	{
		    	    	if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
		    	    	{
		    	    		titleView.setText(getString(R.string.track_has_no_title));
		    	    	}
		    	    	else
	    	    		{
	    	    			titleView.setText(trackInfoTitle);
	    	    		}
	    	    	}

		    	    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    	    	View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
	    	    	TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    	    	
	    	    	if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
	    	    	{
	    	    		if (artistHeading != null)
	    	    		{
	    	    			artistHeading.setVisibility(View.VISIBLE);
	    	    		}

	    	    		if (artistUnderline != null)
	    	    		{
	    	    			artistUnderline.setVisibility(View.VISIBLE);
	    	    		}

	    	    		if (artistTextView != null)
	    	    		{
	    	    			artistTextView.setText(trackInfoArtist);
	    	    			artistTextView.setVisibility(View.VISIBLE);
	    	    		}
	    	    	}
	    	    	else
	    	    	{
	    	    		if (artistHeading != null)
	    	    		{
	    	    			artistHeading.setVisibility(View.GONE);
	    	    		}

	    	    		if (artistUnderline != null)
	    	    		{
	    	    			artistUnderline.setVisibility(View.GONE);
	    	    		}

	    	    		if (artistTextView != null)
	    	    		{
	    	    			artistTextView.setVisibility(View.GONE);
	    	    		}
	    	    	}

		    	    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	    	    	View albumUnderline = trackInfoView.findViewById(R.id.album_line);
	    	    	TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

	    	    	
	    	    	if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
	    	    	{
	    	    		if (albumHeading != null)
	    	    		{
	    	    			albumHeading.setVisibility(View.VISIBLE);
	    	    		}

	    	    		if (albumUnderline != null)
	    	    		{
	    	    			albumUnderline.setVisibility(View.VISIBLE);
	    	    		}

	    	    		if (albumTextView != null)
	    	    		{
	    	    			albumTextView.setText(trackInfoAlbum);
	    	    			albumTextView.setVisibility(View.VISIBLE);
	    	    		}
	    	    	}
	    	    	else
	    	    	{
	    	    		if (albumHeading != null)
	    	    		{
	    	    			albumHeading.setVisibility(View.GONE);
	    	    		}

	    	    		if (albumUnderline != null)
	    	    		{
	    	    			albumUnderline.setVisibility(View.GONE);
	    	    		}

	    	    		if (albumTextView != null)
	    	    		{
	    	    			albumTextView.setVisibility(View.GONE);
	    	    		}
	    	    	}

		    	    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	    	    	View yearUnderline = trackInfoView.findViewById(R.id.year_line);
	    	    	TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

	    	    	
	    	    	if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
	    	    	{
	    	    		if (yearHeading != null)
	    	    		{
	    	    			yearHeading.setVisibility(View.VISIBLE);
	    	    		}

	    	    		if (yearUnderline != null)
	    	    		{
	    	    			yearUnderline.setVisibility(View.VISIBLE);
	    	    		}

	    	    		if (yearTextView != null)
	    	    		{
	    	    			yearTextView.setText(trackInfoYear);
	    	    			yearTextView.setVisibility(View.VISIBLE);
	    	    		}
	    	    	}
	    	    	else
	    	    	{
	    	    		if (yearHeading != null)
	    	    		{
	    	    			yearHeading.setVisibility(View.GONE);
	    	    		}

	    	    		if (yearUnderline != null)
	    	    		{
	    	    			yearUnderline.setVisibility(View.GONE);
	    	    		}

	    	    		if (yearTextView != null)
	    	    		{
	    	    			yearTextView.setVisibility(View.GONE);
	    	    		}
	    	    	}

		    	    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    	    	View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
	    	    	TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

	    	    	
	    	    	if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
	    	    	{
	    	    		if (shoutcastHeading != null)
	    	    		{
	    	    			shoutcastHeading.setVisibility(View.VISIBLE);
	    	    		}

	    	    		if (shoutcastUnderline != null)
	    	    		{
	    	    			shoutcastUnderline.setVisibility(View.VISIBLE);
	    	    		}

	    	    		if (shoutcastTextView != null)
	    	    		{
	    	    			shoutcastTextView.setText(trackInfoShoutcast);
	    	    			shoutcastTextView.setVisibility(View.VISIBLE);
	    	    		}
	    	    	}
	    	    	else
	    	    	{
	    	    		if (shoutcastHeading != null)
	    	    		{
	    	    			shoutcastHeading.setVisibility(View.GONE);
	    	    		}

	    	    		if (shoutcastUnderline != null)
	    	    		{
	    	    			shoutcastUnderline.setVisibility(View.GONE);
	    	    		}

	    	    		if (shoutcastTextView != null)
	    	    		{
	    	    			shoutcastTextView.setVisibility(View.GONE);
	    	    		}
	    	    	}

		    	    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	    	    	View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
	    	    	TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

	    	    	
	    	    	if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
	    	    	{
	    	    		if (descriptionHeading != null)
	    	    		{
	    	    			descriptionHeading.setVisibility(View.VISIBLE);
	    	    		}

	    	    		if (descriptionUnderline != null)
	    	    		{
	    	    			descriptionUnderline.setVisibility(View.VISIBLE);
	    	    		}

	    	    		if (descriptionTextView != null)
	    	    		{
	    	    			descriptionTextView.setText(trackInfoDescription);
	    	    			descriptionTextView.setVisibility(View.VISIBLE);
	    	    			
	    	    			ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    	    			
	    	    			if (scrollView != null)
	    	    			{
	    	    				// Posted so the scroll view is handled after the new description
	    	    				// text has been laid out.
	    	    				scrollView.post(new ScrollToPosition(this, scrollView));
	    	    			}
	    	    		}
	    	    	}
	    	    	else
	    	    	{
	    	    		if (descriptionHeading != null)
	    	    		{
	    	    			descriptionHeading.setVisibility(View.GONE);
	    	    		}

	    	    		if (descriptionUnderline != null)
	    	    		{
	    	    			descriptionUnderline.setVisibility(View.GONE);
	    	    		}

	    	    		if (descriptionTextView != null)
	    	    		{
	    	    			descriptionTextView.setVisibility(View.GONE);
	    	    		}
	    	    	}
	    		}
	    	}
	    	
	    	break;

	    	case DIALOG_GETTING_TRACK_INFO_ID:
	    	{
	    		// Picks one of three fetchers. Live streams use AudioFetchTask on the URI, assets
	    		// use MetadataTask on an opened AssetFileDescriptor, and other items use
	    		// StreamFetchTask on the URI. Each task is stored in infoTask before it starts.
	    		AudioItem item = pendingInfoItem;
	    		
	    		if (item != null)
	    		{
		    		if (item.getTrackType().isLiveStream())
		    		{
		    			StreamInfoCallbackSecond callback = null;
		    			
		    			pendingInfoItem = item;
		    			callback = new StreamInfoCallbackSecond(this, item);

		    			AudioFetchTask task = new AudioFetchTask(callback);
		    			
		    			infoTask = task;
		    			
						task.execute(new String[]{ item.getUri() });
		    		}
		    		else
		    		{
		    			StreamInfoCallback2 callback = null;
		    			
		    			pendingInfoItem = item;
		    			callback = new StreamInfoCallback2(this, item);
		    			
		    			if (item.isAsset())
		    			{
			    			MetadataTask task = new MetadataTask(callback);
			    			
			    			infoTask = task;
			    			
			    			try
			    			{
			    				String uri = item.getUri();
			    				
			    				// Asset paths are relative to the playlist folder when it has one. An
			    				// expandable playlist may still be loading after a rotation: its folder
			    				// is the one every playlist of this screen is built with.
			    				String dir = (playlist != null) ? playlist.getFolder() : "Audio63234/playlist_469679_503402_63234";
			    				
			    				if ((dir != null) && !"".equals(dir))
			    				{
			    					// Example: folder "Music" and URI "track.mp3" open the asset
			    					// "Music/track.mp3". A null or empty folder uses the URI as
			    					// is.
			    					uri = dir + "/" + uri;
			    				}
			    				
								AssetFileDescriptor afd = getAssets().openFd(uri);
								
								task.execute(new AssetFileDescriptor[]{ afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								
								// If the asset cannot be opened, the pending state is cleared and
								// TrackStateUpdater is posted to run after this method.
								infoTask = null;
								pendingInfoItem = null;
				    			
				    			if (uiHandler != null)
				    			{
				    				uiHandler.post(new TrackStateUpdater(this, item));
				    			}
							}
		    			}
		    			else
		    			{
			    			StreamFetchTask task = new StreamFetchTask(callback);
			    			
			    			infoTask = task;
			    			
							task.execute(new String[]{ item.getUri() });
		    			}
		    		}
	    		}
				else if (uiHandler != null)
				{
					// With no pending item, TrackInfoErrorNotifier is posted instead of starting a
					// fetch.
					uiHandler.post(new TrackInfoErrorNotifier(this));
				}
        	}
    	}
	}


	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes. Any play mode
	 * other than SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			
			if (submenu != null)
			{
				int modeId = R.id.shuffle_mode_off;
				
				if (getShuffleMode() != PlayMode.SEQUENTIAL)
				{
					modeId = R.id.shuffle_mode_on;
				}
				
				MenuItem subitem = submenu.findItem(modeId);
				
				if (subitem != null)
				{
					subitem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			
			if (submenu != null)
			{
				int modeId = R.id.repeat_mode_off;
				
				RepeatMode mode = getRepeatMode();

				switch (mode)
				{
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
				}
				
				MenuItem subitem = submenu.findItem(modeId);
				
				if (subitem != null)
				{
					subitem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Only an expandable playlist is refreshed on return. An EXPANDED status expands again, and
	 * SAVED reloads the file with a one-day max age; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AnalyticsTracker.onRestart();
			
			PlaylistStatus status = Audio63234_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Only stored here; onResume applies it to the list.
        listState = savedInstanceState.getParcelable(LISTSTATE);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        
    	if (listState != null)
    	{
            getListView().onRestoreInstanceState(listState);
            listState = null;
    	}
    	
    	AnalyticsTracker.onResume(this);
    }
    

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return super.onRetainNonConfigurationInstance();
	}


	@Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // The list state is kept in listState as well as in the bundle.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable(LISTSTATE, listState);
        
        if (pendingInfoItem != null)
        {
        	savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        }
        
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        
        // The scroll offset is read from the live view and written only while the info dialog is
        // showing; otherwise onCreate's getInt gives 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
	    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    	
	    	if (scrollView != null)
	    	{
	    		trackInfoScrollY = scrollView.getScrollY();
		        savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
	    	}
        }
        
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
	    
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }


	/**
	 * Binds to AudioService unless already bound or binding, registers the three receivers, and
	 * refreshes the seek bar. Each receiver is registered only while its field is null, so a start
	 * without a matching stop does not register it twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		AnalyticsTracker.onStart(this);
		
        ActivityUtil.applyActionBarTheme(getSupportActionBar(), themeIndex);
        
    	playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceConnected && !serviceBinding)
		{
			serviceBinding = true;
			
			// The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent serviceIntent = new Intent("com.sylalor.sahih16.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.sylalor.sahih16.extra.PLAYER_TYPE", 0);
		    
		    bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sylalor.sahih16.broadcast.STATE_CHANGED");
			
			filter.addAction("com.sylalor.sahih16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sylalor.sahih16.broadcast.POSITION_CHANGED");
			filter.addAction("com.sylalor.sahih16.broadcast.TRACK_CHANGED");
			filter.addAction("com.sylalor.sahih16.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
			audioServiceReceiver = new Audio63234_AudioServiceReceiver(this);
	
	        if (audioServiceReceiver != null)
	        {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter
				= new IntentFilter("com.sylalor.sahih16.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.sylalor.sahih16.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
			setRingtoneReceiver = new Audio63234_SetRingtoneReceiver(this);
	
	        if (setRingtoneReceiver != null)
	        {
	        	registerReceiver(setRingtoneReceiver, filter);
	        }
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter
				= new IntentFilter("com.sylalor.sahih16.Audio63234.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.sylalor.sahih16.Audio63234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sylalor.sahih16.Audio63234.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sylalor.sahih16.Audio63234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sylalor.sahih16.Audio63234.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
			playlistManagerReceiver = new Audio63234_PlaylistManagerReceiver(this);
	
	        if (playlistManagerReceiver != null)
	        {
	        	registerReceiver(playlistManagerReceiver, filter);
	        }
		}
        
        // If no service is bound yet, this leaves the seek bar disabled.
        updateSeekBar();
	}


	/**
	 * Undoes onStart and saves state. An expandable playlist is saved unless the manager is
	 * already saving or expanding.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Audio63234_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		// A bind still pending is unbound too. Unbinding also clears serviceBinding, so the next
		// onStart binds again.
		if (serviceBinding)
		{
			unbindService(playerConnection);
			
			serviceConnected = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so the next onStart finds them again. hideProgress also clears
		// progressPending.
		trackTitleView = null;
		seekBar = null;
		
		hideProgress();
		
		AnalyticsTracker.onStop(this);
	}
	
	
	@Override
	protected void onUserLeaveHint()
	{
	}
}

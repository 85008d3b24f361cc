/*
 * Shows a fixed set of audio tracks as a list, drives playback through a bound AudioService, and
 * mirrors the service's state in the seek bar, play and pause buttons, track title and the shuffle
 * and repeat indicators. The playlist is either built straight from resource arrays in onCreate,
 * or loaded or expanded by the Audio63235_PlaylistManager service, whose broadcasts reach
 * PlaylistManagerReceiver, which installs the new list and hands it to the player with
 * syncServicePlaylist. The player service and the three receivers are bound or registered in
 * onStart and released in onStop, so the screen reacts to player broadcasts only while it is
 * started. Shuffle and repeat choices persist in shared preferences, and the list's scroll
 * position in the activity's own preferences. Long-pressing a row opens actions that set
 * ringtones, share a track, show track info through dialogs 3 and 2, or manage cached downloads.
 */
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

public class Audio63235 extends SherlockListActivity implements View.OnClickListener
{
  /**
   * Shared by every instance; onCreate asks it for the "list" style when configuring the action
   * bar.
   */
  private static ActionBarStyler styler = new ActionBarStyler();

  /**
   * -1 means the theme index has not been resolved yet; onCreate resolves it once from
   * ActivityUtil and later calls reuse it.
   */
  int theme = -1;

  /**
   * Checked for null before each use in this class and cleared in onDestroy; while null, the play,
   * pause and stop controls do nothing.
   */
  AudioService audioService;

  /**
   * The list this screen shows; built from resources in onCreate or replaced by
   * PlaylistManagerReceiver when the manager finishes loading or expanding.
   */
  Playlist playlist;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One toast is reused so quick repeated taps on the indicators replace the message instead of
   * queueing new toasts.
   */
  private Toast toast = null;

  /**
   * Cleared in onStop; while false, playTrackAt binds the service again after starting it.
   */
  boolean connected = false;

  /**
   * Set before bindService is called so onStart does not bind a second time while a bind is in
   * flight; onStop unbinds whenever it is set.
   */
  private boolean serviceBound = false;

  /**
   * These flags decide which context menu entries onCreateContextMenu adds and whether
   * onContextItemSelected acts on them.
   */
  private boolean ringtoneEnabled = true;

  private boolean notificationEnabled = true;

  private boolean alarmEnabled = true;

  private boolean shareEnabled = true;

  private static boolean enabled = true;

  private boolean shareProviderEnabled = true;

  /**
   * Each receiver field is non-null exactly while that receiver is registered: onStart registers
   * it when null and onStop unregisters it and sets it back to null.
   */
  private AudioServiceReceiver audioServiceReceiver = null;

  private SetRingtoneReceiver ringtoneReceiver = null;

  private PlaylistManagerReceiver playlistReceiver = null;

  /**
   * When null, download and delete actions fall back to starting AudioCacheService with an intent,
   * and cancel or rewind of cached data is skipped.
   */
  AudioCacheService cacheService = null;

  private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(this);

  boolean blinkVisible = false;

  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that
   * constructs the activity; onPrepareDialog posts track-info failures through it.
   */
  private final Handler handler = new Handler();

  private ImageView backgroundImage;

  /**
   * The display rotation captured at the end of onCreate.
   */
  private int displayRotation = -1;

  /**
   * Set in onRetainNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingInstance;

  /**
   * These texts fill the track info dialog (id 2); they are written to the saved state bundle and
   * read back in onCreate so the dialog survives recreation.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Inflated anew each time dialog 2 is created; null until then, which makes onPrepareDialog skip
   * filling the fields.
   */
  private View trackInfoView;

  /**
   * Vertical scroll offset of the info dialog, captured in onSaveInstanceState only while the
   * dialog shows and restored in onCreate.
   */
  int trackInfoScrollY;

  /**
   * The running fetch started for dialog 3; onDestroy cancels it.
   */
  MetadataSource loadTask;

  /**
   * Cancelled and cleared in onStop.
   */
  private MetadataSource infoTask;

  PendingTask pendingTask;

  /**
   * The track whose info is being fetched; saved under "GettingTrackInfo" so a recreated activity
   * knows a fetch was under way and reloads with maxAge 0.
   */
  AudioItem pendingItem;

  /**
   * When true, the next bindListAdapter with a connected service may start track 0; onCreate sets
   * it false.
   */
  boolean playlistSyncPending;

  /**
   * True when the track resources must be expanded by the playlist manager; it selects the load
   * path in onCreate and onRestart and whether onStop saves the playlist.
   */
  private boolean playlistExpandable;

  /**
   * Decides whether the refresh item stays in the options menu; it is also the item that carries
   * the progress spinner.
   */
  private boolean needRefreshAction;

  /**
   * Only set when needRefreshAction is true; showProgress and hideProgress swap its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Kept so a change of now-playing text can update what the share button sends.
   */
  private ShareActionProvider shareProvider;

  /**
   * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays it
   * once refreshMenuItem is known.
   */
  private boolean progressPending;

  /**
   * Added to a list row position to get the playlist index (and subtracted for the reverse), as in
   * onListItemClick and goto_current_track.
   */
  private int listOffset;

  /**
   * List view state saved in onSaveInstanceState, read back in onRestoreInstanceState and applied
   * once in onResume, then cleared.
   */
  private Parcelable listState;

  /**
   * The play and pause buttons are looked up lazily and cached; updatePlayPauseButtons keeps
   * exactly one of them visible.
   */
  private ImageButton pauseButton;

  private ImageButton playButton;

  /**
   * Whether the track info dialog is showing; saved and restored so onCreate can reload the
   * playlist with maxAge 0 in that case.
   */
  boolean showingTrackInfo;

  /** Ends the info fetch and clears the texts of the info dialog. */
  void clearTrackInfo()
  {
    loadTask = null;
    pendingItem = null;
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
    trackInfoScrollY = 0;
    View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
    if (scrollView != null)
    {
      scrollView.scrollTo(0, 0);
    }
  }

  boolean alreadyRewound;

  boolean cacheBound;

  /**
   * refreshSeekBar posts this on the seek bar one second later whenever the service is playing.
   */
  Runnable updateProgressRunnable = new ProgressUpdater(this);

  // How long (ms) the audio service keeps this screen's playlist after the screen unbinds.
  static final int HOLD_PLAYLIST_TIMEOUT = 60000;

  /**
   * Used for both bindService and unbindService of the player, so the same object must be passed
   * to each.
   */
  private ServiceConnection serviceConnection = new PlayerServiceConnection(this);

  /**
   * Starts blinking the current time on a Paused broadcast, or on a loaded playlist whose player
   * is paused, and stops on Preparing, Playing and Stopped.
   */
  ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkToggler(this));

  /**
   * The last text given to setTrackTitle; saved as "StatusText" and shown again after recreation.
   */
  String statusText;

  TextView currentTimeView;

  /**
   * Looked up again by each refreshSeekBar and cleared in onStop.
   */
  SeekBar seekBar;

  private TextView totalTimeView;

  private TextView trackTitleView;

  /**
   * Builds "title (album, artist, year)", listing only the fields that are present. Web
   * addresses get their URI appended. With no title, the URI alone is used; with no item, the text is
   * empty.
   */
  private String getTrackLabel(AudioItem item)
  {
    String trackLabel = "";
    if (item != null)
    {
      String title = item.getTitle();
      if (title != null && title.length() > 0)
      {
        String album = item.getAlbum();
        String artist = item.getArtist();
        String year = item.getYear();
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        trackLabel = title;
        // The parenthesised part lists only the present fields, comma-separated in the order
        // album, artist, year; e.g. title "Song", no album, artist "Ann", year "1999" gives "Song
        // (Ann, 1999)".
        if (haveAlbum || haveArtist || haveYear)
        {
          trackLabel = title + " (";
          if (haveAlbum)
          {
            trackLabel += album;
            if (haveArtist)
            {
              trackLabel += ", " + artist;
            }
            if (haveYear)
            {
              trackLabel += ", " + year;
            }
          }
          else if (haveArtist)
          {
            trackLabel += artist;
            if (haveYear)
            {
              trackLabel += ", " + year;
            }
          }
          else if (haveYear)
          {
            trackLabel += year;
          }
          trackLabel += ")";
        }
        if (item.hasWebUri())
        {
          if (trackLabel.length() > 0)
          {
            trackLabel += " ";
          }
          trackLabel += item.getUri();
        }
      }
      else
      {
        String uri = item.getUri();
        if (uri != null && uri.length() > 0)
        {
          trackLabel = item.getUri();
        }
      }
    }
    // Whatever label was built, including an empty one, is wrapped in the listening_to resource
    // string.
    return getString(R.string.listening_to, trackLabel);
  }

  /**
   * Checks in order for mounted external storage, a playlist, a valid index, a track that is not a
   * live stream, and telephony when a phone ringtone is requested; each failure shows a toast.
   * ringtoneType must be one of the three RingtoneManager types, since getRingtoneTypeName throws
   * for any other.
   */
  private void setRingtone(int position, int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(position)? playlist.getItem(position) : null;
        if (item != null)
        {
          if (item.getTrackType().isLiveStream())
          {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          }
          else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
          else
          {
            // The actual change is done by SetRingtoneService from the item, its playlist folder
            // and the type; its outcome is broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.sylalor.sahih16.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.sylalor.sahih16.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("com.sylalor.sahih16.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the playlist manager to read the saved JSON playlist, accepting it only if no older than
   * maxAge milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the
   * latter leading to expandPlaylist.
   */
  private void startPlaylistLoad(long maxAge)
  {
    Intent intent =
      new Intent("com.sylalor.sahih16.Audio63235.PlaylistManager.action.LOAD", null, this,
        Audio63235_PlaylistManager.class);
    intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", "Audio63235_playlist.json");
    intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  void bindListAdapter(ListView view)
  {
    if (view != null)
    {
      // The first call creates the adapter; later calls pass the new playlist to the existing
      // adapter so the list is not rebuilt.
      if (getListAdapter() == null)
      {
        setListAdapter(new PlaylistAdapter(this,
          playlist,
          R.layout.audio_list_row_audio63235));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }
      int scrollIndex = 0;
      int scrollTop = 0;
      // Restores the first visible row and its pixel offset written by savePlaybackState, so a
      // reloaded list reopens where the user left it.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        scrollIndex = prefs.getInt("listIndex", 0);
        scrollTop = prefs.getInt("listTop", 0);
        getListView().setSelectionFromTop(scrollIndex, scrollTop);
      }
      if (playlistSyncPending && playlist != null && audioService != null)
      {
        // Autoplay starts track 0 when the service asked for it, or when the service is idle on a
        // different playlist. The flag is then cleared so this runs once per pending sync.
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isAutoplayRequested() || (audioService.isIdle() && ! sameList))
        {
          playTrackAt(0);
        }
        playlistSyncPending = false;
      }
    }
  }

  /**
   * Any mode other than SHUFFLE shows the "off" icon.
   */
  private void updateShuffleIndicator(PlayMode mode)
  {
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      switch (mode)
      {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
        case SHUFFLE:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
      }
    }
  }

  /**
   * Applies the mode to the local playlist and the service's playlist and stores it under
   * "PLAYLIST_MODE", where getPlaylistMode reads it. The service's list is shuffled again only
   * when there is no local list or its order differs from the local one after the local shuffle,
   * so a list whose order already matches is left as is.
   */
  private void setShuffleMode(PlayMode mode, String feedbackMessage)
  {
    Playlist servicePlaylist = null;
    if (playlist != null)
    {
      playlist.setPlayMode(mode);
      if (mode == PlayMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.setPlayMode(mode);
      if (mode == PlayMode.SHUFFLE &&
        ((playlist != null)? ! servicePlaylist.hasSameOrder(playlist) : true))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences settings = getSharedPreferences("com.sylalor.sahih16.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getPlaylistMode called right after sees the new value.
        editor.commit();
      }
    }
    if (feedbackMessage != null && feedbackMessage.length() > 0)
    {
      showToast(feedbackMessage);
    }
  }

  private void updateRepeatIndicator(RepeatMode mode)
  {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      switch (mode)
      {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
      }
    }
  }

  /**
   * Sets the repeat mode on the service and on the local list, updates the indicator and stores it
   * under "REPEAT_MODE" for getRepeatMode; a null or empty message suppresses the toast.
   */
  private void setRepeatMode(RepeatMode mode, String feedbackMessage)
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
    SharedPreferences settings = getSharedPreferences("com.sylalor.sahih16.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (feedbackMessage != null && feedbackMessage.length() > 0)
    {
      showToast(feedbackMessage);
    }
  }

  private void showToast(String feedbackMessage)
  {
    if (feedbackMessage != null && feedbackMessage.length() > 0)
    {
      // The toast is created once with an empty text and then only retargeted, so repeated calls
      // reuse the same toast.
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(feedbackMessage);
        toast.show();
      }
    }
  }

  void updatePlayPauseButtons(boolean isPlaying)
  {
    // isPlaying must be true and the service must be playing this playlist for the pause button to
    // show; otherwise the play button shows. Exactly one of the two is visible.
    boolean playing = isPlaying && isPlayingCurrentPlaylist();
    // Looked up lazily because the buttons live in the music controls inflated from a view stub in
    // onCreate.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (playing)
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
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (playing)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  boolean isCached(String uri)
  {
    // A track counts as cached only when the cache service is connected and the file exists at its
    // cached path. An empty or null URI is never cached.
    return cacheService != null && uri != null && uri.length() > 0 &&
      new File(cacheService.getFilePath(uri)).exists();
  }

  // A lost cache service is dropped, so the menu actions fall back to its intents.
  final void releaseCacheService()
  {
    cacheService = null;
  }

  /**
   * Marks position as current, hands this playlist to the service with auto-resume off and starts
   * the play action with TRACK_INDEX. The item is read from the list adapter, so the adapter must
   * already be bound; with no service connected nothing is started.
   */
  private void playTrackAt(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    AudioItem item = (AudioItem) getListAdapter().getItem(position);
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.notifyPlaylistChanged();
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(),
        null,
        this,
        audioService.getClass());
      intent.putExtra("com.sylalor.sahih16.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached title view makes refreshSeekBar look it up again and reload the title
      // from the service.
      trackTitleView = null;
      if (! connected)
      {
        // serviceBound is set before binding so onStart does not issue a second bind; once
        // connected, the seek bar is refreshed right away instead.
        serviceBound = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      }
      else
      {
        refreshSeekBar();
      }
    }
  }

  // Hands a newly loaded playlist to the service, keeping the service's current track selected in it.
  void syncServicePlaylist(Playlist loaded)
  {
    if (audioService != null && loaded != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.beginSync();
        // When the service holds another playlist entirely, the method returns without handing
        // over loaded, so the service keeps playing its own list.
        if (! servicePlaylist.matches(playlist))
        {
          if (! servicePlaylist.isSamePlaylist(loaded))
          {
            return;
          }
          // The service's own index is trusted only if it points at the track actually loaded;
          // otherwise the loaded track is searched in loaded, first as an item, then by URI. E.g.
          // service index 3 with the playing track found at 5 in loaded gives index 5; a track not
          // found leaves -1 and no index is set.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 ||
            ! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = loaded.indexOfItem(current);
              if (index == -1)
              {
                index = loaded.indexOfUri(current.getUri());
              }
            }
            else
            {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index))
          {
            loaded.setCurrentIndex(index);
          }
        }
        // Copies the service's player state so rows show the same playing or paused state as the
        // service.
        loaded.setPlayerState(audioService.getPlayerState());
      }
      audioService.setPlaylist(loaded);
      audioService.notifyPlaylistChanged();
    }
  }

  private void setTotalTimeText(String timeText)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String ringtoneName = null;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        ringtoneName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ringtoneName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        ringtoneName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return ringtoneName;
  }

  void setCurrentTimeText(String timeText)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(timeText);
    }
  }

  final void setTrackTitle(String title)
  {
    // Kept in statusText so the title can be restored after recreation and compared by the
    // receiver against the no_track text.
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * Publishes an empty playlist with this screen's folder and saved modes through the manager's
   * static slot, then asks the manager to expand it from the four resource arrays and save it as
   * JSON afterwards. The spinner stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives; if
   * the builder returns null, a toast is shown and the existing playlist is bound again.
   */
  final void expandPlaylist()
  {
    Intent intent = new Intent("com.sylalor.sahih16.Audio63235.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Audio63235_PlaylistManager.class);
    Playlist loadedPlaylist = new PlaylistBuilder(this)
    .setPath("Audio63235/playlist_469679_503402_63235")
    .setSource(PlaylistSource.AUTOMATIC)
    .setPlayMode(getPlaylistMode())
    .setRepeatMode(getRepeatMode())
    .setOwnerClass(getClass().getName()).build();
    if (loadedPlaylist != null)
    {
      Audio63235_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
      intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63235_track_files);
      intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63235_track_titles);
      intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio63235_track_descriptions);
      intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63235_track_types);
      intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", "Audio63235_playlist.json");
      intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showProgress();
    }
    else
    {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      bindListAdapter(getListView());
    }
  }

  /**
   * Returns the stored repeat mode; the default OFF is passed to getString, so the fallback chain
   * below runs only when no preferences object is returned.
   */
  final RepeatMode getRepeatMode()
  {
    RepeatMode mode = null;
    SharedPreferences settings = getSharedPreferences("com.sylalor.sahih16.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      // valueOf throws for a name that is not a RepeatMode constant; within this class the key is
      // only written from mode.name() in setRepeatMode.
      mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
   * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; valueOf throws
   * for a stored name that is not a PlayMode constant.
   */
  final PlayMode getPlaylistMode()
  {
    PlayMode mode = null;
    SharedPreferences settings = getSharedPreferences("com.sylalor.sahih16.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      mode = PlayMode.valueOf(settings.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name()));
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
   * Stores the first visible row and the top of its view, e.g. row 12 scrolled up by 30 pixels
   * gives listIndex 12 and listTop -30, which bindListAdapter passes to setSelectionFromTop.
   * Player state and current track are stored only when a playlist exists.
   */
  private void savePlaybackState()
  {
    int listIndex = getListView().getFirstVisiblePosition();
    View item = getListView().getChildAt(0);
    int listTop = (item == null) ? 0 : item.getTop();
    SharedPreferences shortTermPreferences = getPreferences(Context.MODE_PRIVATE);
    if (shortTermPreferences != null)
    {
      SharedPreferences.Editor editor = shortTermPreferences.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", listIndex);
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
   * True when the service holds this screen's playlist, whatever its playing state; most controls
   * and all player broadcasts are gated on it.
   */
  final boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null &&
      playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * A missing TelephonyManager counts as having telephony, so only a device reporting
   * PHONE_TYPE_NONE is treated as without a phone.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The shared text comes from the service's now-playing text (unless it is the no_track
   * placeholder) plus the web URI of the current item; with no loaded track it uses the label of
   * the local current track; if still empty, it names the app.
   */
  private Intent buildShareIntent()
  {
    String listeningTo = "";
    if (audioService != null && audioService.isTrackLoaded())
    {
      String trackName = audioService.getNowPlayingText();
      if (trackName != null && trackName.length() > 0 && ! trackName.equals(getString(R.string.no_track)))
      {
        listeningTo = getString(R.string.listening_to, trackName);
      }
      AudioItem track = audioService.getCurrentItem();
      if (track != null && track.hasWebUri())
      {
        if (listeningTo.length() > 0)
        {
          listeningTo += " ";
        }
        listeningTo += track.getUri();
      }
    }
    else
    {
      if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        listeningTo = getTrackLabel(playlist.getCurrentItem());
      }
    }
    if (listeningTo.length() == 0)
    {
      listeningTo = getString(R.string.listening_to, ActivityUtil.getAppTitle(this, theme));
    }
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
    return shareIntent;
  }

  /**
   * If the options menu has not been created yet, the request is remembered in progressPending and
   * replayed by onCreateOptionsMenu.
   */
  private void showProgress()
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
   * Clears the pending flag even when the menu item is absent, so a later menu creation does not
   * show a stale spinner.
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
   * The seek bar is enabled only while the service holds this playlist; its maximum is the track
   * duration, and a position or duration of -1 is shown as 0:00.
   */
  final void refreshSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded())
        {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null)
          {
            // Only reloads the title when the cached title view was cleared, as playTrackAt and
            // onStop do.
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalDuration = audioService.getDuration();
          if (totalDuration != -1)
          {
            setTotalTimeText(TimeFormatter.formatTime(totalDuration));
          }
          else
          {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            // Schedules the periodic progress update one second later, only while the service
            // reports playing.
            seekBar.postDelayed(updateProgressRunnable, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // The listener is attached again on each refresh, with a new SeekListener bound to this
        // activity.
        seekBar.setOnSeekBarChangeListener(new SeekListener(this));
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Publishes this playlist through the manager's static slot before starting the save, because
   * the intent carries only the file name; it is the same file startPlaylistLoad reads.
   */
  final void savePlaylist()
  {
    Intent intent =
      new Intent("com.sylalor.sahih16.Audio63235.PlaylistManager.action.SAVE", null, this,
        Audio63235_PlaylistManager.class);
    intent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", "Audio63235_playlist.json");
    Audio63235_PlaylistManager.setCurrentPlaylist(playlist);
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
      int id = v.getId();
      // Play hands this playlist to the service and starts its current index, or 0 without a
      // playlist.
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.notifyPlaylistChanged();
          Intent intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
          intent.putExtra("com.sylalor.sahih16.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.sylalor.sahih16.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(),
            null,
            this,
            audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(),
            null,
            this,
            audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // When the service plays this playlist, previous and next are sent to it; otherwise only
        // the local selection moves and the list is redrawn, without starting playback.
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(),
            null,
            this,
            audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.moveToPrevious();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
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
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getNextAction(),
            null,
            this,
            audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.moveToNext(TrackAdvance.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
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
      else if (id == R.id.indicator_shuffle_box)
      {
        // Any mode other than SEQUENTIAL counts as on, so the tap turns it off.
        if (getPlaylistMode() == PlayMode.SEQUENTIAL)
        {
          setShuffleMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat_box)
      {
        RepeatMode currentMode = getRepeatMode();
        // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (currentMode)
        {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    boolean handled;
    // The item id holds the list row passed by onCreateContextMenu, and the group id selects the
    // action; listOffset turns the row into a playlist index.
    int position = item.getItemId();
    if (position != -1)
    {
      position = listOffset + position;
      int groupId = item.getGroupId();
      switch (groupId)
      {
        // Every known group marks the selection handled, even when its action is disabled or
        // skipped; only unknown groups go to the superclass.
        case 1:
          if (ringtoneEnabled)
          {
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        case 2:
          if (notificationEnabled)
          {
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        case 3:
          if (alarmEnabled)
          {
            setRingtone(position, RingtoneManager.TYPE_ALARM);
          }
          break;
        case 4:
          if (shareEnabled)
          {
            Intent shareIntent = null;
            if (playlist != null)
            {
              AudioItem trackItem = playlist.getItem(position);
              if (trackItem != null)
              {
                String trackLabel = getTrackLabel(trackItem);
                if (trackLabel.length() == 0)
                {
                  trackLabel = getString(R.string.listening_to, ActivityUtil.getAppTitle(this, theme));
                }
                // The shared text is the track label, or the app's title if the label is empty.
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;
        case 6:
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null)
            {
              trackItem.getTrackType().isLiveStream();
              // The item is kept for onPrepareDialog, which starts the fetch when the progress
              // dialog (id 3) is shown.
              pendingItem = trackItem;
              showDialog(3);
            }
          }
          break;
        case 11:
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(position);
            // Groups 11 and 12 download the track with and without autoplay; live streams and
            // non-downloadable items are skipped, and without a bound cache service the request
            // goes to AudioCacheService as an intent.
            if (trackItem != null && trackItem.isDownloadable() && ! trackItem.getTrackType().isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.startDownload(trackItem.getUri(), false, true);
              }
              else
              {
                Intent intent = new Intent("com.sylalor.sahih16.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra("com.sylalor.sahih16.extra.FROM_URI", trackItem.getUri());
                intent.putExtra("com.sylalor.sahih16.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;
        case 12:
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null && trackItem.isDownloadable() && ! trackItem.getTrackType().isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.startDownload(trackItem.getUri(), false, false);
              }
              else
              {
                Intent intent = new Intent("com.sylalor.sahih16.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra("com.sylalor.sahih16.extra.FROM_URI", trackItem.getUri());
                intent.putExtra("com.sylalor.sahih16.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13:
          if (playlist != null && cacheService != null)
          {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null)
            {
              cacheService.cancelDownload(trackItem.getUri());
            }
          }
          break;
        case 14:
          playTrackAt(position);
          break;
        case 15:
          playTrackAt(position);
          break;
        case 16:
          // Pause and stop act only when the row is the current track of the playlist the service
          // holds.
          if (audioService != null && playlist != null)
          {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position);
            if (sameList)
            {
              audioService.notifyPlaylistChanged();
              audioService.setAutoResume(false);
              Intent intent =
                new Intent(audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null)
          {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position);
            if (sameList)
            {
              audioService.notifyPlaylistChanged();
              audioService.setAutoResume(false);
              Intent intent =
                new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 18:
          if (audioService != null && playlist != null)
          {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position);
            boolean updateCache = false;
            // For the current track the player seeks to 0; the cache service, when bound, stores 0
            // for the item's URI, and the list is redrawn only if something changed.
            if (sameList)
            {
              audioService.notifyPlaylistChanged();
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.setItemInt(playlist.getItemUri(position), 0);
              }
              updateCache = true;
            }
            else if (cacheService != null)
            {
              cacheService.setItemInt(playlist.getItemUri(position), 0);
              updateCache = true;
            }
            if (updateCache)
            {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (playlist != null)
          {
            // Deletion goes to the bound cache service, or to AudioCacheService by intent when
            // none is bound.
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteItem(trackItem.getUri());
              }
              else
              {
                Intent intent = new Intent("com.sylalor.sahih16.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra("com.sylalor.sahih16.extra.FROM_URI", trackItem.getUri());
                startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID means the inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls == null)
      {
        stub.setVisibility(View.GONE);
      }
      else
      {
        // parseColor throws IllegalArgumentException for a malformed color string, which is why
        // the call is wrapped.
        TextView titleView = (TextView) controls.findViewById(R.id.track_title);
        if (titleView != null)
        {
          try
          {
            titleView.setTextColor(Color.parseColor("#bebebe"));
          }
          catch (IllegalArgumentException e)
          {
            // keep the default text color
          }
        }
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    View indicatorView = findViewById(R.id.indicator_shuffle_box);
    if (indicatorView != null)
    {
      indicatorView.setOnClickListener(this);
    }
    indicatorView = findViewById(R.id.indicator_repeat_box);
    if (indicatorView != null)
    {
      indicatorView.setOnClickListener(this);
    }
    // Resolved once; a theme already set keeps its value.
    if (theme == -1)
    {
      theme = ActivityUtil.getThemeIndex(this);
    }
    ActionBar bar = getSupportActionBar();
    if (bar != null)
    {
      ActivityUtil.configureActionBar(bar, false, styler.getStyle(this, "list"));
      ActivityUtil.applyTheme(this, bar, theme);
    }
    ListView listView = getListView();
    // Long presses on list rows open the menu built in onCreateContextMenu.
    registerForContextMenu(listView);
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null)
    {
      ImageLoader.loadBackground(backgroundImage, getResources(),
        R.drawable.audio63235_background_image);
    }
    View view = findViewById(R.id.background_frosting);
    if (view != null)
    {
      view.setBackgroundColor(2134061875);
    }
    boolean trackInfoPending = false;
    if (savedInstanceState != null)
    {
      // A fetch in progress or an open info dialog marks track info as pending, which affects the
      // playlist load below.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
      {
        trackInfoPending = true;
      }
      else
      {
        trackInfoPending = showingTrackInfo;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Cleared so that creating the screen never triggers autoplay from bindListAdapter by itself.
    playlistSyncPending = false;
    // When the manager is already loading or expanding, no new request is started; the result
    // arrives later as a broadcast to PlaylistManagerReceiver.
    if (! Audio63235_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio63235_track_types,
        R.array.Audio63235_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // a saved playlist up to one day old is reused unless track info is being restored
        long maxAge = 86400000L;
        if (showingTrackInfo || trackInfoPending)
        {
          maxAge = 0L;
        }
        startPlaylistLoad(maxAge);
      }
      else
      {
        // A playlist that needs no expansion is built directly from the resource arrays and bound
        // at once, without going through the manager.
        playlist = new PlaylistBuilder(this)
          .setPath("Audio63235/playlist_469679_503402_63235")
          .setTrackResources(this,
            R.array.Audio63235_track_files,
            R.array.Audio63235_track_titles,
            R.array.Audio63235_track_descriptions,
            R.array.Audio63235_track_types)
          .setSource(PlaylistSource.AUTOMATIC)
          .setPlayMode(getPlaylistMode())
          .setRepeatMode(getRepeatMode())
          .setOwnerClass(getClass().getName()).build();
        bindListAdapter(listView);
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
      }
    }
    else
    {
      // After a restart with saved state, playlistExpandable and needRefreshAction were already
      // restored from the bundle, so they are recomputed only on a fresh start.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio63235_track_types,
          R.array.Audio63235_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion already running shows the spinner, which PLAYLIST_EXPANDED or ERROR_EXPANDING
      // later hides.
      if (Audio63235_PlaylistManager.isExpanding(this))
      {
        showProgress();
      }
    }
    // Makes the hardware volume keys change music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AnalyticsTracker.onCreate(this);
    AppLifecycle.register(this);
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu,
                                  View v,
                                  ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info =
      (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The playlist index is the row plus listOffset; the menu items themselves carry the plain row
    // as their id, to which onContextItemSelected adds the offset again.
    int position = info.position + listOffset;
    boolean found = false;
    AudioItem item = null;
    if (playlist != null && playlist.isValidIndex(position))
    {
      item = playlist.getItem(position);
      found = true;
    }
    if (found)
    {
      if (item != null)
      {
        menu.setHeaderTitle(item.getTitle());
        // The track info entry is added only for an existing item; the ringtone entry additionally
        // needs telephony.
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony())
      {
        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dialog 2 shows the fetched track info and dialog 3 is the indeterminate progress shown while
   * fetching; the activity creates each managed dialog once and then reuses it, passing it through
   * onPrepareDialog on each show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case ActivityUtil.DIALOG_ABOUT_ID:
        dialog = AboutDialogs.createAboutDialog(this);
        break;
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new ClickDismissListenerV2(this))
        .setOnCancelListener(new CancelDismissListenerV2(this))
        .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new CancelTaskListenerV2(this));
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The share provider gets its intent now and a fresh one whenever the now-playing text
    // changes.
    com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareProviderEnabled)
    {
      com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareActionProvider != null)
        {
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          shareActionProvider.setShareIntent(buildShareIntent());
          shareProvider = shareActionProvider;
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    inflater.inflate(R.menu.default_options_menu, menu);
    // The refresh item is kept only for expandable playlists; a spinner requested earlier is shown
    // on it now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending)
      {
        showProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy()
  {
    AnalyticsTracker.onDestroy(this);
    super.onDestroy();
    // Cancels a running info fetch and releases the background image's drawables.
    if (loadTask != null)
    {
      loadTask.cancel(true);
      loadTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (backgroundImage != null)
    {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // Negative indices are ignored; the click plays the track at the playlist index.
    int index = listOffset + position;
    if (index >= 0)
    {
      playTrackAt(index);
    }
    super.onListItemClick(l, v, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    // Shuffle items leave handled false, so they are also passed on to
    // ActivityUtil.handleOptionsItem and the superclass.
    switch (item.getItemId())
    {
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(),
            null,
            this,
            audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before the playlist is expanded again, so the reloaded list
        // can restore it.
        savePlaybackState();
        expandPlaylist();
        handled = true;
        break;
      case R.id.share:
        startActivity(buildShareIntent());
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(PlayMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(PlayMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          // Subtracting listOffset turns the playlist index back into a list row.
          getListView().setSelection(playlist.getCurrentIndex() - listOffset);
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
    }
    return handled ||
      ActivityUtil.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    AnalyticsTracker.onPause(this);
    super.onPause();
    // Saves the list scroll position and current track every time the screen leaves the
    // foreground.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case 2:
        // Fields are filled only while the dialog is meant to show and its view exists; each
        // optional field's heading, divider and text are shown only when its text is non-empty,
        // and an empty title shows a placeholder.
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null)
          {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
              tv.setText(trackInfoTitle);
            }
            else
            {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (sv != null)
              {
                // Posted, so the restore of the saved scroll position runs later on the UI thread,
                // once the new texts are in place.
                sv.post(new ScrollToPositionV2(this, sv));
              }
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        if (pendingItem != null)
        {
          // Picks a fetcher by track type: a live stream goes to AudioFetchTask with its URI, an
          // asset to MetadataTask with an opened file descriptor, and any other track to
          // StreamFetchTask with its URI.
          AudioItem item = pendingItem;
          if (item.getTrackType().isLiveStream())
          {
            pendingItem = item;
            StreamInfoCallbackV2 callback = new StreamInfoCallbackV2(this, item);
            AudioFetchTask task = new AudioFetchTask(callback);
            loadTask = task;
            task.execute(item.getUri());
          }
          else
          {
            pendingItem = item;
            StreamInfoCallbackV3 callback = new StreamInfoCallbackV3(this, item);
            if (item.isAsset())
            {
              MetadataTask task = new MetadataTask(callback);
              loadTask = task;
              try
              {
                String audioFile = item.getUri();
                // Assets live under the playlist folder when one is set. A playlist still loading
                // after a rotation has the folder every playlist of this screen is built with.
                String audioFolder = (playlist != null) ? playlist.getFolder() : "Audio63235/playlist_469679_503402_63235";
                String assetPath = audioFile;
                if (audioFolder != null && ! "".equals(audioFolder))
                {
                  // E.g. folder "Audio63235/playlist_469679_503402_63235" and file "a.mp3" give
                  // "Audio63235/playlist_469679_503402_63235/a.mp3"; with no folder the file name
                  // is used as is.
                  assetPath = audioFolder + '/' + audioFile;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                task.execute(afd);
              }
              catch (IOException e)
              {
                e.printStackTrace();
                // A missing asset clears the fetch state and posts an update for the item instead
                // of starting a task.
                loadTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(new TrackStateUpdaterV2(this, item));
                }
              }
            }
            else
            {
              StreamFetchTask task = new StreamFetchTask(callback);
              loadTask = task;
              task.execute(item.getUri());
            }
          }
        }
        else
        {
          if (handler != null)
          {
            // With no pending item there is nothing to fetch, so an error notice is posted.
            handler.post(new TrackInfoErrorNotifierV2(this));
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
    // is shown.
    com.actionbarsherlock.view.MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null)
    {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null)
      {
        PlayMode mode = getPlaylistMode();
        int checkedItemId = 0;
        if (mode == PlayMode.SEQUENTIAL)
        {
          checkedItemId = R.id.shuffle_mode_off;
        }
        else
        {
          checkedItemId = R.id.shuffle_mode_on;
        }
        com.actionbarsherlock.view.MenuItem shuffleChoose = shuffleMenu.findItem(checkedItemId);
        if (shuffleChoose != null)
        {
          shuffleChoose.setChecked(true);
        }
      }
    }
    com.actionbarsherlock.view.MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null)
    {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null)
      {
        RepeatMode repeatMode = getRepeatMode();
        int repeatItemId = 0;
        switch (repeatMode)
        {
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
          default:
            repeatItemId = R.id.repeat_mode_off;
        }
        com.actionbarsherlock.view.MenuItem repeatChoose = repeatMenu.findItem(repeatItemId);
        if (repeatChoose != null)
        {
          repeatChoose.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed; status EXPANDED leads to a new expansion, SAVED to
    // a reload accepting files up to a day old, and any other status does nothing.
    if (playlistExpandable)
    {
      AnalyticsTracker.onRestart();
      PlaylistStatus status = Audio63235_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // The list state is only stored here and applied in onResume, which runs after this method.
    listState = savedInstanceState.getParcelable("listState");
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
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Every value written here is read back in onCreate or onRestoreInstanceState under the same
    // key.
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);
    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll position is captured only while it is showing; otherwise the last value
    // is not written.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    AnalyticsTracker.onStart(this);
    ActivityUtil.applyActionBarTheme(getSupportActionBar(), theme);
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding starts the player service if needed; serviceBound is set first so another onStart
    // before the connection completes does not bind twice.
    if (! connected && ! serviceBound)
    {
      serviceBound = true;
      Intent intent =
        new Intent("com.sylalor.sahih16.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.sylalor.sahih16.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
    // Registered only while the activity is started, so player and playlist broadcasts reach it
    // only between onStart and onStop.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.sylalor.sahih16.broadcast.STATE_CHANGED");
      filter.addAction("com.sylalor.sahih16.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.sylalor.sahih16.broadcast.POSITION_CHANGED");
      filter.addAction("com.sylalor.sahih16.broadcast.TRACK_CHANGED");
      filter.addAction("com.sylalor.sahih16.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver(this);
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.sylalor.sahih16.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.sylalor.sahih16.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver(this);
      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter =
        new IntentFilter("com.sylalor.sahih16.Audio63235.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.sylalor.sahih16.Audio63235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.sylalor.sahih16.Audio63235.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.sylalor.sahih16.Audio63235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.sylalor.sahih16.Audio63235.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver(this);
      if (playlistReceiver != null)
      {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // Brings the seek bar and buttons up to date with the service right away, without waiting for
    // a broadcast.
    refreshSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && ! Audio63235_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    // A bind still pending when the activity stops is unbound too, so the next onStart binds again.
    if (serviceBound)
    {
      unbindService(serviceConnection);
      connected = false;
      serviceBound = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so they are looked up again after the next start.
    trackTitleView = null;
    seekBar = null;
    hideProgress();
    AnalyticsTracker.onStop(this);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    Audio63235 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Updates the controls from the player's broadcasts; every broadcast is ignored unless the
   * service holds this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    final Audio63235 activity;

    public AudioServiceReceiver(Audio63235 activity)
    {
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (activity.isPlayingCurrentPlaylist())
      {
        if ("com.sylalor.sahih16.broadcast.STATE_CHANGED".equals(action))
        {
          String value = intent.getStringExtra("com.sylalor.sahih16.extra.STATE");
          // The STATE extra must hold the name of a PlayerState constant, since valueOf throws for
          // any other value, including null.
          PlayerState state = PlayerState.valueOf(value);
          switch (state)
          {
            // Preparing resets the time to 0:00, shows the pause button and keeps the time steady;
            // Paused shows the play button and starts blinking the time.
            case Preparing:
              if (activity.audioService != null)
              {
                activity.setTrackTitle(activity.audioService.getNowPlayingText());
              }
              activity.updatePlayPauseButtons(true);
              if (activity.timeBlinker != null && activity.currentTimeView != null)
              {
                activity.timeBlinker.stopBlinking();
                activity.currentTimeView.setVisibility(View.VISIBLE);
              }
              if (activity.seekBar != null)
              {
                activity.seekBar.setProgress(0);
              }
              activity.setCurrentTimeText("0:00");
              break;
            case Playing:
              activity.refreshSeekBar();
              activity.updatePlayPauseButtons(true);
              if (activity.timeBlinker != null && activity.currentTimeView != null)
              {
                activity.timeBlinker.stopBlinking();
                activity.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              activity.updatePlayPauseButtons(false);
              if (activity.timeBlinker != null)
              {
                activity.timeBlinker.startBlinking();
              }
              break;
            case Stopped:
              if (activity.seekBar == null)
              {
                activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
              }
              if (activity.seekBar != null)
              {
                activity.seekBar.setProgress(0);
              }
              activity.setCurrentTimeText("0:00");
              activity.updatePlayPauseButtons(false);
              if (activity.timeBlinker != null && activity.currentTimeView != null)
              {
                activity.timeBlinker.stopBlinking();
                activity.currentTimeView.setVisibility(View.VISIBLE);
              }
              // A stopped player clears the title, unless it already shows the no_track text.
              if (activity.statusText != null && ! activity.statusText.equals(activity.getString(R.string.no_track)))
              {
                activity.setTrackTitle("");
              }
              break;
          }
          // After any state change the list is redrawn so rows can show the new state.
          BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.sylalor.sahih16.broadcast.POSITION_CHANGED".equals(action))
        {
          if (activity.seekBar != null)
          {
            int position = intent.getIntExtra("com.sylalor.sahih16.extra.SEEK_POSITION", 0);
            activity.seekBar.setProgress(position);
            activity.setCurrentTimeText(TimeFormatter.formatTime(position));
          }
        }
        else if ("com.sylalor.sahih16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.sylalor.sahih16.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no_track placeholder; a non-empty text is blanked when the
          // player is stopped and the title shows something other than the placeholder.
          if (nowPlayingText == null || nowPlayingText.length() == 0)
          {
            nowPlayingText = activity.getString(R.string.no_track);
          }
          else
          {
            if (activity.audioService != null &&
              activity.audioService.getPlayerState() == PlayerState.Stopped &&
              activity.statusText != null &&
              ! activity.statusText.equals(activity.getString(R.string.no_track)))
            {
              nowPlayingText = "";
            }
          }
          activity.setTrackTitle(nowPlayingText);
          if (activity.shareProvider != null)
          {
            activity.shareProvider.setShareIntent(activity.buildShareIntent());
          }
        }
        else if ("com.sylalor.sahih16.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.sylalor.sahih16.broadcast.ERROR".equals(action))
        {
          String error = intent.getStringExtra("com.sylalor.sahih16.extra.ERROR_MESSAGE");
          if (error != null)
          {
            activity.setTrackTitle(error);
          }
        }
      }
    }
  }

  /**
   * Installs playlists produced by the playlist manager and drives the spinner from its results.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    final Audio63235 activity;

    public PlaylistManagerReceiver(Audio63235 activity)
    {
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.sylalor.sahih16.Audio63235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before activity.playlist is replaced, so it compares the service's list with
        // the old local one; a service with no playlist also counts.
        boolean servicePlayingSamePlaylist = activity.audioService != null &&
          (activity.audioService.getPlaylist() == null ||
            activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
        RepeatMode mode = activity.getRepeatMode();
        PlayMode shuffleMode = activity.getPlaylistMode();
        Playlist loadedPlaylist = Audio63235_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          activity.playlist = loadedPlaylist;
          // The stored modes override whatever the loaded file carried, and the list is then
          // handed to the player, bound to the list view and saved back.
          activity.playlist.setRepeatMode(mode);
          activity.playlist.setPlayMode(shuffleMode);
          activity.syncServicePlaylist(activity.playlist);
          activity.bindListAdapter(activity.getListView());
          activity.updateShuffleIndicator(activity.getPlaylistMode());
          activity.updateRepeatIndicator(activity.getRepeatMode());
          activity.savePlaylist();
          if (servicePlayingSamePlaylist)
          {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.notifyPlaylistChanged();
          }
          activity.refreshSeekBar();
          if (activity.audioService != null &&
            activity.isPlayingCurrentPlaylist() &&
            activity.audioService.getPlayerState() == PlayerState.Paused)
          {
            if (activity.timeBlinker != null)
            {
              activity.timeBlinker.startBlinking();
            }
          }
        }
      }
      else if ("com.sylalor.sahih16.Audio63235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist was usable, so it is built again by expansion.
        activity.expandPlaylist();
      }
      else if ("com.sylalor.sahih16.Audio63235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.sylalor.sahih16.Audio63235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same as PLAYLIST_LOADED without saving, since expandPlaylist asks the manager to save
        // after expanding; the spinner is hidden even when no playlist was produced.
        boolean servicePlayingSamePlaylist = activity.audioService != null &&
          (activity.audioService.getPlaylist() == null ||
            activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
        RepeatMode mode = activity.getRepeatMode();
        PlayMode shuffleMode = activity.getPlaylistMode();
        Playlist loadedPlaylist = Audio63235_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          activity.playlist = loadedPlaylist;
          activity.playlist.setRepeatMode(mode);
          activity.playlist.setPlayMode(shuffleMode);
          activity.syncServicePlaylist(activity.playlist);
          activity.bindListAdapter(activity.getListView());
          activity.updateShuffleIndicator(activity.getPlaylistMode());
          activity.updateRepeatIndicator(activity.getRepeatMode());
          if (servicePlayingSamePlaylist)
          {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.notifyPlaylistChanged();
          }
        }
        activity.hideProgress();
      }
      else if ("com.sylalor.sahih16.Audio63235.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.sylalor.sahih16.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws for a name that is not a PlaylistStatus constant; only ERROR_EXPANDING
          // hides the spinner, other statuses are ignored.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_EXPANDING:
              activity.hideProgress();
              break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's success and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    final Audio63235 activity;

    public SetRingtoneReceiver(Audio63235 activity)
    {
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean success = "com.sylalor.sahih16.SetRingtoneService.RINGTONE_SET".equals(action);
      boolean error = "com.sylalor.sahih16.SetRingtoneService.ERROR".equals(action);
    }
  }
}

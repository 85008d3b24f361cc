/*
 * Binds the Audio63234 screen to AudioService, stores the service, updates the seek bar and
 * buttons, and reconciles playlists. A matching non-empty service playlist replaces the screen's
 * copy; an absent or empty one is overwritten by the screen's. Either way the service holds the
 * playlist for HOLD_PLAYLIST_TIMEOUT. A pending sync then refreshes the list, and a paused service
 * on this playlist starts the blinker.
 */
package com.sylalor.sahih16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondAudioServiceConnection implements ServiceConnection {
    final Audio63234 activity;
    
    SecondAudioServiceConnection(Audio63234 a) {
        activity = a;
    }
    
    @Override
    public void onServiceConnected(ComponentName name,
                                   IBinder service) {
        // The binder must be a ServiceBinder; any other IBinder fails this cast with a
        // ClassCastException.
        activity.audioService =
                (AudioService) ((ServiceBinder) service).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        PlaylistAdapter adapter;
        if (activity.audioService.getPlayerState() == PlayerState.Paused) {
            activity.updatePlayPauseButtons(false);
        }
        if (activity.playlist != null
                && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            if (playlist != null && playlist.size() != 0) {
                // On a match the activity takes the service's own instance and repoints the
                // adapter at it. A non-matching non-empty playlist leaves both sides as they were.
                if (activity.playlist.matches(playlist)) {
                    activity.playlist = playlist;
                    activity.audioService.holdPlaylist();
                    activity.audioService.setHoldTimeout(Audio63234
                    		.HOLD_PLAYLIST_TIMEOUT);
                    adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activity.playlist);
                    }
                }
            }
            else {
                // An absent or empty service playlist receives the screen's playlist.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.holdPlaylist();
                activity.audioService.setHoldTimeout(Audio63234
                		.HOLD_PLAYLIST_TIMEOUT);
            }
            // A pending sync pushes the screen's playlist to the service and then redraws the list
            // view.
            if (activity.playlistSyncPending) {
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
            }
        }
        // A service found paused on this screen's playlist makes the current time blink.
        if (activity.isPlayingCurrentPlaylist()
                && activity.audioService.getPlayerState() == PlayerState.Paused) {
            activity.timeBlinker.startBlinking();
        }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }
}

package com.sylalor.sahih16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service and reconciles its playlist with this screen's playlist.
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Audio63235 player;

    PlayerServiceConnection(Audio63235 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to ServiceBinder, so only a service that returns one can connect.
        player.audioService = (AudioService) ((ServiceBinder) service).getService();
        player.connected = true;
        player.refreshSeekBar();
        // A service found paused shows the play button.
        if (player.audioService.getPlayerState() == PlayerState.Paused) {
            player.updatePlayPauseButtons(false);
        }

        if (player.playlist != null && player.audioService != null) {
            Playlist playlist = player.audioService.getPlaylist();
            // An empty service takes this screen's playlist.
            if (playlist == null || playlist.size() == 0) {
                // the service has nothing loaded yet, hand it our playlist
                player.audioService.setPlaylist(player.playlist);
                player.audioService.notifyPlaylistChanged();
                player.audioService.setHoldTimeout(Audio63235.HOLD_PLAYLIST_TIMEOUT);
            } else if (player.playlist.hasSameItems(playlist)) {
                player.playlist = playlist;
                player.audioService.notifyPlaylistChanged();
                player.audioService.setHoldTimeout(Audio63235.HOLD_PLAYLIST_TIMEOUT);
                PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Work deferred until the service connected runs now: the playlist is synced with the
            // service, then the list is bound again.
            if (player.playlistSyncPending) {
                player.syncServicePlaylist(player.playlist);
                player.bindListAdapter(player.getListView());
            }
        }

        // A service found paused on this screen's playlist makes the current time blink.
        if (player.isPlayingCurrentPlaylist() && player.audioService.getPlayerState() == PlayerState.Paused) {
            player.timeBlinker.startBlinking();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        player.connected = false;
    }
}

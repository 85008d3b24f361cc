package com.sylalor.sahih16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service and reconciles its playlist with this screen's playlist.
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Audio63235 player;

    PlayerServiceConnection(Audio63235 playerParam) {
        player = playerParam;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to ServiceBinder, so only a service that returns one can connect.
        player.audioService = (AudioService) ((ServiceBinder) service).getService();
        player.serviceConnected = true;
        player.refreshSeekBar();
        Audio63235 audio = player;
        Audio63235.access$3900();
        // A service found paused triggers access$6400 for that state.
        if (player.audioService.getState() == PlayerState.Paused) {
            Audio63235.access$6400(player);
        }

        if (player.playlist != null && player.audioService != null) {
            Playlist playlist = player.audioService.getPlaylist();
            // An empty service takes this screen's playlist.
            if (playlist == null || playlist.size() == 0) {
                // the service has nothing loaded yet, hand it our playlist
                player.audioService.setPlaylist(player.playlist);
                player.audioService.syncPlaylist();
                player.audioService.setClientTag(Audio63235.access$4600());
            } else if (player.playlist.hasSameItems(playlist)) {
                player.playlist = playlist;
                player.audioService.syncPlaylist();
                player.audioService.setClientTag(Audio63235.access$4600());
                Audio63235.access$4600();
                PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            Audio63235.access$4600();
            // Work deferred until the service connected runs now, through access$7200 then
            // access$7300.
            if (player.playlistSyncPending) {
                Audio63235.access$7200(player);
                Audio63235.access$7300(player);
            }
        }

        Audio63235.access$6700(player);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        player.serviceConnected = false;
    }
}

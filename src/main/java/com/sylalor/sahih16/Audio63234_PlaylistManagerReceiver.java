/*
 * Reacts to the playlist manager's broadcasts for this screen. A loaded or expanded playlist,
 * fetched through the static getCurrentPlaylist, replaces the activity's playlist. It then gets
 * the modes from preferences, is synced into the service and is redrawn. A missing file falls back
 * to expanding, and both a finished expansion and an expansion error hide the progress spinner.
 */
package com.sylalor.sahih16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63234_PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio63234 activity;


    public Audio63234_PlaylistManagerReceiver(Audio63234 activity)
    {
        this.activity = activity;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if("com.sylalor.sahih16.Audio63234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Worked out before the activity's playlist is replaced, so it compares the service
            // with the old list. It is true when a bound service has no playlist at all, or when
            // its playlist matches the old one.
            boolean playingCurrentPlaylist = ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayMode mode = this.activity.getShuffleMode();

            Playlist playlist = Audio63234_PlaylistManager.getCurrentPlaylist();

            if(playlist != null)
            {
                this.activity.playlist = playlist;
                // Modes from preferences override whatever the loaded file held.
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayMode(mode);

                // syncServicePlaylist may already hand the list over. The step below hands it over
                // again when the service was on the old list or had none.
                this.activity.syncServicePlaylist(this.activity.playlist);

                this.activity.refreshList(this.activity.getListView());

                this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());

                // The loaded list is written back through savePlaylist.
                this.activity.savePlaylist();

                if(playingCurrentPlaylist)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }

                this.activity.updateSeekBar();

                // A paused service on this playlist gets the blinking time back, which
                // updateSeekBar alone does not start.
                if((this.activity.audioService != null) && this.activity.isPlayingCurrentPlaylist() && (this.activity.audioService.getPlayerState() == PlayerState.Paused))
                {
                    if(this.activity.timeBlinker != null)
                    {
                        this.activity.timeBlinker.startBlinking();
                    }
                }
            }
        }
        else if("com.sylalor.sahih16.Audio63234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No saved file could be used, so the playlist is rebuilt from the resource arrays.
            this.activity.expandPlaylist();
        }
        else if("com.sylalor.sahih16.Audio63234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean playingCurrentPlaylist = ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayMode mode = this.activity.getShuffleMode();

            Playlist playlist = Audio63234_PlaylistManager.getCurrentPlaylist();

            if(playlist != null)
            {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayMode(mode);

                this.activity.syncServicePlaylist(this.activity.playlist);

                this.activity.refreshList(this.activity.getListView());

                this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());

                if(playingCurrentPlaylist)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
            }

            // Called even when the manager had no playlist, so the spinner does not stay up after
            // this reply.
            this.activity.hideProgress();
        }
        else if("com.sylalor.sahih16.Audio63234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if("com.sylalor.sahih16.Audio63234.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusName = intent.getStringExtra("com.sylalor.sahih16.PlaylistManager.extra.STATUS");

            if(statusName != null)
            {
                // Any status other than ERROR_EXPANDING is ignored. A name that is not a
                // PlaylistStatus constant throws IllegalArgumentException.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                switch(status)
                {
                    case ERROR_EXPANDING:
                    {
                        this.activity.hideProgress();
                    }

                    break;
                }
            }
        }
    }
}

/*
 * Mirrors AudioService broadcasts on the list screen, and does nothing while the service is not on
 * the screen's own playlist. State changes reset or refresh the seek bar, the current time and its
 * blinking, the play and pause buttons and the title, and then redraw the list rows. Position
 * changes move the seek bar, now-playing text updates the title and the share intent, and errors
 * show their message as the title. onStart registers this receiver for these five actions and
 * onStop unregisters it.
 */
package com.sylalor.sahih16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63234_AudioServiceReceiver extends BroadcastReceiver
{
    final Audio63234 activity;


    public Audio63234_AudioServiceReceiver(Audio63234 activity)
    {
        super();

        this.activity = activity;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Broadcasts about another playlist are ignored entirely, errors included.
        if(this.activity.isPlayingCurrentPlaylist())
        {
            if("com.sylalor.sahih16.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateName = intent.getStringExtra("com.sylalor.sahih16.extra.STATE");

                intent.getIntExtra("com.sylalor.sahih16.extra.PLAYER_TYPE", 0);

                // PlayerState.valueOf throws if the STATE extra is missing or names no constant.
                PlayerState state = PlayerState.valueOf(playerStateName);

                switch(state)
                {
                    case Stopped:
                    {
                        // Stopped resets progress and time to zero, shows the play button, and
                        // ends blinking with the time left visible. It also blanks the title
                        // unless the title already shows the no_track text.
                        if(this.activity.seekBar == null)
                        {
                            this.activity.seekBar = (SeekBar) this.activity
                                    .findViewById(R.id.seekbar);
                        }

                        if(this.activity.seekBar != null)
                        {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setCurrentTimeText("0:00");

                        this.activity.updatePlayPauseButtons(false);

                        if(this.activity.timeBlinker != null && this.activity.currentTimeView != null)
                        {
                            this.activity.timeBlinker.stopBlinking();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if((this.activity.statusText != null)
                                && !this.activity.statusText.equals(this.activity
                                .getString(R.string.no_track)))
                        {
                            this.activity.setTrackTitle("");
                        }
                    }

                    break;

                    // Preparing shows the new track's title and the pause button and resets
                    // progress and time to zero.
                    case Preparing:
                    {
                        if(this.activity.audioService != null)
                        {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }

                        this.activity.updatePlayPauseButtons(true);

                        if(this.activity.timeBlinker != null && this.activity.currentTimeView != null)
                        {
                            this.activity.timeBlinker.stopBlinking();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(this.activity.seekBar != null)
                        {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setCurrentTimeText("0:00");
                    }

                    break;

                    case Playing:
                    {
                        // Playing refreshes everything from the service through updateSeekBar,
                        // which also schedules the progress updates.
                        this.activity.updateSeekBar();

                        this.activity.updatePlayPauseButtons(true);

                        if(this.activity.timeBlinker != null && this.activity.currentTimeView != null)
                        {
                            this.activity.timeBlinker.stopBlinking();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    break;

                    case Paused:
                    {
                        // Paused keeps the position but makes the current time blink.
                        this.activity.updatePlayPauseButtons(false);

                        if(this.activity.timeBlinker != null)
                        {
                            this.activity.timeBlinker.startBlinking();
                        }
                    }

                    break;
                }

                // Rows are redrawn after every state change so the affected row shows the new
                // state.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.sylalor.sahih16.broadcast.POSITION_CHANGED".equals(action))
            {
                if(this.activity.seekBar != null)
                {
                    int position = intent.getIntExtra("com.sylalor.sahih16.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if("com.sylalor.sahih16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.sylalor.sahih16.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A non-empty text that arrives
                // while the service is stopped is blanked, unless the title already shows the
                // placeholder, which matches the Stopped case.
                if((text == null) || (text.length() == 0))
                {
                    text = this.activity.getString(R.string.no_track);
                }
                else if((this.activity.audioService != null)
                        && (this.activity.audioService.getPlayerState() == PlayerState.Stopped)
                        && (this.activity.statusText != null)
                        && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                {
                    text = "";
                }

                this.activity.setTrackTitle(text);

                // The share action gets a fresh intent so it shares the current track.
                if(this.activity.shareProvider != null)
                {
                    this.activity.shareProvider.setShareIntent(this.activity.createShareIntent());
                }
            }
            else if("com.sylalor.sahih16.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.sylalor.sahih16.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.sylalor.sahih16.extra.ERROR_MESSAGE");

                // Without a message extra, the title is left unchanged.
                if(message != null)
                {
                    this.activity.setTrackTitle(message);
                }
            }
        }
    }
}

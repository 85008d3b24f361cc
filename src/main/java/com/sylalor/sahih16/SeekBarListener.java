/*
 * Turns user drags on the seek bar into seeks and time-text updates for Audio63233, ignoring
 * progress changes not made by the user. The service seeks only when the screen shows the playlist
 * it is playing, but the displayed time follows the thumb either way.
 */
package com.sylalor.sahih16;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63233 activity;
    
    SeekBarListener(Audio63233 a) {
        activity = a;
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar,
                                  int progress,
                                  boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingCurrentPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTimeText(TimeFormatter.formatTime(progress));
        }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}

package com.sylalor.sahih16;

import android.widget.SeekBar;

/**
 * Seek bar listener of Audio63235: seeks only on user drags, and only while the service plays this
 * screen's playlist; the time label follows the drag either way.
 */
final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63235 player;

    SeekListener(Audio63235 player) {
        this.player = player;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by code are ignored, as is any drag while audioService is null.
        if (!fromUser || player.audioService == null) {
            return;
        }
        if (player.isPlayingCurrentPlaylist()) {
            player.audioService.seekTo(progress);
        }
        // Updated even without a seek, so the label shows the dragged position.
        player.setCurrentTimeText(TimeFormatter.formatTime(progress));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

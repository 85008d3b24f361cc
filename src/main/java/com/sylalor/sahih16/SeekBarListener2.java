/*
 * Handles user moves of the Audio63234 seek bar. Programmatic progress changes and an unbound
 * service are ignored. The service seeks only when this screen's playlist is the one playing, but
 * the time text follows the thumb in both cases.
 */
package com.sylalor.sahih16;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio63234 player;

    SeekBarListener2(Audio63234 player) {
        this.player = player;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser || player.audioService == null) {
            return;
        }
        if (player.isPlayingCurrentPlaylist()) {
            player.audioService.seekTo(progress);
        }
        player.setCurrentTimeText(TimeFormatter.formatTime(progress));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

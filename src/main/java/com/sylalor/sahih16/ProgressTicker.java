/*
 * Refreshes the Audio63234 seek bar and current-time text from the audio service's position. It
 * reposts player.progressRunnable, so the chain ends once playback stops or the service or seek
 * bar is null.
 */
package com.sylalor.sahih16;

final class ProgressTicker implements Runnable {
    final Audio63234 player;

    ProgressTicker(Audio63234 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        if (player.audioService != null) {
            if (player.seekBar != null) {
                int curPos = player.audioService.getCurrentPosition();
                // A position of -1 is still passed to the seek bar as is, but the time text shows
                // 0:00 instead of formatting -1.
                if (curPos != -1) {
                    player.seekBar.setProgress(curPos);
                    player.setCurrentTimeText(TimeFormatter.formatTime(curPos));
                } else {
                    player.seekBar.setProgress(curPos);
                    player.setCurrentTimeText("0:00");
                }
                // keep ticking once a second while playback runs
                if (player.audioService.isPlaying()) {
                    player.seekBar.postDelayed(player.progressRunnable, 1000L);
                }
            }
        }
    }
}

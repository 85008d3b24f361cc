package com.sylalor.sahih16;

/**
 * Refreshes the seek bar and time label, and reposts itself each second while playing.
 */
final class ProgressUpdater implements Runnable {
    final Audio63235 player;

    ProgressUpdater(Audio63235 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        if (player.audioService == null) {
            return;
        }
        if (player.seekBar == null) {
            return;
        }
        int curPos = player.audioService.getCurrentPosition();
        // A position of -1 shows "0:00" instead of a formatted time.
        if (curPos != -1) {
            player.seekBar.setProgress(curPos);
            player.setCurrentTimeText(TimeFormatter.formatTime(curPos));
        } else {
            player.seekBar.setProgress(curPos);
            player.setCurrentTimeText("0:00");
        }
        // keep ticking once a second while playback runs
        if (player.audioService.isPlaying()) {
            // Reposting the same updateProgressRunnable keeps a single chain that stops once playback
            // stops.
            player.seekBar.postDelayed(player.updateProgressRunnable, 1000L);
        }
    }
}

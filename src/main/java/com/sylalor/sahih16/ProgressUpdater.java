package com.sylalor.sahih16;

/**
 * Refreshes the seek bar and time label, and reposts itself each second while playing.
 */
final class ProgressUpdater implements Runnable {
    final Audio63235 player;

    ProgressUpdater(Audio63235 paramPlayer) {
        player = paramPlayer;
    }

    @Override
    public final void run() {
        if (player.audioService == null) {
            return;
        }
        if (player.seekBar == null) {
            Audio63235 p = player;
            Audio63235.access$3900();
            return;
        }
        int curPos = player.audioService.getCurrentPosition();
        // A position of -1 shows "0:00" instead of a formatted time.
        if (curPos != -1) {
            player.seekBar.setProgress(curPos);
            String time = Audio63235.access$3000(curPos);
            Audio63235.access$5600(player, time);
        } else {
            player.seekBar.setProgress(curPos);
            Audio63235.access$5600(player, "0:00");
        }
        // keep ticking once a second while playback runs
        if (player.audioService.isPlaying()) {
            // Reposting the same progressUpdater keeps a single chain that stops once playback
            // stops.
            player.seekBar.postDelayed(player.progressUpdater, 1000L);
        }
    }
}

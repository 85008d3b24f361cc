/*
 * Updates the seek bar and current-time text from AudioService's position. It reposts itself on
 * the seek bar every 1000 ms while the service is playing, so the loop ends once playback stops or
 * pauses.
 */
package com.sylalor.sahih16;

final class ProgressUpdateRunnable implements Runnable {
    final Audio63233 activity;
    
    ProgressUpdateRunnable(Audio63233 a) {    
        activity = a;
    }
    
    public void run() {
        int currentTime;
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                currentTime = activity.audioService.getCurrentPosition();
                // A position of -1 is shown as 0:00 instead of a formatted time.
                if (currentTime != -1) {
                    activity.seekBar.setProgress(currentTime);
                    activity.setCurrentTimeText(TimeFormatter.formatTime(currentTime));
                }
                else {
                    activity.seekBar.setProgress(currentTime);
                    activity.setCurrentTimeText("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.seekRunnable, 1000);
                }
            }
        }
    }
}

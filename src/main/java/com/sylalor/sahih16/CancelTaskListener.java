/*
 * When the dialog is cancelled, interrupts the running track-info task and resets the track-info
 * view. It scrolls to the top, clears the fields and removes dialog 3; without a task it does
 * nothing.
 */
package com.sylalor.sahih16;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio63233 activity;
    
    CancelTaskListener(Audio63233 a) {
        activity = a;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.scrollToTrackInfoTop();
            activity.clearTrackInfo();
            activity.removeDialog(3);
        }
    }
}

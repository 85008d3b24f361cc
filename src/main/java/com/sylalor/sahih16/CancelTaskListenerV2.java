/*
 * When its dialog is cancelled while a load task exists, cancels that task, allowing interruption.
 * It then calls scrollToTrackInfoTop and clearTrackInfo and removes dialog 3.
 */
package com.sylalor.sahih16;

import android.content.DialogInterface;

final class CancelTaskListenerV2 implements DialogInterface.OnCancelListener {
    final Audio63235 player;

    CancelTaskListenerV2(Audio63235 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (player.loadTask != null) {
            player.loadTask.cancel(true);

            player.scrollToTrackInfoTop();
            player.clearTrackInfo();
            player.removeDialog(3);
        }
    }
}

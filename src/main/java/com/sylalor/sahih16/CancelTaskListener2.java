/*
 * When its dialog is cancelled while an info task exists, cancels that task, allowing
 * interruption. It then calls scrollToTrackInfoTop and clearTrackInfo and removes dialog 3.
 */
package com.sylalor.sahih16;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
    final Audio63234 player;

    CancelTaskListener2(Audio63234 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (player.infoTask != null) {
            player.infoTask.cancel(true);
            player.scrollToTrackInfoTop();
            player.clearTrackInfo();
            player.removeDialog(3);
        }
    }
}

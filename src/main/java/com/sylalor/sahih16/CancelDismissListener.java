/*
 * Clears the player's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package com.sylalor.sahih16;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnCancelListener {
    final Audio63234 player;

    CancelDismissListener(Audio63234 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        player.showingTrackInfo = false;
    }
}

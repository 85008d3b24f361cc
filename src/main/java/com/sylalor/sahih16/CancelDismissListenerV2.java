/*
 * Clears the player's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package com.sylalor.sahih16;

import android.content.DialogInterface;

final class CancelDismissListenerV2 implements DialogInterface.OnCancelListener {
    final Audio63235 player;

    CancelDismissListenerV2(Audio63235 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        player.showingTrackInfo = false;
    }
}

/*
 * Clears the player's showingTrackInfo flag when any button of its dialog is clicked; which button
 * was pressed is ignored.
 */
package com.sylalor.sahih16;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener {
    final Audio63234 player;

    ClickDismissListener(Audio63234 player) {
        this.player = player;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        player.showingTrackInfo = false;
    }
}

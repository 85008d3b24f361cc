/*
 * Removes dialog 3 on the player and shows the unable_to_get_track_info string as a long toast.
 */
package com.sylalor.sahih16;

import android.widget.Toast;

final class TrackInfoErrorNotifierV2 implements Runnable {
    final Audio63235 player;

    TrackInfoErrorNotifierV2(Audio63235 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

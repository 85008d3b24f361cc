/*
 * Flips the player's current-time view between visible and invisible on each run, keeping the
 * toggle state in the player's shared blinkVisible flag; it does nothing while that view is null.
 */
package com.sylalor.sahih16;

import android.view.View;

final class BlinkToggler implements Runnable {
    final Audio63235 player;

    BlinkToggler(Audio63235 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        if (player.currentTimeView != null) {
            if (player.blinkVisible) {
                player.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                player.currentTimeView.setVisibility(View.INVISIBLE);
            }
            player.blinkVisible = !player.blinkVisible;
        }
    }
}

/*
 * Toggles Audio63234's current-time view between visible and invisible on each run. blinkVisible
 * selects the state and is then flipped, so successive runs alternate.
 */
package com.sylalor.sahih16;

import android.view.View;

final class SecondBlinkRunnable implements Runnable {
	final Audio63234 activity;
	
    SecondBlinkRunnable(Audio63234 a) {
        activity = a;
    }
    
    @Override
    public void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}

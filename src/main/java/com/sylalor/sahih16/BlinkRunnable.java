/*
 * Flips the current-time view between visible and invisible on each run. The activity's
 * blinkVisible flag picks the state and is then toggled, so the next run shows the opposite one.
 */
package com.sylalor.sahih16;

import android.view.View;

final class BlinkRunnable implements Runnable {
	final Audio63233 activity;
	
    BlinkRunnable(Audio63233 a) {
        activity = a;
    }
    
    @Override
    public void run() {
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}

/*
 * Scrolls the track-info view back to the activity's saved vertical offset. The offset is read
 * when the runnable runs, not when it is created.
 */
package com.sylalor.sahih16;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
    final Audio63233 activity;
    final ScrollView scrollView;
    
    ScrollToRunnable(Audio63233 a, ScrollView scr) {
        activity = a;
        scrollView = scr;
    }
    
    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}

/*
 * Removes dialog 3 and reports, in a long toast shown with the activity as context, that track
 * info could not be obtained.
 */
package com.sylalor.sahih16;

import android.widget.Toast;

final class ShowErrorToastRunnable implements Runnable {
    final Audio63233 activity;
    
    ShowErrorToastRunnable(Audio63233 a) {
        activity = a;
    }
    
    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}

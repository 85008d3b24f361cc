/*
 * Clears the activity's showingTrackInfo flag on any button press, whatever the which value is.
 */
package com.sylalor.sahih16;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio63233 activity;
    
    DialogClickListener(Audio63233 a) {
        activity = a;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}

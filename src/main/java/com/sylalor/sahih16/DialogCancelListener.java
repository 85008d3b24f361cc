/*
 * Clears the activity's showingTrackInfo flag whenever the dialog it is attached to is cancelled.
 */
package com.sylalor.sahih16;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio63233 activity;
    
    DialogCancelListener(Audio63233 a) {
        activity = a;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}

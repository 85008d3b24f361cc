/*
 * Receives SetRingtoneService's result broadcasts for the list screen, which registers it in
 * onStart and unregisters it in onStop.
 */
package com.sylalor.sahih16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63234_SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio63234 activity;


    public Audio63234_SetRingtoneReceiver(Audio63234 activity)
    {
        this.activity = activity;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Success and error are told apart by action, and neither branch changes the screen.
        if("com.sylalor.sahih16.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if("com.sylalor.sahih16.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}

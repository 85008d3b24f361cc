/*
 * A broadcast receiver type with an activity field that nothing in this class assigns.
 */
package com.sylalor.sahih16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63234_AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio63234 activity;
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Cache broadcasts are not handled here.
	}
}

/*
 * Turns system broadcasts into starts of FlashLightService, each carrying a boolean "screenOff"
 * extra. After boot the service is started only when the default preferences hold "torchmode" as
 * true, and then with screenOff false. Screen-off and screen-on broadcasts always start it, with
 * true and false respectively. Any other action starts nothing.
 */
package com.ixdalio.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BCReceiver extends BroadcastReceiver {
	
	final String TAG="BCReceiver";
	/**
	 * Holds the screen state from the last screen broadcast this instance handled. It is always
	 * set just before it is read in the same call.
	 */
	private boolean mScreenOff;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (FlashLightActivity.DEBUG) Log.e(TAG, intent.getAction());
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
		    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    boolean torchmode = prefs.getBoolean("torchmode", false);
		    if (torchmode) {
		    	if (FlashLightActivity.DEBUG) Log.e("onReceive ACTION_BOOT_COMPLETED", "torch mode on start service");
		    	Intent serviceIntent = new Intent(context, FlashLightService.class);
 				serviceIntent.putExtra("screenOff", false);
		    	context.startService(serviceIntent);
		    }   else if (FlashLightActivity.DEBUG) {
		    	Log.e("onReceive ACTION_BOOT_COMPLETED", "torch mode on off NOT start service");
		    }
		} else {
			// Stays false for any action other than screen off or on, so such broadcasts start no
			// service.
			boolean start = false;
			if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
				mScreenOff = true;
				start = true;
			} else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
				mScreenOff = false;
				start = true;
			}
			
			if (start) {
				Intent serviceIntent = new Intent(context, FlashLightService.class);
				serviceIntent.putExtra("screenOff", mScreenOff);
				context.startService(serviceIntent);
			}
		}
	}

}

/*
 * Restarts the application's cache manager whenever a storage-state broadcast arrives. Both
 * branches make the same call, so a mount and every other action are handled alike.
 */
package com.brilarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brilarix.JApplication;

public class MediaCardStateBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = MediaCardStateBroadcastReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "SD card state changed:" + intent.getAction());
		
		if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			JApplication.mApp.startCacheManager();
		} else {
			JApplication.mApp.startCacheManager();
		}
	}

}

/*
 * Calls Apn.reCheckInit with the receiving context whenever the system reports a connectivity
 * change. Broadcasts with any other action are ignored after logging.
 */
package com.brilarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brilarix.utils.Apn;

public class NetworkStatusBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkStatusBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive()");
		if (intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
			Apn.reCheckInit(context);
		}
	}
}

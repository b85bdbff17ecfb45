/*
 * Closes one activity when the app-wide exit broadcast arrives. register() subscribes through the
 * wrapped activity and returns itself, and unregister() removes the subscription.
 */
package com.brilarix.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class ActivityExitBroadcastReceiver extends BroadcastReceiver {

	private Activity activity;
	
	public ActivityExitBroadcastReceiver(Activity activity) {
		this.activity = activity;
	}
	
	private final static String TAG = ActivityExitBroadcastReceiver.class.getSimpleName();
	
	public ActivityExitBroadcastReceiver register() {
		Log.d(TAG, "register()");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brilarix.exit");
		activity.registerReceiver(this, filter);
		return this;
	}
	
	public void unregister() {
		Log.d(TAG, "unregister()");
		// This must follow a matching register(), because Android throws IllegalArgumentException
		// for a receiver that was never registered.
		activity.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive()");
		activity.finish();
	}
}

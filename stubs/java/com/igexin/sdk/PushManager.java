/*
 * Stand-in for the Getui push SDK's PushManager (com.igexin.sdk). Not the real SDK: there is no
 * push service. initialize makes this install's client id (32 hex digits, kept in the app's
 * preferences file "getui_standin") and gives it to the app as the push service does: a broadcast
 * within the app, action "com.igexin.sdk.action." + package name, bundle int "action" 10002 and
 * String "clientid". A pushed message is the same broadcast with "action" 10001 and byte[]
 * "payload" (plus "taskid" and "messageid"); a test or the backend stand-in sends it.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	private static final int GET_CLIENTID = 10002;

	private static PushManager instance;

	private boolean initialized;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/** Each call hands the client id over again, so the signed-in user is bound to it. */
	public void initialize(Context context) {
		initialized = true;
		SharedPreferences prefs = context.getSharedPreferences("getui_standin", Context.MODE_PRIVATE);
		String clientId = prefs.getString("clientid", null);
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", clientId).commit();
		}
		Intent intent = new Intent("com.igexin.sdk.action." + context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", GET_CLIENTID);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
	}

	/** Push is on from initialize on; turning it on before that initializes. */
	public void turnOnPush(Context context) {
		if (!initialized) {
			initialize(context);
		}
	}
}

/*
 * Registers the push client ID with the server. It handles the package-local pushBinding broadcast
 * that GetuiMessageReceiver sends on action 10002, sends the ID through updatePushInfo and, on
 * success, stores the current user ID and the client ID in settings. Failures are ignored, so
 * nothing is stored and no retry happens here.
 */
package com.brilarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.utils.SettingUtils;

public class PushBindingStateReceiver extends BroadcastReceiver {

	private static final String TAG = PushBindingStateReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");
		String action = intent.getAction();
		if ("com.brilarix.intent.action.pushBinding".equals(action)) {
			bind(intent);
		}
	}

	private void bind(Intent intent) {
		Log.d(TAG, "bind");
		final String clientId = intent.getStringExtra("clientId");
		// A missing clientId extra skips the server call entirely.
		if (clientId != null) {
			JApi.sharedAPI().updatePushInfo(JApplication.mContext, clientId, new JApi.JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					Log.d(TAG, "update success.");
					SettingUtils.getInstance().savePushCurrUser(JApi.sharedAPI().getUserId());
					SettingUtils.getInstance().saveGetuiClientId(clientId);
				}

				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					
				}

				@Override
				public void onRequestFailed(String jsonReply) {
					
				}

				@Override
				public void onHit(String jsonReply) {
					
				}
				
			});
		}
	}
}

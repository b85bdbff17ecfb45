/*
 * Turns the ordered push_message broadcast from GetuiMessageReceiver into a notification. Admin
 * codes below 100 show the sender's text. Code 100 shows a greeting under a fixed sender name with
 * a phrase picked from the clock. Other codes and actions only log.
 */
package com.brilarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brilarix.JApi;
import com.brilarix.JApplication;

import java.util.Calendar;

public class PushOrderMessageReceiver extends BroadcastReceiver {

	private static final String TAG = PushOrderMessageReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "BroadcastReceiver_ja: "+ context.getPackageName());
		String action = intent.getAction();
		String message = null;
		if (action.equals("com.brilarix.intent.action.push_message")) {
			message = intent.getStringExtra("extra.message");
			String senderName = intent.getStringExtra("extra.user.name");
			long senderId = intent.getLongExtra("extra.user.id", 0);
			long messageTime = intent.getLongExtra("extra.message.time", 0);
			int admin = intent.getIntExtra("extra.admin", 0);
			int voiceLength = intent.getIntExtra("extra.voice.len", 0);
			
			if (admin < 100) {
				String notificationText = message;
				// A positive voice length replaces the text with a voice-clip line, and -1 and -2
				// select picture and gift lines. A length of 0 or any other negative value keeps
				// the message text.
				if (voiceLength > 0) {
					notificationText = "发来一段语音";
				} else if (voiceLength == -1) {
					notificationText = "发来一张图片";
				} else if (voiceLength == -2) {
					notificationText = "送你一个礼物";
				}
				JApplication.mApp.showNotification(senderId, senderName, notificationText);
			} else if (admin == 100) {
				// An empty sender name falls back to a default phrase, and the alternative one is
				// chosen when the user's own gender is 1.
				if (TextUtils.isEmpty(senderName)) {
					senderName = "有个帅哥";
					if (JApi.sharedAPI().getMyGender() == 1) {
						senderName = "有个美女";
					}
				}
				String[] hi = { "觉得你很赞，和你打了个招呼", "好有眼光，和你打了个招呼", "觉得你很可爱，和你打了个招呼" };
				Calendar c = Calendar.getInstance();
				// Milliseconds modulo 3 always give an index from 0 to 2. For example, 1000 ms
				// gives 1000 % 3 = 1, which selects the second phrase.
				int t = (int) (c.getTimeInMillis() % hi.length);
				JApplication.mApp.showNotification(senderId, "客服小艾", senderName + hi[t]);
			}
		}
		// Logs null for any action other than push_message.
		Log.v("baidu", "PushOrderMessageReceiver收到有序广播：" + message);
	}

}

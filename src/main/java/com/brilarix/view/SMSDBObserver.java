package com.brilarix.view;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Watches the SMS store while a verification code is awaited. When a new unread inbox message that
 * carries a verification code (验证码) arrives, its body goes to the handler as Message what=1,
 * obj=the body; the handler takes the code out of it. Each message is sent once.
 */
public class SMSDBObserver extends ContentObserver {
	private static final String TAG = SMSDBObserver.class.getSimpleName();

	private static final int MSG_SMS_RECEIVED = 1;

	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	private Activity mActivity;
	private Handler mHandler;
	/**
	 * Messages older than the observer are not looked at.
	 */
	private long mSince;
	private long mLastSmsId = -1;

	public interface VerifyCodeCallback {
		void onSuccess(String code);
	}

	public SMSDBObserver(Activity activity, Handler handler) {
		super(handler);
		mActivity = activity;
		mHandler = handler;
		mSince = System.currentTimeMillis();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = null;
		try {
			cursor = mActivity.getContentResolver().query(SMS_INBOX,
					new String[] { "_id", "body" }, "read=? AND date>? AND body LIKE ?",
					new String[] { "0", String.valueOf(mSince), "%验证码%" }, "date DESC");
			if (cursor != null && cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String body = cursor.getString(cursor.getColumnIndex("body"));
				if (id != mLastSmsId && body != null) {
					mLastSmsId = id;
					Message msg = mHandler.obtainMessage(MSG_SMS_RECEIVED, body);
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			// No SMS store, or no permission to read it: the code is typed in by hand.
			Log.w(TAG, "can't read SMS inbox: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}

/*
 * Opens the dialer for a number and watches call state so that, once a call this object started
 * ends, mPendingIntent is launched. dial sets mCalledBySelf and swaps in a fresh EndCallListener.
 * At OFFHOOK the listener moves that flag into the persisted SettingUtils called-by-me flag; at
 * IDLE it clears it, stops listening and starts the intent. An incoming call that rings clears
 * mCalledBySelf first, so it is not taken as the user's own call.
 */
package com.brilarix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brilarix.utils.SettingUtils;

public class MyDial {

	private Context mContext; // 上下文环境
	private final String TAG = "MyDial";
	/**
	 * Shared with the inner listener; true from dial until the call goes off hook or an incoming
	 * call rings.
	 */
	private boolean mCalledBySelf = false;
	private EndCallListener mCallListener;

	private Intent mPendingIntent;

	public MyDial(Context ctx, Intent intent) {
		this.mContext = ctx;
		mPendingIntent = intent;
	}

	public void dial(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			Log.e(TAG, "Please input phone number.");
		} else {
			mCalledBySelf = true;

			TelephonyManager telephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The previous listener is removed so only one is registered per MyDial.
			if (mCallListener != null) {
				telephonyManager.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
			}
			mCallListener = new EndCallListener(mContext, mPendingIntent);
			telephonyManager.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);

			String uri = "tel:" + phoneNumber.trim();
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
			mContext.startActivity(intent);
		}
	}

	private class EndCallListener extends PhoneStateListener {
		private Context mContext;
		private Intent mPendingIntent;

		public EndCallListener(Context context, Intent pendingIntent) {
			mContext = context;
			mPendingIntent = pendingIntent;
		}

		private void setCallByMeFlag(boolean yes) {
			Log.d(TAG, "setCallByMeFlag " + yes);
			SettingUtils.getInstance().setCalledByMe(yes);
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (TelephonyManager.CALL_STATE_RINGING == state) {
				Log.d(TAG, "RINGING, number: " + incomingNumber);
				mCalledBySelf = false;
			}
			if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				Log.d(TAG, "OFFHOOK");
				if (mCalledBySelf) {
					mCalledBySelf = false;
					setCallByMeFlag(true);
				}
			}
			// At IDLE with no persisted flag, the listener stops only when mCalledBySelf is false,
			// so an IDLE report that arrives before the call starts does not end listening.
			if (TelephonyManager.CALL_STATE_IDLE == state) {
				Log.d(TAG, "IDLE");
				boolean calledByMe = SettingUtils.getInstance().isCalledByMe();
				if (calledByMe) {
					setCallByMeFlag(false);
					TelephonyManager telephonyManager = (TelephonyManager) mContext
							.getSystemService(Context.TELEPHONY_SERVICE);
					telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);

					mContext.startActivity(mPendingIntent);
				} else if (!mCalledBySelf) {
					TelephonyManager telephonyManager = (TelephonyManager) mContext
							.getSystemService(Context.TELEPHONY_SERVICE);
					telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
				}
			}
		}
	}
}

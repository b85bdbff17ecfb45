/*
 * Stand-in for the Sina Weibo SDK's SsoHandler (com.sina.weibo.sdk.auth.sso). Not the real SDK:
 * there is no Weibo app to sign in through. authorize signs in as this install's stand-in user:
 * the uid is ten digits made from the stand-in identity (see standin.StandIn), the token is new,
 * and the listener gets them on the main thread ("brilarix.sdk.outcome" "cancel" or "error"
 * gives onCancel or onWeiboException). No activity is started, so authorizeCallBack has nothing
 * to finish.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import standin.StandIn;

public class SsoHandler {
	private static final long EXPIRES_IN = 90L * 24 * 3600;

	private final Activity activity;

	public SsoHandler(Activity activity, WeiboAuth auth) {
		this.activity = activity;
	}

	public void authorize(final WeiboAuthListener listener) {
		final int outcome = StandIn.outcome();
		final Bundle values = new Bundle();
		if (outcome == StandIn.OK) {
			long n = Long.parseLong(StandIn.identity(activity, "weibo").substring(0, 12), 16);
			values.putString("uid", String.valueOf(1000000000L + n % 9000000000L));
			values.putString("access_token", StandIn.token());
			values.putString("expires_in", String.valueOf(EXPIRES_IN));
		}
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (outcome == StandIn.OK) {
					listener.onComplete(values);
				} else if (outcome == StandIn.CANCEL) {
					listener.onCancel();
				} else {
					listener.onWeiboException(new WeiboException("微博授权失败"));
				}
			}
		});
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}

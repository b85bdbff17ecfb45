/*
 * Stand-in for the QQ open SDK's Tencent Weibo API (com.tencent.t.Weibo). Not the real SDK: the
 * signed-in stand-in user's profile, {"ret":0, "data":{"birth_year", "birth_month", "birth_day"}},
 * the birthday made from the open id (years 1975 to 1999). Answered on the main thread; without
 * a session, onError.
 */
package com.tencent.t;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import standin.StandIn;

public class Weibo {
	private final QQToken token;

	public Weibo(Context context, QQToken token) {
		this.token = token;
	}

	public void getWeiboInfo(final IUiListener listener) {
		final JSONObject info = new JSONObject();
		final boolean valid = token.isSessionValid();
		if (valid) {
			String openId = token.getOpenId();
			int h = Integer.parseInt(openId.substring(0, 6), 16);
			try {
				JSONObject data = new JSONObject();
				data.put("birth_year", String.valueOf(1975 + h % 25));
				data.put("birth_month", String.valueOf(1 + h / 25 % 12));
				data.put("birth_day", String.valueOf(1 + h / 300 % 28));
				info.put("ret", 0);
				info.put("data", data);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (valid) {
					listener.onComplete(info);
				} else {
					listener.onError(new UiError("未登录"));
				}
			}
		});
	}
}

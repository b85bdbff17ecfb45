/*
 * Stand-in for the QQ open SDK's UserInfo (com.tencent.connect). Not the real SDK: the profile of
 * the signed-in stand-in user, made from its open id: "nickname" (QQ用户 and the open id's first
 * six digits), "gender" (男 or 女 by the open id's last digit) and "figureurl_qq_2" (empty: the
 * stand-in has no picture host). Answered on the main thread; without a session, onError.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import standin.StandIn;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final JSONObject info = new JSONObject();
		final boolean valid = token.isSessionValid();
		if (valid) {
			String openId = token.getOpenId();
			try {
				info.put("ret", 0);
				info.put("nickname", "QQ用户" + openId.substring(0, 6));
				info.put("gender", Character.digit(openId.charAt(openId.length() - 1), 16) % 2 == 0 ? "男" : "女");
				info.put("figureurl_qq_2", "");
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

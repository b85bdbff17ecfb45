/*
 * Stand-in for the QQ open SDK's QQAuth (com.tencent.connect.auth). Not the real SDK: there is no
 * QQ app or server. Signing in makes the open id from the stand-in's per-install identity (see
 * standin.StandIn) and a fresh token, keeps them as the app id's session, which every QQAuth and
 * Tencent of that app id shares, and answers the listener on the main thread.
 */
package com.tencent.connect.auth;

import android.app.Activity;
import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import standin.StandIn;

public class QQAuth {
	private static final long EXPIRES_IN = 90L * 24 * 3600;
	private static final Map<String, QQToken> SESSIONS = new HashMap<String, QQToken>();

	private final QQToken token;

	private QQAuth(QQToken token) {
		this.token = token;
	}

	public static synchronized QQAuth createInstance(String appId, Context context) {
		QQToken t = SESSIONS.get(appId);
		if (t == null) {
			t = new QQToken();
			SESSIONS.put(appId, t);
		}
		return new QQAuth(t);
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public QQToken getQQToken() {
		return token;
	}

	/** Signs in as the user of this install; "brilarix.sdk.outcome" can make it cancel or fail. */
	public void login(Activity activity, String scope, final IUiListener listener) {
		final int outcome = StandIn.outcome();
		final JSONObject values = new JSONObject();
		if (outcome == StandIn.OK) {
			String openId = StandIn.identity(activity, "qq");
			String accessToken = StandIn.token();
			token.set(openId, accessToken, System.currentTimeMillis() + EXPIRES_IN * 1000);
			try {
				values.put("ret", 0);
				values.put("openid", openId);
				values.put("access_token", accessToken);
				values.put("expires_in", String.valueOf(EXPIRES_IN));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (outcome == StandIn.OK) {
					listener.onComplete(values);
				} else if (outcome == StandIn.CANCEL) {
					listener.onCancel();
				} else {
					listener.onError(new UiError("QQ登录失败"));
				}
			}
		});
	}
}

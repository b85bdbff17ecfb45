/*
 * Stand-in for the QQ open SDK's Tencent (com.tencent.tauth). Not the real SDK: sign-in is the
 * QQAuth stand-in's; a share to QQ checks its parameters and reports its outcome to the listener
 * on the main thread (system property "brilarix.sdk.outcome" "cancel" or "error" to change it).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import standin.StandIn;

public class Tencent {
	private final QQAuth auth;

	private Tencent(QQAuth auth) {
		this.auth = auth;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(QQAuth.createInstance(appId, context));
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		auth.login(activity, scope, listener);
	}

	public QQToken getQQToken() {
		return auth.getQQToken();
	}

	/** A link share needs a title and a target address. */
	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		final boolean valid = params != null && params.getString("title") != null
				&& params.getString("targetUrl") != null;
		final int outcome = StandIn.outcome();
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (!valid) {
					listener.onError(new UiError("分享参数错误"));
				} else if (outcome == StandIn.OK) {
					JSONObject result = new JSONObject();
					try {
						result.put("ret", 0);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
					listener.onComplete(result);
				} else if (outcome == StandIn.CANCEL) {
					listener.onCancel();
				} else {
					listener.onError(new UiError("分享失败"));
				}
			}
		});
	}
}

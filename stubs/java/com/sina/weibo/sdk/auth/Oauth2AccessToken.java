/*
 * Stand-in for the Sina Weibo SDK's Oauth2AccessToken (com.sina.weibo.sdk.auth). Not the real SDK:
 * the uid, token and expiry read from the bundle that a sign-in hands to onComplete ("uid",
 * "access_token", "expires_in" in seconds).
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String uid;
	private String token;
	private long expiresTime;

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		if (values == null) {
			return null;
		}
		Oauth2AccessToken t = new Oauth2AccessToken();
		t.uid = values.getString("uid");
		t.token = values.getString("access_token");
		try {
			t.expiresTime = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000;
		} catch (NumberFormatException e) {
			t.expiresTime = 0;
		}
		return t;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}

	/** When the token ends, in milliseconds since 1970. */
	public long getExpiresTime() {
		return expiresTime;
	}
}

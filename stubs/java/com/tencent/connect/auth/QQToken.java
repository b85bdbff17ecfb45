/*
 * Stand-in for the QQ open SDK's QQToken (com.tencent.connect.auth). Not the real SDK: the
 * session of one app id (open id, access token, expiry) that the QQ sign-in stand-in fills.
 */
package com.tencent.connect.auth;

public class QQToken {
	private String openId;
	private String accessToken;
	private long expiresAt;

	void set(String openId, String accessToken, long expiresAt) {
		this.openId = openId;
		this.accessToken = accessToken;
		this.expiresAt = expiresAt;
	}

	public String getOpenId() {
		return openId;
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < expiresAt;
	}
}

/*
 * Stand-in for the Sina Weibo SDK's WeiboAuth (com.sina.weibo.sdk.auth). Not the real SDK: holds
 * the app key, redirect address and scope of a sign-in; SsoHandler signs in with it.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
	private final String appKey;
	private final String redirectUrl;
	private final String scope;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}

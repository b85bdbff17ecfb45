/*
 * Stand-in for the Sina Weibo SDK's WeiboMultiMessage (com.sina.weibo.sdk.api). Not the real SDK.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
}

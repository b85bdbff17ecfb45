/*
 * Stand-in for the Sina Weibo SDK's WeiboException (com.sina.weibo.sdk.exception). Not the real
 * SDK.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}
}

/*
 * Stand-in for the Sina Weibo SDK's BaseResponse (com.sina.weibo.sdk.api.share). Not the real SDK.
 * errCode is one of WBConstants.ErrorCode.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String errMsg;
}

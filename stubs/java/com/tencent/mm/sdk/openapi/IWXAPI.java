/*
 * Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi). Not the real SDK; made by
 * the WXAPIFactory stand-in.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean sendReq(BaseReq req);
}

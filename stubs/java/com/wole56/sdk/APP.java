/*
 * Stand-in for the 56.com video SDK's APP (com.wole56.sdk). Not the real SDK: keeps the app's
 * registration; the Uploader stand-in refuses to upload before it.
 */
package com.wole56.sdk;

import android.content.Context;

public class APP {
	static String appId;

	public static void init(Context context, String appId, String appKey) {
		APP.appId = appId;
	}
}

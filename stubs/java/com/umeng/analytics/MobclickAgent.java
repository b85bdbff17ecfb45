/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics). Not the real SDK:
 * page, session, event and error reports are taken and recorded nowhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void openActivityDurationTrack(boolean enabled) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void reportError(Context context, String error) {
	}
}

/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent (com.umeng.update). Not the real SDK: there
 * is no update server, so every check tells the update listener "no update" (status 1), on the
 * main thread after the caller returns, as the SDK answers later. Nothing is downloaded.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static final int NO_UPDATE = 1;

	private static UmengUpdateListener updateListener;
	private static UmengDownloadListener downloadListener;
	private static UmengDialogButtonListener dialogListener;
	private static boolean onlyWifi = true;
	private static boolean autoPopup = true;

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Read when the answer arrives: callers may set the listener after update().
				if (updateListener != null) {
					updateListener.onUpdateReturned(NO_UPDATE, null);
				}
			}
		});
	}

	public static void setUpdateOnlyWifi(boolean wifiOnly) {
		onlyWifi = wifiOnly;
	}

	public static void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
		downloadListener = listener;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
		dialogListener = listener;
	}

	/** Only a response that has an update has a dialog; this stand-in never gives one. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}

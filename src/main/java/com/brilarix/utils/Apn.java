package com.brilarix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.util.Log;

/**
 * 接入点设置。网络变化时（应用启动、CONNECTIVITY_ACTION）重新读取当前网络的 HTTP 代理，
 * 设为本进程 HTTP 连接使用的代理（如 cmwap 一类需要走代理的接入点）；换到不需代理的网络时撤掉。
 */
public class Apn {

	private static final String TAG = Apn.class.getSimpleName();

	/** 当前由本类设置的代理，null 表示没有设置 */
	private static String sProxy;

	public static synchronized void reCheckInit(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		ProxyInfo info = cm == null ? null : cm.getDefaultProxy();
		String host = info == null ? null : info.getHost();
		if (host != null && host.length() > 0 && info.getPort() > 0) {
			sProxy = host + ":" + info.getPort();
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", String.valueOf(info.getPort()));
			Log.d(TAG, "proxy " + sProxy);
		} else if (sProxy != null) {
			// 只撤掉本类设过的代理
			sProxy = null;
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			Log.d(TAG, "proxy cleared");
		}
	}
}

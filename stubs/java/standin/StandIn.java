/*
 * Stand-in helper, not from any SDK: shared by the stand-ins for the QQ, Weibo and WeChat SDKs in
 * stubs/java. It makes the identity those stand-ins sign in with, reads the outcome a test asks
 * for, and hands callbacks to the main thread as the SDKs do.
 */
package standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.UUID;

public final class StandIn {

	/** A sign-in or share completes (0), is cancelled (1) or fails (2). */
	public static final int OK = 0, CANCEL = 1, ERROR = 2;

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private StandIn() {
	}

	/**
	 * The outcome of the next sign-in or share: system property "brilarix.sdk.outcome" set to
	 * "cancel" or "error", anything else completes.
	 */
	public static int outcome() {
		String o = System.getProperty("brilarix.sdk.outcome", "");
		return "cancel".equals(o) ? CANCEL : "error".equals(o) ? ERROR : OK;
	}

	/**
	 * A stable per-install identity, as hex digits, for one SDK ("qq", "weibo"). The base is the
	 * system property "brilarix.sdk.identity" when set, else a random id made once and kept in
	 * the app's preferences file "sdk_standin".
	 */
	public static String identity(Context context, String sdk) {
		String base = System.getProperty("brilarix.sdk.identity");
		if (base == null) {
			SharedPreferences prefs = context.getSharedPreferences("sdk_standin", Context.MODE_PRIVATE);
			base = prefs.getString("install_id", null);
			if (base == null) {
				base = UUID.randomUUID().toString();
				prefs.edit().putString("install_id", base).commit();
			}
		}
		return md5Hex(sdk + ":" + base);
	}

	/** A fresh access token. */
	public static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static void post(Runnable r) {
		MAIN.post(r);
	}

	private static String md5Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.brilarix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.EditText;

import com.brilarix.backend.Backend;
import com.brilarix.msg.HttpCode;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.LoginActivity;
import com.brilarix.utils.Crypto;

/**
 * What the tests and the start share: the backend stand-in (started once per JVM on 127.0.0.1,
 * JApi pointed at it through the "brilarix.server" system property), waiting while the main
 * looper runs, users made on the backend and signed in through the app's own LoginActivity, the
 * next activity a screen starts, the push service's delivery and requests from "another device".
 */
public final class AppTestSupport {
	/** The key the app encrypts mobiles and passwords with. */
	public static final String KEY = "YOUR_CRYPTO_KEY";
	private static Backend sBackend;
	private static String sAddress;
	private static int sUsers;

	static {
		backend();
	}

	private AppTestSupport() {
	}

	/**
	 * The backend stand-in, started on first use; JApi (and the phone-region lookup) is pointed at
	 * it. Call it first in a test that uses neither newUser nor logIn: it also drops the last
	 * test's singletons.
	 */
	public static synchronized Backend backend() {
		if (sBackend == null) {
			try {
				sBackend = new Backend();
				sAddress = sBackend.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		try {
			forgetLastApp();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("brilarix.server", sAddress);
		System.setProperty("brilarix.mobilecode.url", sAddress + "/MobileCodeWS.asmx");
		System.setProperty("brilarix.dianping.url", sAddress + "/v1/business/find_businesses");
		return sBackend;
	}

	/** Idles the main looper (and lets JApi's threads work) until the condition holds; 10 s at most. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until JApi has no request under way and their replies are handled, as a user reads a loaded screen. */
	public static void waitForReplies() throws Exception {
		java.lang.reflect.Field calls = JApi.class.getDeclaredField("mCalls");
		calls.setAccessible(true);
		List<?> under = (List<?>) calls.get(JApi.sharedAPI());
		waitFor("the requests under way", () -> {
			synchronized (under) {
				return under.isEmpty();
			}
		});
		ShadowLooper.idleMainLooper();
	}

	// ---- JApi requests made by test code itself

	public interface Request {
		void send(JApi.JApiResponse r) throws Exception;
	}

	/** A reply: ret (200 on success, -1 when the server could not be reached) and its JSON. */
	public static class Reply {
		public volatile int ret;
		public JSONObject json;
	}

	/** Sends the request and waits for its reply (onHit is passed over). */
	public static Reply call(Request request) throws Exception {
		backend();
		final Reply reply = new Reply();
		request.send(new JApi.JApiResponse() {
			public void onResponseSuccess(String json) {
				onResponseFail(json, HttpCode.SUCCESS, null);
			}

			public void onResponseFail(String json, int ret, String message) {
				try {
					reply.json = new JSONObject(json);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				reply.ret = ret;
			}

			public void onRequestFailed(String json) {
				reply.ret = -1;
			}

			public void onHit(String json) {
			}
		});
		waitFor("a reply", () -> reply.ret != 0);
		assertEquals("request failed", false, reply.ret == -1);
		return reply;
	}

	/**
	 * Does the push service's part: hands the pushes the backend queued for this install's Getui
	 * client id to the app, as the Getui message broadcast (action 10001, "payload").
	 */
	public static void deliverPushes() {
		Context app = RuntimeEnvironment.getApplication();
		String clientId = app.getSharedPreferences("getui_standin", Context.MODE_PRIVATE).getString("clientid", null);
		for (String payload : backend().takePushes(clientId)) {
			Intent push = new Intent("com.igexin.sdk.action." + app.getPackageName());
			push.setPackage(app.getPackageName());
			push.putExtra("action", 10001);
			push.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
			app.sendBroadcast(push);
		}
		ShadowLooper.idleMainLooper();
	}

	/** A request as another device makes it (not through this app's JApi): form parameters in pairs. */
	public static JSONObject post(String action, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			form.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(JApi.server() + "/" + action + ".action").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	// ---- users

	/** A user registered on the backend with a mobile and password of its own. */
	public static class Account {
		public final long id;
		public final String mobile, password, nick;
		public final int gender;

		Account(long id, String mobile, String password, String nick, int gender) {
			this.id = id;
			this.mobile = mobile;
			this.password = password;
			this.nick = nick;
			this.gender = gender;
		}
	}

	/** Registers a new user (register3, as RegisterInfoActivity does) with a fresh mobile. */
	public static Account newUser(String nick, int gender) throws Exception {
		final String mobile = newMobile(), password = "pw" + mobile.substring(7);
		final String encMobile = Crypto.encrypt(KEY, mobile), encPassword = Crypto.encrypt(KEY, password);
		Reply reg = call(r -> JApi.sharedAPI().register3(RuntimeEnvironment.getApplication(), (byte) gender,
				encMobile, encPassword, "1990", "5", "20", nick, null, 10, 0, null, null, r));
		assertEquals(String.valueOf(reg.json), HttpCode.SUCCESS, reg.ret);
		return new Account(reg.json.getLong("userId"), mobile, password, nick, gender);
	}

	/**
	 * Logs in through LoginActivity (types the mobile and password, clicks login) and returns the
	 * intent it starts HomeActivity with; the prefs and JApi ids are then as a login leaves them.
	 */
	public static Intent logIn(Account a) throws Exception {
		backend();
		forgetLastApp();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText(a.mobile);
		((EditText) login.findViewById(R.id.passWord)).setText(a.password);
		login.findViewById(R.id.login).performClick();
		waitFor("HomeActivity to start", () -> shadowOf(login).peekNextStartedActivity() != null);
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(a.id, JApi.sharedAPI().getUserId());
		return home;
	}

	/**
	 * Logs in as the user and opens HomeActivity with the intent LoginActivity started it with.
	 * The RecommendActivity that HomeActivity opens on the month's first sign-in is passed over
	 * (as if closed), so next(home) is what the test opens from there.
	 */
	public static HomeActivity home(Account a) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, logIn(a)).setup().get();
		Intent recommend = shadowOf(home).peekNextStartedActivity();
		if (recommend != null && recommend.getComponent().getClassName().endsWith(".RecommendActivity")) {
			shadowOf(home).getNextStartedActivity();
		}
		return home;
	}

	/** Waits for the activity to start another and returns that one, created and resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		waitFor("an activity to start", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (T) Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The quan tab's page of this type (forum, dates, states), once the tab has made it. */
	public static <T extends Fragment> T quanPage(Activity home, Class<T> type) {
		Fragment quan = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.home_fragments);
		if (quan == null || quan.getChildFragmentManager().getFragments() == null) {
			return null;
		}
		for (Fragment f : quan.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	/** The items a list shows, headers and footer aside. */
	public static <T> List<T> rows(ListView list, Class<T> type) {
		ListAdapter a = list.getAdapter();
		List<T> rows = new ArrayList<T>();
		for (int i = list.getHeaderViewsCount(); a != null && i < a.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(type.cast(a.getItem(i)));
		}
		return rows;
	}

	private static Context sApp;

	/**
	 * Robolectric makes a new application for each test while static singletons stay: the first
	 * use in a new one drops those that keep the last test's preferences and database.
	 */
	private static void forgetLastApp() throws Exception {
		if (sApp == RuntimeEnvironment.getApplication()) {
			return;
		}
		sApp = RuntimeEnvironment.getApplication();
		for (String[] f : new String[][] { { "com.brilarix.utils.SettingUtils", "mSettingsUtls" },
				{ "com.brilarix.db.ChatHistoryDbManager", "mInstance" },
				{ "com.brilarix.utils.DeviceUuidFactory", "sUuid" } }) {
			java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** A mobile number no user has yet. */
	public static synchronized String newMobile() {
		return String.format("139%08d", ++sUsers);
	}

}

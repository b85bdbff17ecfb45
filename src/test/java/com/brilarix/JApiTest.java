/*
 * Exercises JApi end to end against the backend: register, log in with freshly encrypted
 * credentials, store the returned id and token on the shared JApi, read the profile back, then try
 * a wrong password. The profile read relies on the id and token having been set first.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.call;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.brilarix.AppTestSupport.Reply;
import com.brilarix.msg.HttpCode;
import com.brilarix.utils.Crypto;

/** JApi against the backend stand-in: register, log in, read the user back, a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class JApiTest {
	private static final String KEY = "YOUR_CRYPTO_KEY";
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void registersLogsInReadsBackAndRefusesWrongPassword() throws Exception {
		final String mobile = Crypto.encrypt(KEY, "13800000001");
		final String password = Crypto.encrypt(KEY, "secret");
		final JApi api = JApi.sharedAPI();

		Reply reg = call(r -> api.register3(ctx, (byte) 1, mobile, password, "1990", "5", "20",
				"Tester", null, 11, 3, null, null, r));
		assertEquals(HttpCode.SUCCESS, reg.ret);

		// A second encryption of the same plaintext is sent, so logging in does not depend on
		// reusing the ciphertexts from registration.
		Reply login = call(r -> api.userLogin(ctx, Crypto.encrypt(KEY, "13800000001"),
				Crypto.encrypt(KEY, "secret"), r));
		assertEquals(String.valueOf(login.json), HttpCode.SUCCESS, login.ret);
		assertEquals(reg.json.getLong("userId"), login.json.getLong("userId"));
		// getUserInfo below takes its id from the shared instance, so both setters must run before
		// it.
		api.setMyUserId(login.json.getLong("userId"));
		api.setMyAuthToken(login.json.getString("token"));

		Reply info = call(r -> api.getUserInfo(ctx, api.getUserId(), r));
		JSONObject user = info.json.getJSONObject("user");
		assertEquals("Tester", user.getString("username"));
		assertEquals(1, user.getInt("gender"));
		// assertEquals with a boxed 11 passes only if the JSON holds an Integer, not a String or a
		// Long.
		assertEquals(11, user.get("currProvince"));

		Reply wrong = call(r -> api.userLogin(ctx, mobile, Crypto.encrypt(KEY, "guess"), r));
		assertEquals(HttpCode.LOGIN_PWD_ERR, wrong.ret);
	}
}

/*
 * Drives the login screen's two social sign-in buttons under Robolectric and checks each against
 * the backend. A first sign-in through a button registers a new user holding that service's id. A
 * second sign-in through the same button logs back into that same user. The helper clicks, waits
 * for HomeActivity to be started and reads the user id from the shared JApi instance.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.backend;
import static com.brilarix.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.brilarix.backend.User;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.LoginActivity;

/** Sign in with QQ or Weibo through the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInElsewhereJobTest {

	@Test
	public void qqAndWeiboRegisterAnUnboundIdentityThenLogItIn() throws Exception {
		backend();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		long qq = signIn(login, R.id.qq_login);
		assertNotNull(backend().user(qq).qqOpenId);
		assertEquals(qq, signIn(login, R.id.qq_login));

		long weibo = signIn(login, R.id.sina_login);
		User w = backend().user(weibo);
		assertTrue(weibo != qq && w.weiboUid != null && w.info.getString("username").startsWith("weibo_"));
		// The post is counted asynchronously, so the count is polled until it reaches 1 instead of
		// being asserted at once.
		waitFor("the Weibo post it makes", () -> w.shares == 1);
		assertEquals(weibo, signIn(login, R.id.sina_login));
	}

	/** Clicks the sign-in button and returns the user id HomeActivity opens for. */
	private static long signIn(LoginActivity login, int button) {
		login.findViewById(button).performClick();
		waitFor("HomeActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent, so the next signIn call waits for a fresh
		// start instead of seeing this one.
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		return JApi.sharedAPI().getUserId();
	}
}

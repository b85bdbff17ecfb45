/*
 * Covers the login screen in two ways. A good account reaches home on its hot-members tab with all
 * five tabs shown and clickable, and a fresh LoginActivity afterwards shows the saved phone and
 * password. Empty fields, a blocked account, a forbidden account and a wrong password each get
 * their own toast and start no activity.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.backend;
import static com.brilarix.AppTestSupport.home;
import static com.brilarix.AppTestSupport.newUser;
import static com.brilarix.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.brilarix.AppTestSupport.Account;
import com.brilarix.ui.LoginActivity;

/** Log in with phone and password from LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	@Test
	public void logsInOpensHomeOnItsDefaultTabAndPrefillsNextTime() throws Exception {
		Account a = newUser("登录者", 1);
		Activity home = home(a);
		assertEquals("HotMemberFragment", ((FragmentActivity) home).getSupportFragmentManager()
				.findFragmentById(R.id.home_fragments).getClass().getSimpleName());
		for (int tab : new int[] { R.id.home_chat, R.id.home_recommend, R.id.home_brilarix, R.id.home_quan,
				R.id.home_my }) {
			assertTrue(home.findViewById(tab).isShown() && home.findViewById(tab).isClickable());
		}

		// A new login screen built after the successful login is expected to be prefilled with
		// what that login saved.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(a.mobile, ((EditText) again.findViewById(R.id.userName)).getText().toString());
		assertEquals(a.password, ((EditText) again.findViewById(R.id.passWord)).getText().toString());
	}

	@Test
	public void emptyFieldsAndRefusedAccountsGetTheirToasts() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login).performClick();
		// The empty-field toast is checked at once with no wait, so it comes before any backend
		// call.
		assertEquals("请填写完整的手机号和密码", ShadowToast.getTextOfLatestToast());

		Account blocked = newUser("封号者", 0), forbidden = newUser("禁登者", 0);
		backend().user(blocked.id).blocked = true;
		backend().user(forbidden.id).forbidden = true;
		assertEquals("该账号被禁止使用", refusal(login, blocked));
		assertEquals("该账号已不能登录", refusal(login, forbidden));
		Account forgetful = newUser("忘密者", 0);
		// Changing the password on the server leaves the account's own password wrong, so the
		// server refuses it.
		backend().user(forgetful.id).password = "pw-other";
		assertEquals("wrong password", refusal(login, forgetful));
		// None of the four refusals started another activity.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	private static String refusal(LoginActivity login, Account a) {
		// Clearing the last toast first means the wait below can only see this account's toast,
		// not the previous one.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.userName)).setText(a.mobile);
		((EditText) login.findViewById(R.id.passWord)).setText(a.password);
		View button = login.findViewById(R.id.login);
		button.performClick();
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}

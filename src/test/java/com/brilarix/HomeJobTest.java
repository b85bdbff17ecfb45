/*
 * Drives a real login through LoginActivity and builds HomeActivity from the intent that login
 * started, then checks what home does on its first run. It waits for the profile to reach
 * SettingUtils and for the server's last location to become the app's last location. It answers
 * the first screen home starts with RESULT_OK, which brings up a dialog and the coin balance.
 * Last, it feeds a device fix through the shadowed LocationManager and waits for the backend user
 * to hold that fix. The backend user object me is read and written all the way through.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.backend;
import static com.brilarix.AppTestSupport.newUser;
import static com.brilarix.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.brilarix.AppTestSupport.Account;
import com.brilarix.backend.User;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.LoginActivity;
import com.brilarix.utils.SettingUtils;

/** What HomeActivity does when it starts. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

	@Test
	public void savesMyInfoSyncsAndReportsTheLocationGivesTheDailyCoinsAndClosesLogin() throws Exception {
		Account a = newUser("首页者", 1);
		User me = backend().user(a.id);
		// E6 values are micro-degrees: 31230416 is read back below as latitude 31.230416.
		me.latE6 = 31230416; // where my other device reported last
		me.lonE6 = 121473701;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText(a.mobile);
		((EditText) login.findViewById(R.id.passWord)).setText(a.password);
		login.findViewById(R.id.login).performClick();
		waitFor("HomeActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
		// Home is built from the very intent the login started, so it sees what the login passed
		// on.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		assertTrue(login.isFinishing());

		waitFor("my info", () -> "首页者".equals(SettingUtils.getInstance().getMyUsename()));
		assertEquals(1, SettingUtils.getInstance().getMyGender());
		waitFor("the last location", () -> JApplication.mApp.getLastLocation() != null);
		assertEquals("ja", JApplication.mApp.getLastLocation().getProvider());
		assertEquals(31.230416, JApplication.mApp.getLastLocation().getLatitude(), 1e-6);

		// The first activity home started; returning RESULT_OK for it brings up the dialog, after
		// which the backend balance is expected to be 5.
		Intent recommend = shadowOf(home).getNextStartedActivity();
		shadowOf(home).receiveResult(recommend, Activity.RESULT_OK, null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(5, me.ib);

		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Choosing whichever provider is enabled keeps the simulated fix on a provider the app can
		// be listening to.
		Location fix = new Location(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9042);
		fix.setLongitude(116.4074);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// 39.9042 × 1e6 = 39904200 and 116.4074 × 1e6 = 116407400, so the wait ends only once the
		// app has reported this fix to the backend.
		waitFor("the fix reported", () -> me.latE6 == 39904200 && me.lonE6 == 116407400);
		assertEquals(fix.getProvider(), JApplication.mApp.getLastLocation().getProvider());
	}
}

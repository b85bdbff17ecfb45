package com.brilarix;

import static com.brilarix.AppTestSupport.backend;
import static com.brilarix.AppTestSupport.deliverPushes;
import static com.brilarix.AppTestSupport.home;
import static com.brilarix.AppTestSupport.newUser;
import static com.brilarix.AppTestSupport.next;
import static com.brilarix.AppTestSupport.post;
import static com.brilarix.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brilarix.AppTestSupport.Account;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.LoginActivity;
import com.brilarix.ui.SettingActivity;
import com.brilarix.ui.WebviewActivity;
import com.brilarix.utils.SettingUtils;

/** The settings screen and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	@Test
	public void theVoiceSettingShapesNotificationsAndSigningOffReturnsToLogin() throws Exception {
		Account me = newUser("设置者", 0), him = newUser("来信者", 1);
		// Clicking the settings row opens SettingActivity, which next returns.
		SettingActivity settings = next(myTab(me, R.id.brilarix_fragment_my_setting));
		settings.findViewById(R.id.brilarix_setting_voice).performClick();
		// The vibrate-only option, so the notification's defaults must equal DEFAULT_VIBRATE
		// exactly, with no sound or light bits.
		settings.findViewById(R.id.voice_Shock).performClick();
		post("sendPrivateTextMessage", "myUserId", "" + him.id, "token", backend().user(him.id).token,
				"userId", "" + me.id, "message", "在吗");
		deliverPushes();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(nm).size() == 1);
		assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(nm).getAllNotifications().get(0).defaults);

		settings.findViewById(R.id.brilarix_setting_check_update).performClick();
		waitFor("the update check", () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		settings.findViewById(R.id.brilarix_setting_logout).performClick();
		// Confirming the logout dialog finishes the settings screen, clears the auth token to null
		// and starts LoginActivity.
		settings.findViewById(R.id.logout_ok).performClick();
		assertTrue(settings.isFinishing() && SettingUtils.getInstance().getMyAuthToken() == null);
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void webPagesShowTheTitleBarOnlyWithATitle() throws Exception {
		// The about row passes a title, so the title bar shows with that title.
		WebviewActivity about = next(myTab(newUser("看关于", 1), R.id.brilarix_setting_aboutus));
		assertEquals(View.VISIBLE, about.findViewById(R.id.title).getVisibility());
		assertEquals("关于将爱", ((TextView) about.findViewById(R.id.brilarix_top_text)).getText().toString());

		Intent bare = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("url", "www.example.com/a");
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, bare).setup().get();
		assertEquals(View.GONE, page.findViewById(R.id.title).getVisibility());
		assertEquals("http://www.example.com/a", shadowOf((WebView) page.findViewById(R.id.webView_about)).getLastLoadedUrl());
	}

	/** Logs in, opens the my tab and clicks one of its rows; returns HomeActivity. */
	private static Activity myTab(Account a, int row) throws Exception {
		// Waits for the row because the my tab's views appear only after the tab switch is
		// processed.
		HomeActivity home = home(a);
		home.findViewById(R.id.home_my).performClick();
		waitFor("the my tab", () -> home.findViewById(row) != null);
		home.findViewById(row).performClick();
		return home;
	}
}

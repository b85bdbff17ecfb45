/*
 * Drives one new user from the home screen's my tab into VerificationActivity and binds the phone,
 * trying a wrong code first and then the code the backend issued. It then delivers the push that
 * follows and binds Weibo, and checks the backend's user record for both bindings. Last, it
 * reopens the screen through MySpecialActivity with mobileVerify set and checks both badges and
 * the repeat-bind toast. The type and text helpers set and read TextViews by id.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.backend;
import static com.brilarix.AppTestSupport.deliverPushes;
import static com.brilarix.AppTestSupport.home;
import static com.brilarix.AppTestSupport.newUser;
import static com.brilarix.AppTestSupport.next;
import static com.brilarix.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brilarix.AppTestSupport.Account;
import com.brilarix.backend.User;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.MySpecialActivity;
import com.brilarix.ui.VerificationActivity;
import com.brilarix.utils.SettingUtils;

/** Bind a phone and Weibo in VerificationActivity; its badges. */
@RunWith(RobolectricTestRunner.class)
public class BindJobTest {

	@Test
	public void bindsThePhoneWithItsSmsCodeAndWeiboThenShowsBothBound() throws Exception {
		// Gender 0 is the case the push after the phone step turns into svip 1, which a later wait
		// checks.
		Account a = newUser("绑定者", 0);
		HomeActivity home = home(a);
		home.findViewById(R.id.home_my).performClick();
		waitFor("the my tab", () -> home.findViewById(R.id.brilarix_fragment_my_person) != null);
		home.findViewById(R.id.brilarix_fragment_my_person).performClick();
		VerificationActivity v = next(home);
		// The bind button enabled with its unbound label means the account has loaded.
		waitFor("my account", () -> v.findViewById(R.id.show_bind_btn_tv).isEnabled() && text(v, R.id.show_bind_btn_tv).equals("绑定"));

		v.findViewById(R.id.show_bind_btn_tv).performClick();
		type(v, R.id.mobile_number, a.mobile);
		v.findViewById(R.id.getVeri).performClick();
		// The code label shows only once the request went through, so from here the backend holds
		// a code for this mobile.
		waitFor("the code", () -> v.findViewById(R.id.auth_get_Ver_tv).getVisibility() == View.VISIBLE);
		type(v, R.id.veri_number, "abc");
		v.findViewById(R.id.bindMobile).performClick();
		// The toast is read with no wait, so the wrong code is refused before any reply.
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		// The backend hands out the code it made for this mobile in the step above.
		type(v, R.id.veri_number, backend().smsCode(a.mobile));
		v.findViewById(R.id.bindMobile).performClick();
		waitFor("the phone bound", () -> "验证成功".equals(ShadowToast.getTextOfLatestToast()));
		deliverPushes(); // admin 1: the phone verified, which makes a woman svip
		waitFor("the phone notice", () -> SettingUtils.getInstance().getMySVip() == 1);

		v.findViewById(R.id.show_weibo_tv).performClick();
		// The toast is matched by its start, so text after it may vary.
		waitFor("Weibo bound", () -> ShadowToast.getTextOfLatestToast().startsWith("绑定成功"));
		User me = backend().user(a.id);
		// The backend's own record is checked, not just the toasts.
		assertTrue(me.mobileVerified && me.weiboUid != null);

		// Asked by the member page to verify the phone at once, the bound phone is told.
		Activity special = Robolectric.buildActivity(MySpecialActivity.class, new Intent().putExtra("mobileVerify", true))
				.setup().get();
		// The mobileVerify extra makes MySpecialActivity start VerificationActivity straight away.
		VerificationActivity again = next(special);
		waitFor("the badges", () -> text(again, R.id.show_bind_btn_tv).equals("已绑定")
				&& text(again, R.id.show_weibo_tv).equals("已绑定"));
		// This toast comes on opening, before any click.
		assertEquals("请勿多次绑定手机号码.", ShadowToast.getTextOfLatestToast());
		again.findViewById(R.id.show_bind_btn_tv).performClick();
		// A tap on the bound button gives the same toast again.
		assertEquals("请勿多次绑定手机号码.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sets the text directly; no key events are sent.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Reads the label as a plain String for comparison.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

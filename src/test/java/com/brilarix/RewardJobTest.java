/*
 * Robolectric test of the task reward flow on WXEntryActivity. It binds Weibo through
 * VerificationActivity, tries the red packet twice (the second try must be refused), makes three
 * shares, then claims the reward. Outcomes are read from the backend's User record
 * (memberServiceExpire and shares), which changes as the app calls the backend and is polled
 * through waitFor.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.backend;
import static com.brilarix.AppTestSupport.home;
import static com.brilarix.AppTestSupport.newUser;
import static com.brilarix.AppTestSupport.next;
import static com.brilarix.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brilarix.AppTestSupport.Account;
import com.brilarix.backend.User;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.VerificationActivity;
import com.brilarix.wxapi.WXEntryActivity;

/** The task reward (bind Weibo, share) and the Weibo red packet, tried once. */
@RunWith(RobolectricTestRunner.class)
public class RewardJobTest {

	@Test
	public void bindingWeiboAndSharingEarnTheRewardAndTheRedPacketIsTriedOnce() throws Exception {
		Account a = newUser("任务者", 1);
		// The backend's own record for this user. Its fields are read live, not copied, as the app
		// works.
		User me = backend().user(a.id);
		HomeActivity home = home(a);
		home.findViewById(R.id.home_my).performClick();
		waitFor("the my tab", () -> home.findViewById(R.id.brilarix_fragment_my_reward) != null);
		home.findViewById(R.id.brilarix_fragment_my_reward).performClick();
		waitFor("the task screen", () -> shadowOf(home).peekNextStartedActivity() != null);
		// Builds the task screen from the intent the home screen started, so it receives that
		// intent's extras.
		ActivityController<WXEntryActivity> tasks = Robolectric.buildActivity(WXEntryActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		WXEntryActivity task = tasks.get();
		waitFor("no reward yet", () -> text(task, R.id.getReward).equals("不能领取奖励"));

		task.findViewById(R.id.bind_weibo_layout).performClick();
		Activity square = next(task);
		// The red packet button stays disabled until Weibo is bound.
		assertFalse("the red packet before binding", square.findViewById(R.id.lucky_btn).isEnabled());
		square.findViewById(R.id.bind_btn).performClick();
		Intent bind = shadowOf(square).getNextStartedActivity();
		VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, bind).setup().get();
		waitFor("Weibo bound", verification::isFinishing);
		// Hands the verification screen's result code back to the square screen with no data, as a
		// finished VerificationActivity would.
		shadowOf(square).receiveResult(bind, shadowOf(verification).getResultCode(), null);
		assertEquals("微博绑定成功！", ShadowToast.getTextOfLatestToast());
		long vipBefore = me.memberServiceExpire;
		square.findViewById(R.id.lucky_btn).performClick();
		waitFor("the red packet", () -> !"微博绑定成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Either outcome is accepted, but a win must extend membership and a loss must leave it
		// unchanged.
		boolean won = ShadowToast.getTextOfLatestToast().startsWith("恭喜您抢到红包");
		assertEquals(won ? "恭喜您抢到红包，请注意查收消息" : "很遗憾，您没抢到红包", ShadowToast.getTextOfLatestToast());
		assertEquals(won, me.memberServiceExpire > vipBefore);
		square.findViewById(R.id.lucky_btn).performClick();
		// The second try is refused at once, with the one-chance toast.
		assertEquals("用户只有一次抢红包的机会。", ShadowToast.getTextOfLatestToast());

		// Binding itself posts to Weibo and counts as one share, so the later counts are offsets
		// from this value.
		waitFor("the Weibo post binding makes", () -> me.shares == 1);
		int shares = me.shares;
		task.findViewById(R.id.share_layout).performClick();
		task.findViewById(R.id.share_qzone).performClick();
		waitFor("the QQ share", () -> me.shares == shares + 1);
		task.findViewById(R.id.share_weibo).performClick();
		// The Weibo and WeChat shares come back through newIntent, carrying the intent the task
		// screen started. After the WeChat share the screen finishes.
		tasks.newIntent(shadowOf(task).getNextStartedActivity());
		waitFor("the Weibo share", () -> me.shares == shares + 2);
		task.findViewById(R.id.share_wechat).performClick();
		tasks.newIntent(shadowOf(task).getNextStartedActivity());
		waitFor("the WeChat share", () -> me.shares == shares + 3 && task.isFinishing());

		// A fresh task screen, with no intent, must load the share count and enable the reward
		// button.
		WXEntryActivity again = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		waitFor("the reward ready", () -> again.findViewById(R.id.getReward).isEnabled());
		long vip = me.memberServiceExpire;
		again.findViewById(R.id.getReward).performClick();
		waitFor("the reward taken", () -> text(again, R.id.getReward).equals("已领取奖励"));
		// The reward extends membership from the later of the old expiry and now by two days,
		// 172,800,000 ms. For example, an expiry in the past is measured from now.
		assertTrue(me.memberServiceExpire >= Math.max(vip, System.currentTimeMillis()) + 2 * 24 * 3600 * 1000L);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

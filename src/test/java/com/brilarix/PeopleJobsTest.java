/*
 * Drives the people features from a logged-in home screen against the backend. Users are seeded
 * with member and placed around a random spot with nearby. Each test reads the backend's user
 * records to see what an action changed. Tests wait on UI text, row counts or toasts because
 * replies land asynchronously, and they advance the main looper by hand where cards animate or
 * dialogs post. The started and startedForResult helpers consume intents from the shadow
 * activity's queue, so the order of clicks and helper calls matters.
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

import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.brilarix.AppTestSupport.Account;
import com.brilarix.AppTestSupport.Reply;
import com.brilarix.backend.User;
import com.brilarix.msg.FavoriteUserSearchResult;
import com.brilarix.msg.HotMemberSearchResult;
import com.brilarix.ui.GdMapActivity;
import com.brilarix.ui.MatchActivity;
import com.brilarix.ui.PayActivity;
import com.brilarix.ui.UserListActivity;
import com.brilarix.utils.Crypto;
import com.brilarix.utils.SettingUtils;
import com.brilarix.view.CustomPullRefreshListView;

import standin.BillingSwitch;

/**
 * The people jobs run from the app's start: hot members, matching, search, the user lists, VIP and
 * coins, the my tab; then the rules they rest on (head photo, profile, diamond rounds, payment).
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
	@Test
	public void hotMembersPageUpToTheVipFooterAndGreetAndFollow() throws Exception {
		Account me = member("热门他", 1);
		// 101 other members: five pages of 20 show 100 of them, so the cap is reached with members
		// left over.
		for (int i = 0; i < 101; i++) {
			member("她" + i, 0);
		}
		Activity home = home(me);
		CustomPullRefreshListView list = home.findViewById(R.id.vip_user_listView);
		waitFor("the first page", () -> rows(list) == 20);
		for (int page = 2; page <= 5; page++) {
			final int n = page * 20;
			// Each footer click asks for the next page, and the count rises by 20 up to 100.
			footer(list).performClick();
			waitFor("page " + page, () -> rows(list) == n);
		}
		TextView more = home.findViewById(R.id.more);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals("挖掘更多妹子需开通会员", more.getText().toString());
		// After five pages loading stops, and the footer now points to membership.
		assertFalse(list.isCanLoadMore());
		more.performClick();
		assertEquals(".ui.MySpecialActivity", started(home));

		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		long her = ((HotMemberSearchResult) list.getItemAtPosition(list.getHeaderViewsCount())).getUserId();
		row.findViewById(R.id.hi).performClick();
		waitFor("the greeting", () -> "打招呼成功".equals(ShadowToast.getTextOfLatestToast()));
		// The second greeting's toast is checked without waiting, so it is refused before any
		// reply.
		row.findViewById(R.id.hi).performClick();
		assertEquals("您已经打过招呼了", ShadowToast.getTextOfLatestToast());
		row.findViewById(R.id.fllow).performClick();
		waitFor("the follow", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// The backend follows set holds her id only between the follow and the unfollow.
		assertTrue(backend().user(me.id).follows.contains(her));
		row.findViewById(R.id.fllow).performClick();
		waitFor("the unfollow", () -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(backend().user(me.id).follows.contains(her));
	}

	@Test
	public void matchingFromAPlaceToAMutualLikeAndTheEndOfTheRound() throws Exception {
		Account me = member("配对她", 0);
		Account a = nearby(member("喜欢她的人", 1), 0), b = nearby(member("路过的人", 1), 2000);
		AppTestSupport.post("changeFavorite", "userId", "" + me.id, "favorite", "1", "myUserId", "" + a.id,
				"token", backend().user(a.id).token);
		Activity home = home(me);
		// Matching waits for the head photo state; a value of 2 or more is taken as enough here.
		waitFor("my head photo checked", () -> SettingUtils.getInstance().getHeadPhotoPass() >= 2);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		// Both coordinates are spot / 1e6, the same point nearby uses for longitude and for
		// latitude at 0 m.
		here.setLatitude(spot / 1e6);
		here.setLongitude(spot / 1e6);
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		home.findViewById(R.id.home_recommend).performClick();
		ShadowLooper.idleMainLooper();
		// The recommend tab first shows a dialog, and its positive button leads to the map picker.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The map activity is built from the real intent, and its OK result is returned so home
		// can start the round.
		Intent pick = startedForResult(home, GdMapActivity.class);
		Activity map = Robolectric.buildActivity(GdMapActivity.class, pick).setup().get();
		map.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(map).getResultIntent());

		TextView name = home.findViewById(R.id.name);
		// a comes first as the nearer card.
		waitFor("the first card", () -> a.nick.equals(name.getText().toString())
				&& home.findViewById(R.id.choose_layout).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.choose_like).performClick();
		// One second of main-looper time lets the card animation run before MatchActivity is
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent match = startedForResult(home, MatchActivity.class);
		assertEquals(a.id, match.getLongExtra("userId", 0));
		Activity matched = Robolectric.buildActivity(MatchActivity.class, match).setup().get();
		assertEquals(a.nick, ((TextView) matched.findViewById(R.id.her_name)).getText().toString());
		matched.findViewById(R.id.chat).performClick();
		assertEquals(".ui.ChatActivity", started(matched));

		// Cancelling the match screen returns to the cards, where b is next.
		shadowOf(home).receiveResult(match, Activity.RESULT_CANCELED, null);
		waitFor("the next card", () -> b.nick.equals(name.getText().toString()));
		home.findViewById(R.id.choose_pass).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Passing the last card ends the round with a dialog, whose positive button opens the
		// membership screen.
		waitFor("the end of the round", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(".ui.MySpecialActivity", started(home));
		TextView countdown = home.findViewById(R.id.fresh_time_tv);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After two more seconds the countdown shows, starting from 4 minutes.
		waitFor("the countdown", () -> countdown.getVisibility() == View.VISIBLE
				&& countdown.getText().toString().startsWith("距新配对约剩 4 分"));
	}

	@Test
	public void searchListsByLastLoginThenNewestAndOpensAProfile() throws Exception {
		Account me = member("搜索他", 1);
		Account w1 = member("先来的她", 0), w2 = member("后来的她", 0);
		// w1 logs in after both accounts exist, so w1 has the latest login while w2 is still the
		// newest member.
		AppTestSupport.post("userLogin", "mobile", Crypto.encrypt(AppTestSupport.KEY, w1.mobile), "password",
				Crypto.encrypt(AppTestSupport.KEY, w1.password));
		Activity home = home(me);
		home.findViewById(R.id.brilarix_top_search).performClick();
		Activity search = next(home);
		waitFor("who signed in last", () -> w1.nick.equals(firstName(search)));
		search.findViewById(R.id.default_tab).performClick();
		waitFor("the newest members", () -> w2.nick.equals(firstName(search)));
		CustomPullRefreshListView list = search.findViewById(R.id.search_result_list);
		// Position getHeaderViewsCount() is the first data row.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent profile = shadowOf(search).getNextStartedActivity();
		assertEquals(".ui.UserInfoActivity", profile.getComponent().getShortClassName());
		assertEquals(w2.id, profile.getLongExtra("userId", 0));
	}

	@Test
	public void greetingsToMeFromTheChatTabAndUnfollowFromMyFollows() throws Exception {
		Account me = member("名单他", 1), g = member("打招呼的她", 0), f = member("被关注的她", 0);
		AppTestSupport.post("hi", "userId", "" + me.id, "myUserId", "" + g.id, "token", backend().user(g.id).token);
		Activity home = home(me);
		home.findViewById(R.id.home_chat).performClick();
		waitFor("the chat list", () -> home.findViewById(R.id.chat_listView) != null
				&& ((ListView) home.findViewById(R.id.chat_listView)).getCount() >= 2);
		ListView chats = home.findViewById(R.id.chat_listView);
		// Row 1 of the chat list opens the list of greetings sent to me.
		chats.performItemClick(null, 1, 0);
		Activity hiMe = next(home);
		CustomPullRefreshListView list = hiMe.findViewById(R.id.search_result_list);
		waitFor("the greeters", () -> rows(list) == 1);
		// Position 1 is taken as the first data row under the header.
		assertEquals(g.id, ((FavoriteUserSearchResult) list.getItemAtPosition(1)).getUserId());

		// A follow by me, posted straight to the backend, seeds the follows list.
		AppTestSupport.post("follow", "userId", "" + f.id, "myUserId", "" + me.id, "token", backend().user(me.id).token);
		UserListActivity.startMe(home, UserListActivity.FOLLOWS); // no screen of the app links it
		Activity follows = next(home);
		CustomPullRefreshListView followList = follows.findViewById(R.id.search_result_list);
		waitFor("my follows", () -> rows(followList) == 1);
		View row = followList.getAdapter().getView(1, null, followList);
		TextView unfollow = row.findViewById(R.id.delete_tv);
		assertEquals("取消关注", unfollow.getText().toString());
		unfollow.performClick();
		// The row goes away and the backend drops the follow.
		waitFor("the unfollow", () -> rows(followList) == 0);
		assertFalse(backend().user(me.id).follows.contains(f.id));
	}

	@Test
	public void vipAndCoinsShowTheAccountAndGrantNothingUnpaid() throws Exception {
		Account me = member("会员页", 0);
		// Seven coins set on the server are expected back as both the coin line here and the
		// balance on the coin screen.
		backend().user(me.id).ib = 7;
		Activity home = home(me);
		home.findViewById(R.id.home_my).performClick();
		waitFor("the my tab", () -> home.findViewById(R.id.brilarix_fragment_my_vip) != null);
		home.findViewById(R.id.brilarix_fragment_my_vip).performClick();
		Activity special = next(home);
		TextView ib = special.findViewById(R.id.ib);
		waitFor("the account", () -> ib.getText().toString().equals("7个爱币"));
		assertEquals("帐号：" + me.mobile, ((TextView) special.findViewById(R.id.userName)).getText().toString());
		assertEquals("会员期限：您暂未开通会员", ((TextView) special.findViewById(R.id.vipTime)).getText().toString());

		special.findViewById(R.id.buy_vip_3m_layout).performClick();
		Activity pay = next(special);
		// The three-month button asks PayActivity for level 11.
		assertEquals(11, pay.getIntent().getIntExtra("mVipLevel", 0));
		pay.findViewById(R.id.alipay).performClick();
		// With nothing paid, the payment ends in the incomplete toast; the screen stays open and
		// its result is RESULT_CANCELED.
		waitFor("the payment's outcome", () -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pay.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());

		home.findViewById(R.id.brilarix_fragment_buy_ib).performClick();
		Activity buy = next(home);
		waitFor("the balance", () -> ((TextView) buy.findViewById(R.id.balance_tv)).getText().toString().equals("余额：7爱币"));
		buy.findViewById(R.id.ib_package_4).performClick();
		// Resetting the toasts keeps the earlier incomplete toast from satisfying the wait below.
		ShadowToast.reset();
		buy.findViewById(R.id.upmp).performClick();
		waitFor("the payment's outcome", () -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(buy.isFinishing());
		// Neither payment changed the server: no VIP level, no expiry and the same 7 coins.
		User server = backend().user(me.id);
		assertEquals(0, server.svip);
		assertEquals(0, server.memberServiceExpire);
		assertEquals(7, server.ib);
	}

	@Test
	public void myTabRowsOpenTheirScreens() throws Exception {
		Activity home = home(member("我的页", 1));
		home.findViewById(R.id.home_my).performClick();
		waitFor("the my tab", () -> home.findViewById(R.id.brilarix_fragment_my_vip) != null);
		int[] rows = { R.id.brilarix_fragment_my_info, R.id.brilarix_fragment_my_person, R.id.brilarix_fragment_my_vip,
				R.id.brilarix_fragment_buy_ib, R.id.brilarix_fragment_my_reward, R.id.brilarix_setting_aboutus,
				R.id.brilarix_fragment_my_setting };
		String[] screens = { ".ui.MyInfoActivity", ".ui.VerificationActivity", ".ui.MySpecialActivity",
				".ui.BuyIBActivity", ".wxapi.WXEntryActivity", ".ui.WebviewActivity", ".ui.SettingActivity" };
		// rows and screens pair by index, and started consumes each intent, so every click is
		// checked only against the screen it started.
		for (int i = 0; i < rows.length; i++) {
			home.findViewById(rows[i]).performClick();
			assertEquals(screens[i], started(home));
		}
		// Feedback opens a dialog instead of a screen.
		home.findViewById(R.id.brilarix_setting_feedback).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void greetingAndMatchingNeedAHeadPhotoAndEnoughProfile() throws Exception {
		// Unlike member users, none has no head photo at all.
		Account none = newUser("没头像", 1);
		member("被招呼的她", 0);
		Activity home = home(none);
		CustomPullRefreshListView list = home.findViewById(R.id.vip_user_listView);
		// The gender check waits until the profile is saved locally before the greeting is tried.
		waitFor("the hot members", () -> rows(list) > 0 && SettingUtils.getInstance().getMyGender() == 1);
		list.getAdapter().getView(1, null, list).findViewById(R.id.hi).performClick();
		assertEquals("上传头像后才能使用这个功能，现在去上传头像吗？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// a head photo still under review: the app lets the user try, the server refuses
		Account reviewing = newUser("审核中", 1);
		// A raw head photo with no shown headPhotoUrl gives head photo state 2.
		backend().user(reviewing.id).info.put("rawHeadPhotoUrl", "raw.png");
		Activity home2 = home(reviewing);
		waitFor("the head photo state", () -> SettingUtils.getInstance().getHeadPhotoPass() == 2);
		CustomPullRefreshListView list2 = home2.findViewById(R.id.vip_user_listView);
		waitFor("the hot members", () -> rows(list2) > 0);
		// The app lets the follow through; the server's refusal comes back as a toast about an
		// incomplete profile.
		list2.getAdapter().getView(1, null, list2).findViewById(R.id.fllow).performClick();
		waitFor("the refusal", () -> "您的资料不全，请确保头像和基本资料填写完全。".equals(ShadowToast.getTextOfLatestToast()));
		AMapLocation here = new AMapLocation("gps");
		here.setLatitude(30);
		here.setLongitude(120);
		// A last location is set directly, so the recommend tab gets as far as the profile check.
		JApplication.mApp.setLastLocation(here);
		home2.findViewById(R.id.home_recommend).performClick();
		waitFor("the profile prompt", () -> "至少完善20%个人资料才可以玩哦".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// leaving the tab stops its radar, which would wait for users in the background
		home2.findViewById(R.id.home_my).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aDiamondMemberGetsANewRoundAtOnce() throws Exception {
		Account me = member("钻石她", 0);
		// svip 2 on the server is expected back in SettingUtils before matching starts.
		backend().user(me.id).svip = 2;
		// c at 100 m is the only nearby card in the first round; d is added at 200 m only after c
		// shows.
		Account c = nearby(member("第一轮", 1), 100);
		Activity home = home(me);
		waitFor("my account", () -> SettingUtils.getInstance().getMySVip() == 2
				&& SettingUtils.getInstance().getHeadPhotoPass() >= 2);
		AMapLocation here = new AMapLocation("gps");
		here.setLatitude(spot / 1e6);
		here.setLongitude(spot / 1e6);
		JApplication.mApp.setLastLocation(here);
		home.findViewById(R.id.home_recommend).performClick();
		ShadowLooper.idleMainLooper();
		TextView name = home.findViewById(R.id.name);
		waitFor("the first round", () -> c.nick.equals(name.getText().toString())
				&& home.findViewById(R.id.choose_layout).getVisibility() == View.VISIBLE);
		Account d = nearby(member("第二轮", 1), 200);
		// Passing the last card ends the round; for this member a new round with d follows at
		// once.
		home.findViewById(R.id.choose_pass).performClick();
		// the cards animate on the main looper's clock: keep it moving until the round's reply lands
		waitFor("the next round", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return d.nick.equals(name.getText().toString());
		});
	}

	@Test
	public void onlyAPaidPurchaseGrantsAndAForgedReceiptIsRefused() throws Exception {
		Account me = member("付费她", 0);
		Activity home = home(me);
		int coins = backend().user(me.id).ib;
		Activity pay = Robolectric.buildActivity(PayActivity.class,
				new Intent(home, PayActivity.class).putExtra("mVipLevel", 10)).setup().get();
		// Resetting in finally keeps a failed wait from leaving later tests with paid purchases.
		BillingSwitch.paid(true);
		try {
			pay.findViewById(R.id.upmp).performClick();
			waitFor("the purchase", () -> pay.isFinishing());
		} finally {
			BillingSwitch.paid(false);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		User server = backend().user(me.id);
		// Level 10 bought through upmp is expected to give svip 1 and an expiry more than 27 days
		// ahead.
		assertEquals(1, server.svip);
		assertTrue(server.memberServiceExpire > System.currentTimeMillis() + 27L * 24 * 3600 * 1000);

		// A receipt the server never issued gets 402, and the coin balance stays at its value from
		// before the purchase.
		Reply forged = AppTestSupport.call(r -> JApi.sharedAPI().payOrder(home, "ib4", "made-up", r));
		assertEquals(402, forged.ret);
		assertEquals(coins, server.ib);
	}

	/** A user with a head photo the server shows. */
	private static Account member(String nick, int gender) throws Exception {
		Account a = newUser(nick, gender);
		// Both a shown and a raw head photo are set, each named by the user id so no two users
		// share one.
		backend().user(a.id).info.put("headPhotoUrl", "head_" + a.id + ".png").put("rawHeadPhotoUrl", "raw_" + a.id + ".png");
		return a;
	}

	/** Waits for an activity of class c to be started (for a result), passing over others. */
	private static Intent startedForResult(Activity from, Class<?> c) {
		waitFor(c.getSimpleName() + " to start", () -> {
			// Peek first: a matching intent stays queued for the final getNext call, while any
			// other intent is consumed so the next peek sees the one behind it.
			for (IntentForResult i; (i = shadowOf(from).peekNextStartedActivityForResult()) != null;
					shadowOf(from).getNextStartedActivityForResult()) {
				if (i.intent.getComponent().getClassName().equals(c.getName())) {
					return true;
				}
			}
			return false;
		});
		return shadowOf(from).getNextStartedActivityForResult().intent;
	}

	private static String started(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// null when nothing was started; otherwise the class name relative to the package, such as
		// .ui.ChatActivity.
		return i == null ? null : i.getComponent().getShortClassName();
	}

	/** A place of this test's own, far from the users of other tests. */
	private final int spot = 20000000 + new Random().nextInt(20000000);

	private Account nearby(Account a, int metres) {
		// spot lies between 20000000 and 39999999 micro-degrees, 20 to 40 degrees, and is drawn
		// again for each test instance. Nine micro-degrees of latitude make about a metre, since
		// 1e-6 degrees is about 0.111 m: 2000 m gives 18000, about 0.018 degrees north.
		backend().user(a.id).latE6 = spot + metres * 9;
		backend().user(a.id).lonE6 = spot;
		return a;
	}

	private static int rows(CustomPullRefreshListView list) {
		// Zero until an adapter is set; otherwise headers and footers are taken off, so 20 data
		// rows with one header and one footer count as 20.
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The load-more footer, the list's last view. */
	static View footer(ListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static String firstName(Activity search) {
		// Idling the main looper first lets posted list updates apply before the first row is
		// read.
		ShadowLooper.idleMainLooper();
		CustomPullRefreshListView list = search.findViewById(R.id.search_result_list);
		// null while the list is empty, which keeps the polling waits going.
		return rows(list) == 0 ? null
				: ((FavoriteUserSearchResult) list.getItemAtPosition(list.getHeaderViewsCount())).getUsername();
	}
}

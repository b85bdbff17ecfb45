/*
 * Drives the dates page of the quan tab. It covers a nearby date's details, sign-up and reply,
 * choosing a place on the map when no location is known, refusals for the wrong gender or a thin
 * profile, publishing a date with its checks and coin cost, and deleting my dates. Other users act
 * through as(), which prefixes their id and token to a backend request and asserts success.
 * publish() posts a fixed restaurant date for the next evening. Most tests call place(), which
 * feeds both location providers, before yueList() opens the list. Screens started for a result are
 * built by hand and handed back with returnTo().
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.backend;
import static com.brilarix.AppTestSupport.home;
import static com.brilarix.AppTestSupport.newUser;
import static com.brilarix.AppTestSupport.next;
import static com.brilarix.AppTestSupport.post;
import static com.brilarix.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.AppTestSupport.Account;
import com.brilarix.msg.BiznessInfoObj;
import com.brilarix.msg.HttpCode;
import com.brilarix.msg.YueObj;
import com.brilarix.ui.Fragment.YueFragment;

import standin.BillingSwitch;

/** Nearby dates, signing up and replying, publishing a date, my dates. */
@RunWith(RobolectricTestRunner.class)
public class YueJobsTest {
	/** Near the venues the Dianping stand-in knows in Beijing. */
	static final double LAT = 39.92, LON = 116.41;

	@Test
	public void nearbyDateShowsItsDetailsAndTakesASignUpAndAReply() throws Exception {
		Account she = user("约会发起人", 0), he = user("报名的他", 1);
		// A who of 1 is the value that the gender test below refuses for a user of gender 0.
		publish(she, 1, "一起吃烤鸭");
		Activity home = home(he);
		// The place is given after home() but before the list opens, so the list loads with a
		// position.
		place(LAT, LON);
		ListView list = yueList(home);
		int row = index(list, "一起吃烤鸭");
		// The venue name comes from publish(), which uses this restaurant for every date.
		assertEquals("胡同烤鸭店", rows(list).get(row).getCantingName());

		tap(list, row);
		Activity yue = next(home);
		assertEquals("约会发起人", text(yue, R.id.name));
		assertEquals("胡同烤鸭店", text(yue, R.id.canting_name));
		assertEquals("一起吃烤鸭", text(yue, R.id.beizhu));
		// The sign-up count loads asynchronously; the button is clicked only once it reads 0.
		waitFor("the sign-ups", () -> text(yue, R.id.baoming).contains("0人报名"));

		yue.findViewById(R.id.baoming_btn).performClick();
		waitFor("the sign-up", () -> "已报名".equals(text(yue, R.id.baoming_tv)));
		assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
		// After signing up, the button stays disabled and the count reads 1.
		assertFalse(yue.findViewById(R.id.baoming_btn).isEnabled());
		assertTrue(text(yue, R.id.baoming).contains("1人报名"));
		// A second later a chat with her opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("com.brilarix.ui.ChatActivity", shadowOf(yue).getNextStartedActivity().getComponent().getClassName());

		// The face panel's delete key takes one character back when no "[" opens the "]" before it.
		EditText input = (EditText) yue.findViewById(R.id.reply_input);
		// With the cursor after "]", the delete key looks back for a "[" and finds none.
		input.setText("好]");
		input.setSelection(2);
		yue.findViewById(R.id.face_btn).performClick();
		ViewPager faces = (ViewPager) yue.findViewById(R.id.face_pager);
		waitFor("the face pages", () -> faces.getChildCount() > 0);
		GridView page = (GridView) faces.getChildAt(0);
		// Item 20 of the first face page is used as the delete key; clicking it removes one
		// character.
		page.performItemClick(page.getAdapter().getView(20, null, page), 20, 20);
		assertEquals("好", input.getText().toString());

		input.setText("几点见面？");
		yue.findViewById(R.id.send).performClick();
		ListView replies = (ListView) yue.findViewById(android.R.id.list);
		// The reply list gets its adapter only once replies load, so both the adapter and its
		// count are checked.
		waitFor("the reply", () -> replies.getAdapter() != null && replies.getAdapter().getCount() == 1);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

		// Back on the list the row counts the sign-up and the reply.
		yue.findViewById(R.id.back).performClick();
		// Back finishes the detail screen, which returnTo requires; its result then goes to home
		// so that the row can update.
		returnTo(home, yue);
		// The row at the same index now counts one sign-up and one reply.
		assertEquals(1, rows(list).get(row).getBaoming());
		assertEquals(1, rows(list).get(row).getReply());
	}

	@Test
	public void withoutALocationTheMapGivesThePlace() throws Exception {
		Account she = user("地图她", 0), he = user("地图他", 1);
		publish(she, 2, "看电影");
		Activity home = home(he);
		ListView list = yueList(home);
		// With no location, the page asks first, and its positive button opens GdMapActivity for a
		// result.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("位置未知", shadowOf(ask).getTitle());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult map = startedForResult(home, "com.brilarix.ui.GdMapActivity");

		Activity gdMap = Robolectric.buildActivity(com.brilarix.ui.GdMapActivity.class, map.intent).setup().get();
		// The location is given only now, while the map screen is open; its ok button then
		// finishes it.
		place(LAT, LON);
		gdMap.findViewById(R.id.ok).performClick();
		returnTo(home, gdMap);
		// index() fails unless the list loads her date after the map's result comes back.
		index(list, "看电影");
	}

	@Test
	public void signingUpAsksForTheWantedGenderAndAFullerProfile() throws Exception {
		Account she = user("只约男生", 0), other = user("另一个她", 0);
		// Her gender 0 is refused for who 1, while who 2 lets her through to the profile check.
		publish(she, 1, "只约男生");
		publish(she, 2, "男女不限");
		// Removing the year thins her profile, so signing up for the open date hits the profile
		// check.
		backend().user(other.id).info.remove("year");
		Activity home = home(other);
		place(LAT, LON);
		ListView list = yueList(home);
		tap(list, index(list, "只约男生"));
		Activity yue = next(home);
		yue.findViewById(R.id.baoming_btn).performClick();
		// The gender refusal appears at once, with no wait.
		assertEquals("您的性别不符", ShadowToast.getTextOfLatestToast());

		tap(list, index(list, "男女不限"));
		Activity any = next(home);
		waitFor("the sign-ups", () -> text(any, R.id.baoming).contains("0人报名"));
		any.findViewById(R.id.baoming_btn).performClick();
		// The prompt is matched by part of its message, and the button text must stay unchanged.
		waitFor("the profile prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("资料不全"));
		assertEquals("报名约会", text(any, R.id.baoming_tv));
	}

	@Test
	public void publishingADateTakesItsCoinsOnceConfirmed() throws Exception {
		Account he = user("发起的他", 1);
		Activity home = home(he);
		place(LAT, LON);
		ListView list = yueList(home);
		// edit_yue starts PublishYueActivity for a result, which the test builds by hand from the
		// recorded intent.
		yue(home).getView().findViewById(R.id.edit_yue).performClick();
		ShadowActivity.IntentForResult started = startedForResult(home, "com.brilarix.ui.PublishYueActivity");
		Activity form = Robolectric.buildActivity(com.brilarix.ui.PublishYueActivity.class, started.intent).setup().get();

		// Female sets who to 0, which is checked on the published row at the end.
		form.findViewById(R.id.female).performClick();
		form.findViewById(R.id.choose_film).performClick();
		Activity venues;
		// The cinema tab, picked while the restaurants are on their way, shows the cinemas alone.
		synchronized (backend()) {
			venues = next(form);
			venues.findViewById(R.id.film).performClick();
		}
		ListView biz = (ListView) venues.findViewById(R.id.biz_list);
		// The wait ends once no progress dialog is still showing, meaning both venue loads have
		// come back.
		waitFor("the cinemas", () -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// Every row's name must contain 影, so no restaurant from the earlier load has slipped in.
		assertTrue(AppTestSupport.rows(biz, BiznessInfoObj.class).stream().allMatch(v -> v.getBusinessName().contains("影")));
		venues.findViewById(R.id.restaurant).performClick();
		waitFor("the venues", () -> AppTestSupport.rows(biz, BiznessInfoObj.class).stream()
				.anyMatch(v -> v.getBusinessName().equals("胡同烤鸭店")));
		// Row 0 must be the roast duck place, as the form then shows it; returnTo hands the choice
		// back.
		biz.performItemClick(biz.getAdapter().getView(0, null, biz), 0, 0);
		returnTo(form, venues);
		assertEquals("胡同烤鸭店", text(form, R.id.choose_film));
		// aa and price_max give a pay type of 2 and a price of 10, both checked again on the
		// published row.
		form.findViewById(R.id.aa).performClick();
		form.findViewById(R.id.price_max).performClick();
		assertEquals("10", text(form, R.id.price_text));
		((EditText) form.findViewById(R.id.eat_text)).setText("AA吃烤鸭");

		// 5 coins are too few: the dialog leads to buying coins.
		form.findViewById(R.id.publish).performClick();
		// The failure toast follows the balance reply, and the dialog then offers to buy coins.
		waitFor("the balance check", () -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));
		Dialog low = ShadowDialog.getLatestDialog();
		assertEquals("您账户余额不足,请充值爱币", ((TextView) low.findViewById(R.id.warnContext)).getText().toString());
		low.findViewById(R.id.bt_commit).performClick();
		Activity buy = next(form);
		assertEquals("com.brilarix.ui.BuyIBActivity", buy.getClass().getName());
		// The switch is on only around the purchase and is turned back off in finally, even if the
		// wait fails.
		BillingSwitch.paid(true);
		try {
			buy.findViewById(R.id.alipay).performClick();
			waitFor("the coins", () -> buy.isFinishing());
		} finally {
			BillingSwitch.paid(false);
		}

		form.findViewById(R.id.publish).performClick();
		// The wait ends on any dialog other than the low-balance one, which is the cost
		// confirmation.
		waitFor("the cost", () -> ShadowDialog.getLatestDialog() != low);
		Dialog first = ShadowDialog.getLatestDialog();
		assertEquals("发布当前约会,需要扣除您10爱币", ((TextView) first.findViewById(R.id.warnContext)).getText().toString());
		// Cancelled, the cost can be asked for again.
		first.findViewById(R.id.bt_cancel).performClick();
		// Cancelling leaves publish enabled, so it can be clicked again.
		assertTrue(form.findViewById(R.id.publish).isEnabled());
		form.findViewById(R.id.publish).performClick();
		waitFor("the cost again", () -> ShadowDialog.getLatestDialog() != first);
		Dialog cost = ShadowDialog.getLatestDialog();
		cost.findViewById(R.id.bt_commit).performClick();
		waitFor("the date published", () -> form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The 5 coins he started with plus 105 - 5 = 100 from the purchase, less the 10 taken for
		// publishing.
		assertEquals(105 - 10, backend().user(he.id).ib);

		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
		int row = index(list, "AA吃烤鸭");
		YueObj mine = rows(list).get(row);
		assertEquals("胡同烤鸭店", mine.getCantingName());
		// A pay type of 2 comes from aa, a who of 0 from female, and an honesty of 10 from the
		// price picked.
		assertEquals(2, mine.getPayType());
		assertEquals(0, mine.getWho());
		assertEquals(10, mine.getHonesty());
	}

	@Test
	public void publishingADateChecksTimeGenderVenuePayAndNoteInOrder() throws Exception {
		Activity home = home(user("检查的他", 1));
		// The form is built with an explicit intent rather than through the dates page.
		Activity form = Robolectric.buildActivity(com.brilarix.ui.PublishYueActivity.class,
				new Intent(home, com.brilarix.ui.PublishYueActivity.class)).setup().get();
		// The first of this month at 00:00 has passed.
		form.findViewById(R.id.chooseData).performClick();
		// Year and month are left as they are, the day wheel goes to index 0, and the time wheels
		// go to 0 and 0.
		pick(new int[] { -1, -1, 0 });
		form.findViewById(R.id.chooseTime).performClick();
		pick(new int[] { 0, 0 });
		// expect() clicks publish and reads the toast at once; the time is the first thing
		// checked.
		expect(form, "您的预约时间已经过去");
		// Next year is more than two months ahead.
		form.findViewById(R.id.chooseData).performClick();
		// A year wheel of 1 means one year after the current one.
		pick(new int[] { 1, -1, -1 });
		expect(form, "您只能预约在2个月以内");

		form.findViewById(R.id.chooseData).performClick();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// The year index is tomorrow's year minus this year (1 only on 31 December), the month
		// index is Calendar's 0-based month, and the day index is the day minus 1. The time stays
		// at 00:00 from the first pick.
		pick(new int[] { tomorrow.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE) - 1 });
		expect(form, "请选择约会对象性别");
		form.findViewById(R.id.both).performClick();
		expect(form, "请选择约会内容");
		form.findViewById(R.id.choose_film).performClick();
		// The venue result is fed straight back instead of opening the venue list.
		Intent venue = new Intent().putExtra("BusinessName", "朝阳星光影城").putExtra("food", 1);
		// getNextStartedActivity gives the intent that choose_film started, which receiveResult
		// matches.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, venue);
		expect(form, "请选买单方式");
		form.findViewById(R.id.aa).performClick();
		expect(form, "请填写备注");
	}

	@Test
	public void myDatesAreDeletedUnlessSomeoneSignedUpBeforeTheirTime() throws Exception {
		Account she = user("我的约会", 0), he = user("来报名", 1);
		// Only this date gets a sign-up, from him through as().
		String taken = publish(she, 1, "有人报名的约会");
		publish(she, 1, "没人报名的约会");
		as(he, "baoming", "yueId", taken);
		Activity home = home(she);
		place(LAT, LON);
		yueList(home);
		yue(home).getView().findViewById(R.id.my_yues).performClick();
		Activity my = next(home);
		ListView list = (ListView) my.findViewById(R.id.quan_forum_list);
		waitFor("my dates", () -> rows(list).size() == 2);

		// Deleting a date that has a sign-up before its time is refused by a toast, and the list
		// keeps both rows.
		longTap(list, index(list, "有人报名的约会"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the refusal", () -> "约会未到期，不能删除".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, rows(list).size());

		longTap(list, index(list, "没人报名的约会"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The date with no sign-up is removed once the deletion is confirmed, leaving one row.
		waitFor("the deletion", () -> rows(list).size() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("有人报名的约会", rows(list).get(0).getBeizhu());
	}

	// ---- helpers

	/** A user with a head photo that passed review, as signing up and publishing ask. */
	static Account user(String nick, int gender) throws Exception {
		Account a = newUser(nick, gender);
		// Both head photo fields are set on the backend record, named by the user's id.
		backend().user(a.id).info.put("headPhotoUrl", "head_" + a.id + ".jpg").put("rawHeadPhotoUrl",
				"rawhead_" + a.id + ".jpg");
		return a;
	}

	/** A request the user makes from another device. */
	static JSONObject as(Account a, String action, String... params) throws Exception {
		// Four leading entries hold the id and token pairs, and the caller's params are copied
		// after them.
		String[] all = new String[params.length + 4];
		all[0] = "myUserId";
		all[1] = String.valueOf(a.id);
		all[2] = "token";
		all[3] = backend().user(a.id).token;
		System.arraycopy(params, 0, all, 4, params.length);
		JSONObject reply = post(action, all);
		// The whole reply is the failure message, so a refused request shows its ret and its text.
		assertEquals(reply.toString(), HttpCode.SUCCESS, reply.getInt("ret"));
		return reply;
	}

	/** A date at the Beijing roast duck place tomorrow evening, published from another device. */
	static String publish(Account a, int who, String note) throws Exception {
		// Tomorrow at 19:00 local time, with minutes and seconds kept from now, in the
		// yyyyMMddHHmmss format.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 19);
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(c.getTime());
		// Coordinates are in millionths of a degree; for example, 39928500 is 39.9285. The date's
		// id comes back as appointmentId.
		return as(a, "publishYuehui", "appointmentTime", time, "honesty", "0", "cantingName", "胡同烤鸭店",
				"cantingAddress", "东城区东四北大街12号", "payType", "0", "who", String.valueOf(who), "cost", "150",
				"kouwei", "8", "huanjing", "7", "service", "8", "xuanyan", note, "lat1E6", "39928500", "lon1E6",
				"116417000").getString("appointmentId");
	}

	/** The phone's position, as the platform's location service tells it. */
	static void place(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Both network and GPS fixes are simulated, so either provider gives the same place.
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
		}
		// Idling delivers the simulated fixes to the listeners on the main looper.
		ShadowLooper.idleMainLooper();
	}

	/** Opens the quan tab's dates page and returns its list. */
	static ListView yueList(Activity home) {
		home.findViewById(R.id.home_quan).performClick();
		// The yue_tab view exists only once the quan tab is built.
		waitFor("the quan tab", () -> home.findViewById(R.id.yue_tab) != null);
		// The pager shows its first page once laid out, as a user waits for it.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		home.findViewById(R.id.yue_tab).performClick();
		// Both the fragment and its view are awaited, since the pager may create the page after
		// the click.
		waitFor("the dates page", () -> yue(home) != null && yue(home).getView() != null);
		ShadowLooper.idleMainLooper();
		return (ListView) yue(home).getView().findViewById(R.id.quan_forum_list);
	}

	static YueFragment yue(Activity home) {
		// This may return null until the page exists, which the wait in yueList() relies on.
		return AppTestSupport.quanPage(home, YueFragment.class);
	}

	static List<YueObj> rows(ListView list) {
		return AppTestSupport.rows(list, YueObj.class);
	}

	/** Where the date of this note is in the list, once the list shows it. */
	static int index(ListView list, String note) {
		// The list loads asynchronously, so the wait comes first; the loop returns the first
		// match, headers not counted.
		waitFor("the date " + note, () -> rows(list).stream().anyMatch(y -> note.equals(y.getBeizhu())));
		List<YueObj> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (note.equals(rows.get(i).getBeizhu())) {
				return i;
			}
		}
		throw new AssertionError("no date " + note);
	}

	static void tap(ListView list, int index) {
		int position = list.getHeaderViewsCount() + index;
		// The click goes through a freshly bound row view, with the position used as the id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static void longTap(ListView list, int index) {
		int position = list.getHeaderViewsCount() + index;
		// The listener is called directly with a freshly bound view, bypassing the list's touch
		// handling.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
				position, position);
	}

	/** The screen the activity started for a result that is of this class (others started first are passed over). */
	static ShadowActivity.IntentForResult startedForResult(Activity a, String className) {
		// Each call consumes one started-for-result entry, so non-matching entries are dropped and
		// a later search cannot see them.
		for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null;) {
			if (className.equals(i.intent.getComponent().getClassName())) {
				return i;
			}
		}
		throw new AssertionError("no " + className + " started");
	}

	/** Hands the finished screen's result to the screen that started it. */
	static void returnTo(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		// The result is delivered against the finished screen's own intent, the one the caller
		// started it with.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Turns the wheels of the picker dialog shown last (-1 leaves one as it is) and confirms. */
	static void pick(int[] items) {
		// Wheels are matched in order, items[0] to wheel1 and so on; a two-wheel time picker is
		// given two items.
		Dialog d = ShadowDialog.getLatestDialog();
		int[] wheels = { R.id.wheel1, R.id.wheel2, R.id.wheel3 };
		for (int i = 0; i < items.length; i++) {
			if (items[i] >= 0) {
				((kankan.wheel.widget.WheelView) d.findViewById(wheels[i])).setCurrentItem(items[i]);
			}
		}
		d.findViewById(R.id.bt_commit).performClick();
	}

	static void expect(Activity form, String toast) {
		// The toast is read straight after the click, so each check must answer at once.
		form.findViewById(R.id.publish).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

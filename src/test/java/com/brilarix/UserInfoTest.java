/*
 * Opens another user's profile from a logged-in home screen and checks what it shows and allows.
 * The first test seeds her data on the backend and through post() requests: twelve states, a
 * signature and minimum age, and a gift bought and sent by a third user. It then pages through her
 * states, opens her photos and gift, and greets, follows and chats with her. The second test
 * checks the refusals: a prompt to fill my profile, a blocking dialog once she has screened me,
 * and toasts for same-gender greeting, following and gifts. Both tests reach the profile through
 * start(), which logs in, starts UserInfoActivity and waits for either a filled name or a dialog.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilarix.backend.Backend;
import com.brilarix.ui.ShowGiftActivity;
import com.brilarix.ui.UserInfoActivity;

/** Another user's profile (UserInfoActivity with its states and info tabs). */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

	/** Header, online status, photos, states with paging, info tab with gifts; hi, follow and chat. */
	@Test
	public void anotherUsersProfile() throws Exception {
		Account me = newUser("阿明", 1), her = newUser("小丽", 0), giver = newUser("大刚", 1);
		Backend b = backend();
		b.user(me.id).info.put("headPhotoUrl", "h1.jpg");
		// One plain picture and one carrying the audit-fail prefix.
		b.user(her.id).info.put("headPhotoUrl", "h2.jpg").put("picturesUrl", "p1.jpg," + Constants.AUDIT_FAIL_PREFIX + "p2.jpg");
		// The keys and values are parallel comma-separated lists: signature 你好, systemLabelBit 5
		// and minAge 22, which later shows as "22 - 不限".
		post("updateMyInfo", "myUserId", "" + her.id, "keys", "signature,systemLabelBit,minAge", "values", "你好,5,22");
		// Twelve states, more than the first page of ten, so scrolling must load a second page of
		// two.
		for (int i = 0; i < 12; i++) {
			b.profile.addState(her.id, 1, new JSONObject().put("text", "动态" + i));
		}
		// The giver buys the first gift on offer and sends it to her, so her info tab counts one
		// gift.
		String gift = post("getGifts", "myUserId", "" + giver.id).getJSONArray("gifts").getJSONObject(0).getString("giftUrl");
		post("buyGift", "myUserId", "" + giver.id, "giftUrl", gift);
		post("sendGift", "myUserId", "" + giver.id, "userId", "" + her.id, "giftUrl", gift);

		UserInfoActivity ui = open(me, her);
		waitFor("the online status", () -> "(在线)".equals(text(ui, R.id.online_tv)));
		waitFor("the state count", () -> "动态(12)".equals(text(ui, R.id.state_tab)));
		ListView states = (ListView) ui.findViewById(android.R.id.list);
		waitFor("the first page", () -> states.getCount() == 10);
		ScrollView scroll = (ScrollView) ui.findViewById(R.id.scrollView);
		// Scrolling to the bottom of the scroll view's content asks for the next page; idling lets
		// the scroll handling run.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		waitFor("the next page", () -> states.getCount() == 12);

		GridView photos = grid(ui, R.id.photo_linearLayout);
		assertEquals(2, photos.getCount()); // the head photo's raw picture and p1; the failed one is left out
		// A null view is enough for this grid; position 1 is p1, read back from the started
		// intent.
		photos.performItemClick(null, 1, 1);
		Intent pics = shadowOf(ui).getNextStartedActivity();
		assertEquals("p1.jpg", pics.getStringArrayListExtra("pictures").get(1));

		ui.findViewById(R.id.info_tab_layout).performClick();
		// The info tab's views appear only after the tab opens, so the view's presence is checked
		// before its text.
		waitFor("the match conditions", () -> ui.findViewById(R.id.user_match_age) != null
				&& "22 - 不限".equals(text(ui, R.id.user_match_age)));
		assertEquals("你好", text(ui, R.id.signature));
		assertTrue(((ViewGroup) ui.findViewById(R.id.personal_tag_layout)).getChildCount() > 0);
		waitFor("the gifts", () -> "（1个）".equals(text(ui, R.id.giftNum)));
		grid(ui, R.id.gift_linearLayout).performItemClick(null, 0, 0);
		Intent show = shadowOf(ui).getNextStartedActivity();
		// The gift URL is passed on; ShowGiftActivity, built from that intent, must finish when
		// its background is tapped.
		assertEquals(gift, show.getStringExtra("giftUrl"));
		Activity shown = Robolectric.buildActivity(ShowGiftActivity.class, show).setup().get();
		shown.findViewById(R.id.m_background).performClick();
		assertTrue(shown.isFinishing());
		ui.findViewById(R.id.add_gift).performClick();
		// add_gift opens a screen carrying her id as the gift's receiver.
		assertEquals(her.id, shadowOf(ui).getNextStartedActivity().getLongExtra("userId", 0));

		ui.findViewById(R.id.hi_her_layout).performClick();
		waitFor("the greeting", () -> "打招呼成功".equals(ShadowToast.getTextOfLatestToast()));
		ui.findViewById(R.id.follow_her_layout).performClick();
		waitFor("the follow", () -> "已关注".equals(text(ui, R.id.follow_her_tv)));
		// The follow is confirmed on the backend, not only by the button text.
		assertTrue(b.user(me.id).follows.contains(her.id));
		ui.findViewById(R.id.chat_her_layout).performClick();
		assertEquals(her.id, shadowOf(ui).getNextStartedActivity().getLongExtra("accepterUserId", 0));
	}

	/** Refusals: a user who screened me (1007), my thin profile (1105), the same gender. */
	@Test
	public void profileRefusals() throws Exception {
		Account me = newUser("阿亮", 1), her = newUser("小梅", 0), him = newUser("阿强", 1);
		Backend b = backend();
		b.user(her.id).info.put("headPhotoUrl", "h3.jpg");
		b.user(him.id).info.put("headPhotoUrl", "h4.jpg");
		UserInfoActivity ui = start(me, her); // no head photo yet: less than 20% of my profile is filled
		// The prompt's positive button leads to MyInfoActivity.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("com.brilarix.ui.MyInfoActivity", shadowOf(ui).getNextStartedActivity().getComponent().getClassName());

		// With a head photo my profile passes the check; she then screens me.
		b.user(me.id).info.put("headPhotoUrl", "h5.jpg");
		// This request is sent as her: myUserId is her id and userId is mine.
		post("pingbiUser", "myUserId", "" + her.id, "userId", "" + me.id);
		ui = start(me, her);
		AlertDialog blocked = alert();
		// The blocking dialog cannot be cancelled, and its ok view, found in the dialog's window,
		// finishes the profile.
		assertFalse(shadowOf(blocked).isCancelable());
		blocked.getWindow().findViewById(R.id.ok).performClick();
		assertTrue(ui.isFinishing());

		// He has the same gender as me, so greeting, following and gifts are each refused with a
		// toast, and the last check shows the follow never reached the backend.
		UserInfoActivity same = open(me, him);
		same.findViewById(R.id.hi_her_layout).performClick();
		assertEquals("暂不支持同性互相打招呼哦！", ShadowToast.getTextOfLatestToast());
		same.findViewById(R.id.follow_her_layout).performClick();
		assertEquals("暂不支持同性互相关注哦！", ShadowToast.getTextOfLatestToast());
		same.findViewById(R.id.info_tab_layout).performClick();
		// add_gift lives in the info tab, which exists only after the tab is opened.
		waitFor("the info tab", () -> same.findViewById(R.id.add_gift) != null);
		same.findViewById(R.id.add_gift).performClick();
		assertEquals("同性之间不能送礼物哦", ShadowToast.getTextOfLatestToast());
		assertFalse(b.user(me.id).follows.contains(him.id));
	}

	/** Logs in and opens the user's profile as the hot list's rows do. */
	private static UserInfoActivity open(Account me, Account user) throws Exception {
		UserInfoActivity ui = start(me, user);
		// The wait needs the name to match the user, where start() accepts any non-empty name.
		waitFor("the profile", () -> user.nick.equals(text(ui, R.id.user_center_name)));
		return ui;
	}

	/** Logs in, opens the profile and waits for its reply: the header filled, or a dialog. */
	private static UserInfoActivity start(Account me, Account user) throws Exception {
		Activity home = home(me);
		// startMe starts the profile from home, and next(home) gives the screen it started.
		UserInfoActivity.startMe(home, user.id);
		UserInfoActivity ui = next(home);
		// Either outcome ends the wait, because a refusal shows a dialog instead of the header.
		waitFor("the reply", () -> !text(ui, R.id.user_center_name).isEmpty()
				|| alert() != null);
		return ui;
	}

	/** The latest dialog other than a progress one, or null. */
	private static AlertDialog alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so without this check a loading spinner would pass
		// for a reply.
		return d instanceof ProgressDialog ? null : d;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static GridView grid(Activity a, int containerId) {
		// The grid is the first child of the container's first child.
		return (GridView) ((ViewGroup) ((ViewGroup) a.findViewById(containerId)).getChildAt(0)).getChildAt(0);
	}
}

/*
 * Robolectric tests of the chat features, each starting from fresh users on the test backend.
 * Messages and other actions from "another device" go straight to the backend through say and
 * post. chatTab logs a user in, opens HomeActivity on its chat tab and keeps its controller in
 * sHome, so that over can pause it once a ChatActivity is started over it. The tests then drive
 * chats, gifts, menus, GIF and crop screens, and check list adapters, toasts, dialogs and the
 * backend's records. Results between separately built activities are passed by hand with
 * receiveResult.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.entity.ChatHistory;
import com.brilarix.entity.ChatSession;
import com.brilarix.msg.HttpCode;
import com.brilarix.ui.BuyIBActivity;
import com.brilarix.ui.ChatActivity;
import com.brilarix.ui.CropPictureActivity;
import com.brilarix.ui.GifActivity;
import com.brilarix.ui.GiftActivity;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.SendGiftDialogActivity;
import com.brilarix.utils.Utils;

/** The chat jobs, from the chat tab of HomeActivity on. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	/** Sync into the list, fixed rows first then newest, pin, delete, the greetings row, badges. */
	@Test
	public void recentChats() throws Exception {
		// Three fresh users, so each run starts with empty sessions.
		Account me = newUser("小美", 0), b = newUser("阿B", 1), c = newUser("阿C", 1);
		say(b, me, "你好呀");
		// Sessions are ordered by time, and two messages in the same second would tie.
		Thread.sleep(1000); // a second later, as the server tells times
		say(c, me, "在吗");

		HomeActivity home = chatTab(me);
		ListView list = (ListView) home.findViewById(R.id.chat_listView);
		// Four rows are the two fixed rows plus one session per sender.
		waitFor("the synced sessions", () -> list.getAdapter() != null && list.getCount() == 4);
		// Rows 0 and 1 are the fixed rows (member ids 999 and 0). The sessions come newest first,
		// so C's later message puts C at row 2 and B at row 3.
		assertEquals(999, session(list, 0).getMemberId());
		assertEquals(0, session(list, 1).getMemberId());
		assertEquals(c.id, session(list, 2).getMemberId());
		assertEquals("你好呀", session(list, 3).getContent());
		assertEquals(View.VISIBLE, home.findViewById(R.id.chat_message_repeat).getVisibility());

		// The listener is called directly with a null view. Position 3 is B's row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3); // pin B
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.set_Top).performClick();
		// Pinned, B moves ahead of C, from row 3 to row 2.
		waitFor("B pinned first", () -> session(list, 2).getMemberId() == b.id);

		// After the pin, row 3 holds C.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3); // delete C
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.delete_session).performClick();
		// Four rows become three.
		waitFor("C deleted", () -> list.getCount() == 3);

		// The reset is needed: a null latest dialog then proves that no menu was shown.
		ShadowAlertDialog.reset();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // the fixed rows have no menu
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Row 1, the greetings row, opens the user list instead of a chat.
		list.performItemClick(null, 1, 1);
		assertEquals("com.brilarix.ui.UserListActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** A follow reaches me as a notice: the dot, the notices page lists it and reading clears it. */
	@Test
	public void notices() throws Exception {
		Account me = newUser("小美", 0), b = newUser("阿B", 1);
		// B gets a head photo on the backend before the follow is sent.
		backend().user(b.id).info.put("headPhotoUrl", "hb.jpg");
		// B follows me from outside the app.
		post("follow", "myUserId", "" + b.id, "userId", "" + me.id);

		HomeActivity home = chatTab(me);
		View dot = home.findViewById(R.id.chat_notice_repeat);
		waitFor("the notice dot", () -> dot.getVisibility() == View.VISIBLE);
		home.findViewById(R.id.chat_notice_layout).performClick();
		// Lets the notices page fill its list.
		ShadowLooper.idleMainLooper();
		ListView notices = (ListView) home.findViewById(R.id.notice_listView);
		// With the footer left out of the count, exactly one notice is shown.
		assertEquals(1, notices.getAdapter().getCount() - notices.getFooterViewsCount());
		View row = notices.getAdapter().getView(0, null, notices);
		assertEquals("阿B", text(row, R.id.list_item_name));
		assertEquals("关注了你", text(row, R.id.notice_catg));
		// The dot is hidden as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, dot.getVisibility());
		// After reading, the database holds no unread notices of that kind.
		assertEquals(0, ChatHistoryDbManager.getInstance(home).findUnreadNotify(105));
	}

	/** History in pages; the text checks; QQ faces as tokens; a sticker, the draft kept; what I sent, he syncs. */
	@Test
	public void chat() throws Exception {
		Account me = newUser("小美", 0), him = newUser("阿B", 1);
		// Eleven messages, one more than a page, so the history needs the more header.
		for (int i = 1; i <= 11; i++) {
			say(him, me, "第" + i + "条");
		}
		ChatActivity chat = openChat(chatTab(me), 2);
		ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		// The first page holds the last ten, 第2条 to 第11条.
		assertEquals(10, messages(list).size());
		assertEquals("第11条", messages(list).get(9).getMessage());
		// The header sits at adapter position 0; getView builds it so its more button can be
		// clicked.
		View header = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
		header.findViewById(R.id.more).performClick();
		// The older page is loaded in at the top.
		assertEquals("第1条", messages(list).get(0).getMessage());

		chat.findViewById(R.id.send_img).performClick();
		// An empty text is refused with a toast and nothing is sent.
		assertEquals("消息内容不能为空", ShadowToast.getTextOfLatestToast());
		EditText et = (EditText) chat.findViewById(R.id.msg_et);
		et.setText("赌博吗");
		chat.findViewById(R.id.send_img).performClick();
		// The sensitive word is refused at once, with no wait for a reply.
		assertEquals("禁止发敏感词赌博", ShadowToast.getTextOfLatestToast());

		et.setText("晚安");
		// Index 2 puts the faces after the two typed characters.
		et.setSelection(2); // the cursor after what was typed
		chat.findViewById(R.id.face_btn).performClick();
		ShadowLooper.idleMainLooper();
		GridView qq = (GridView) ((ViewGroup) chat.findViewById(R.id.qq_face_pager)).getChildAt(0);
		// Two faces are inserted as bracketed tokens.
		qq.performItemClick(null, 0, 0);
		qq.performItemClick(null, 1, 1);
		// Takes the first token: from index 2 to the last '['. For example, "晚安[a][b]" gives
		// substring(2, 5) = "[a]".
		String key = et.getText().toString().substring(2, et.getText().toString().lastIndexOf('['));
		assertTrue(key.matches("\\[\\S+\\]"));
		// Item 20 is the delete key.
		qq.performItemClick(null, 20, 20); // delete: the last face goes as a whole
		assertEquals("晚安" + key, et.getText().toString());
		chat.findViewById(R.id.send_img).performClick();
		// The input is cleared only once the send succeeds.
		waitFor("the text sent", () -> et.length() == 0);

		et.setText("草稿");
		// Opens the sticker pager while the draft is still in the box.
		chat.findViewById(R.id.aiFace).performClick();
		ShadowLooper.idleMainLooper();
		((GridView) ((ViewGroup) chat.findViewById(R.id.ai_face_pager)).getChildAt(0)).performItemClick(null, 0, 0);
		// 13 is the 11 received messages plus the text and the sticker.
		waitFor("the sticker sent", () -> messages(list).size() == 13);
		assertEquals("草稿", et.getText().toString());
		String sticker = messages(list).get(12).getMessage();
		// Index 11 is the text sent just before the sticker.
		assertEquals("晚安" + key, messages(list).get(11).getMessage());

		// Logs in as him; his list has the two fixed rows plus my session.
		ListView hisList = (ListView) chatTab(him).findViewById(R.id.chat_listView);
		waitFor("his sessions", () -> hisList.getAdapter() != null && hisList.getCount() == 3);
		assertEquals(me.id, session(hisList, 2).getMemberId());
		// His session shows the newest message, which is the sticker.
		assertEquals(sticker, session(hisList, 2).getContent());
	}

	/** Record (too short refused, slid up cancelled) and send a voice clip, play it; send a picture. */
	@Test
	@Config(shadows = MicShadow.class)
	public void voiceAndPicture() throws Exception {
		// Opens a chat with one received message.
		Account me = newUser("小美", 0), him = newUser("阿B", 1);
		say(him, me, "你好");
		ChatActivity chat = openChat(chatTab(me), 2);
		ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		// Switches the input from text to the record button.
		chat.findViewById(R.id.voice_btn).performClick();
		View rec = chat.findViewById(R.id.chat_rec_btn);

		touch(rec, MotionEvent.ACTION_DOWN, 10);
		// Down then up at once is too short. The toast has a custom view whose second child holds
		// the text.
		touch(rec, MotionEvent.ACTION_UP, 10);
		TextView warn = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1);
		assertEquals("时间太短   录音失败", warn.getText().toString());

		touch(rec, MotionEvent.ACTION_DOWN, 10);
		// A y of -100 slides the finger above the button, which cancels the clip.
		touch(rec, MotionEvent.ACTION_MOVE, -100);
		// The recorder times itself by the clock, so real time has to pass.
		hold(1300);
		touch(rec, MotionEvent.ACTION_UP, -100);
		assertEquals("已取消发送", ShadowToast.getTextOfLatestToast());
		// Only the received message is there, so the cancelled clip was not sent.
		assertEquals(1, messages(list).size());

		touch(rec, MotionEvent.ACTION_DOWN, 10);
		hold(1300);
		touch(rec, MotionEvent.ACTION_UP, 10);
		waitFor("the voice sent", () -> messages(list).size() == 2);
		ChatHistory voice = messages(list).get(1);
		// The clip length counts at least one second.
		assertTrue(voice.getVoiceLen() >= 1);
		// The served file starts with the AMR header.
		assertTrue(served(voice.getMessage()).startsWith("#!AMR")); // what was recorded

		// Gives every source a length of 1000 ms, so the shadow player can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The last adapter row is the clip just sent.
		int row = list.getAdapter().getCount() - 1;
		list.getAdapter().getView(row, null, list).findViewById(R.id.tv_chat_send_voice_content).performClick();
		waitFor("the clip playing", () -> chat.getMPlayer().isPlaying());

		// A 400×300 PNG stands for the gallery pick.
		File picture = picture(chat, "png", 400, 300);
		chat.findViewById(R.id.more).performClick();
		chat.findViewById(R.id.check_gallery).performClick();
		// The gallery opens with ACTION_GET_CONTENT; its result is handed back below.
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitFor("the picture sent", () -> messages(list).size() == 3);
		// A picture message carries voiceLen -1.
		assertEquals(-1, messages(list).get(2).getVoiceLen());
		// The server holds the uploaded picture.
		assertTrue(served(messages(list).get(2).getMessage()).length() > 0);
	}

	/** The daily coins buy a lollipop, not a rose (爱币不足 → BuyIBActivity); he sends it, she sees it. */
	@Test
	public void gift() throws Exception {
		// Me is the male sender, with only the daily coins.
		Account me = newUser("阿B", 1), her = newUser("小美", 0);
		say(her, me, "你好");
		ChatActivity chat = openChat(chatTab(me), 2);
		chat.findViewById(R.id.chat_gift).performClick();
		// This intent is kept so the shop's result can go back to the chat at the end.
		Intent toShop = shadowOf(chat).peekNextStartedActivity();
		GiftActivity shop = next(chat);
		GridView gifts = (GridView) shop.findViewById(R.id.giftGridView);
		// Five gifts, and a balance of 5.
		waitFor("the shop", () -> gifts.getCount() == 5 && "5个".equals(text(shop.getWindow().getDecorView(), R.id.balance_tv)));

		// The reset lets the wait below see only the recharge dialog.
		ShadowAlertDialog.reset();
		gifts.performItemClick(null, 1, 1); // 玫瑰, 10
		// The too-few-coins dialog comes after a reply, hence the wait.
		waitFor("the recharge dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog low = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("爱币不足", ((TextView) low.findViewById(R.id.dialog_uername)).getText().toString());
		// The dialog's set_Top button leads to BuyIBActivity.
		low.findViewById(R.id.set_Top).performClick();
		// Nothing else is checked on that screen.
		assertEquals(BuyIBActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

		gifts.performItemClick(null, 0, 0); // 棒棒糖, 5: bought, then not sent
		SendGiftDialogActivity send = next(shop);
		// The send dialog names the receiver.
		assertEquals("送给 小美", text(send.getWindow().getDecorView(), R.id.gift_userName));
		send.findViewById(R.id.gift_cancel).performClick();
		gifts.performItemClick(null, 0, 0); // still mine: no more coins needed
		waitFor("the send dialog", () -> shadowOf(shop).peekNextStartedActivity() != null);
		// This intent is kept so the dialog's result can be fed back to the shop.
		Intent sending = shadowOf(shop).peekNextStartedActivity();
		send = next(shop);
		send.findViewById(R.id.gift_ok).performClick();
		// The dialog finishes once the gift is sent.
		waitFor("the gift sent", send::isFinishing);
		// Separately built activities do not get each other's results, so the result is passed by
		// hand.
		shadowOf(shop).receiveResult(sending, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
		shop.onBackPressed();
		// On back, the shop returns OK after a gift was sent.
		assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
		shadowOf(chat).receiveResult(toShop, Activity.RESULT_OK, shadowOf(shop).getResultIntent());
		ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		// Row 1 of my chat is the gift, which has voiceLen -2.
		assertEquals(-2, messages(list).get(1).getVoiceLen());

		ListView hers = (ListView) chatTab(her).findViewById(R.id.chat_listView);
		waitFor("her sessions", () -> hers.getAdapter() != null && hers.getCount() == 3);
		// She sees the gift as her newest session.
		assertEquals(-2, session(hers, 2).getVoiceLen());
		// 5 daily coins minus the 5-coin lollipop leaves 0.
		assertEquals(0, post("getMyAccount", "myUserId", "" + me.id).getInt("ib"));
	}

	/** The chat menu: follow and unfollow, block (he is refused) and unblock, mute and unmute, report. */
	@Test
	public void menu() throws Exception {
		// Fresh users, with no follow, block or mute between them.
		Account me = newUser("小美", 0), him = newUser("阿B", 1);
		say(him, me, "你好");
		ChatActivity chat = openChat(chatTab(me), 2);
		AppTestSupport.waitForReplies(); // the relation check the menu starts from
		chat.findViewById(R.id.chat_menu).performClick();
		// The menu is a PopupWindow whose content view stays the same, so each toggle below reads
		// the same view.
		View menu = shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView();
		// Following flips the label to unfollow.
		clickUntil(menu, R.id.lay_Attention, R.id.attention_tv, "取消关注");
		// The follow is stored on the backend.
		assertTrue(backend().user(me.id).follows.contains(him.id));
		clickUntil(menu, R.id.lay_Attention, R.id.attention_tv, "关注");

		clickUntil(menu, R.id.lay_Black, R.id.black_tv, "取消拉黑");
		assertEquals(404, say(him, me, "你好"));
		clickUntil(menu, R.id.lay_Black, R.id.black_tv, "拉黑");
		// Unblocked, his send succeeds again.
		assertEquals(HttpCode.SUCCESS, say(him, me, "你好"));

		menu.findViewById(R.id.lay_Pingbi).performClick();
		// Muting needs the dialog's ok.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
		waitFor("muted", () -> "取消屏蔽".equals(text(menu, R.id.pingbi_tv)));
		// Muted, his message is still accepted by the server.
		assertEquals(HttpCode.SUCCESS, say(him, me, "听得到吗"));
		// The muted text is left out of my sync.
		assertFalse(post("syncMessage", "myUserId", "" + me.id, "since", "0").toString().contains("听得到吗"));
		menu.findViewById(R.id.lay_Pingbi).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
		waitFor("unmuted", () -> "屏蔽".equals(text(menu, R.id.pingbi_tv)));

		menu.findViewById(R.id.lay_Report).performClick();
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the second reason before the ok.
		report.findViewById(R.id.report_two).performClick();
		report.findViewById(R.id.ok).performClick();
		// Once reported, the label says the report cannot be taken back.
		waitFor("the report", () -> "举报（不可取消）".equals(text(menu, R.id.report_tv)));
		assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
	}

	/** A GIF sent in chat opens GifActivity, looping it; CropPictureActivity refuses, moves, turns, crops. */
	@Test
	public void mediaScreens() throws Exception {
		Account me = newUser("小美", 0), him = newUser("阿B", 1);
		say(him, me, "你好");
		ChatActivity chat = openChat(chatTab(me), 2);
		chat.findViewById(R.id.more).performClick();
		chat.findViewById(R.id.check_gallery).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		// A 60×40 GIF sent as a gallery pick.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(chat, "gif", 60, 40))));
		ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		waitFor("the GIF sent", () -> messages(list).size() == 2);
		assertTrue(served(messages(list).get(1).getMessage()).startsWith("GIF8")); // byte for byte
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.tv_chat_send_img).performClick();
		GifActivity gif = next(chat);
		View gifView = gif.findViewById(R.id.gif);
		// GifView measures as the Movie's width plus padding, so 60 means the GIF was decoded with
		// no padding.
		waitFor("the GIF shown", () -> gifView.getMeasuredWidth() == 60);
		View bar = gif.findViewById(R.id.brilarix_return_layout);
		// After 1.1 s of looper time the bar has hidden itself.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		// A tap on the window shows the bar again.
		gif.findViewById(R.id.window).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());

		// A 200×200 picture is too small to crop.
		Intent small = new Intent(chat, CropPictureActivity.class).putExtra("url", picture(chat, "png", 200, 200).getPath());
		CropPictureActivity refused = Robolectric.buildActivity(CropPictureActivity.class, small).setup().get();
		AlertDialog tooSmall = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("图片太小，无法剪切.", shadowOf(tooSmall).getMessage());
		// The positive button finishes the screen with RESULT_CANCELED.
		tooSmall.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(refused.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

		// A 600×900 picture is big enough to crop.
		Intent big = new Intent(chat, CropPictureActivity.class).putExtra("url", picture(chat, "png", 600, 900).getPath());
		CropPictureActivity crop = Robolectric.buildActivity(CropPictureActivity.class, big).setup().get();
		ImageView image = (ImageView) crop.findViewById(R.id.crop_picture);
		float[] before = new float[9], after = new float[9];
		image.getImageMatrix().getValues(before);
		// Index 5 of the matrix values is the y translation. Dragging from 100 to 130 should move
		// it by 30.
		touch(image, MotionEvent.ACTION_DOWN, 100);
		touch(image, MotionEvent.ACTION_MOVE, 130);
		image.getImageMatrix().getValues(after);
		assertEquals(before[5] + 30, after[5], 0.01);
		crop.findViewById(R.id.turn_right).performClick();
		// After a right turn, the width becomes the old height, 900.
		assertEquals(900, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		crop.findViewById(R.id.crop).performClick();
		// The crop finishes the activity and returns crop_path.
		waitFor("the crop", crop::isFinishing);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// Reads only the bounds of the saved crop.
		BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra("crop_path"), size);
		// The crop is a square whose side is the smaller display dimension.
		int side = Math.min(Utils.getDisplayWidth(), Utils.getDisplayHeight());
		assertEquals(side, size.outWidth);
		assertEquals(side, size.outHeight);
	}

	/** Sending is refused without a head photo, to one who blocked me (404), and for a 4th new chat till I share (1107). */
	@Test
	public void refusals() throws Exception {
		// home, not chatTab, so me has no head photo yet.
		Account me = newUser("阿B", 1), her = newUser("小美", 0), fresh = newUser("小芳", 0);
		ChatActivity chat = chatWith(home(me), her);
		type(chat, "你好");
		// With no head photo, an alert appears instead of a send.
		assertEquals("上传头像后才能使用这个功能，现在去上传头像吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// chatTab adds the head photo.
		HomeActivity home = chatTab(me);
		// Three new chats, so the next new one is the fourth.
		for (int i = 0; i < 3; i++) {
			say(me, newUser("友" + i, 0), "嗨");
		}
		// She blocks me; the backend then refuses my messages with 404.
		post("forbidViolationUser", "myUserId", "" + her.id, "userId", "" + me.id);
		chat = chatWith(home, her);
		type(chat, "你好");
		// The 404 shows as this toast.
		waitFor("the refusal", () -> "对方已潜水，不再接收私聊消息.".equals(ShadowToast.getTextOfLatestToast()));

		// Clears the older alert, so the wait sees the new prompt.
		ShadowAlertDialog.reset();
		// fresh is the fourth new chat partner.
		chat = chatWith(home, fresh);
		type(chat, "你好");
		waitFor("the share prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("分享给好友后即可开通私聊，现在去分享吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The share is recorded on the backend; the same text is then sent again.
		post("shareTaskURL", "myUserId", "" + me.id, "channel", "weixin");
		EditText et = (EditText) chat.findViewById(R.id.msg_et);
		chat.findViewById(R.id.send_img).performClick();
		// The cleared input shows that the text went out.
		waitFor("sent after sharing", () -> et.length() == 0);
	}

	/** A push syncs what came since the last sync: the open chat shows it, nothing is stored twice. */
	@Test
	public void pushSyncsOnce() throws Exception {
		Account me = newUser("小美", 0), him = newUser("阿B", 1);
		say(him, me, "你好");
		ChatActivity chat = openChat(chatTab(me), 2);
		// My own message is sent first, so the sync that follows starts after it.
		type(chat, "在的");
		ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		waitFor("mine sent", () -> messages(list).size() == 2);
		// Pushes can be queued only after the app has bound its client id on the backend.
		waitFor("the push binding", () -> backend().user(me.id).pushClientId != null);
		say(him, me, "吃了吗");
		// The push starts a sync of what came since the last one.
		deliverPushes();
		waitFor("his reply shown", () -> messages(list).size() == 3);
		assertEquals("吃了吗", messages(list).get(2).getMessage());
		// Three stored messages: his hello, mine and his reply, with none stored twice.
		assertEquals(3, ChatHistoryDbManager.getInstance(chat).findBySession(him.id, 1).size());
	}

	/** Opens a chat as a profile's chat button does. */
	static ChatActivity chatWith(HomeActivity home, Account a) throws Exception {
		// Started from home, the chat is then picked up by over.
		ChatActivity.startMe(home, a.id, a.nick, null);
		return over(home);
	}

	/** The chat HomeActivity started, in front of it. */
	static ChatActivity over(HomeActivity home) throws Exception {
		ChatActivity chat = next(home);
		// Pauses the home only if it is the one chatTab built, then forgets it so it is not paused
		// twice.
		if (sHome != null && sHome.get() == home) {
			sHome.pause();
			sHome = null;
		}
		return chat;
	}

	/** Types a text and taps send. */
	static void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.msg_et)).setText(text);
		// Tapping send with nothing typed makes the chat refuse the empty text.
		chat.findViewById(R.id.send_img).performClick();
	}

	/** A picture file of one colour, as the gallery or a camera leaves it. */
	static File picture(Activity a, String type, int w, int h) throws Exception {
		// nanoTime keeps each file name apart.
		File f = new File(a.getCacheDir(), "p" + System.nanoTime() + "." + type);
		// ImageIO writes the picture in the format its extension names.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), type, f);
		return f;
	}

	/** Clicks a menu row and waits for its label to read the text. */
	static void clickUntil(View menu, int row, int label, String text) {
		// The label changes only after the backend replies, hence the wait.
		menu.findViewById(row).performClick();
		waitFor(text, () -> text.equals(text(menu, label)));
	}

	static void touch(View v, int action, float y) {
		// x is fixed at 10; only y varies, with downTime 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	/** The file as the server hands it out. */
	static String served(String name) throws Exception {
		// ISO-8859-1 maps each byte to one char, so binary headers can be matched as text.
		try (Scanner in = new Scanner(new URL(JApi.fileUrl(name)).openStream(), "ISO-8859-1")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/** Keeps the finger down for a while of real time (the recorder times itself by the clock). */
	static void hold(long millis) throws InterruptedException {
		// Idles the looper as it goes, so the recorder's callbacks run while real time passes.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** A text sent from another device; returns the reply's ret. */
	static int say(Account from, Account to, String text) throws Exception {
		// Returns the reply's ret, such as 404 when blocked.
		return post("sendPrivateTextMessage", "myUserId", "" + from.id, "userId", "" + to.id, "message", text).getInt("ret");
	}

	/** Opens the chat of a row of the recent list. */
	static ChatActivity openChat(HomeActivity home, int row) throws Exception {
		ListView sessions = (ListView) home.findViewById(R.id.chat_listView);
		// Waits until the row exists before clicking it.
		waitFor("the synced sessions", () -> sessions.getAdapter() != null && sessions.getCount() > row);
		sessions.performItemClick(null, row, row);
		return over(home);
	}

	/**
	 * Keeps only message rows, skipping the more header and any other item.
	 */
	static List<ChatHistory> messages(ListView list) {
		List<ChatHistory> out = new ArrayList<ChatHistory>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof ChatHistory) {
				out.add((ChatHistory) list.getAdapter().getItem(i));
			}
		}
		return out;
	}

	/** The HomeActivity opened last: it is paused when a chat opens over it. */
	private static ActivityController<HomeActivity> sHome;

	/** Logs in as a user with a head photo and opens the chat tab. */
	static HomeActivity chatTab(Account a) throws Exception {
		// Both photo fields are set, so sending is not refused for lacking a head photo.
		backend().user(a.id).info.put("headPhotoUrl", "h" + a.id + ".jpg").put("rawHeadPhotoUrl", "r" + a.id + ".jpg");
		// Keeps the controller, so over can pause this home later.
		sHome = Robolectric.buildActivity(HomeActivity.class, logIn(a)).setup();
		HomeActivity home = sHome.get();
		// Lets the chat tab's test see only the activities it starts itself.
		Intent first = shadowOf(home).peekNextStartedActivity(); // the month's recommendations, passed over
		if (first != null && first.getComponent().getClassName().endsWith(".RecommendActivity")) {
			shadowOf(home).getNextStartedActivity();
		}
		// Switches to the chat tab, then idles so its list starts syncing.
		home.findViewById(R.id.home_chat).performClick();
		ShadowLooper.idleMainLooper();
		return home;
	}

	static ChatSession session(ListView list, int i) {
		// getItemAtPosition counts the header rows too.
		return (ChatSession) list.getItemAtPosition(i);
	}

	static String text(View parent, int id) {
		// Reads the label as a plain String for comparison.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}

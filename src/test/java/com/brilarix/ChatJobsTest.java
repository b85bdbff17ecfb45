package com.brilarix;

import static com.brilarix.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.entity.ChatHistory;
import com.brilarix.entity.ChatSession;
import com.brilarix.ui.ChatActivity;
import com.brilarix.ui.HomeActivity;

/** The chat jobs, from the chat tab of HomeActivity on. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	/** Sync into the list, fixed rows first then newest, pin, delete, the greetings row, badges. */
	@Test
	public void recentChats() throws Exception {
		Account me = newUser("小美", 0), b = newUser("阿B", 1), c = newUser("阿C", 1);
		post("sendPrivateTextMessage", "myUserId", "" + b.id, "userId", "" + me.id, "message", "你好呀");
		Thread.sleep(1000); // a second later, as the server tells times
		post("sendPrivateTextMessage", "myUserId", "" + c.id, "userId", "" + me.id, "message", "在吗");

		HomeActivity home = chatTab(me);
		ListView list = (ListView) home.findViewById(R.id.chat_listView);
		waitFor("the synced sessions", () -> list.getAdapter() != null && list.getCount() == 4);
		assertEquals(999, session(list, 0).getMemberId());
		assertEquals(0, session(list, 1).getMemberId());
		assertEquals(c.id, session(list, 2).getMemberId());
		assertEquals("你好呀", session(list, 3).getContent());
		assertEquals(View.VISIBLE, home.findViewById(R.id.chat_message_repeat).getVisibility());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3); // pin B
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.set_Top).performClick();
		waitFor("B pinned first", () -> session(list, 2).getMemberId() == b.id);

		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3); // delete C
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.delete_session).performClick();
		waitFor("C deleted", () -> list.getCount() == 3);

		ShadowAlertDialog.reset();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // the fixed rows have no menu
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		list.performItemClick(null, 1, 1);
		assertEquals("com.brilarix.ui.UserListActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** A follow reaches me as a notice: the dot, the notices page lists it and reading clears it. */
	@Test
	public void notices() throws Exception {
		Account me = newUser("小美", 0), b = newUser("阿B", 1);
		backend().user(b.id).info.put("headPhotoUrl", "hb.jpg");
		post("follow", "myUserId", "" + b.id, "userId", "" + me.id);

		HomeActivity home = chatTab(me);
		View dot = home.findViewById(R.id.chat_notice_repeat);
		waitFor("the notice dot", () -> dot.getVisibility() == View.VISIBLE);
		home.findViewById(R.id.chat_notice_layout).performClick();
		ShadowLooper.idleMainLooper();
		ListView notices = (ListView) home.findViewById(R.id.notice_listView);
		assertEquals(1, notices.getAdapter().getCount() - notices.getFooterViewsCount());
		View row = notices.getAdapter().getView(0, null, notices);
		assertEquals("阿B", text(row, R.id.list_item_name));
		assertEquals("关注了你", text(row, R.id.notice_catg));
		assertEquals(View.INVISIBLE, dot.getVisibility());
		assertEquals(0, ChatHistoryDbManager.getInstance(home).findUnreadNotify(105));
	}

	/** History in pages; the text checks; QQ faces as tokens; a sticker; what I sent, he syncs. */
	@Test
	public void chat() throws Exception {
		Account me = newUser("小美", 0), him = newUser("阿B", 1);
		for (int i = 1; i <= 11; i++) {
			post("sendPrivateTextMessage", "myUserId", "" + him.id, "userId", "" + me.id, "message", "第" + i + "条");
		}
		ChatActivity chat = openChat(chatTab(me), 2);
		ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		assertEquals(10, messages(list).size());
		assertEquals("第11条", messages(list).get(9).getMessage());
		View header = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
		header.findViewById(R.id.more).performClick();
		assertEquals("第1条", messages(list).get(0).getMessage());

		chat.findViewById(R.id.send_img).performClick();
		assertEquals("消息内容不能为空", ShadowToast.getTextOfLatestToast());
		EditText et = (EditText) chat.findViewById(R.id.msg_et);
		et.setText("赌博吗");
		chat.findViewById(R.id.send_img).performClick();
		assertEquals("禁止发敏感词赌博", ShadowToast.getTextOfLatestToast());

		et.setText("晚安");
		et.setSelection(2); // the cursor after what was typed
		chat.findViewById(R.id.face_btn).performClick();
		ShadowLooper.idleMainLooper();
		GridView qq = (GridView) ((ViewGroup) chat.findViewById(R.id.qq_face_pager)).getChildAt(0);
		qq.performItemClick(null, 0, 0);
		qq.performItemClick(null, 1, 1);
		String key = et.getText().toString().substring(2, et.getText().toString().lastIndexOf('['));
		assertTrue(key.matches("\\[\\S+\\]"));
		qq.performItemClick(null, 20, 20); // delete: the last face goes as a whole
		assertEquals("晚安" + key, et.getText().toString());
		chat.findViewById(R.id.send_img).performClick();
		waitFor("the text sent", () -> et.length() == 0);

		chat.findViewById(R.id.aiFace).performClick();
		ShadowLooper.idleMainLooper();
		((GridView) ((ViewGroup) chat.findViewById(R.id.ai_face_pager)).getChildAt(0)).performItemClick(null, 0, 0);
		waitFor("the sticker sent", () -> messages(list).size() == 13);
		String sticker = messages(list).get(12).getMessage();
		assertEquals("晚安" + key, messages(list).get(11).getMessage());

		ListView hisList = (ListView) chatTab(him).findViewById(R.id.chat_listView);
		waitFor("his sessions", () -> hisList.getAdapter() != null && hisList.getCount() == 3);
		assertEquals(me.id, session(hisList, 2).getMemberId());
		assertEquals(sticker, session(hisList, 2).getContent());
	}

	/** Opens the chat of a row of the recent list. */
	static ChatActivity openChat(HomeActivity home, int row) throws Exception {
		ListView sessions = (ListView) home.findViewById(R.id.chat_listView);
		waitFor("the synced sessions", () -> sessions.getAdapter() != null && sessions.getCount() > row);
		sessions.performItemClick(null, row, row);
		return next(home);
	}

	static List<ChatHistory> messages(ListView list) {
		List<ChatHistory> out = new ArrayList<ChatHistory>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof ChatHistory) {
				out.add((ChatHistory) list.getAdapter().getItem(i));
			}
		}
		return out;
	}

	static HomeActivity chatTab(Account a) throws Exception {
		backend().user(a.id).info.put("headPhotoUrl", "h" + a.id + ".jpg").put("rawHeadPhotoUrl", "r" + a.id + ".jpg");
		HomeActivity home = home(a);
		home.findViewById(R.id.home_chat).performClick();
		ShadowLooper.idleMainLooper();
		return home;
	}

	static ChatSession session(ListView list, int i) {
		return (ChatSession) list.getItemAtPosition(i);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}

/*
 * Robolectric tests that drive the logged-in app through pushed events. Each test makes accounts
 * on the test backend and opens HomeActivity. It waits until the app's push client is registered,
 * then causes an event with post or a backend call and hands it to the app with deliverPushes. The
 * results are read from the notification manager, the chat history database, SettingUtils and the
 * dialogs, toasts and activities that were started. The app works asynchronously, so most checks
 * after an action poll through waitFor.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.KEY;
import static com.brilarix.AppTestSupport.backend;
import static com.brilarix.AppTestSupport.deliverPushes;
import static com.brilarix.AppTestSupport.home;
import static com.brilarix.AppTestSupport.logIn;
import static com.brilarix.AppTestSupport.newUser;
import static com.brilarix.AppTestSupport.post;
import static com.brilarix.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.brilarix.AppTestSupport.Account;
import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.dialog.AutoLogoutDialog;
import com.brilarix.entity.FaceAi;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.LoginActivity;
import com.brilarix.ui.Fragment.ChatFragment2;
import com.brilarix.utils.Crypto;
import com.brilarix.utils.SettingUtils;

/** Push binding, a pushed message, a forced logout and the admin notices. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
	/**
	 * Application context for the chat database and system services, shared by every test in the
	 * class.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void aPushedMessageIsSyncedStoredAndNotifiedOffTheChatTab() throws Exception {
		Account me = newUser("收信者", 0), him = newUser("发信者", 1);
		// setup() creates, starts and resumes HomeActivity. The controller is kept so that a
		// tapped notification can later be delivered to the same activity through newIntent.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, logIn(me)).setup();
		HomeActivity home = controller.get();
		// Binding is finished once SettingUtils names this user as the current push user. After
		// that, the backend must hold the same client id the app stored.
		waitFor("the push binding", () -> me.id == SettingUtils.getInstance().getPushCurrUser());
		assertEquals(SettingUtils.getInstance().getGetuiClientId(), backend().user(me.id).pushClientId);

		// The message is sent as the other user with that user's own token, so the backend queues
		// a push for this user, and deliverPushes hands it over.
		post("sendPrivateTextMessage", "myUserId", "" + him.id, "token", backend().user(him.id).token,
				"userId", "" + me.id, "message", "晚上好");
		deliverPushes();
		// The home screen stays off the chat tab, so the incoming message must appear as a system
		// notification whose title is the sender's name and whose text is the message.
		waitFor("the notification", () -> shadowOf(notifications()).size() == 1);
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("发信者", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("晚上好", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The message is also stored as one unread row, and the home unread badge is shown.
		assertEquals(1, ChatHistoryDbManager.getInstance(app).findUnreadMsgNumber());
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_unread_iv).getVisibility());

		// The tap is replayed by passing the intent saved in the notification's PendingIntent to
		// the running activity. That should switch the home fragment to the chat tab.
		controller.newIntent(shadowOf(n.contentIntent).getSavedIntent()); // the notification tapped
		waitFor("the chat tab", () -> home.getSupportFragmentManager().findFragmentById(R.id.home_fragments)
				instanceof ChatFragment2);
	}

	@Test
	public void aMessageTwoOverlappingSyncsHandOutIsStoredOnce() throws Exception {
		// Run twice with fresh accounts: once with a stored last-sync time, once with none.
		aMessageTwoOverlappingSyncsHandOutIsStoredOnce(true);
		aMessageTwoOverlappingSyncsHandOutIsStoredOnce(false); // right after the sign-in, both from 0
	}

	/**
	 * Makes the chat tab's sync and a push-triggered sync ask the backend at the same time, then
	 * checks that the one message is stored and counted only once.
	 */
	private void aMessageTwoOverlappingSyncsHandOutIsStoredOnce(boolean fromStoredTime) throws Exception {
		Account me = newUser("赴约者", 0), him = newUser("约会者", 1);
		HomeActivity home = home(me);
		waitFor("the push binding", () -> backend().user(me.id).pushClientId != null);
		// The stored time is two minutes in the past, written as yyyyMMddHHmmss digits and parsed
		// to a long, the form saveLastMessageSince takes.
		if (fromStoredTime) { // an earlier sync's, past the tab's minute
			SettingUtils.getInstance().saveLastMessageSince(Long.parseLong(
					new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 120000))));
		}
		// Single-element array so the anonymous receiver can increment a counter the waiting
		// lambda reads.
		int[] pushSynced = { 0 };
		IntentFilter handled = new IntentFilter("com.brilarix.intent.action.push_message");
		// The high priority puts this counting receiver ahead of lower-priority receivers when the
		// broadcast is ordered.
		handled.setPriority(2000);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				pushSynced[0]++;
			}
		}, handled);
		post("sendPrivateTextMessage", "myUserId", "" + him.id, "token", backend().user(him.id).token,
				"userId", "" + me.id, "message", "收到，不见不散");
		// While this thread holds the backend's monitor, any backend code that synchronizes on the
		// same object must wait, so both requests are made before either is answered.
		synchronized (backend()) { // the chat tab's sync and the push's both ask before either is answered
			home.findViewById(R.id.home_chat).performClick();
			// Runs the work queued on the main thread by the click, so the tab's sync request
			// starts before the push is delivered.
			ShadowLooper.idleMainLooper();
			deliverPushes();
		}
		// Both syncs are done when the push broadcast has arrived once and the latest dialog is
		// the processing ProgressDialog, now dismissed.
		waitFor("both syncs", () -> pushSynced[0] == 1 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& "正在处理中...".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())
				&& !ShadowDialog.getLatestDialog().isShowing());
		ChatHistoryDbManager db = ChatHistoryDbManager.getInstance(app);
		// One stored row and an unread count of 1. A duplicate from the overlapping replies would
		// make both 2.
		assertEquals(1, db.findBySession(him.id, 1).size());
		assertEquals(1, db.findSession(him.id).getUnreadMsgCount());
	}

	@Test
	public void theSameFaceSentTwiceWithinASecondReachesTheReceiverTwice() throws Exception {
		Account me = newUser("看脸者", 0), him = newUser("发脸者", 1);
		HomeActivity home = home(me);
		// Takes whichever face key the map's iteration gives first; any key will do.
		String face = new FaceAi().getFaceMap().keySet().iterator().next();
		// Waits until under 500 ms into the current second, so both sends fall in the same second
		// unless they take more than half a second.
		waitFor("a fresh second", () -> System.currentTimeMillis() % 1000 < 500);
		ChatJobsTest.say(him, me, face);
		ChatJobsTest.say(him, me, face);
		ChatHistoryDbManager db = ChatHistoryDbManager.getInstance(app);
		chatTabSynced(home);
		assertEquals(2, db.findBySession(him.id, 1).size());
		assertEquals(2, db.findSession(him.id).getUnreadMsgCount());

		// Signing in as the sender on this phone clears the store, so the next sign-in must
		// rebuild the history from the server.
		home(him); // another user on this phone: the store and the sync time are cleared
		chatTabSynced(home(me)); // the first sync from 0 brings the whole history back
		assertEquals(2, db.findBySession(him.id, 1).size());
	}

	/** Opens the chat tab and waits until its sync's reply is stored. */
	static void chatTabSynced(HomeActivity home) {
		// Remembers the latest dialog. A ProgressDialog left over from an earlier sync then cannot
		// satisfy the wait below; only a new one that has been dismissed can.
		Dialog before = ShadowDialog.getLatestDialog();
		home.findViewById(R.id.home_chat).performClick();
		waitFor("the sync", () -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void adminNoticesAndASignInElsewhereTakeEffect() throws Exception {
		Account me = newUser("被管者", 1);
		// A pending head photo makes the app report the photo as in review (pass state 2). The
		// pushed approval should then turn it to 1.
		backend().user(me.id).pendingHeadPhoto = "head_waiting.jpg";
		backend().user(me.id).info.put("rawHeadPhotoUrl", "raw_head_waiting.jpg");
		home(me);
		waitFor("the push binding", () -> backend().user(me.id).pushClientId != null);
		waitFor("my head photo in review", () -> SettingUtils.getInstance().getHeadPhotoPass() == 2);
		backend().reviewHeadPhoto(me.id, true);
		deliverPushes();
		waitFor("the review", () -> SettingUtils.getInstance().getHeadPhotoPass() == 1);

		// Signing in again with the same credentials under a new random device id acts as a
		// sign-in from another device. The push that follows should log this phone out.
		post("userLogin", "mobile", Crypto.encrypt(KEY, me.mobile), "password", Crypto.encrypt(KEY, me.password),
				"deviceId", UUID.randomUUID().toString());
		deliverPushes();
		// The forced logout starts LoginActivity flagged isAutoLogout. Building that activity must
		// show AutoLogoutDialog and leave the saved password empty.
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(login.getBooleanExtra("isAutoLogout", false));
		Robolectric.buildActivity(LoginActivity.class, login).setup();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AutoLogoutDialog);
		assertEquals("", SettingUtils.getInstance().getPassword());

		// A pushed ban shows its toast and starts LoginActivity again.
		backend().ban(me.id);
		deliverPushes();
		waitFor("the ban", () -> "您的设备和账号将被禁止登陆将爱!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}

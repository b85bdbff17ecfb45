/*
 * Robolectric tests that drive the app's forum from end to end against the test backend. Each test
 * creates accounts with `user`, seeds data by calling backend actions directly through `as`, then
 * opens `home` for one account and clicks through the real screens. Helpers at the bottom find the
 * forum fragment, read `SubjectObj` rows out of list adapters, tap rows by index offset past
 * headers, fake gallery picks with small image files written to disk, and pull to refresh with raw
 * touch events. Asynchronous loads are awaited with `waitFor` polling, and `next` takes the
 * activity that one screen started.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.backend;
import static com.brilarix.AppTestSupport.home;
import static com.brilarix.AppTestSupport.next;
import static com.brilarix.AppTestSupport.waitFor;
import static com.brilarix.YueJobsTest.as;
import static com.brilarix.YueJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilarix.AppTestSupport.Account;
import com.brilarix.msg.ReplyObj;
import com.brilarix.msg.SubjectObj;
import com.brilarix.ui.MySubjectActivity;
import com.brilarix.ui.SubjectActivity;
import com.brilarix.ui.Fragment.ForumFragment;

/** The forum, publishing a subject, my subjects and the replies that mention me. */
@RunWith(RobolectricTestRunner.class)
public class ForumJobTest {

	@Test
	public void forumListPagesAndOpensTheRulesAnAdAndASubject() throws Exception {
		// The two accounts are made with different second arguments; a later test gives both
		// accounts the same one and gets the same-sex like refusal.
		Account she = user("发帖人", 0), he = user("读者", 1);
		// Eleven subjects, so the list needs more than one page: the first page holds nine rows,
		// the ad plus subjects 11 down to 4.
		for (int i = 1; i <= 11; i++) {
			as(she, "publishSubject", "subject", "第" + i + "个话题", "content", "这是第" + i + "个话题的内容，超过十个字");
		}
		backend().forum.postAd("活动报名", "http://127.0.0.1/activity.html");
		Activity home = home(he);
		ListView list = forumList(home);
		// Page 1: the ad and the newest subjects; the rules are kept for the header button.
		assertEquals("活动报名", row(list, 0).getSubject());
		// Row 0 is the ad, so the newest subject comes second.
		assertEquals("第11个话题", row(list, 1).getSubject());
		// Nine rows are the ad plus eight subjects, numbered 11 down to 4.
		assertEquals(9, rows(list).size());

		// The footer is the adapter's last view, and clicking it loads the next page.
		footer(list).performClick();
		waitFor("page 2", () -> rows(list).size() > 9);
		// Page two continues right after subject 4, so index 9 holds subject 3.
		assertEquals("第3个话题", row(list, 9).getSubject());
		// Clicks the footer until it is removed. Each round records the row count first, so the
		// wait ends when rows grow or the footer disappears, whichever comes first.
		while (list.getFooterViewsCount() > 0) {
			int shown = rows(list).size();
			footer(list).performClick();
			waitFor("the next page", () -> rows(list).size() > shown || list.getFooterViewsCount() == 0);
		}
		// A set built from the rows is as large as the list, so under `SubjectObj`'s own equality
		// no page added a row twice.
		assertEquals(rows(list).size(), new HashSet<SubjectObj>(rows(list)).size());
		// Published after the list has loaded, so only the pull-to-refresh below can bring it in.
		as(she, "publishSubject", "subject", "第12个话题", "content", "刷新以后才看得到的新话题");
		pull(list);
		// The ad keeps row 0 after a refresh, so the newest subject is expected at row 1.
		waitFor("the refreshed list", () -> "第12个话题".equals(row(list, 1).getSubject()));

		// The rules button in the header opens a subject screen titled with the rules and hides
		// its bottom reply bar.
		forum(home).getView().findViewById(R.id.forum_rules).performClick();
		Activity rules = next(home);
		assertEquals("论坛版规", text(rules, R.id.subject_title));
		assertEquals(View.GONE, rules.findViewById(R.id.bottom_layout).getVisibility());

		// Tapping the ad row starts a web activity with the ad's url as an extra, not a subject
		// screen.
		tap(list, 0);
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals("com.brilarix.ui.WebviewActivity", web.getComponent().getClassName());
		assertEquals("http://127.0.0.1/activity.html", web.getStringExtra("url"));

		// After the refresh the rows are the ad, then subject 12, then subject 11, so index 2
		// opens subject 11.
		tap(list, 2);
		Activity subject = next(home);
		assertEquals("第11个话题", text(subject, R.id.subject_title));
		assertEquals("这是第11个话题的内容，超过十个字", text(subject, R.id.content));
	}

	@Test
	public void subjectShowsItsFacesAndPagedRepliesIsLikedOnceAndRepliedTo() throws Exception {
		Account she = user("楼主", 0), he = user("回帖人", 1);
		// The backend answer carries the new subject's id, and the replies below are posted
		// against it.
		String id = as(she, "publishSubject", "subject", "周末去爬山", "content", "有没有一起去爬山的朋友[微笑]")
				.getString("subjectId");
		// Eleven replies fill one page of ten and leave one for a second page.
		for (int i = 1; i <= 11; i++) {
			as(she, "replySubject", "subjectId", id, "content", "第" + i + "条回复");
		}
		Activity home = home(he);
		ListView list = forumList(home);
		tap(list, index(list, "周末去爬山"));
		Activity subject = next(home);
		// The bracketed face code in the content is rendered as exactly one `ImageSpan`.
		Spanned content = (Spanned) ((TextView) subject.findViewById(R.id.content)).getText();
		assertEquals(1, content.getSpans(0, content.length(), ImageSpan.class).length);
		ListView replies = (ListView) subject.findViewById(android.R.id.list);
		waitFor("the replies", () -> replies.getAdapter().getCount() == 10);
		ScrollView scroll = (ScrollView) subject.findViewById(R.id.scroll);
		// Scrolling to the bottom of the scroll view's child asks for the next page. Idling the
		// main looper for 300 ms lets delayed work posted by that scroll run.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		waitFor("the next page of replies", () -> replies.getAdapter().getCount() == 11);

		// The like count changes to 1 at once. The button is re-enabled only after the backend
		// answers, and a second tap gets the already-liked toast.
		subject.findViewById(R.id.likes_iv).performClick();
		assertEquals("1", text(subject, R.id.likes_iv));
		waitFor("the like", () -> subject.findViewById(R.id.likes_iv).isEnabled());
		subject.findViewById(R.id.likes_iv).performClick();
		assertEquals("您已经赞过", ShadowToast.getTextOfLatestToast());

		type(subject, R.id.reply_input, "我也想去");
		subject.findViewById(R.id.send).performClick();
		// The reply count becomes 12, the 11 seeded replies plus this one.
		waitFor("the reply", () -> text(subject, R.id.reply_nubmer_tv).equals("全部评论(12)"));
		assertEquals("首次评论异性主题，赠送您2个爱币", ShadowToast.getTextOfLatestToast());

		// Tapping her reply (under mine, the newest) answers her with "@name: ", and she is told.
		replies.performItemClick(replies.getAdapter().getView(1, null, replies), 1, 1);
		// Tapping her reply fills the input with the mention prefix, and the text typed next is
		// appended after it.
		assertEquals("@楼主: ", text(subject, R.id.reply_input));
		((EditText) subject.findViewById(R.id.reply_input)).append("几点出发？");
		subject.findViewById(R.id.send).performClick();
		waitFor("the reply to her", () -> text(subject, R.id.reply_nubmer_tv).equals("全部评论(13)"));
		// She asks the backend for replies that mention her and reads the first entry.
		JSONObject at = as(she, "getReplyAtMe").getJSONArray("replies").getJSONObject(0);
		assertEquals("@楼主: 几点出发？", at.getString("content"));
		// The next plain reply is no reply to her.
		type(subject, R.id.reply_input, "那就这么定了");
		subject.findViewById(R.id.send).performClick();
		waitFor("the plain reply", () -> text(subject, R.id.reply_nubmer_tv).equals("全部评论(14)"));
		// She still has only one mention, so the plain reply carried no mention of her.
		assertEquals(1, as(she, "getReplyAtMe").getJSONArray("replies").length());

		// Back sets the activity result. Robolectric does not hand that result to the caller by
		// itself, so it is passed to home by hand, and home then updates the row's counts to 14
		// replies and 1 like.
		subject.findViewById(R.id.back).performClick();
		shadowOf(home).receiveResult(subject.getIntent(), shadowOf(subject).getResultCode(),
				shadowOf(subject).getResultIntent());
		assertEquals(14, row(list, index(list, "周末去爬山")).getReplyNumber());
		assertEquals(1, row(list, index(list, "周末去爬山")).getZanNumber());
	}

	@Test
	public void subjectIsSharedThroughWeiboQqAndWeChat() throws Exception {
		Account she = user("分享者", 0);
		as(she, "publishSubject", "subject", "分享一个好天气", "content", "今天天气真好，适合出去走走");
		Activity home = home(she);
		ListView list = forumList(home);
		tap(list, index(list, "分享一个好天气"));
		// The screen is built through a controller so that a new intent can be delivered to the
		// live activity later.
		ActivityController<SubjectActivity> c =
				Robolectric.buildActivity(SubjectActivity.class,
						shadowOf(home).getNextStartedActivity()).setup();
		Activity subject = c.get();
		subject.findViewById(R.id.share_subject_lay).performClick();
		assertEquals(View.VISIBLE, subject.findViewById(R.id.share_blank_layout).getVisibility());

		subject.findViewById(R.id.share_weibo).performClick();
		// Hands the intent the Weibo share started back to the subject screen through
		// `onNewIntent`, which is the path that reports the share to the backend.
		c.newIntent(shadowOf(subject).getNextStartedActivity());
		// The backend counts shares per user. The wait ends when the first one is recorded, and
		// the share panel is closed by then.
		waitFor("the Weibo share reported", () -> backend().user(she.id).shares == 1);
		assertEquals(View.GONE, subject.findViewById(R.id.share_blank_layout).getVisibility());

		subject.findViewById(R.id.share_subject_lay).performClick();
		// The QQ Zone share reaches the backend without any new intent, and the count becomes 2.
		subject.findViewById(R.id.share_qzone).performClick();
		waitFor("the QQ share reported", () -> backend().user(she.id).shares == 2);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		// WeChat answers its entry activity, which reports the share.
		subject.findViewById(R.id.share_subject_lay).performClick();
		subject.findViewById(R.id.share_friend).performClick();
		assertEquals("com.brilarix.wxapi.WXEntryActivity",
				shadowOf(subject).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void likesAndRepliesKeepTheirRules() throws Exception {
		// Both accounts get the same second argument to `user`, which is what makes the like below
		// refused.
		Account me = user("规则甲", 1), other = user("规则乙", 1);
		String mine = as(me, "publishSubject", "subject", "我的规则帖", "content", "这是我自己发的一个话题哦").getString("subjectId");
		as(other, "publishSubject", "subject", "同性的帖子", "content", "这是同性用户发的一个话题");
		Activity home = home(me);
		ListView list = forumList(home);

		tap(list, index(list, "同性的帖子"));
		Activity subject = next(home);
		subject.findViewById(R.id.likes_iv).performClick();
		assertEquals("不支持同性之间互赞", ShadowToast.getTextOfLatestToast());
		ListView replies = (ListView) subject.findViewById(android.R.id.list);
		// Remembers the latest dialog. A whitespace-only reply must open no new dialog, so the
		// latest stays the same.
		Dialog shown = ShadowDialog.getLatestDialog();
		type(subject, R.id.reply_input, "   ");
		subject.findViewById(R.id.send).performClick();
		assertEquals(shown, ShadowDialog.getLatestDialog());
		// A reply holding the sensitive word is refused with a toast that names the word.
		type(subject, R.id.reply_input, "周末一起去赌博吧");
		subject.findViewById(R.id.send).performClick();
		assertEquals("请勿回复敏感文字赌博", ShadowToast.getTextOfLatestToast());
		// Removing `currProvince` from the backend profile makes the next reply stop at the
		// incomplete-profile prompt.
		backend().user(me.id).info.remove("currProvince");
		type(subject, R.id.reply_input, "资料不全时的回复");
		subject.findViewById(R.id.send).performClick();
		waitFor("the profile prompt", () -> "您的资料不全，完善资料后才能继续，现在去完善吗？".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// None of the three replies reached the list.
		assertEquals(0, replies.getAdapter().getCount());

		// My own subject's like count lists its likers.
		tap(list, index(list, "我的规则帖"));
		Activity own = next(home);
		// On one's own subject the like button opens the liker list instead of liking, passing the
		// subject id as `stateId`.
		own.findViewById(R.id.likes_iv).performClick();
		Intent likers = shadowOf(own).getNextStartedActivity();
		assertEquals("com.brilarix.ui.UserListActivity", likers.getComponent().getClassName());
		assertEquals(mine, likers.getStringExtra("stateId"));
	}

	@Test
	public void publishesASubjectWithPicturesAndTheListReloadsWithIt() throws Exception {
		Account me = user("晒图者", 1);
		// Seeds one subject so `forumList`, which waits for at least one row, can return.
		as(user("先来者", 0), "publishSubject", "content", "论坛里的第一个话题，占个位置");
		Activity home = home(me);
		ListView list = forumList(home);
		forum(home).getView().findViewById(R.id.edit_forum).performClick();
		Activity publish = next(home);
		type(publish, R.id.subject, "晒晒我的照片");
		type(publish, R.id.content, "今天拍的两张照片，大家看看");
		// Item 0 of the media dialog opens the gallery. Two picks leave two thumbnails in the
		// image layout.
		pick(publish, R.id.camera_img, 0, picture("a.jpg"));
		pick(publish, R.id.camera_img, 0, picture("b.jpg"));
		assertEquals(2, ((ViewGroup) publish.findViewById(R.id.image_layout)).getChildCount());
		publish.findViewById(R.id.publish_lay).performClick();
		// A successful publish finishes the screen.
		waitFor("the subject published", publish::isFinishing);
		assertEquals("发布审核中，请耐心等待", ShadowToast.getTextOfLatestToast());

		// Delivering the publish result to home makes the forum reload.
		shadowOf(home).receiveResult(publish.getIntent(), shadowOf(publish).getResultCode(), null);
		waitFor("the list reloaded", () -> rows(list).stream().anyMatch(r -> "晒晒我的照片".equals(r.getSubject())));
		tap(list, index(list, "晒晒我的照片"));
		Activity subject = next(home);
		// Picture urls are kept comma-separated in one field, two here.
		assertEquals(2, row(list, index(list, "晒晒我的照片")).getImageUrl().split(",").length);
		// Tapping the second image opens the viewer with both pictures and selection 1.
		subject.findViewById(R.id.image_iv1).performClick();
		Intent pictures = shadowOf(subject).getNextStartedActivity();
		assertEquals(2, pictures.getStringArrayListExtra("pictures").size());
		assertEquals(1, pictures.getIntExtra("selection", -1));
	}

	@Test
	public void publishingChecksTitleAndContent() throws Exception {
		Account me = user("检查者", 0);
		// Seeds a subject so that `forumList` can finish waiting.
		as(me, "publishSubject", "content", "检查前先发一个话题占位");
		Activity home = home(me);
		forumList(home);
		forum(home).getView().findViewById(R.id.edit_forum).performClick();
		Activity publish = next(home);
		// Each row holds a title, a content and the toast expected for them. The third row pairs
		// an empty title with short content and expects the content message.
		String[][] cases = { { "四个字的", "内容足够长了，有十个字以上", "请输入5 ~ 12字的标题" },
				{ "赌博的标题啊", "内容足够长了，有十个字以上", "主题禁止发敏感词赌博" },
				{ "", "太短的内容", "请输入10字以上的内容" },
				{ "正常的标题", "这段内容里面提到了赌博两个字", "内容包含敏感文字赌博" } };
		for (String[] c : cases) {
			type(publish, R.id.subject, c[0]);
			type(publish, R.id.content, c[1]);
			publish.findViewById(R.id.publish_lay).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// No case passed its checks, so the publish screen stays open.
		assertFalse(publish.isFinishing());
	}

	@Test
	@Config(shadows = MicShadow.class)
	public void publishesAGifAVoiceClipOrAVideo() throws Exception {
		Account me = user("多媒体", 1);
		// Seeds a subject so that `forumList` can finish waiting.
		as(me, "publishSubject", "content", "多媒体测试前的一个话题");
		Activity home = home(me);
		ListView list = forumList(home);

		Activity gif = publisher(home, "发一张动图", "先选照片再选动图，只留动图");
		pick(gif, R.id.camera_img, 0, picture("c.jpg"));
		// Picking a GIF after a JPEG leaves one thumbnail, the GIF.
		pick(gif, R.id.camera_img, 0, picture("d.gif"));
		assertEquals(1, ((ViewGroup) gif.findViewById(R.id.image_layout)).getChildCount());
		publishAndWait(gif);

		Activity voice = publisher(home, "录一段语音", "听听我录的这段语音吧");
		// The record button starts and stops recording. The wait holds it for 1.3 s of wall-clock
		// time, so the clip lasts at least one second, as checked later from `getVoiceLength`.
		voice.findViewById(R.id.record).performClick();
		long end = System.currentTimeMillis() + 1300;
		waitFor("a second of recording", () -> System.currentTimeMillis() > end);
		voice.findViewById(R.id.record).performClick();
		assertEquals(View.VISIBLE, voice.findViewById(R.id.play_layout).getVisibility());
		publishAndWait(voice);

		Activity video = publisher(home, "拍一段视频", "看看我拍的这段视频吧");
		File clip = picture("e.jpg");
		// Picking through the video button shows the video thumbnail layout.
		pick(video, R.id.video_img, 0, clip);
		assertEquals(View.VISIBLE, video.findViewById(R.id.video_Thumb_layout).getVisibility());
		publishAndWait(video);

		// A single `RESULT_OK` after the last publish reloads the list with all three subjects.
		shadowOf(home).receiveResult(video.getIntent(), Activity.RESULT_OK, null);
		waitFor("the list reloaded", () -> rows(list).stream().anyMatch(r -> "拍一段视频".equals(r.getSubject())));
		SubjectObj gifRow = row(list, index(list, "发一张动图"));
		// The GIF subject stores one url, ending in .gif and with no comma, so the earlier JPEG
		// was dropped.
		assertTrue(gifRow.getImageUrl().endsWith(".gif") && !gifRow.getImageUrl().contains(","));
		tap(list, index(list, "发一张动图"));
		Activity subject = next(home);
		((View) subject.findViewById(R.id.gif).getParent()).performClick();
		assertEquals(gifRow.getImageUrl(), shadowOf(subject).getNextStartedActivity().getStringExtra("url"));

		assertTrue(row(list, index(list, "录一段语音")).getVoiceLength() >= 1);
		tap(list, index(list, "录一段语音"));
		subject = next(home);
		// Every media source reports a 1000 ms duration, so playback can prepare and set the seek
		// bar's maximum.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		subject.findViewById(R.id.play).performClick();
		Activity voiceSubject = subject;
		waitFor("the voice playing", () -> ((SeekBar) voiceSubject.findViewById(R.id.seekBar)).getMax() > 0);

		tap(list, index(list, "拍一段视频"));
		subject = next(home);
		subject.findViewById(R.id.video_Thumbnail_img).performClick();
		// Tapping the video thumbnail starts an `ACTION_VIEW` intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(subject).getNextStartedActivity().getAction());
	}

	@Test
	public void mySubjectsAreDeletedAndRepliesToMeOpenTheirSubject() throws Exception {
		Account me = user("我的帖", 1), she = user("提到我", 0);
		as(me, "publishSubject", "subject", "留下的话题", "content", "这个话题会一直留着的");
		as(me, "publishSubject", "subject", "要删的话题", "content", "这个话题一会儿就删掉");
		String hers = as(she, "publishSubject", "subject", "她发的话题", "content", "她发的话题里提到了我").getString("subjectId");
		Activity home = home(me);
		forumList(home);
		// The mention is posted after home has opened, with `atUserId` naming me. `deliverPushes`
		// delivers the notice that turns on the unread mark.
		as(she, "replySubject", "subjectId", hers, "content", "@我的帖: 说得对", "atUserId", String.valueOf(me.id));
		AppTestSupport.deliverPushes();
		View unread = forum(home).getView().findViewById(R.id.my_unread_iv);
		waitFor("the reply notices", () -> unread.getVisibility() == View.VISIBLE);
		// Ten more, their colon edited away: a second page, shown with no name.
		for (int i = 0; i < 10; i++) {
			// These contents lack the colon after the name.
			as(she, "replySubject", "subjectId", hers, "content", "@我的帖 第" + i + "句", "atUserId", String.valueOf(me.id));
		}
		forum(home).getView().findViewById(R.id.my_subjects).performClick();
		// Built through a controller so that the pause and resume at the end can be driven.
		ActivityController<MySubjectActivity> c =
				Robolectric.buildActivity(MySubjectActivity.class,
						shadowOf(home).getNextStartedActivity()).setup();
		Activity my = c.get();
		assertEquals(View.VISIBLE, my.findViewById(R.id.at_reply_unread_iv).getVisibility());
		ListView list = (ListView) my.findViewById(R.id.quan_forum_list);
		waitFor("my subjects", () -> rows(list).size() == 2);

		// The long-click position counts the header views as well as the row's index.
		int at = list.getHeaderViewsCount() + index(list, "要删的话题");
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
		ShadowAlertDialog.getLatestAlertDialog()
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog deletes the subject. The list drops to one row, and the backend's
		// own list agrees below.
		waitFor("the subject deleted", () -> rows(list).size() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, as(me, "getMySubjects", "page", "1").getJSONArray("subjects").length());

		// Opens the replies-to-me list. Its first page holds ten of the eleven mentions.
		my.findViewById(R.id.subject_message).performClick();
		Activity replies = next(my);
		ListView atMe = (ListView) replies.findViewById(R.id.reply_list);
		waitFor("the replies to me", () -> AppTestSupport.rows(atMe, ReplyObj.class).size() == 10);
		List<ReplyObj> shown = AppTestSupport.rows(atMe, ReplyObj.class);
		// Finds the first shown reply with no colon. Its rendered text must match the pattern of a
		// reply prefix followed by the mention and a digit.
		int plain = atMe.getHeaderViewsCount()
				+ shown.indexOf(shown.stream().filter(r -> !r.getContent().contains(":")).findFirst().get());
		assertTrue(((TextView) atMe.getAdapter().getView(plain, null, atMe).findViewById(R.id.content)).getText()
				.toString().matches("回复 @我的帖 第\\d句"));
		// Uses the footer helper from `PeopleJobsTest`, and the eleventh mention arrives.
		PeopleJobsTest.footer(atMe).performClick();
		waitFor("the next page", () -> AppTestSupport.rows(atMe, ReplyObj.class).size() == 11);
		// Tapping the row at adapter position 1 opens the subject the mention came from.
		atMe.performItemClick(atMe.getAdapter().getView(1, null, atMe), 1, 1);
		Activity subject = next(replies);
		assertEquals("她发的话题", text(subject, R.id.subject_title));
		// The first head photo in the replies screen opens a profile whose `userId` is hers.
		replies.findViewById(R.id.headphoto).performClick();
		assertEquals(she.id, shadowOf(replies).getNextStartedActivity().getLongExtra("userId", 0));
		// Pausing and resuming my-subjects clears its unread mark, because the mentions have been
		// read.
		c.pause().resume();
		assertEquals(View.GONE, my.findViewById(R.id.at_reply_unread_iv).getVisibility());
	}

	// ---- helpers

	/** Opens the publish screen from the forum header and fills in title and content. */
	static Activity publisher(Activity home, String title, String content) throws Exception {
		forum(home).getView().findViewById(R.id.edit_forum).performClick();
		Activity publish = next(home);
		type(publish, R.id.subject, title);
		type(publish, R.id.content, content);
		return publish;
	}

	/**
	 * Publishes, waits for the screen to finish and requires `RESULT_OK`, so callers can pass that
	 * result on to home.
	 */
	static void publishAndWait(Activity publish) {
		publish.findViewById(R.id.publish_lay).performClick();
		waitFor("the subject published", publish::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
	}

	/** Taps the media button, the dialog's item, and picks the file in the gallery it opens. */
	static void pick(Activity a, int button, int item, File file) {
		a.findViewById(button).performClick();
		// Picks the given dialog item, then answers the gallery request it started with a file Uri
		// as the result data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
	}

	/** A small picture file the gallery holds (JPEG, or GIF by its name). */
	static File picture(String name) throws Exception {
		// Uses a fixed folder, created if missing. A reused name overwrites the earlier file.
		File f = new File("/tmp/brilarix_forum_test", name);
		f.getParentFile().mkdirs();
		// A blank 64×48 RGB image, enough for the app to decode.
		BufferedImage img = new BufferedImage(64, 48,
				BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, name.endsWith(".gif") ? "gif" : "jpg", f);
		return f;
	}

	/** Opens the quan tab and waits for the forum's first page. */
	static ListView forumList(Activity home) {
		// Switches to the quan tab. The wait needs the fragment, its view and at least one row, so
		// callers seed a subject beforehand.
		home.findViewById(R.id.home_quan).performClick();
		waitFor("the forum", () -> forum(home) != null && forum(home).getView() != null
				&& rows((ListView) forum(home).getView().findViewById(R.id.quan_forum_list)).size() > 0);
		return (ListView) forum(home).getView().findViewById(R.id.quan_forum_list);
	}

	static ForumFragment forum(Activity home) {
		// Looks up the `ForumFragment` page of the quan tab through `AppTestSupport`.
		return AppTestSupport.quanPage(home, ForumFragment.class);
	}

	static List<SubjectObj> rows(ListView list) {
		// The adapter's items of type `SubjectObj`, gathered by `AppTestSupport`.
		return AppTestSupport.rows(list, SubjectObj.class);
	}

	static SubjectObj row(ListView list, int index) {
		// The index counts only subject rows, not adapter positions.
		return rows(list).get(index);
	}

	/** Where the subject of this title is in the list. */
	static int index(ListView list, String title) {
		// Linear search returning the first matching title. A missing title throws
		// `AssertionError`, so the test fails with the title in its message.
		List<SubjectObj> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (title.equals(rows.get(i).getSubject())) {
				return i;
			}
		}
		throw new AssertionError("no subject " + title);
	}

	/** Taps the row of the index-th subject. */
	static void tap(ListView list, int index) {
		// Converts the row index to an adapter position by adding the header count. A fresh row
		// view is passed as the clicked view, and the position doubles as the id.
		int position = list.getHeaderViewsCount() + index;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Pulls the list down past its header and lets go. */
	static void pull(ListView list) {
		// All events share one timestamp. The touch goes down at y=10, moves in ten steps of 100,
		// and is released at y=1010, a 1000-pixel pull.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 100; y <= 1000; y += 100) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10 + y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1010, 0));
	}

	/** The list's "load more" footer. */
	static View footer(ListView list) {
		// Assumes the footer is the adapter's last item, so it is only valid while the footer is
		// present.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	static String text(Activity a, int id) {
		// Reads the current text of the view with the given id as a plain `String`.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}

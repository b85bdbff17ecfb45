/*
 * Exercises the state feed on the quan tab from end to end. It publishes a state with a picture
 * and deletes it, likes a state once, switches to the follows-only feed, and opens pictures, a
 * GIF, a voice clip and a video from feed rows. It also lists, plays and likes videos in
 * VideosFragment. Other users' data is put straight on the backend or sent through as() requests;
 * the app is then driven through its views and Robolectric shadows. Results are checked on screen
 * and again on the backend. The helpers find rows by their text, bind row views through the
 * adapter and wait on asynchronous loads, so feed() must run before any rows are read.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.backend;
import static com.brilarix.AppTestSupport.home;
import static com.brilarix.AppTestSupport.waitFor;
import static com.brilarix.YueJobsTest.as;
import static com.brilarix.YueJobsTest.startedForResult;
import static com.brilarix.YueJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.AppTestSupport.Account;
import com.brilarix.msg.ExUserState;
import com.brilarix.msg.Videos;
import com.brilarix.ui.Fragment.InfoFragment;
import com.brilarix.ui.Fragment.VideosFragment;
import com.brilarix.utils.SettingUtils;
import com.brilarix.view.CustomPullRefreshListView;
import com.wole56.sdk.APP;
import com.wole56.sdk.Uploader;

/** The state feed, everyone's or my follows'; publishing, liking, deleting, media. */
@RunWith(RobolectricTestRunner.class)
public class StateFeedJobTest {

	@Test
	public void stateIsPublishedWithAPictureAndDeletedByItsOwner() throws Exception {
		Account she = user("发动态的她", 0);
		Activity home = home(she);
		ListView feed = feed(home);
		// Paged to the end first: the feed still reloads with what is published.
		while (((CustomPullRefreshListView) feed).isCanLoadMore()) {
			// The count before the click lets the wait end either when a longer page arrives or
			// when the list reports no more pages, so the last page cannot hang the loop.
			int shown = rows(feed).size();
			PeopleJobsTest.footer(feed).performClick();
			waitFor("the next page", () -> rows(feed).size() > shown || !((CustomPullRefreshListView) feed).isCanLoadMore());
		}
		// The publish button starts the dialog activity for a result; Robolectric only records
		// that intent, so the test builds the activity from it by hand.
		info(home).getView().findViewById(R.id.publish_layout).performClick();
		ShadowActivity.IntentForResult started = startedForResult(home, "com.brilarix.ui.PublishStateDialogActivity");
		// Category 1 is the same value the backend requests in the other tests pass for states.
		assertEquals(1, started.intent.getIntExtra("category", 0));
		Activity dialog = Robolectric.buildActivity(com.brilarix.ui.PublishStateDialogActivity.class, started.intent)
				.setup().get();
		// With no text and no picture, publishing is refused with a toast.
		dialog.findViewById(R.id.publish).performClick();
		assertEquals("请输入动态内容或选择图片", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.publish_content)).setText("今天的晚霞真好看");
		dialog.findViewById(R.id.add_picture).performClick();
		// The picture button starts a GET_CONTENT picker; its result is fed back with a file Uri
		// pointing to the PNG that picture() writes.
		Intent gallery = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(dialog).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("sky.png"))));
		dialog.findViewById(R.id.publish).performClick();
		// The publish request is asynchronous, so the test waits for the dialog to finish before
		// reading its result code.
		waitFor("the state published", () -> dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

		// The feed reloads with it.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
		// index() waits until the reloaded list holds the new text, then returns its position
		// among the data rows, headers not counted.
		int row = index(feed, "今天的晚霞真好看");
		ExUserState state = rows(feed).get(row);
		assertEquals(she.id, state.getUserId());
		// One picture was attached, so exactly one URL is expected.
		assertEquals(1, state.getPicUrls().length);

		// The long tap goes to the list's long-click listener with the position adjusted for
		// headers.
		longTap(feed, row);
		assertEquals("删除动态吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the deletion", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// The object read before the deletion must be gone from the adapter's rows; List.contains
		// compares them with ExUserState's equals.
		assertFalse(rows(feed).contains(state));
		// The deletion is also checked on the backend: page 1 of her own states comes back empty.
		assertEquals(0, as(she, "getUserStates", "userId", String.valueOf(she.id), "page", "1").getJSONArray("states")
				.length());
	}

	@Test
	public void stateIsLikedOnceAndMyFollowsHaveTheirOwnFeed() throws Exception {
		// He follows only her; the other user's state is there to show that the follows feed
		// leaves it out.
		Account she = user("被关注的她", 0), other = user("没关注的她", 0), he = user("点赞的他", 1);
		as(she, "publishUserState", "category", "1", "text", "关注的人发的动态");
		as(other, "publishUserState", "category", "1", "text", "没关注的人发的动态");
		as(he, "follow", "userId", String.valueOf(she.id));
		Activity home = home(he);
		ListView feed = feed(home);
		int row = index(feed, "关注的人发的动态");
		View view = view(feed, row);
		TextView like = (TextView) view.findViewById(R.id.thumb_iv);
		// A fresh state shows zero likes as the like button's own text.
		assertEquals("0", like.getText().toString());
		like.performClick();
		// The wait needs the button enabled again as well as the count at 1, so the second click
		// is not made while the first like is still in flight.
		waitFor("the like", () -> like.isEnabled() && "1".equals(like.getText().toString()));
		like.performClick();
		// The refusal toast is asserted straight after the click, with no wait, so it appears at
		// once.
		assertEquals("您已经赞过", ShadowToast.getTextOfLatestToast());
		// The backend's page is indexed by the same row, which relies on the app showing that page
		// in the backend's order.
		assertEquals(1, as(he, "getAllUserStates", "page", "1").getJSONArray("states").getJSONObject(row)
				.getInt("likersNumber"));

		// My follows' feed: hers, not the other's.
		info(home).getView().findViewById(R.id.my_layout).performClick();
		// my_layout switches the same list to my follows' feed; only her state should remain,
		// hence the wait for size 1.
		waitFor("my follows' states", () -> rows(feed).size() == 1);
		assertEquals("关注的人发的动态", rows(feed).get(0).getContent());
		// The follows feed carries the like made in the other feed.
		assertTrue(rows(feed).get(0).isLiked());
	}

	@Test
	public void statePicturesGifVoiceAndVideoOpen() throws Exception {
		Account she = user("多媒体的她", 0), he = user("看动态的他", 1);
		// The media states go straight onto the backend profile. They are two picture URLs in one
		// comma-separated field, a GIF, a voice clip with its length, and a video id from video().
		backend().profile.addState(she.id, 1, new JSONObject().put("text", "两张照片").put("pictureUrls", "a.jpg,b.jpg"));
		backend().profile.addState(she.id, 1, new JSONObject().put("text", "一张动图").put("pictureUrls", "move.gif"));
		backend().profile.addState(she.id, 1, new JSONObject().put("text", "一段语音").put("voiceUrl", "voice.amr")
				.put("voiceLength", 5));
		backend().profile.addState(she.id, 1, new JSONObject().put("text", "一段视频").put("videoId", video()));
		Activity home = home(he);
		ListView feed = feed(home);

		ViewGroup photos = (ViewGroup) view(feed, index(feed, "两张照片")).findViewById(R.id.photo_linearLayout);
		// The photo grid sits two levels down: it is the first child of photo_linearLayout's first
		// child.
		GridView grid = (GridView) ((ViewGroup) photos.getChildAt(0)).getChildAt(0);
		// Tapping the second picture must start a viewer with both URLs and selection 1.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent pictures = shadowOf(home).getNextStartedActivity();
		assertEquals("com.brilarix.ui.ShowOtherPicturesActivity", pictures.getComponent().getClassName());
		assertEquals(2, pictures.getStringArrayListExtra("pictures").size());
		assertEquals(1, pictures.getIntExtra("selection", -1));

		// A GIF state has its own view, which opens GifActivity with the raw URL.
		view(feed, index(feed, "一张动图")).findViewById(R.id.gif).performClick();
		Intent gif = shadowOf(home).getNextStartedActivity();
		assertEquals("com.brilarix.ui.GifActivity", gif.getComponent().getClassName());
		assertEquals("move.gif", gif.getStringExtra("url"));

		View voice = view(feed, index(feed, "一段语音"));
		// A voiceLength of 5 is shown as the text "5".
		assertEquals("5", ((TextView) voice.findViewById(R.id.voice_len)).getText().toString());
		voice.findViewById(R.id.voice_player).performClick();
		// Playing swaps the player's background to the pause drawable, checked through the
		// resource id the drawable was created from.
		assertEquals(R.drawable.brilarix_main_pause_up,
				shadowOf(voice.findViewById(R.id.voice_player).getBackground()).getCreatedFromResId());

		View video = view(feed, index(feed, "一段视频"));
		assertEquals(View.VISIBLE, video.findViewById(R.id.video_Thumb_layout).getVisibility());
		video.findViewById(R.id.video_Thumbnail_img).performClick();
		// The play intent is read from the application's shadow, not the activity's, because that
		// is where the VIEW intent is recorded.
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
	}

	@Test
	public void newestVideosOfSubjectsAndStatesAreListedPlayedAndLiked() throws Exception {
		Account she = user("拍视频的她", 0), he = user("看视频的他", 1);
		// A video in a state plus two subjects, only the first of which has a video; the fragment
		// must list her two videos, one from each source.
		JSONObject state = backend().profile.addState(she.id, 1, new JSONObject().put("text", "动态里的视频")
				.put("videoId", video()));
		String subject = as(she, "publishSubject", "content", "话题里的一段视频，大家看看", "videoId", video())
				.getString("subjectId");
		as(she, "publishSubject", "content", "这个话题没有视频，只有文字");
		home(he);
		// This is the same head-photo wait that feed() does, needed here because feed() is not
		// called.
		waitFor("my head photo checked", () -> SettingUtils.getInstance().getHeadPhotoPass() >= 2);
		// No screen of the app hosts the fragment: a plain activity does.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		VideosFragment videos = new VideosFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, videos).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		// The fragment is marked visible as a pager page would be, and its list is waited on after
		// this.
		videos.setUserVisibleHint(true);
		ListView list = (ListView) videos.getView().findViewById(R.id.vip_user_listView);
		// The rows are filtered to her id because the list may also hold other users' videos.
		waitFor("her videos", () -> AppTestSupport.rows(list, Videos.class).stream()
				.filter(v -> v.getUserId() == she.id).count() == 2);
		for (int i = 0; i < 2; i++) {
			List<Videos> all = AppTestSupport.rows(list, Videos.class);
			// Each pass takes her i-th video in list order, rereading the rows because the
			// previous like may have rebound them.
			Videos video = all.stream().filter(v -> v.getUserId() == she.id).skip(i).findFirst().get();
			// A getFrom of 1 must point to the subject; any other value must point to the state's
			// id.
			assertEquals(video.getFrom() == 1 ? subject : state.getString("id"), video.getSourceContentId());
			// The position counts header views. setSelection plus idling lays the row out, so
			// getChildAt finds it relative to the first visible position.
			int position = list.getHeaderViewsCount() + all.indexOf(video);
			list.setSelection(position);
			ShadowLooper.idleMainLooper();
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			row.findViewById(R.id.video_thum_iv).performClick();
			assertEquals("video/*", shadowOf(host).getNextStartedActivity().getType());
			TextView like = (TextView) row.findViewById(R.id.thumb_iv);
			like.performClick();
			waitFor("the like", () -> like.isEnabled() && "1".equals(like.getText().toString()));
		}
		// Only the low 12 bits of the subject's top are compared, so the other bits it carries do
		// not affect the like count.
		assertEquals(1, as(he, "getSubjectById", "subjectId", subject).getJSONArray("subjects").getJSONObject(0)
				.getInt("top") & 0xFFF);
		// The state is the object addState returned, and the test expects the backend to have
		// counted the like on it.
		assertEquals(1, state.getInt("likersNumber"));
		// A refresh reloads the list, so the liked flag and the count are taken from a fresh load.
		videos.onRefresh();
		waitFor("the likes listed", () -> AppTestSupport.rows(list, Videos.class).stream()
				.filter(v -> v.getUserId() == she.id).allMatch(v -> v.isZan() && v.getZanNumber() == 1));
	}

	// ---- helpers

	/** Opens the quan tab's state page and returns its list. */
	static ListView feed(Activity home) {
		// Publishing and liking wait, as the app does, for the profile to show a head photo.
		waitFor("my head photo checked", () -> SettingUtils.getInstance().getHeadPhotoPass() >= 2);
		// The info_tab view exists only once the quan tab is built, hence the wait after the
		// click.
		home.findViewById(R.id.home_quan).performClick();
		waitFor("the quan tab", () -> home.findViewById(R.id.info_tab) != null);
		// The pager shows its first page once laid out, as a user waits for it.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		home.findViewById(R.id.info_tab).performClick();
		// Both the fragment and its view are awaited, since the pager may create the page after
		// the tab click.
		waitFor("the state page", () -> info(home) != null && info(home).getView() != null);
		ShadowLooper.idleMainLooper();
		// The list itself is returned; rows() reads its data through the adapter.
		return (ListView) info(home).getView().findViewById(R.id.quan_info_list);
	}

	static InfoFragment info(Activity home) {
		// This may return null until the page exists, which the waits in feed() rely on.
		return AppTestSupport.quanPage(home, InfoFragment.class);
	}

	static List<ExUserState> rows(ListView list) {
		// This reads the list's data rows as ExUserState objects.
		return AppTestSupport.rows(list, ExUserState.class);
	}

	/** Where the state of this text is in the list, once the list shows it. */
	static int index(ListView list, String text) {
		// The list loads asynchronously, so the wait comes first; the loop then returns the first
		// matching row, headers not counted.
		waitFor("the state " + text, () -> rows(list).stream().anyMatch(s -> text.equals(s.getContent())));
		List<ExUserState> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (text.equals(rows.get(i).getContent())) {
				return i;
			}
		}
		// This is reached only if the list changed between the wait and the loop.
		throw new AssertionError();
	}

	/** The row's view, as the list binds it. */
	static View view(ListView list, int index) {
		// The adapter's positions include header views, while index() counts data rows only.
		int position = list.getHeaderViewsCount() + index;
		// The view is bound fresh with no convertView, so it reflects only what binding the row
		// gives.
		return list.getAdapter().getView(position, null, list);
	}

	static void longTap(ListView list, int index) {
		int position = list.getHeaderViewsCount() + index;
		// The listener is called directly, bypassing the list's touch handling, with the position
		// passed as the id too.
		list.getOnItemLongClickListener().onItemLongClick(list, view(list, index), position, position);
	}

	/** A picture in the phone's gallery. */
	static File picture(String name) throws Exception {
		// The file is written to the app's cache dir so that a file Uri can point to it.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank 40 by 30 bitmap, saved as a PNG at quality 100.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** A video put on the video host (the 56.com stand-in), as publishing a subject does. */
	static String video() throws Exception {
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.3gp");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			// Eight bytes are enough here; the upload only takes the file's path.
			out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		}
		// The SDK is initialised before each upload, with the two strings passed as they stand.
		APP.init(RuntimeEnvironment.getApplication(), "test", "test");
		// A one-element array lets the anonymous callback hand back the id, since captured locals
		// must be effectively final.
		final String[] id = new String[1];
		Uploader.uploadVideo(RuntimeEnvironment.getApplication(), clip.getPath(), new JSONObject(),
				new Uploader.UploadCallback() {
					public void onSuccess(String info) {
						try {
							id[0] = new JSONObject(info).getString("videoId");
						} catch (Exception e) {
							// A reply with no videoId fails the test from inside the callback.
							throw new AssertionError(e);
						}
					}

					public void onProgress(int progress) {
					}

					public void onFail(String info) {
						// A failed upload fails the test with the SDK's message.
						throw new AssertionError(info);
					}
				});
		// The callback's timing is not fixed, so the id is polled until it is set.
		waitFor("the upload", () -> id[0] != null);
		return id[0];
	}
}

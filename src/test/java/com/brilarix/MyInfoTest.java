/*
 * Tests the profile screen reached from the my tab by working its views and watching the backend
 * user's info JSONObject, which each save updates. Each test seeds info, changes a value on
 * screen, then waits until info and the screen agree, because saves land asynchronously. Pickers
 * are driven through their dialog's wheels or gallery and confirmed with the commit button. The
 * label screen and the photo viewer are built from the intents the profile started, and their
 * results are handed back by hand. The tests cover one-time changes, a protected head photo and
 * the label limits.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.RegisterTagActivity;
import com.brilarix.ui.ShowLivingPicturesActivity;

import kankan.wheel.widget.WheelView;

/** My profile (MyInfoActivity with MyInfoFragement), opened from the my tab. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {

	/** Each field saves through updateMyInfo and shows its new value; labels, match conditions, photos. */
	@Test
	public void editMyProfile() throws Exception {
		// put returns the same JSONObject the backend keeps, so later optString and optInt reads
		// see each save as it lands.
		Account a = newUser("小芳", 0);
		JSONObject info = backend().user(a.id).info.put("headPhotoUrl", "h.jpg").put("picturesUrl", "p1.jpg");
		MyInfoActivity my = open(a);

		type(my, R.id.my_NameValue, "芳芳");
		waitFor("the new nickname", () -> "芳芳".equals(text(my, R.id.user_center_name)));
		type(my, R.id.signature, "喜欢旅行");
		type(my, R.id.user_center_school, "北京大学");
		type(my, R.id.user_center_mhobby, "爬山");
		waitFor("the texts", () -> "爬山".equals(info.optString("hobby")) && "北京大学".equals(info.optString("university"))
				&& "喜欢旅行".equals(info.optString("signature")) && "芳芳".equals(info.optString("username")));

		// Items 5, 2, 9 on the three date wheels give month 3 and day 10, so month and day are
		// stored as index + 1; the age view turns disabled once the date is saved.
		pick(my, R.id.user_center_age, 5, 2, 9);
		waitFor("the birth date", () -> !my.findViewById(R.id.user_center_age).isEnabled());
		assertEquals(3, info.optInt("month"));
		assertEquals(10, info.optInt("day"));

		// each picker on its second entry: lists that skip their "空" store index + 1
		Object[][] picks = { { R.id.user_center_weight, "weight", 2, Constants.weightArray0[2] + "Kg" },
				{ R.id.user_center_degree, "degree", 2, Constants.degrees[2] },
				{ R.id.user_center_income, "income", 2, Constants.incomeRanges[2] },
				{ R.id.user_center_marry, "marriage", 2, Constants.marriages[2] },
				{ R.id.user_center_post, "position", 2, Constants.postArray0[2] },
				{ R.id.user_center_company, "company", 2, Constants.companyArray0[2] },
				{ R.id.user_center_height, "heightcm", 141, "141cm" },
				{ R.id.user_center_ethnic, "ethic", 1, Constants.ethics[1] },
				{ R.id.user_center_business, "business", 2, Constants.bizArray[2] },
				{ R.id.user_center_mbuyCar, "isbuyCar", 2, Constants.carArray0[2] },
				{ R.id.user_center_mSmoking, "isSmoking", 2, Constants.smokeArray0[2] },
				{ R.id.user_center_mbuyHouse, "isbuyHouse", 2, Constants.houseArray0[2] },
				{ R.id.user_center_mDrink, "isDrink", 2, Constants.wineArray0[2] },
				{ R.id.user_center_area, "currCity", 1, Constants.provinces[1] + " - " + Constants.cities[1][1] },
				{ R.id.user_center_homeArea, "orgCity", 1, Constants.provinces[1] + " - " + Constants.cities[1][1] },
				{ R.id.user_match_marry, "m_marriage", 1, Constants.marriages[1] },
				{ R.id.user_match_ethic, "m_ethic", 1, Constants.ethics[1] },
				{ R.id.user_match_location, "city", 1, Constants.provinces[1] + " - " + Constants.cities[1][1] } };
		// Every picker is turned to item 1 on each wheel. The stored value is compared with the
		// table: weight stores 2, ethic stores 1 and height stores 141. The screen must then show
		// the table label with its spaces trimmed.
		for (Object[] p : picks) {
			pick(my, (Integer) p[0], 1, 1);
			waitFor(p[1] + " saved", () -> info.optInt((String) p[1]) == (Integer) p[2]);
			assertEquals(p[3].toString().trim(), text(my, (Integer) p[0]));
		}
		// Age wheels 0 and 6 are expected to store maxAge 23 and show 18 to 23; degree wheels 1
		// and 0 store minDegree 2 and maxDegree -1.
		pick(my, R.id.user_match_age, 0, 6);
		pick(my, R.id.user_match_degree, 1, 0);
		waitFor("match ranges", () -> info.optInt("maxAge") == 23 && info.optInt("minDegree") == 2 && info.optInt("maxDegree") == -1);
		assertEquals("18岁 - 23岁", text(my, R.id.user_match_age));

		// personal labels through RegisterTagActivity
		my.findViewById(R.id.personal_tag_layout).performClick();
		RegisterTagActivity tags = startedForResult(my);
		tagClick(tags, 0, 2);
		tags.findViewById(R.id.brilarix_reg3_next).performClick();
		// The tag screen's own result intent is handed back to the profile as its activity result.
		shadowOf(my).receiveResult(shadowOf(my).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(tags).getResultIntent());
		// Labels 0 and 2 set bits worth 1 and 4, so systemLabelBit is 5.
		waitFor("labels saved", () -> info.optLong("systemLabelBit") == 5);

		// add a photo from the gallery, then view it and delete it in the viewer
		my.findViewById(R.id.add_picture).performClick();
		// Item 0 of the add-photo dialog leads to a gallery pick, which is answered with a JPEG
		// file URI.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(my).getNextStartedActivity();
		shadowOf(my).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(my))));
		// the head photo's raw picture first, then the two living pictures, once the reply has landed
		waitFor("the upload", () -> info.optString("picturesUrl").split(",").length == 2 && strip(my).getCount() == 3);
		GridView strip = strip(my);
		// Position 1 is the first picture after the head photo; clicking it opens the picture
		// viewer.
		strip.performItemClick(null, 1, 1);
		Intent view = shadowOf(my).getNextStartedActivity();
		ShowLivingPicturesActivity viewer = Robolectric.buildActivity(ShowLivingPicturesActivity.class, view).setup().get();
		viewer.findViewById(R.id.brilarix_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the delete only p1.jpg remains, and the viewer's counter shows a total of 2.
		waitFor("the delete", () -> "p1.jpg".equals(info.optString("picturesUrl")) && ((TextView) viewer.findViewById(R.id.number)).getText().toString().endsWith("/2"));
		viewer.finish();
		// The viewer's result goes back to the profile before the strip is looked up and counted
		// again.
		shadowOf(my).receiveResult(view, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
		strip = strip(my);
		assertEquals(2, strip.getCount());
	}

	/** Nickname and birth date change once; the head photo can't be deleted; one to six labels. */
	@Test
	public void profileRules() throws Exception {
		Account a = newUser("小雪", 0);
		JSONObject info = backend().user(a.id).info.put("headPhotoUrl", "h.jpg");
		MyInfoActivity my = open(a);
		// The first nickname change succeeds; the second is refused, and the stored name stays at
		// the first change.
		type(my, R.id.my_NameValue, "雪儿");
		waitFor("the first change", () -> "昵称修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("雪儿", info.optString("username"));
		type(my, R.id.my_NameValue, "雪雪");
		waitFor("the refusal", () -> "昵称修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("雪儿", info.optString("username"));
		// Item 3 on the month wheel stores month 4.
		pick(my, R.id.user_center_age, 3, 3, 3);
		waitFor("the date", () -> info.optInt("month") == 4);
		my.finish();

		// A second visit tries the date again. It is refused and month stays 4, so the one-change
		// rule holds across openings of the screen.
		my = open(a);
		pick(my, R.id.user_center_age, 1, 1, 1);
		waitFor("the refusal", () -> "修改失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, info.optInt("month"));

		GridView strip = strip(my);
		// Position 0 is the head photo: its delete icon is hidden, and the viewer's delete shows
		// only a message saying it cannot be deleted.
		View head = strip.getAdapter().getView(0, null, strip);
		assertEquals(View.GONE, head.findViewById(R.id.delete).getVisibility());
		strip.performItemClick(head, 0, 0);
		ShowLivingPicturesActivity viewer = Robolectric.buildActivity(ShowLivingPicturesActivity.class,
				shadowOf(my).getNextStartedActivity()).setup().get();
		viewer.findViewById(R.id.brilarix_delete).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("不能删除"));

		my.findViewById(R.id.match_tag_layout).performClick();
		RegisterTagActivity tags = startedForResult(my);
		// Seven clicks: the seventh is refused with the six-item limit toast.
		tagClick(tags, 0, 1, 2, 3, 4, 5, 6);
		assertEquals("最多选择六项", ShadowToast.getTextOfLatestToast());
		// Clicking the same six again leaves none selected, so next is refused and the tag screen
		// stays open.
		tagClick(tags, 0, 1, 2, 3, 4, 5);
		tags.findViewById(R.id.brilarix_reg3_next).performClick();
		assertEquals("请至少选择一个标签", ShadowToast.getTextOfLatestToast());
		assertFalse(tags.isFinishing());
	}

	/** A pick is compared with the last one sent, so picking the first value back saves it again. */
	@Test
	public void aValuePickedBackIsSavedAgainAndTheFirstDegreeShows() throws Exception {
		Account a = newUser("小丽", 0);
		JSONObject info = backend().user(a.id).info.put("weight", 3);
		MyInfoActivity my = open(a);
		// The seeded weight 3 puts the wheel on item 2; item 4 stores 5, and turning back to item
		// 2 stores 3 again.
		pick(my, R.id.user_center_weight, 4);
		waitFor("the new weight", () -> info.optInt("weight") == 5);
		pick(my, R.id.user_center_weight, 2);
		waitFor("the weight back", () -> info.optInt("weight") == 3);
		pick(my, R.id.user_match_degree, 0, 0);
		// Both degree wheels on 0 show the first real degree with an open upper end.
		assertEquals(Constants.degrees[1].trim() + " - 不限", text(my, R.id.user_match_degree));
	}

	/** Logs in and opens my profile from the my tab. */
	private static MyInfoActivity open(Account a) throws Exception {
		Activity home = home(a);
		home.findViewById(R.id.home_my).performClick();
		waitFor("the my tab", () -> home.findViewById(R.id.brilarix_fragment_my_info) != null);
		home.findViewById(R.id.brilarix_fragment_my_info).performClick();
		MyInfoActivity my = next(home);
		// The weight text is non-empty only once the profile has loaded, so pickers opened after
		// this start from real data.
		waitFor("my profile", () -> my.findViewById(R.id.my_NameValue) != null
				&& !text(my, R.id.user_center_weight).isEmpty());
		return my;
	}

	/** The photo strip: a one-row grid in the photo container. */
	private static GridView strip(Activity a) {
		// The grid is the first child of the first child of the photo container; a layout change
		// there breaks every photo check.
		return (GridView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.photo_linearLayout)).getChildAt(0)).getChildAt(0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types into a text field and leaves it, which saves it. */
	private static void type(Activity a, int id, String s) {
		EditText e = (EditText) a.findViewById(id);
		// Focus is gained before the text changes, so that clearFocus below is a real loss of
		// focus.
		e.requestFocus();
		e.setText(s);
		e.clearFocus();
	}

	/** Opens the picker behind a view, turns its gallery or wheels to the items, and confirms. */
	private static void pick(Activity a, int id, int... items) {
		// a picker opens only once the profile it starts from has loaded: click until it does
		waitFor("the picker", () -> {
			// Each poll either finds a showing dialog with a commit button or clicks the view
			// again; clicks made before the profile loads open nothing.
			Dialog open = ShadowDialog.getLatestDialog();
			if (open != null && open.isShowing() && open.findViewById(R.id.bt_commit) != null) {
				return true;
			}
			a.findViewById(id).performClick();
			return false;
		});
		Dialog d = ShadowDialog.getLatestDialog();
		// Single-value pickers put a Gallery under R.id.wheel and take items[0]; otherwise items
		// go to wheel1, wheel2 and wheel3 in order, so items holds at most three entries.
		View gallery = d.findViewById(R.id.wheel);
		if (gallery instanceof Gallery) {
			((Gallery) gallery).setSelection(items[0]);
		} else {
			int[] wheels = { R.id.wheel1, R.id.wheel2, R.id.wheel3 };
			for (int i = 0; i < items.length; i++) {
				View w = d.findViewById(wheels[i]);
				// The dialogs use two WheelView classes, the kankan one and the app's own, and
				// both take setCurrentItem.
				if (w instanceof WheelView) {
					((WheelView) w).setCurrentItem(items[i]);
				} else {
					((com.brilarix.view.WheelView) w).setCurrentItem(items[i]);
				}
			}
		}
		d.findViewById(R.id.bt_commit).performClick();
	}

	private static RegisterTagActivity startedForResult(Activity from) {
		// Peeking leaves the intent queued, so a later getNextStartedActivity can still read it.
		Intent i = shadowOf(from).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RegisterTagActivity.class, i).setup().visible().get();
	}

	private static void tagClick(RegisterTagActivity tags, int... positions) {
		GridView grid = (GridView) tags.findViewById(R.id.gridview);
		for (int p : positions) {
			// Each click passes a freshly built item view; clicking a position again toggles it
			// off, which profileRules relies on.
			grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, p);
		}
	}

	/** A picture as a gallery would hand it over: a file big enough to upload. */
	private static File picture(Activity a) throws Exception {
		// A 300×300 bitmap in one colour, written as a quality-90 JPEG into the cache dir.
		File f = new File(a.getCacheDir(), "gallery.jpg");
		Bitmap bm = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}
}

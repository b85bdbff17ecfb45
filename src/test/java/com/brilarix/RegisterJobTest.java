/*
 * Robolectric tests of sign-up, password recovery and the input checks on the code and profile
 * screens. They click real views, fill TextViews with type, and move to each screen that opens
 * with next. The test backend supplies the SMS codes and holds the resulting user records. Each
 * test asks for a code with askCode before reading it from backend().smsCode. Photo choosing and
 * cropping are shared through choosePhoto, which feeds back a JPEG generated by picture.
 */
package com.brilarix;

import static com.brilarix.AppTestSupport.backend;
import static com.brilarix.AppTestSupport.newMobile;
import static com.brilarix.AppTestSupport.newUser;
import static com.brilarix.AppTestSupport.next;
import static com.brilarix.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.brilarix.AppTestSupport.Account;
import com.brilarix.backend.User;
import com.brilarix.ui.CropPictureActivity;
import com.brilarix.ui.LoginActivity;
import com.brilarix.ui.RegisterInfoActivity;

/** Register from LoginActivity, then greet the recommended users. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {

	@Test
	public void registersWithSmsCodePhotoAndProfileThenGreetsRecommendedUsers() throws Exception {
		// This user has a head photo, so the recommendation list later has someone to show; the
		// greeting check names her at least.
		Account her = newUser("小红", 0);
		backend().user(her.id).info.put("headPhotoUrl", "her.jpg");
		// A fresh mobile number not yet registered.
		String phone = newMobile();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.reg_newUser).performClick();
		Activity code = next(login);
		askCode(code, phone);
		type(code, R.id.verify_code, backend().smsCode(phone));
		type(code, R.id.psw, "secret1");
		code.findViewById(R.id.changePwdOrRegNext).performClick();

		RegisterInfoActivity info = next(code);
		info.findViewById(R.id.registerUser).performClick();
		// Registering before a photo is chosen is refused first, with the choose-a-head-photo
		// toast.
		assertEquals("请选择头像", ShadowToast.getTextOfLatestToast());
		choosePhoto(info);

		info.findViewById(R.id.regTypeMale).performClick();
		type(info, R.id.nickName, "小明");
		info.findViewById(R.id.birthdayValue).performClick();
		// Commits the date picker's initial value, which the later assertion expects to be
		// 1992-7-5. The residence picker is committed the same way.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_commit).performClick();
		info.findViewById(R.id.residenceValue).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_commit).performClick();
		info.findViewById(R.id.statement).performClick();
		// The statement link opens StatementActivity, checked only by its simple class name.
		assertEquals("StatementActivity", next(info).getClass().getSimpleName());
		info.findViewById(R.id.registerUser).performClick();

		Activity home = next(info);
		assertTrue(home.getIntent().hasExtra("register_success"));
		// Reads the new user back from the backend by the id the app's API now holds, to check
		// every field entered on the way.
		User me = backend().user(JApi.sharedAPI().getUserId());
		assertEquals(phone, me.mobile);
		assertEquals("secret1", me.password);
		assertEquals("小明", me.info.getString("username"));
		// gender() of 1 is what the male button should produce.
		assertEquals(1, me.gender());
		assertEquals("1992-7-5", me.info.getInt("year") + "-" + me.info.getInt("month") + "-" + me.info.getInt("day"));
		assertTrue(me.pendingHeadPhoto != null && me.info.has("rawHeadPhotoUrl")); // no face found: to review
		// Approves the photo so the flow can continue past review.
		backend().reviewHeadPhoto(me.id, true);

		Activity recommend = next(home); // greets the first users getGroupHiMember gives (her, at least)
		// Asks the backend the same question the recommend screen asks, to learn the first user it
		// should show and later greet.
		JSONObject first = AppTestSupport.post("getGroupHiMember", "myUserId", "" + me.id, "token", me.token)
				.getJSONArray("usrs").getJSONObject(0);
		// Polls until the first slot's text contains that user's name, meaning the screen has
		// loaded its list.
		waitFor("the recommended users", () -> text(recommend, R.id.recommend_age1).contains(first.optString("username")));
		recommend.findViewById(R.id.recommend_ok).performClick();
		assertEquals("抵达成功，静待佳音！", ShadowToast.getTextOfLatestToast());
		// The greeting is confirmed from the receiver's side, as the first entry of that user's
		// list.
		waitFor("the greeting", () -> greeted(first.optLong("userId"), me.id));
	}

	/** Whether the user's list of greetings (as that user's app reads it) starts with mine. */
	private static boolean greeted(long userId, long myId) {
		// Any failure, such as an empty list or a failed post, counts as not yet greeted, so
		// waitFor keeps polling.
		try {
			JSONObject greetings = AppTestSupport.post("user_sayHi2Me", "myUserId", "" + userId, "token",
					backend().user(userId).token, "page", "1");
			return greetings.getJSONArray("usrs").getJSONObject(0).getLong("userId") == myId;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void recoversAForgottenPasswordThenLogsInWithTheNewOne() throws Exception {
		Account a = newUser("健忘者", 0);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_PassWord).performClick();
		Activity find = next(login);
		assertEquals("找回密码", text(find, R.id.title));
		askCode(find, a.mobile);
		type(find, R.id.verify_code, backend().smsCode(a.mobile));
		type(find, R.id.psw, "newpass1");
		find.findViewById(R.id.changePwdOrRegNext).performClick();
		// The recovery screen finishes only after the password change succeeds.
		waitFor("the new password", find::isFinishing);
		assertEquals("密码已修改，请用新密码登录", ShadowToast.getTextOfLatestToast());
		// Logging in with a copy of the account carrying the new password proves the change
		// reached the backend.
		AppTestSupport.logIn(new Account(a.id, a.mobile, "newpass1", a.nick, a.gender));
	}

	@Test
	public void codeScreenAndProfileChecksRefuseBadInput() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_PassWord).performClick();
		Activity find = next(login);
		// An unregistered number can still get a code, so a correct code reaches the registration
		// check.
		String stranger = newMobile();
		askCode(find, stranger);
		type(find, R.id.psw, "newpass1");
		// The wrong code is refused before anything else. The correct code with a valid password
		// then reaches the unregistered-number message.
		assertEquals("验证码错误", submit(find, R.id.changePwdOrRegNext, "000000x"));
		assertEquals("该手机号还没有注册", submit(find, R.id.changePwdOrRegNext, backend().smsCode(stranger)));
		type(find, R.id.psw, "123");
		// With a 3-character password the length message is expected even though the number is
		// unregistered, so length is checked before the registration lookup.
		assertEquals("请输入6到16位密码", submit(find, R.id.changePwdOrRegNext, backend().smsCode(stranger)));

		// Opens the profile screen directly with the phone and password extras, skipping the code
		// screen.
		Intent fill = new Intent(login, RegisterInfoActivity.class).putExtra("phoneNumber", stranger)
				.putExtra("passWord", "secret1");
		RegisterInfoActivity info = Robolectric.buildActivity(RegisterInfoActivity.class, fill).setup().get();
		choosePhoto(info);
		// A null code means submit only clicks; this screen has no code field to fill.
		assertEquals("请选择性别", submit(info, R.id.registerUser, null));
		info.findViewById(R.id.regTypeFemale).performClick();
		type(info, R.id.nickName, "_坏名");
		// Nickname rules are checked in turn: the shape rule (a leading underscore fails), then
		// the banned word, then the missing birthday.
		assertEquals("昵称包含2到8个汉字、数字、字母，不能以下划线开头和结尾", submit(info, R.id.registerUser, null));
		type(info, R.id.nickName, "官方小号");
		assertEquals("昵称不能包含敏感文字官方", submit(info, R.id.registerUser, null));
		type(info, R.id.nickName, "小芳");
		assertEquals("请填写出生日期", submit(info, R.id.registerUser, null));
	}

	/** Picks a gallery photo for the head photo and crops it through CropPictureActivity. */
	private static void choosePhoto(RegisterInfoActivity info) throws Exception {
		// Choosing the first item of the source dialog should start an ACTION_GET_CONTENT pick.
		// The test answers it with a file URI for the generated picture.
		info.findViewById(R.id.reg_userHeader).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		// The crop intent is peeked, not taken, because next consumes it. It is kept so the crop's
		// result can be returned against it.
		Intent cropping = shadowOf(info).peekNextStartedActivity();
		CropPictureActivity crop = next(info);
		crop.findViewById(R.id.crop).performClick();
		waitFor("the crop", crop::isFinishing);
		shadowOf(info).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	/** Types the code (when given), clicks and returns the toast it gives. */
	private static String submit(Activity a, int button, String code) {
		if (code != null) {
			type(a, R.id.verify_code, code);
		}
		// Clears earlier toasts so the wait only succeeds on the toast this click produces.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void askCode(Activity a, String phone) {
		type(a, R.id.text_phoneNum, phone);
		a.findViewById(R.id.getVeri).performClick();
		// The button's countdown label ending in the resend text shows that the code request went
		// through.
		waitFor("the code", () -> text(a, R.id.getVeri).endsWith("秒后重发"));
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A photo in the gallery: an 800x800 JPEG. */
	private static File picture() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		ImageIO.write(new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}
}

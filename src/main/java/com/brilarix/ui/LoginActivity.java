/*
 * Runs the sign-in screen, which offers phone-and-password login plus QQ and Sina Weibo login;
 * every successful path stores the user in JApi and SettingUtils and then opens HomeActivity.
 * Phone login encrypts both fields with Crypto, calls JApi.userLogin and saves the encrypted pair,
 * which initView decrypts to prefill the fields on the next launch. QQ login is a chain:
 * Tencent.login sets uid from openid, updateUserInfo posts the profile to mHandler, getAgeInfo
 * reads the birth date, and TQQApiListener then calls loginQQ. Sina login goes from SsoHandler to
 * AuthListener and then to loginSina, and an unbound account is registered through register3.
 * Shared fields carry state between these asynchronous steps.
 */
package com.brilarix.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.AccessTokenKeeper;
import com.brilarix.BaseUIListener;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.dialog.AutoLogoutDialog;
import com.brilarix.msg.HttpCode;
import com.brilarix.utils.Crypto;
import com.brilarix.utils.DateUtils;
import com.brilarix.utils.SettingUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.t.Weibo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warning about mHandler being an anonymous Handler subclass that holds a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = LoginActivity.class.getSimpleName();
	private EditText mUserName, mPassWord;
	private ImageView mLoginImg, mRegNewUser, mDeletePhoneNum, mDeletePassWord;
	private LinearLayout mAuthPanle;
	private TextView mForgetPassWord;
	private RelativeLayout mQQLogin;
	private RelativeLayout mSinaLogin;
	private InputMethodManager imm;
	/**
	 * uid comes from the QQ openid in BaseUiListener or from the Sina token in AuthListener; only
	 * the Sina flow sets access_token, which getSinaInfo and shareWeibo then use.
	 */
	private String uid, access_token;
	private WeiboAuth mWeiboAuth;
	private Oauth2AccessToken mAccessToken;
	private SsoHandler mSsoHandler;

	/**
	 * Rebuilt in each onCreate; updateUserInfo checks its session before it fetches the QQ
	 * profile.
	 */
	public static QQAuth mQQAuth;
	private Tencent mTencent;
	private ProgressDialog mProgressDialog;
	private Intent mIntent;
	/**
	 * Set to "qq" or "weibo" just before register3 is called; RegisterResponse reads it to decide
	 * whether to share to Weibo after a new account is created.
	 */
	private String registerType;

	/**
	 * The QQ profile fields are filled by mHandler and passed to register3 in loginQQ; they keep
	 * their earlier values if the QQ response has no nickname.
	 */
	private String screen_name;
	private byte mGender;
	private String userPhotoUrl;
	/**
	 * getCurrDay sets these to the current year, 1 and 1. TQQApiListener overwrites them when QQ
	 * Weibo returns a birth date.
	 */
	private String mYear, mMonth, mDay; // 出生时间 //年 月 日
	private UserInfo mInfo;
	private String mMobile, mPasswordValue;

	private Weibo mWeibo = null;

	/**
	 * The Handler is created with the activity, so it moves the QQ user-info result from the
	 * listener onto this thread. Only messages with what == 0 are handled.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONObject response = (JSONObject) msg.obj;
				if (response.has("nickname")) {
					try {
						userPhotoUrl = response.getString("figureurl_qq_2");
						screen_name = response.getString("nickname");
						// The literal Chinese word for male maps to 1 and anything else maps to 0,
						// the same encoding getSinaInfo uses for "m".
						if (response.getString("gender").equals("男")) {
							mGender = 1;
						} else {
							mGender = 0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs even when the response has no nickname or parsing failed, so the QQ chain
				// always continues to the birth-date step.
				getAgeInfo();

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_login);
		// Only the presence of the extra matters; its value is never read.
		if (getIntent().hasExtra("isAutoLogout")) {
			showDialog();
		}

		// The Weibo app key, redirect URL and comma-separated scope list configure mWeiboAuth,
		// which a new SsoHandler wraps on each Sina tap.
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,"
						+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
						+ "follow_app_official_microblog," + "invitation_write");
		// Both QQ objects use the same app id: mQQAuth serves updateUserInfo, while mTencent
		// serves login and getAgeInfo.
		mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		initView();
		getCurrDay();

	}

	private void getCurrDay() {
		// Takes the text before the first "/" of the formatted current time as the year. Month and
		// day are fixed at "1".
		mYear = DateUtils.formatDate(System.currentTimeMillis()).split("/")[0];
		mMonth = "1";
		mDay = "1";
	}

	private void showDialog() {
		AutoLogoutDialog mDialog = new AutoLogoutDialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	private void initView() {
		// Used in onClick to show or hide the soft keyboard, anchored on the auth panel.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mUserName = (EditText) findViewById(R.id.userName);
		mPassWord = (EditText) findViewById(R.id.passWord);
		mLoginImg = (ImageView) findViewById(R.id.login);
		mForgetPassWord = (TextView) findViewById(R.id.forget_PassWord);
		mRegNewUser = (ImageView) findViewById(R.id.reg_newUser);
		mQQLogin = (RelativeLayout) findViewById(R.id.qq_login);
		mSinaLogin = (RelativeLayout) findViewById(R.id.sina_login);
		mAuthPanle = (LinearLayout) findViewById(R.id.auth_panle);
		mDeletePhoneNum = (ImageView) findViewById(R.id.delete_phoneNum);
		mDeletePassWord = (ImageView) findViewById(R.id.delete_passWord);

		mDeletePhoneNum.setOnClickListener(this);
		mDeletePassWord.setOnClickListener(this);
		// The text watchers are attached before the saved credentials are set below, so those
		// setText calls fire afterTextChanged and the clear buttons appear for prefilled fields.
		setClickLisenter();
		mUserName.setOnClickListener(this);
		mPassWord.setOnClickListener(this);
		mLoginImg.setOnClickListener(this);
		mForgetPassWord.setOnClickListener(this);
		mRegNewUser.setOnClickListener(this);
		mQQLogin.setOnClickListener(this);
		mSinaLogin.setOnClickListener(this);

		String encryptedMobile = SettingUtils.getInstance().getMobile();
		String password = SettingUtils.getInstance().getPassword();
		// The stored values are decrypted with the same key that login() encrypts with. If
		// decryption throws, the stack trace is printed and the field stays empty.
		if (encryptedMobile != null && !"".equals(encryptedMobile)) {
			try {
				mUserName.setText(Crypto.decrypt("YOUR_CRYPTO_KEY",
						encryptedMobile));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (password != null && !"".equals(password)) {
			try {
				mPassWord.setText(Crypto.decrypt("YOUR_CRYPTO_KEY", password));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// With no stored password the field is set to "", which also fires the watcher that
			// hides the password clear button.
			mPassWord.setText("");
		}
	}

	/**
	 * Each clear button, and the text view beside it, is visible only while its field is
	 * non-empty. INVISIBLE keeps the layout space, so the fields do not shift.
	 */
	private void setClickLisenter() {
		mUserName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				if (s.length() > 0) {
					mDeletePhoneNum.setVisibility(View.VISIBLE);
				} else {
					mDeletePhoneNum.setVisibility(View.INVISIBLE);
				}
				findViewById(R.id.delete_phoneNum_tv).setVisibility(mDeletePhoneNum.getVisibility());

			}
		});

		mPassWord.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				if (s.length() > 0) {
					mDeletePassWord.setVisibility(View.VISIBLE);
				} else {
					mDeletePassWord.setVisibility(View.INVISIBLE);
				}
				findViewById(R.id.delete_passWord_tv).setVisibility(mDeletePassWord.getVisibility());

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mSsoHandler exists only after the Sina button has been tapped. Forwarding the result
		// lets the SSO flow deliver its callback to AuthListener.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);

		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.userName:
			imm.showSoftInput(mAuthPanle, 0);
			break;
		case R.id.delete_phoneNum:
			mUserName.setText("");
			break;
		case R.id.passWord:
			imm.showSoftInput(mAuthPanle, 0);
			break;
		case R.id.delete_passWord:
			mPassWord.setText("");
			break;
		case R.id.forget_PassWord:
			mIntent = new Intent(this, RegOrFindPwdActivity.class);
			mIntent.putExtra("type", "forgetPassWord");
			startActivity(mIntent);
			break;
		case R.id.login:
			// Hides the keyboard before the progress dialog appears.
			imm.hideSoftInputFromWindow(mAuthPanle.getWindowToken(), 0);
			login();
			break;

		case R.id.reg_newUser:
			mIntent = new Intent(this, RegOrFindPwdActivity.class);
			mIntent.putExtra("type", "registerNewUser");
			startActivity(mIntent);
			break;

		case R.id.qq_login:
			// BaseUiListener first stores the openid in uid, then calls doComplete, which starts
			// the profile fetch; the "all" scope is requested.
			IUiListener listener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject values) {
					updateUserInfo();
				}
			};
			mTencent.login(this, "all", listener);
			break;

		case R.id.sina_login:
			// A new handler is made on each tap and kept in the field so that onActivityResult can
			// forward the authorization result to it.
			mSsoHandler = new SsoHandler(this, mWeiboAuth);
			mSsoHandler.authorize(new AuthListener());
			break;

		default:
			break;
		}
	}

	private void login() {

		mMobile = mUserName.getText().toString();
		mPasswordValue = mPassWord.getText().toString();
		// The emptiness check runs on the raw text, while the values sent to the server are
		// trimmed before encryption.
		if (mMobile != null && !"".equals(mMobile) && mPasswordValue != null
				&& !"".equals(mPasswordValue)) {

			// The dialog is indeterminate and can be cancelled by the user; each server callback
			// below dismisses it.
			final ProgressDialog dialog = ProgressDialog.show(LoginActivity.this, null,
					"正在登录", true, true);
			try {
				final String encryptNumber = Crypto.encrypt(
						"YOUR_CRYPTO_KEY", mMobile.trim());
				final String encryptPwd = Crypto.encrypt("YOUR_CRYPTO_KEY",
						mPasswordValue.trim());

				JApi.sharedAPI().userLogin(this, encryptNumber, encryptPwd,
						new JApi.JApiResponse() {
							@Override
							public void onResponseSuccess(String jsonReply) {
								try {
									JSONObject obj = new JSONObject(jsonReply);
									// userId and gender are required. If either is missing, a
									// JSONException goes to the catch below, which reports the
									// error to analytics and shows a failure toast.
									long userId = obj.getLong("userId");
									int gender = obj.getInt("gender");
									long previousUserId = SettingUtils.getInstance()
											.getLastUserId();
									// A stored id of 0 or less, or the same id as before, skips
									// userChanged; it is called only when a different account
									// signs in on this device.
									if (previousUserId > 0
											&& previousUserId != userId) {
										JApplication.mApp.userChanged();
									}
									// A missing header URL is saved as null, so an avatar URL
									// saved earlier is not kept.
									if (obj.has("userHeaderUrl")) {
										String userHeaderUrl = obj
												.getString("userHeaderUrl");
										SettingUtils.getInstance().saveMyHeaderUrl(
												userHeaderUrl);
									} else {
										SettingUtils.getInstance().saveMyHeaderUrl(
												null);
									}

									// The token is optional; without it the auth token already
									// held by JApi stays unchanged.
									if (obj.has("token")) {
										JApi.sharedAPI().setMyAuthToken(
												obj.getString("token"));
									}

									JApi.sharedAPI().setMyUserId(userId);
									JApi.sharedAPI().setMyGender(gender);

									// 存储手机和密码
									SettingUtils.getInstance().saveMobile(
											encryptNumber);
									// The ciphertexts saved here are what initView decrypts on the
									// next launch.
									SettingUtils.getInstance().savePassword(
											encryptPwd);
									// 跳转页面
									Intent intent = new Intent(
											LoginActivity.this,
											HomeActivity.class);
									// CLEAR_TOP brings an existing HomeActivity forward and
									// removes the activities above it. This activity is not
									// finished explicitly.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);

								} catch (Exception e) {
									e.printStackTrace();
									MobclickAgent.reportError(
											LoginActivity.this, "登录返回数据格式出错!");
									Toast.makeText(LoginActivity.this, "登录失败",
											Toast.LENGTH_LONG).show();
								}
								// Runs after both a successful parse and a parse failure.
								dialog.dismiss();
							}

							@Override
							public void onResponseFail(String jsonReply,
									int ret, String errorMessage) {
								dialog.dismiss();
								// Three server codes get fixed messages, shown through the
								// application context. Any other failure shows the server's
								// message, or a generic one when that is empty.
								if (ret == HttpCode.FORBIDDEN_LOGIN) {
									Toast.makeText(JApplication.mContext,
											"该账号已不能登录", Toast.LENGTH_SHORT)
											.show();
								} else if (ret == HttpCode.BLOCKED_ACCOUNT) {
									Toast.makeText(JApplication.mContext,
											"该账号被禁止使用", Toast.LENGTH_SHORT)
											.show();
								} else if (ret == HttpCode.BLOCKED_DEVICE) {
									Toast.makeText(JApplication.mContext,
											"禁止该设备登录将爱", Toast.LENGTH_SHORT)
											.show();
								} else {
									Toast.makeText(LoginActivity.this,
											errorMessage != null && !"".equals(errorMessage)
													? errorMessage : "登录失败",
											Toast.LENGTH_LONG).show();
								}

							}

							@Override
							public void onRequestFailed(String jsonReply) {
								Toast.makeText(LoginActivity.this, "登录失败",
										Toast.LENGTH_LONG).show();
								dialog.dismiss();
							}

							@Override
							public void onHit(String jsonReply) {
							}
						});
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			Toast.makeText(getApplicationContext(), "请填写完整的手机号和密码",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity directly. No key is passed to super, and false is returned
		// for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	/**
	 * Last step of the QQ chain: asks the server whether uid is bound. A "user" object signs in;
	 * otherwise the QQ profile and birth date gathered earlier go to register3. The dialog is
	 * dismissed on the first callback, so RegisterResponse finds it already hidden.
	 */
	private void loginQQ() {
		mProgressDialog = ProgressDialog.show(LoginActivity.this, null,
				"正在登陆", true, true);
		JApi.sharedAPI().verifyQQBindle(this, uid, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String jsonReply) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				try {
					JSONObject response = new JSONObject(jsonReply);
					if (response.has("user")) {
						JSONObject obj = response.getJSONObject("user");
						long userId = obj.getLong("id");
						int gender = obj.getInt("gender");
						long previousUserId = SettingUtils.getInstance()
								.getLastUserId();
						if (previousUserId > 0 && previousUserId != userId) {
							JApplication.mApp.userChanged();
						}
						if (obj.has("headPhotoUrl")) {
							String userHeaderUrl = obj.getString("headPhotoUrl");
							SettingUtils.getInstance().saveMyHeaderUrl(
									userHeaderUrl);
						} else {
							SettingUtils.getInstance().saveMyHeaderUrl(null);
						}
						JApi.sharedAPI().setMyUserId(userId);
						JApi.sharedAPI().setMyGender(gender);
						// The mobile is saved only when the account has one, and a password only
						// together with a mobile. Both are stored exactly as the server returned
						// them, and initView later decrypts them.
						if (obj.has("mobile")) {
							SettingUtils.getInstance().saveMobile(
									obj.getString("mobile"));
							if (obj.has("password")) {
								SettingUtils.getInstance().savePassword(
										obj.getString("password"));
							}
						}
						Intent intent = new Intent(LoginActivity.this,
								HomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						registerType = "qq";
						// The gender, birth date, QQ nickname and photo URL are followed by the QQ
						// openid in the last identifier slot. getSinaInfo passes the Sina uid in
						// the slot before it and null here.
						JApi.sharedAPI().register3(
								LoginActivity.this,
								mGender,
								null,
								null,
								mYear,
								mMonth,
								mDay,
								screen_name,
								userPhotoUrl,
								0,
								0,
								null, uid,
								new RegisterResponse());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The parse failure is reported to analytics, and a toast is shown.
					MobclickAgent.reportError(JApplication.mContext,
							"验证QQ是否绑定时返回的消息解析错误，检查接口!");
					Toast.makeText(LoginActivity.this, "登陆失败", Toast.LENGTH_LONG)
							.show();
				}
			}

			@Override
			public void onResponseFail(String jsonReply, int ret,
					String errorMessage) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(LoginActivity.this, "登陆失败", Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(LoginActivity.this, "登陆失败", Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void onHit(String jsonReply) {
			}
		});
	}

	/**
	 * Same structure as loginQQ, with two differences: a bound account also triggers shareWeibo,
	 * and an unbound account goes to getSinaInfo, which fetches the Sina profile before
	 * registering.
	 */
	private void loginSina() {
		mProgressDialog = ProgressDialog.show(LoginActivity.this, null,
				"正在登陆", true, true);

		JApi.sharedAPI().verifySinaBindle(this, uid, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String jsonReply) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				try {
					JSONObject response = new JSONObject(jsonReply);
					if (response.has("user")) {
						JSONObject obj = response.getJSONObject("user");
						long userId = obj.getLong("id");
						int gender = obj.getInt("gender");
						long previousUserId = SettingUtils.getInstance()
								.getLastUserId();
						if (previousUserId > 0 && previousUserId != userId) {
							JApplication.mApp.userChanged();
						}
						if (obj.has("headPhotoUrl")) {
							String userHeaderUrl = obj.getString("headPhotoUrl");
							SettingUtils.getInstance().saveMyHeaderUrl(
									userHeaderUrl);
						} else {
							SettingUtils.getInstance().saveMyHeaderUrl(null);
						}
						JApi.sharedAPI().setMyUserId(userId);
						JApi.sharedAPI().setMyGender(gender);

						if (obj.has("mobile")) {
							SettingUtils.getInstance().saveMobile(
									obj.getString("mobile"));
							if (obj.has("password")) {
								SettingUtils.getInstance().savePassword(
										obj.getString("password"));
							}
						}
						Intent intent = new Intent(LoginActivity.this,
								HomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						// Posts to Weibo with access_token after HomeActivity has been started.
						shareWeibo();
					} else {
						getSinaInfo();
					}
				} catch (JSONException e) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, "登陆失败", Toast.LENGTH_LONG)
							.show();
				}
			}

			@Override
			public void onResponseFail(String jsonReply, int ret,
					String errorMessage) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(LoginActivity.this, "登陆失败", Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(LoginActivity.this, "登陆失败", Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void onHit(String jsonReply) {

			}
		});
	}

	/**
	 * On success the share is reported through shareTaskURL with "weibo"; failures are ignored
	 * silently.
	 */
	private void shareWeibo() {
		// 转发新浪微博
		JApi.sharedAPI().publishWeibo(this, access_token, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String jsonReply) {
				JApi.sharedAPI().shareTaskURL(LoginActivity.this, "weibo");
			}

			@Override
			public void onResponseFail(String jsonReply, int ret,
					String errorMessage) {
			}

			@Override
			public void onRequestFailed(String jsonReply) {
			}

			@Override
			public void onHit(String jsonReply) {
			}
		});
	}

	private void getSinaInfo() {
		// screen_name, gender and avatar_large are all required. If any is missing, the stack
		// trace is printed and registration does not happen, with no message to the user.
		JApi.sharedAPI().getSinaInfo(this, uid, access_token,
				new JApi.JApiResponse() {
					@Override
					public void onResponseSuccess(String jsonReply) {
						try {
							JSONObject sinaObj = new JSONObject(jsonReply);
							String mScreen_name = sinaObj.getString("screen_name");
							String mGenderStr = sinaObj.getString("gender");
							String mAvatar_large = sinaObj
									.getString("avatar_large");
							byte userGender;
							if (mGenderStr.equals("m")) {
								userGender = 1;
							} else {
								userGender = 0;
							}
							// Set before the request, so that RegisterResponse shares to Weibo
							// once the account exists.
							registerType = "weibo";
							JApi.sharedAPI().register3(LoginActivity.this,
									userGender, null, null, mYear, mMonth, mDay,
									mScreen_name, mAvatar_large, 0, 0, uid,
									null, new RegisterResponse());

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onResponseFail(String jsonReply, int ret,
							String errorMessage) {
						Toast.makeText(LoginActivity.this, "获取信息失败",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onRequestFailed(String jsonReply) {
						Toast.makeText(LoginActivity.this, "请求失败",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onHit(String jsonReply) {
					}
				});
	}

	private void updateUserInfo() {
		// Without a valid mQQAuth session nothing is fetched, and the QQ chain stops here with no
		// message.
		if (mQQAuth != null && mQQAuth.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onComplete(final Object response) {
					// what = 0 is the only value mHandler handles. Errors and cancellation are
					// dropped.
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					mHandler.sendMessage(msg);
				}

				@Override
				public void onCancel() {
				}
			};
			mInfo = new UserInfo(this, mQQAuth.getQQToken());
			mInfo.getUserInfo(listener);

		}
	}

	private void getAgeInfo() {
		// 获取QQ的出生年份
		mWeibo = new Weibo(this, mTencent.getQQToken());
		mWeibo.getWeiboInfo(new TQQApiListener(this));
	}

	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// An unparsable or invalid token ends the flow with no message. A valid one is
			// persisted, and its token and uid are kept for loginSina, getSinaInfo and shareWeibo.
			if (mAccessToken != null && mAccessToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(getApplicationContext(),
						mAccessToken);
				access_token = mAccessToken.getToken();
				uid = mAccessToken.getUid();
				loginSina();
			}

		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
					.show();

		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginActivity.this, "取消", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Base QQ listener that stores the openid in uid and then calls doComplete for subclasses. If
	 * openid is missing, uid keeps its old value. Errors and cancellation do nothing.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			JSONObject mResponse = (JSONObject) response;
			try {
				uid = mResponse.getString("openid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			doComplete((JSONObject) response);

		}

		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e) {
		}

		@Override
		public void onCancel() {
		}
	}

	/**
	 * Shared by both register3 calls. A successful response handles a change of user and stores
	 * the id, gender and optional token, like a login, but saves no header URL or mobile. A parse
	 * failure is reported and returns without navigating.
	 */
	class RegisterResponse implements JApi.JApiResponse {
		@Override
		public void onResponseSuccess(String jsonReply) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			long userId;
			int gender;
			String token = null;
			try {
				JSONObject obj = new JSONObject(jsonReply);
				userId = obj.getLong("userId");
				gender = obj.getInt("gender");
				if (obj.has("token")) {
					token = obj.getString("token");
				}
			} catch (Exception e) {
				e.printStackTrace();
				MobclickAgent.reportError(LoginActivity.this, "注册响应数据格式出错!");
				return;
			}

			long previousUserId = SettingUtils.getInstance().getLastUserId();
			if (previousUserId > 0 && previousUserId != userId)
				JApplication.mApp.userChanged();

			JApi.sharedAPI().setMyUserId(userId);
			JApi.sharedAPI().setMyGender(gender);
			if (token != null)
				JApi.sharedAPI().setMyAuthToken(token);
			Intent mIntent = new Intent(LoginActivity.this, HomeActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			// Only accounts registered through Weibo are shared after registration.
			if ("weibo".equals(registerType)) {
				shareWeibo();
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Only the blocked-device code shows a message; other failures just dismiss the
			// dialog.
			if (ret == HttpCode.BLOCKED_DEVICE) {
				Toast.makeText(LoginActivity.this, "禁止该设备使用将爱", Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

		@Override
		public void onHit(String jsonReply) {
		}
	}

	/**
	 * Reads birth_year, birth_month and birth_day from "data" and always calls loginQQ afterwards,
	 * even when parsing fails.
	 */
	private class TQQApiListener extends BaseUIListener {
		public TQQApiListener(Context mContext) {
			super(mContext);
		}

		@Override
		public void onComplete(final Object response) {
			try {
				JSONObject json = (JSONObject) response;
				if (json.has("data")) {
					JSONObject data = json.getJSONObject("data");
					if (data != null) {
						// Assigned in order, so a failure partway keeps the values already read
						// and the getCurrDay defaults for the rest.
						mYear = data.getString("birth_year");
						mMonth = data.getString("birth_month");
						mDay = data.getString("birth_day");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			loginQQ();
		}
	}

	@Override
	public void onResume() {
		// Lifecycle logging only.
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}
}

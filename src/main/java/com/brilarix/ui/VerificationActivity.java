/*
 * Shows the user's phone, VIP and Weibo verification states and lets the user bind a phone number
 * through an SMS code or bind a Weibo account through SSO. onCreate wires the views and calls
 * getUserInfo, which sets the isMobile/isVip/isSina flags and icons that onClick later checks. On
 * the phone path, getVeriNum requests a code, keeps its decrypted value in mVerifyCode and starts
 * a countdown, and bindMobile compares the typed code with it before calling the server. On the
 * Weibo path, SSO feeds AuthListener, then bindSina, bind and shareWeibo run in turn. When
 * launched with the "bindWeiboAtonce" extra, the Weibo path ends the activity with RESULT_OK or
 * RESULT_CANCELED.
 */
package com.brilarix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.AccessTokenKeeper;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.utils.Crypto;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.SMSDBObserver;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = VerificationActivity.class.getSimpleName();

	private ImageView mMobileImg;

	private ImageView mVipImg;

	private ImageView mSinaImg;

	/**
	 * These three flags start false and are set from the account response in getUserInfo. isMobile
	 * and isSina are also set after a successful bind, and onClick reads them to decide whether a
	 * bind may start.
	 */
	private boolean isMobile;

	private boolean isVip;

	private boolean isSina;

	private LinearLayout bindMobileLayout;

	/**
	 * access_token and uid are filled only by AuthListener.onComplete. bindSina and bind send uid,
	 * and shareWeibo sends access_token.
	 */
	private String access_token;

	private String uid;

	private TextView bindMobile;

	private ImageView getVeri;

	private RelativeLayout mobileTextLayout;

	private EditText mobileTv, veri_numTv;

	private SsoHandler mSsoHandler;

	private WeiboAuth mWeiboAuth;

	/**
	 * Auth2.0获取的Token
	 */
	private Oauth2AccessToken mAccessToken;

	private TextView mShowBindMobileBtnTv;

	private TextView mShowVipDetailTv;

	private TextView mShowWeiboTv;

	private ImageView mBack;

	private TextView mGetVerTv;

	private String mPhoneNumber;

	/**
	 * Read by the countdown's background thread and written on the UI thread. onPreExecute sets it
	 * false, and bindMobile sets it true once the typed code matches, which ends the countdown
	 * loop on its next pass.
	 */
	public boolean mStopFlag;

	private ProgressDialog mProgressDialog;

	/**
	 * Decrypted code from the last successful getVerifyCode reply. While it is null, bindMobile
	 * returns without any message.
	 */
	private String mVerifyCode;

	private String mEnteredCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_verification);
		// Built here so the SsoHandler created in onClick can use it at any later click.
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		initView();
		getUserInfo();

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState");

	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(this);
		mMobileImg = (ImageView) findViewById(R.id.brilarix_special_mobile);
		mVipImg = (ImageView) findViewById(R.id.brilarix_special_vip);
		mSinaImg = (ImageView) findViewById(R.id.brilarix_special_sina);
		bindMobileLayout = (LinearLayout) findViewById(R.id.bindMobile_layout);
		mobileTextLayout = (RelativeLayout) findViewById(R.id.mobile_text_layout);
		mobileTv = (EditText) findViewById(R.id.mobile_number);
		veri_numTv = (EditText) findViewById(R.id.veri_number);
		getVeri = (ImageView) findViewById(R.id.getVeri);
		bindMobile = (TextView) findViewById(R.id.bindMobile);

		mGetVerTv = (TextView) findViewById(R.id.auth_get_Ver_tv);
		mShowBindMobileBtnTv = (TextView) findViewById(R.id.show_bind_btn_tv);
		mShowVipDetailTv = (TextView) findViewById(R.id.show_vip_detail_tv);
		mShowWeiboTv = (TextView) findViewById(R.id.show_weibo_tv);

		mMobileImg.setOnClickListener(this);
		mVipImg.setOnClickListener(this);
		mSinaImg.setOnClickListener(this);
		getVeri.setOnClickListener(this);
		bindMobile.setOnClickListener(this);

		mShowBindMobileBtnTv.setOnClickListener(this);
		mShowVipDetailTv.setOnClickListener(this);
		mShowWeiboTv.setOnClickListener(this);
	}

	/**
	 * Fills the flags and icons from the account reply. Any field missing from the reply leaves
	 * its flag false and its icon as the layout set it. Failure callbacks do nothing, so the
	 * screen keeps those defaults.
	 */
	private void getUserInfo() {
		JApi.sharedAPI().getMyAccount(this, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject response = new JSONObject(jsonReply);
					if (response != null) {

						// byteValue keeps only the low 8 bits of the number, so 300 would be saved
						// as 44.
						if (response.has("svip")) {
							SettingUtils.getInstance().saveMySVip(
									((Integer) response.get("svip")).byteValue());
						}

						if (response.has("weibo")) {
							String weibo = response.getString("weibo");

							if (weibo != null && !weibo.equals("")) { // 已经绑定过微博
								mSinaImg
										.setBackgroundResource(R.drawable.brilarix_special_sina_down);
								isSina = true;
								mShowWeiboTv.setText("已绑定");
								mShowWeiboTv.setEnabled(false);
							} else {
								isSina = false;
							}

						}

						if (response.has("svip")) {
							int svipExpires = ((Integer) response.get("svip")).intValue();
							// Only a positive svip value marks VIP; zero or a negative value
							// leaves isVip false.
							if (svipExpires > 0) {
								mVipImg.setBackgroundResource(R.drawable.brilarix_special_vip_down);
								isVip = true;
							} else {
								isVip = false;
							}
						}

						if (response.has("mobileVerify")) {
							if (response.getBoolean("mobileVerify")) {
								mMobileImg
										.setBackgroundResource(R.drawable.brilarix_special_phone_down);
								isMobile = true;
								mShowBindMobileBtnTv.setText("已绑定");
								mShowBindMobileBtnTv.setBackgroundResource(R.drawable.brilarix_auth_btn_down);
							} else {
								isMobile = false;
								mShowBindMobileBtnTv.setText("绑定");
							}
						}

						// Runs after the flags are set, so the simulated click sees the current
						// state. For example, with "bindWeiboAtonce" on an account that already
						// has Weibo, isSina is true and the click starts nothing.
						if (getIntent().hasExtra("bindWeiboAtonce")) {
							mSinaImg.performClick();
						} else if (getIntent().hasExtra("mobileVerify")) {
							mMobileImg.performClick();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					MobclickAgent
							.reportError(VerificationActivity.this,
									"VerificationActivity个人基本资料数据格式出错! Id:"
											+ JApi.sharedAPI().getUserId());
				}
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

	@Override
	public void onClick(View v) {
		// The two ids in each case share one action, so the icon and its text button behave the
		// same.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.brilarix_special_vip:
		case R.id.show_vip_detail_tv:
			Intent intent = new Intent(this, MySpecialActivity.class);
			startActivity(intent);
			break;
		case R.id.brilarix_special_sina:
		case R.id.show_weibo_tv:
			// SSO starts only when no Weibo is bound yet. A new handler is made for each attempt,
			// and onActivityResult forwards results to it.
			if (!isSina) {
				mSsoHandler = new SsoHandler(this, mWeiboAuth);
				mSsoHandler.authorize(new AuthListener());
			}
			break;
		case R.id.getVeri:
			// Drops any earlier SMS observer before getVeriNum registers a new one.
			JApplication.mApp.unregisterSMSDbObserver();
			getVeriNum();
			break;
		case R.id.brilarix_special_mobile:
		case R.id.show_bind_btn_tv:
			// Opens the input form only when the phone is not yet verified. Otherwise it shows a
			// toast and leaves the form hidden.
			if (!isMobile) {
				mobileTextLayout.setVisibility(View.GONE);
				bindMobileLayout.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(this, "请勿多次绑定手机号码.", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bindMobile:
			bindMobile();
			break;
		}
	}

	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {

			// Only a parsed token with a valid session goes on. It is saved through
			// AccessTokenKeeper before bindSina runs, so the token is kept even if binding later
			// fails.
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken != null && mAccessToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(getApplicationContext(),
						mAccessToken);
				access_token = mAccessToken.getToken();
				uid = mAccessToken.getUid();
				bindSina();
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// Only a "bindWeiboAtonce" launch ends here. Otherwise the error leaves the screen as
			// it was, with no message.
			if (getIntent().hasExtra("bindWeiboAtonce")) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		}

		@Override
		public void onCancel() {
			if (getIntent().hasExtra("bindWeiboAtonce")) {
				setResult(RESULT_CANCELED, null);
				finish();
			} else {
				Toast.makeText(VerificationActivity.this, "取消", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// request code used by the Weibo SSO authorize activity
		if (requestCode == 32973) {
			if (mSsoHandler != null) {
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Checks the phone field first, then the code; trim makes a field holding only spaces count as
	 * empty. The server call gets the stored password and mVerifyCode, not the phone number. The
	 * number is encrypted and saved locally only after the server reports success.
	 */
	private void bindMobile() {
		mPhoneNumber = mobileTv.getText().toString().trim();
		mEnteredCode = veri_numTv.getText().toString().trim();
		
		if (mPhoneNumber == null || "".equals(mPhoneNumber)) {
			Toast.makeText(VerificationActivity.this, "手机号不能为空", Toast.LENGTH_LONG)
					.show();
			return;
		} else if (mEnteredCode == null || "".equals(mEnteredCode)) {
			Toast.makeText(VerificationActivity.this, "验证码不能为空", Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (mVerifyCode != null) {
			if (mVerifyCode.equals(mEnteredCode)) {
				// Stops the countdown started by getVeriNum as soon as the typed code matches
				// locally.
				mStopFlag = true;
				final ProgressDialog dialog = ProgressDialog.show(this, null,
						"正在验证", true, true);
				JApi.sharedAPI().bindMobile(this, SettingUtils.getInstance().getPassword(),mVerifyCode, new JApi.JApiResponse() {
					
					@Override
					public void onResponseSuccess(String jsonReply) {
						// The dialog was shown as cancelable, so the user may already have
						// dismissed it; the check avoids dismissing it twice.
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						// Saved before encryption. If Crypto.encrypt throws, this flag stays saved
						// while the number is not stored and isMobile stays false.
						SettingUtils.getInstance().saveMobileVerified(true);
						try {
							String encryptNumber = Crypto.encrypt(
									"YOUR_CRYPTO_KEY", mPhoneNumber);
							SettingUtils.getInstance().saveMobile(encryptNumber);
							mMobileImg
							.setBackgroundResource(R.drawable.brilarix_special_phone_down);
							isMobile = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						Toast.makeText(VerificationActivity.this, "验证成功",
								Toast.LENGTH_SHORT).show();
						bindMobileLayout.setVisibility(View.GONE);
						
					}
					
					@Override
					public void onResponseFail(String jsonReply, int ret,
							String errorMessage) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						Toast.makeText(VerificationActivity.this, "验证失败", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onRequestFailed(String jsonReply) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					
					@Override
					public void onHit(String jsonReply) {
						
					}
				});

			} else {
				Toast.makeText(VerificationActivity.this, "验证码错误",
						Toast.LENGTH_LONG).show();
				return;
			}
		}
	}

	private void getVeriNum() {
		// Registered before the phone number is checked, so the observer stays active even when
		// the check below fails. Its callback writes a code read from an incoming SMS into the
		// code field.
		JApplication.mApp.registerSMSDbObserver(this, new SMSDBObserver.VerifyCodeCallback() {
			
			@Override
			public void onSuccess(String code) {
				if (veri_numTv != null) {
					veri_numTv.setText(code);
				}
			}
		});
		
		mPhoneNumber = mobileTv.getText().toString().trim();
		// Rejects an empty number and any number that Utils.isMobilePhoneNumber refuses, with no
		// request sent.
		if (mPhoneNumber == null || "".equals(mPhoneNumber)
				|| !Utils.isMobilePhoneNumber(mPhoneNumber)) {
			Toast.makeText(this, "请输入正确的手机号码",
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		JApi.sharedAPI().getVerifyCode(this, mPhoneNumber,
				JApi.sharedAPI().getUserId(), new JApi.JApiResponse() {

					@Override
					public void onResponseSuccess(String jsonReply) {
						try {
							JSONObject obj = new JSONObject(jsonReply);
							// The reply's "code" field is encrypted and decrypted here. A missing
							// field or a failed decrypt jumps to the catch block, which reports
							// the error and leaves mVerifyCode and the countdown unchanged.
							mVerifyCode = Crypto.decrypt("YOUR_CRYPTO_KEY",
									obj.getString("code"));
							
							// The label is made visible before the task starts, because
							// onProgressUpdate only changes its text and onPostExecute hides it
							// again.
							mGetVerTv.setVisibility(View.VISIBLE);
							VerificationProgressAsyncTask progressTask = new VerificationProgressAsyncTask();
							progressTask.execute();
						} catch (Exception e) {
							MobclickAgent.reportError(VerificationActivity.this,
									"验证手机服务器数据出错!");
							e.printStackTrace();
						}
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

	/* 获取短信验证码时定时 */
	class VerificationProgressAsyncTask extends
			AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Publishes 120, 119, … down to 1, one value per second. After 1 is shown, i becomes 0
			// and the loop ends, so the full run takes about 120 seconds. mStopFlag is checked at
			// the top of each pass, so a stop takes effect within about a second.
			int i = 120;
			while (true) {
				if (mStopFlag) {
					break;
				}
				publishProgress(i);
				i--;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (i == 0) {
					break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mGetVerTv.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. It clears a true value left by an
			// earlier successful bind, which would otherwise end the new countdown at once.
			mStopFlag = false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int value = values[0];
			mGetVerTv.setText(String.valueOf(value));
		}
	}

	/**
	 * The dialog is kept in a field because both these callbacks and bind's callbacks dismiss it.
	 * It stays showing when this method hands off to bind.
	 */
	private void bindSina() {
		mProgressDialog = ProgressDialog.show(this, null, "正在绑定", true, true);

		JApi.sharedAPI().verifySinaBindle(this, uid,
				new JApi.JApiResponse() {

					@Override
					public void onResponseSuccess(String jsonReply) {
						try {
							JSONObject response = new JSONObject(jsonReply);
							// A "user" object means this uid is already linked to an account. With
							// "bindWeiboAtonce", the result is OK only if that account's id equals
							// the stored own user id; otherwise it is RESULT_CANCELED. Without the
							// extra, the screen stays open after the toast.
							if (response.has("user")) {
								Toast.makeText(
										VerificationActivity.this,
										"该微博帐号已经被使用，您可以用此微博帐号直接登录或者换其他微博帐号绑定",
										Toast.LENGTH_LONG).show();
								mProgressDialog.dismiss();

								if (getIntent().hasExtra("bindWeiboAtonce")) {
									long userId = response
											.getJSONObject("user").getLong("id");
									if (userId == SettingUtils.getInstance().getMyUserId()) {
										setResult(RESULT_OK, null);
									} else {
										setResult(RESULT_CANCELED, null);
									}

									finish();
								}
							} else {
								// Only reached when the uid is not linked yet; the tag goes to
								// bundSina together with uid.
								bind("weibo");
							}
						} catch (JSONException e) {
							mProgressDialog.dismiss();
							e.printStackTrace();
						}
					}

					@Override
					public void onResponseFail(String jsonReply, int ret,
							String errorMessage) {
						mProgressDialog.dismiss();
					}

					@Override
					public void onRequestFailed(String jsonReply) {
						mProgressDialog.dismiss();

					}

					@Override
					public void onHit(String jsonReply) {

					}
				});
	}

	private void bind(String tag) {
		JApi.sharedAPI().bundSina(this, tag, uid,
				new JApi.JApiResponse() {

					@Override
					public void onResponseSuccess(String jsonReply) {
						mSinaImg
								.setBackgroundResource(R.drawable.brilarix_special_sina_down);
						Toast.makeText(VerificationActivity.this, "绑定成功，以后你可以用此帐号登录将爱约会",
								Toast.LENGTH_LONG).show();
						mSinaImg.setBackgroundResource(R.drawable.brilarix_special_sina_down);
						isSina = true;
						mProgressDialog.dismiss();
						// On success, a "bindWeiboAtonce" launch finishes with RESULT_OK.
						// shareWeibo below still runs in both cases, since finish does not return
						// early.
						if (getIntent().hasExtra("bindWeiboAtonce")) {
							setResult(RESULT_OK, null);
							finish();
						}
						shareWeibo();
					}

					@Override
					public void onResponseFail(String jsonReply, int ret,
							String errorMessage) {
						Toast.makeText(VerificationActivity.this, "绑定失败，再来一次",
								Toast.LENGTH_LONG).show();
						mProgressDialog.dismiss();
						// Both failure callbacks end a "bindWeiboAtonce" launch with
						// RESULT_CANCELED. Otherwise the activity stays open so the user can try
						// again.
						if (getIntent().hasExtra("bindWeiboAtonce")) {
							setResult(RESULT_CANCELED, null);
							finish();
						}
					}

					@Override
					public void onRequestFailed(String jsonReply) {
						mProgressDialog.dismiss();
						if (getIntent().hasExtra("bindWeiboAtonce")) {
							setResult(RESULT_CANCELED, null);
							finish();
						}
					}

					@Override
					public void onHit(String jsonReply) {

					}
				});
	}

	private void shareWeibo() {
		// Posts with the token saved by AuthListener. Only a successful post goes on to
		// shareTaskURL with "weibo"; failures are ignored.
		JApi.sharedAPI().publishWeibo(this, access_token, new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				JApi.sharedAPI().shareTaskURL(VerificationActivity.this, "weibo");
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
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerSMSDbObserver in getVeriNum, so leaving the screen also drops the
		// observer that writes into veri_numTv.
		JApplication.mApp.unregisterSMSDbObserver();
	}
}

/*
 * Handles both sign-up and password reset with one form: phone number, SMS code and password.
 * getVerifyCode asks the server for a code, keeps the decrypted code and the phone it was sent to,
 * and locks the resend button for two minutes. next compares the typed code and phone with those
 * kept values before going on. Sign-up then passes the phone and password to RegisterInfoActivity,
 * while reset sends them encrypted to the server.
 */
package com.brilarix.ui;

import org.json.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.msg.HttpCode;
import com.brilarix.utils.Crypto;
import com.brilarix.utils.Utils;

/**
 * 注册新用户 / 找回密码（extra "type": "registerNewUser" 或 "forgetPassWord"）：手机号、短信验证码和密码。
 * 注册时验证通过后进入 RegisterInfoActivity（"phoneNumber"、"passWord"）；找回密码时在服务器上设置新密码。
 */
public class RegOrFindPwdActivity extends BaseActivity implements View.OnClickListener {
	private EditText mPhoneEt, mCodeEt, mPswEt;
	private TextView mGetVeriTv;
	private CheckBox mStatementCheck;
	private boolean mRegister;
	/**
	 * Both are set by a successful code request and compared in next. They are null until then, so
	 * next refuses any code typed before one was requested.
	 */
	private String mCodePhone, mVerifyCode;
	private CountDownTimer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_register);
		// Any type other than forgetPassWord, including a missing extra, means sign-up.
		mRegister = !"forgetPassWord".equals(getIntent().getStringExtra("type"));
		mPhoneEt = (EditText) findViewById(R.id.text_phoneNum);
		mCodeEt = (EditText) findViewById(R.id.verify_code);
		mPswEt = (EditText) findViewById(R.id.psw);
		mGetVeriTv = (TextView) findViewById(R.id.getVeri);
		mStatementCheck = (CheckBox) findViewById(R.id.statement_check);
		((TextView) findViewById(R.id.title)).setText(mRegister ? "注册" : "找回密码");
		((TextView) findViewById(R.id.changePwdOrRegNext)).setText(mRegister ? "下一步" : "修改密码");
		mPswEt.setHint(mRegister ? "请设置6到16位密码" : "请输入6到16位新密码");
		findViewById(R.id.closeFinish).setVisibility(mRegister ? View.VISIBLE : View.GONE);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.statement).setOnClickListener(this);
		findViewById(R.id.changePwdOrRegNext).setOnClickListener(this);
		mGetVeriTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.statement:
			startActivity(new Intent(this, StatementActivity.class));
			break;
		case R.id.getVeri:
			getVerifyCode();
			break;
		case R.id.changePwdOrRegNext:
			next();
			break;
		default:
			break;
		}
	}

	private void getVerifyCode() {
		final String phone = mPhoneEt.getText().toString().trim();
		if (!Utils.isMobilePhoneNumber(phone)) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabled while the request runs, so one tap sends one request; the failure path turns it
		// back on.
		mGetVeriTv.setEnabled(false);
		JApi.sharedAPI().getVerifyCode(this, phone, 0, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					// If decryption or parsing fails, the previous values stay, yet the countdown
					// below still starts.
					mVerifyCode = Crypto.decrypt("YOUR_CRYPTO_KEY", new JSONObject(jsonReply).getString("code"));
					mCodePhone = phone;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 120000 ms with 1000 ms ticks: the label counts down from about 119 seconds, then
				// the button is enabled again.
				mTimer = new CountDownTimer(120000, 1000) {
					@Override
					public void onTick(long left) {
						mGetVeriTv.setText(left / 1000 + "秒后重发");
					}

					@Override
					public void onFinish() {
						mGetVeriTv.setText("获取验证码");
						mGetVeriTv.setEnabled(true);
					}
				}.start();
			}

			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				mGetVeriTv.setEnabled(true);
				Toast.makeText(RegOrFindPwdActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				// A network failure is shown like a server refusal, with ret 0.
				onResponseFail(jsonReply, 0, null);
			}

			@Override
			public void onHit(String jsonReply) {
			}
		});
	}

	private void next() {
		String phone = mPhoneEt.getText().toString().trim();
		String code = mCodeEt.getText().toString().trim();
		String psw = mPswEt.getText().toString().trim();
		if (!Utils.isMobilePhoneNumber(phone)) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
		} else if (code.length() == 0) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!phone.equals(mCodePhone) || !code.equals(mVerifyCode)) {
			Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
		} else if (psw.length() < 6 || psw.length() > 16) {
			Toast.makeText(this, "请输入6到16位密码", Toast.LENGTH_SHORT).show();
		} else if (mRegister && !mStatementCheck.isChecked()) {
			Toast.makeText(this, "请先阅读并同意用户协议", Toast.LENGTH_SHORT).show();
		} else if (mRegister) {
			Intent intent = new Intent(this, RegisterInfoActivity.class);
			intent.putExtra("phoneNumber", phone);
			intent.putExtra("passWord", psw);
			// This screen stays open underneath RegisterInfoActivity.
			startActivity(intent);
		} else {
			resetPassword(phone, code, psw);
		}
	}

	private void resetPassword(String phone, String code, String psw) {
		try {
			// The phone and password are encrypted with the same key used to read the code, and
			// the code is sent as typed. If encryption throws, the catch below logs it and nothing
			// is shown.
			JApi.sharedAPI().findPassword(this, Crypto.encrypt("YOUR_CRYPTO_KEY", phone), code,
					Crypto.encrypt("YOUR_CRYPTO_KEY", psw), new JApi.JApiResponse() {
						@Override
						public void onResponseSuccess(String jsonReply) {
							Toast.makeText(RegOrFindPwdActivity.this, "密码已修改，请用新密码登录", Toast.LENGTH_SHORT)
									.show();
							finish();
						}

						@Override
						public void onResponseFail(String jsonReply, int ret, String errorMessage) {
							// USER_NOT_EXIST gets its own message. Any other ret, including the 0
							// from a network failure, shows the general one.
							Toast.makeText(RegOrFindPwdActivity.this, ret == HttpCode.USER_NOT_EXIST ? "该手机号还没有注册" : "修改密码失败",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onRequestFailed(String jsonReply) {
							onResponseFail(jsonReply, 0, null);
						}

						@Override
						public void onHit(String jsonReply) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so no tick updates the label after the screen is gone.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}
}

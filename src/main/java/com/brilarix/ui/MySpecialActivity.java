/*
 * Shows the signed-in account's profile page and starts membership purchases. onCreate binds the
 * views and fetches the account through JApi.getMyAccount. The success callback fills in the name,
 * avatar, verification badges, membership expiry and balance, saves svip into SettingUtils, and
 * may simulate a tap on the Sina or mobile image when the launching intent carries a matching
 * extra. Tapping a purchase row stores a level in mVipLevel and opens PayActivity for a result.
 * onActivityResult reads that same field to pick the new badge.
 */
package com.brilarix.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.utils.Crypto;
import com.brilarix.utils.SettingUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MySpecialActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = MySpecialActivity.class.getSimpleName();

	private ImageView mBack;
	private ImageView mSinaImg;
	private ImageView mIdImg;
	private ImageView mMobileImg;
	private ImageView mVipImg;
	private RelativeLayout mVip1m;
	private RelativeLayout mVip3m;
	private RelativeLayout mVip6m;
	private long mUserId;
	private ImageView mUserHeader;
	private TextView mNickName;
	private TextView mVipTimeTv;
	/**
	 * Stays 0 when the reply has no "ib" key, and the balance text is written either way.
	 */
	private int mIbBalance;
	private TextView mIbTv;
	/**
	 * Set by onClick just before PayActivity starts: 10, 11 or 12 for the 1-, 3- and 6-month rows,
	 * and 20 for buy_zuanshi_layout.
	 */
	private int mVipLevel;
	private RelativeLayout mVipZuanshi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.brilarix_activity_my_special);
		mUserId = JApi.sharedAPI().getUserId();
		initView();
		getUserInfo();
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(this);
		mUserHeader = (ImageView) findViewById(R.id.userHeader);
		mNickName = (TextView) findViewById(R.id.userName);
		mVipTimeTv = (TextView) findViewById(R.id.vipTime);
		mIbTv=(TextView)findViewById(R.id.ib);
		
		mMobileImg = (ImageView) findViewById(R.id.brilarix_special_mobile);
		mVipImg = (ImageView) findViewById(R.id.brilarix_special_vip);
		mIdImg = (ImageView) findViewById(R.id.brilarix_special_id);
		mSinaImg = (ImageView) findViewById(R.id.brilarix_special_sina);
		mVip1m = (RelativeLayout) findViewById(R.id.buy_vip_1m_layout);
		mVip3m = (RelativeLayout) findViewById(R.id.buy_vip_3m_layout);
		mVip6m = (RelativeLayout) findViewById(R.id.buy_vip_6m_layout);
		mVipZuanshi=(RelativeLayout)findViewById(R.id.buy_zuanshi_layout);
		mVip1m.setOnClickListener(this);
		mVip3m.setOnClickListener(this);
		mVip6m.setOnClickListener(this);
		mVipZuanshi.setOnClickListener(this);
		mUserHeader.setOnClickListener(this);
		mMobileImg.setOnClickListener(this);
		mSinaImg.setOnClickListener(this);
	}

	private void getUserInfo() {
		JApi.sharedAPI().getMyAccount(this, new JApi.JApiResponse() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onResponseSuccess(String jsonReply) {
				// JSON body
				try {
					JSONObject response = new JSONObject(jsonReply);
					if (response != null) {
						// Has its own try, so a failure while decrypting or reading encryptMobile
						// leaves the name unset but still lets the rest of the reply fill the
						// page.
						try {
							// account shown in the name field
							if (response.has("encryptMobile")) {
								mNickName
										.setText("帐号："
												+ Crypto.decrypt(
														"YOUR_CRYPTO_KEY",
														response.getString("encryptMobile")));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (response.has("svip")) {
							SettingUtils.getInstance()
									.saveMySVip(
											((Integer) response.get("svip"))
													.byteValue());
						}
						if (response.has("headPhotoUrl")) {
							String hpurl = response
									.getString("headPhotoUrl");
							JApplication.mApp.displayImage(hpurl, mUserHeader);
						} else {
							// Without a photo URL, getMyGender() == 1 picks the _nan placeholder
							// and any other value picks the _nv one.
							if (SettingUtils.getInstance().getMyGender() == 1) {
								mUserHeader
										.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
							} else {
								mUserHeader
										.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
							}
						}
						if (response.has("personalId")) {
							String personalId = response.getString("personalId");
							// A missing or empty value leaves the layout's default badge, since
							// these checks only ever switch a badge on.
							if (personalId != null && !personalId.equals("")) {
								mIdImg.setBackgroundResource(R.drawable.brilarix_auth_person_true);
							}

						}
						if (response.has("weibo")) {
							String weibo = response.getString("weibo");
							if (weibo != null && !weibo.equals("")) {
								mSinaImg.setBackgroundResource(R.drawable.brilarix_auth_sina_true);
							}

						}
						// An svip of 1 selects the vip badge and any value above 1 selects the
						// svip badge; 0 or a negative value leaves the badge as laid out.
						if (response.has("svip")) {
							if (((Integer) response.get("svip")) == 1) {
								mVipImg.setBackgroundResource(R.drawable.brilarix_auth_vip_true);

							}
							if (((Integer) response.get("svip")) > 1) {
								mVipImg.setBackgroundResource(R.drawable.brilarix_svip);

							}
						}
						if (response.has("mobileVerify")) {
							boolean mobileVerifyed = response
									.getBoolean("mobileVerify");

							if (mobileVerifyed) {

								mMobileImg
										.setBackgroundResource(R.drawable.brilarix_auth_mobile_true);
							}
						}
						if (response.has("memberServiceExpire")) {
							// The value is read as epoch milliseconds and formatted as yyyy/MM/dd;
							// 0 means no membership and shows the not-yet-member text instead.
							if (response.getLong("memberServiceExpire") != 0) {
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"yyyy/MM/dd");
								mVipTimeTv.setText("会员期限："
										+ dateFormat.format(response
												.getLong("memberServiceExpire")));

							} else {
								mVipTimeTv.setText("会员期限：您暂未开通会员");
							}
						}
						// This runs after the badges are set. The simulated click goes through
						// onClick and opens VerificationActivity, and bindWeiboAtonce wins when
						// both extras are present.
						if (MySpecialActivity.this
								.getIntent()
								.hasExtra("bindWeiboAtonce")) {
							mSinaImg.performClick();
						} else if (MySpecialActivity.this.getIntent().hasExtra(
								"mobileVerify")) {

							mMobileImg.performClick();
						}
						if(response.has("ib")){
							mIbBalance=response.getInt("ib");
						}
						mIbTv.setText(mIbBalance+"个爱币");
					}

				} catch (JSONException e) {
					//log error
					e.printStackTrace();
					// Any JSONException, such as a malformed body or a key of the wrong type,
					// stops the filling at that point. Views written before it keep their values,
					// and the error is reported with mUserId.
					MobclickAgent.reportError(MySpecialActivity.this,
							"MySpecialActivity个人基本资料数据格式出错! Id:"
									+ mUserId);
				}
			}

			// Server errors and failed requests are ignored, so the views keep their layout
			// defaults.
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
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.userHeader:

			MyInfoActivity.startMe(this);
			break;
		case R.id.brilarix_special_mobile:
		case R.id.brilarix_special_sina:
			// The phone and Weibo are bound on VerificationActivity, which starts the binding at once.
			Intent bind = new Intent(this, VerificationActivity.class);
			// The extra key depends on which image was tapped; these are the same keys getUserInfo
			// checks on this activity's own intent.
			bind.putExtra(v.getId() == R.id.brilarix_special_sina ? "bindWeiboAtonce" : "mobileVerify", true);
			startActivity(bind);
			break;
			
		case R.id.buy_zuanshi_layout:
			mVipLevel=20;
			sendRequest();
			break;
		case R.id.buy_vip_6m_layout:
			mVipLevel=12;
			sendRequest();
			break;
		case R.id.buy_vip_3m_layout:
			mVipLevel=11;
			sendRequest();
			break;
		case R.id.buy_vip_1m_layout:
			mVipLevel=10;
			sendRequest();
			break;
		default:
			break;
		}
	}
	private void sendRequest(){
		Intent i = new Intent(this, PayActivity.class);
		i.putExtra("mVipLevel", mVipLevel);
		// PayActivity gets the level in the "mVipLevel" extra, and its result returns to
		// onActivityResult under REQ_PAY.
		startActivityForResult(i, REQ_PAY);
	}
	private static final int REQ_PAY = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// Only a successful pay result changes the badge, chosen from the level set last: 20 gives
		// the svip drawable, and 10, 11 or 12 give the vip one. Nothing is saved to SettingUtils
		// here.
		if (requestCode == REQ_PAY && resultCode == RESULT_OK) {
			if(mVipLevel==20){
				mVipImg.setBackgroundResource(R.drawable.brilarix_svip);
			}
			else{
				mVipImg.setBackgroundResource(R.drawable.brilarix_auth_vip_true);
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// These lifecycle callbacks only log; the account is fetched once in onCreate and not
		// again on resume.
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
	}

}

/*
 * Shows another user's profile and lets the viewer greet, follow or chat with them. Each onResume
 * while bNeedRefreshUserInfo is set fetches the profile JSON; handle() fills the header views,
 * builds the photo strip, then asks for online status and clicks the state tab. Tab clicks swap a
 * fragment into user_page. Reaching the bottom of the scroll view sends a delayed message that
 * asks the state fragment for its next page. Every click is refused with a toast until mUserObj
 * has been set from a response.
 */
package com.brilarix.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.adapter.UserPhotoAdapter;
import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.msg.HttpCode;
import com.brilarix.ui.Fragment.UserInfoFragement;
import com.brilarix.ui.Fragment.UserStateFragment2;
import com.brilarix.utils.CharismaLevel;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.BorderScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back button, the hi/follow/chat buttons and both tabs;
 * all of them go through onClick.
 */
public class UserInfoActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	private final static String TAG = UserInfoActivity.class.getSimpleName();
	private ImageView mBack;

	private BorderScrollView mScrollView;

	private HorizontalScrollView mPicturesLayout;
	private TextView mNickName;
	private TextView mConstellation;
	private TextView mOnlineLabel;
	private ImageView mPhoto;
	private LinearLayout mHiLayout;
	private LinearLayout mFollowLayout;
	private LinearLayout mChatLayout;
	private ImageView mHi;
	private ImageView mFollow;
	private TextView mHiTv;
	private TextView mFollowTv;
	private ImageView mGenderIv;
	private TextView mAgeTv;
	private TextView mLocationTv;
	private ImageView mPersonalId;
	private ImageView mWeibo;
	private ImageView mSvipFlag;
	private ImageView mMobileVerify;
	private String mHeadPhotoUrl;

	private ProgressDialog mProgressDialog;
	private long mUserId;
	private JSONObject mUserObj;
	/**
	 * Holds 0 or 1; the follow callback flips it with 1 - value, so it only stays in that range if
	 * the server sends 0 or 1.
	 */
	private int mIsMyFollow = 0; //是否关注了，默认为没有关注
	/**
	 * Stays 0 unless the profile response carries lastLoginTime; it is read back through
	 * getUserLastLoginTime().
	 */
	private long mLastLoginTime = 0;//从未登陆

	private int mUserGender;
	private static final int TAB_STATE = 0;
	private static final int TAB_INFO = 1;
	/**
	 * Starts at -1 so the first tab click always differs from the current tab and loads a
	 * fragment.
	 */
	private int mCurrTab = -1;

	private TextView mInfoTab;
	private RelativeLayout mInfoTabLayout;
	private TextView mStateTab;
	private RelativeLayout mStateTabLayout;

	private ImageView mInfoTabIndexIv;
	private ImageView mStateTabIndexIv;

	private TextView mMyLevel;
	private ProgressBar mMyLevelSeekBar;

	private Fragment mCurrFragment;
	/**
	 * True at start so the first onResume loads the profile. Cleared on a successful response. Set
	 * again when the viewer goes to edit their own info, so returning to this screen fetches it
	 * again.
	 */
	private boolean bNeedRefreshUserInfo = true;

	/**
	 * Opens the screen only for ids above 999; for example 1000 opens it, while 999 or a negative
	 * id does nothing and shows no message.
	 */
	public static void startMe(Context from, long userId){
		if(userId > 999){
			Intent i = new Intent(from, UserInfoActivity.class);
			i.putExtra("userId", userId);
			from.startActivity(i);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.brilarix_activity_user_info);
		// Without a userId extra the screen shows the signed-in user's own profile.
		if(getIntent().hasExtra("userId")){
			mUserId = getIntent().getExtras().getLong("userId");
		}
		else{
			mUserId = JApi.sharedAPI().getUserId();
		}
		initView();
		// The photo strip stays hidden until initPhoto() has URLs to show.
		mPicturesLayout.setVisibility(View.GONE);
	}

	/**
	 * Message 0 is posted by the scroll view's onBottom. It only has an effect while the current
	 * fragment is a UserStateFragment2, which is then asked for its next page.
	 */
	private Handler mTimeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (UserStateFragment2.class.isInstance(mCurrFragment)) {
					((UserStateFragment2) mCurrFragment).nextPage();
				}
				break;
			}
		}
	};

	/**
	 * The progress dialog is indeterminate and cancelable, and every callback except onHit
	 * dismisses it. Only a success clears the refresh flag, so after a failure the next onResume
	 * tries again.
	 */
	private void getUserInfo(){
		mProgressDialog = ProgressDialog.show(this, null, "正在下载个人资料", true,
				true);
		JApi.sharedAPI().getUserInfo(this, mUserId, new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				Log.d(TAG, jsonReply);
				mProgressDialog.dismiss();
				// The flag is cleared before parsing, so a reply that fails to parse is not
				// fetched again on the next resume.
				bNeedRefreshUserInfo = false;
				handle(jsonReply);
			}

			@Override
			public void onResponseFail(String jsonReply, int ret,
					String errorMessage) {
				mProgressDialog.dismiss();

				// Return codes other than these two only dismiss the dialog.
				switch (ret) {
				case HttpCode.LOW_INFO_RATE:
					promptInfoRate();
					break;
				case HttpCode.BE_SCREENED:
					showReportDialog();
					break;
				}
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

	/**
	 * username, age, currProvince, currCity and isMyFollow are read with getters that throw when
	 * the key is absent. A missing key jumps to the catch and skips every step after it. mUserObj
	 * is assigned first, so even then clicks are no longer refused.
	 */
	private void handle(String jsonReply) {
		try {
			JSONObject response = new JSONObject(jsonReply);
			mUserObj = response.getJSONObject("user");
			if (mUserObj != null) {
				mIsMyFollow = response.getInt("isMyFollow");
				if(response.has("lastLoginTime"))
					mLastLoginTime = response.getLong("lastLoginTime");
				int myLevel = 0;
				if(response.has("charismaScore"))
					myLevel = response.getInt("charismaScore");
				updateMyLevel(myLevel);
				// 收藏状态
				updateFollowIcon();

				// Province and city are indices into the Constants tables; city 0 is never
				// appended. For example, prov 2 with city 0 shows only provinces[2], and prov 2
				// with city 3 shows "provinces[2] - cities[2][3]". A province out of range leaves
				// the label unchanged.
				int prov = mUserObj.getInt("currProvince");
				int city = mUserObj.getInt("currCity");
				if (prov >= 0 && prov < Constants.provinces.length) {
					String location = Constants.provinces[prov];
					if (city > 0 && city < Constants.cities[prov].length) {
						location += " - " + Constants.cities[prov][city];
					}
					mLocationTv.setText(location);
				}

				mNickName.setText(mUserObj.getString("username"));
				mAgeTv.setText(mUserObj.getString("age") + "岁");

				// The personal-id and weibo badges are only ever made visible here, never hidden,
				// and only for non-empty values.
				if (mUserObj.has("personalId")) {
					String personalId = mUserObj.getString("personalId");
					if (personalId != null && !personalId.equals(""))
						mPersonalId.setVisibility(View.VISIBLE);
				}
				if (mUserObj.has("weibo")) {
					String weibo = mUserObj.getString("weibo");
					if (weibo != null && !weibo.equals("")) {
						mWeibo.setVisibility(View.VISIBLE);
						mWeibo.setBackgroundResource(R.drawable.brilarix_auth_sina_true);
					}
				}
				// The SVIP badge is hidden by default: a value of 1 keeps it hidden and values
				// above 1 show it. The value, 0 if absent, is also written to the chat history for
				// this user's session.
				mSvipFlag.setVisibility(View.GONE);
				int svip = 0;
				if (mUserObj.has("svip")) {
					svip = (Integer) mUserObj.get("svip");
					if (svip == 1)
						mSvipFlag.setVisibility(View.GONE);
					if (svip > 1)
						mSvipFlag.setVisibility(View.VISIBLE);
				}
				ChatHistoryDbManager.getInstance(this).updateSvipBySession(
						mUserId, svip);

				// Gender 1 gets the male icon and any other value the female one. If the key is
				// absent, mUserGender stays 0, which picks the female placeholder photo below.
				if (mUserObj.has("gender")) {
					mUserGender = mUserObj.getInt("gender");
					if (mUserGender == 1) {
						mGenderIv.setImageResource(R.drawable.brilarix_ba_male);
					} else {
						mGenderIv
								.setImageResource(R.drawable.brilarix_ba_female);
					}
				}
				if (mUserObj.has("mobileVerify")
						&& mUserObj.getBoolean("mobileVerify")) {
					mMobileVerify.setVisibility(View.VISIBLE);
				}

				if (mUserObj.has("headPhotoUrl")) {
					mHeadPhotoUrl = mUserObj.getString("headPhotoUrl");
					JApplication.mApp.displayImageBig(mHeadPhotoUrl, mPhoto);
				} else {
					if (mUserGender == 0) {
						mPhoto.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
					} else {
						mPhoto.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
					}
				}

			    // The raw head photo is put in front of the picture list. For example, head
			    // "a.jpg" with pictures "b.jpg,c.jpg" gives HEADPHOTO_RAW_PREFIX +
			    // "a.jpg,b.jpg,c.jpg". With neither key present, picUrls stays null and
			    // initPhoto() does nothing.
			    String picUrls = null;
				if (mUserObj.has("picturesUrl")) {
					picUrls = mUserObj.getString("picturesUrl");
				}

				if (mUserObj.has("headPhotoUrl")) {
					String rawHpUrl = Constants.HEADPHOTO_RAW_PREFIX + mUserObj.getString("headPhotoUrl");
					if(picUrls != null && !"".equals(picUrls)){
						picUrls = rawHpUrl + "," + picUrls;
					}
					else{
						picUrls = rawHpUrl;
					}
				}

				initPhoto(picUrls);

					// Online status is only requested once the profile has parsed. Its reply sets
					// the online label and puts the state count in the tab title, for example
					// "动态(5)".
					JApi.sharedAPI().getOnlineStatus(this, mUserId,
							new JApi.JApiResponse() {

								@Override
								public void onHit(String jsonReply) {
								}

								@Override
								public void onResponseSuccess(String jsonReply) {
									Log.d(TAG, jsonReply);
									try{
										JSONObject response = new JSONObject(jsonReply);
										updateOnlineIcon(response.getInt("online"));
										mStateTab.setText("动态(" + response.getInt("states") + ")");
									}
									catch(JSONException e){
										e.printStackTrace();
										MobclickAgent.reportError(UserInfoActivity.this, "下载Favorite状态数据出错! Id:" + mUserId);
									}
								}

								@Override
								public void onResponseFail(String jsonReply,
														   int ret, String errorMessage) {
								}

								@Override
								public void onRequestFailed(String jsonReply) {
								}
							});

					// Goes through onClick so the state tab is selected and its fragment loaded.
					// On a later reload mCurrTab already equals TAB_STATE, so the fragment is not
					// recreated.
					mStateTabLayout.performClick();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MobclickAgent.reportError(this, "UserInfo个人基本资料数据格式出错! Id:" + mUserId);
		}
	}

	/**
	 * The dialog cannot be dismissed by back or by touching outside it, so the viewer must either
	 * go to edit their info, with a refetch on return, or close this screen.
	 */
	private void promptInfoRate(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("您的资料不全");
		builder.setIcon(R.drawable.icon_small);
		builder.setMessage("至少完善20%个人资料才可以查看别人资料哦");
		builder.setCancelable(false);
		builder.setPositiveButton("现在完善", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(UserInfoActivity.this, MyInfoActivity.class);
				startActivity(intent);
				bNeedRefreshUserInfo = true;
			}
		});

		builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		AlertDialog ad = builder.create();
		ad.show();
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(this);

		mPicturesLayout = (HorizontalScrollView) findViewById(R.id.living_picture_layout);
		mScrollView = (BorderScrollView) findViewById (R.id.scrollView);
		// The listener scrolls back to the top on every layout pass until
		// removeGlobalOnLayoutListener() detaches it.
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		mScrollView.setOnBorderListener(new BorderScrollView.OnBorderListener(){
			@Override
			public void onTop() {

			}

			@Override
			public void onBottom() {
				// Removing any pending message first means bottom events closer together than 200
				// ms lead to a single nextPage() call.
				mTimeoutHandler.removeMessages(0);
				mTimeoutHandler.sendEmptyMessageDelayed(0, 200);
			}
		});
		mNickName = (TextView) findViewById(R.id.user_center_name);
		mConstellation = (TextView)findViewById(R.id.constellation_tv);

		mOnlineLabel = (TextView) findViewById(R.id.online_tv);
		mPhoto = (ImageView) findViewById(R.id.user_center_headphoto);
		mHiLayout = (LinearLayout) findViewById(R.id.hi_her_layout);
		mFollowLayout = (LinearLayout) findViewById(R.id.follow_her_layout);
		mChatLayout = (LinearLayout) findViewById(R.id.chat_her_layout);
		mHi = (ImageView) findViewById(R.id.hi_her);
		mFollow = (ImageView) findViewById(R.id.follow_her);
		mHiTv = (TextView) findViewById(R.id.hi_her_tv);
		mFollowTv = (TextView) findViewById(R.id.follow_her_tv);

		mPersonalId = (ImageView) findViewById(R.id.brilarix_yhxq_mpersonalId);
		mWeibo = (ImageView) findViewById(R.id.brilarix_yhxq_mweibo);
		mMobileVerify = (ImageView) findViewById(R.id.brilarix_mobile_verify);
		mSvipFlag = (ImageView) findViewById(R.id.svip_iv);
		mAgeTv = (TextView) findViewById(R.id.age_tv);
		mGenderIv = (ImageView) findViewById(R.id.gender_iv);
		mLocationTv = (TextView) findViewById(R.id.location_tv);

		mHiLayout.setOnClickListener(this);
		mFollowLayout.setOnClickListener(this);
		mChatLayout.setOnClickListener(this);

		mInfoTab = (TextView) findViewById(R.id.info_tab);
		mInfoTabLayout = (RelativeLayout) findViewById(R.id.info_tab_layout);
		mInfoTabLayout.setOnClickListener(this);
		mStateTab = (TextView) findViewById(R.id.state_tab);
		mStateTabLayout = (RelativeLayout)findViewById(R.id.state_tab_layout);
		mStateTabLayout.setOnClickListener(this);

		mStateTabIndexIv = (ImageView) findViewById(R.id.state_tab_index);
		mInfoTabIndexIv = (ImageView) findViewById(R.id.info_tab_index);

		mMyLevel = (TextView)findViewById(R.id.level_tv);
		mMyLevelSeekBar = (ProgressBar)findViewById(R.id.seekBar);
	}

	/**
	 * Entries starting with AUDIT_FAIL_PREFIX are dropped. The row is as wide as the remaining
	 * photos plus 10-pixel gaps: with piecewidth 120 and 3 photos that is 120*3 + 2*10 = 380. The
	 * column count equals the photo count, so every photo sits in one horizontal row.
	 */
	private void initPhoto(String picUrls) {
		if (picUrls != null) {
			final ArrayList<String> photos = new ArrayList<String>();
			String[] split = picUrls.split(",");
			if (split != null) {
				for (String s : split)// 排除审批失败的图片
				{
					if (s.startsWith(Constants.AUDIT_FAIL_PREFIX))
					{

					} else {
						photos.add(s);
					}
				}
			}

			mPicturesLayout.setVisibility(View.VISIBLE);

			LinearLayout picContainer = (LinearLayout) findViewById(R.id.photo_linearLayout);
			GridView gridView = new GridView(this);
			LinearLayout lineLayout = new LinearLayout(this);
			int piecewidth = Utils.dipToPixels(this, 60);
			// GridView的LinearLayout属性
			Gallery.LayoutParams params = new Gallery.LayoutParams(piecewidth
					* photos.size() + (photos.size() - 1) * 10,
					Gallery.LayoutParams.FILL_PARENT);
			Gallery.LayoutParams params1 = new Gallery.LayoutParams(
					Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT);
			lineLayout.setGravity(Gravity.CENTER_VERTICAL);
			lineLayout.setLayoutParams(params);

			// GridView的属性
			gridView.setLayoutParams(params1);
			gridView.setSelector(R.drawable.list_grid_selector_xml);
			// 将各个控件加入显示容器中
			picContainer.addView(lineLayout);
			lineLayout.addView(gridView);
			gridView.setNumColumns(photos.size());// 设置每行列数
			gridView.setHorizontalSpacing(10);// 设置图片横向间距
			UserPhotoAdapter mFolderAdapter = new UserPhotoAdapter(this, photos);
			gridView.setAdapter(mFolderAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					Intent intent = new Intent(UserInfoActivity.this,
							ShowLivingPicturesActivity.class);
					// The viewer gets the whole filtered list plus the tapped index, so it opens
					// on the tapped photo.
					intent.putStringArrayListExtra("pictures", photos);
					intent.putExtra("selection", position);
					intent.putExtra("isMy", false);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * The label shows the level name for the score. The bar runs up to the minimum score of the
	 * next level, with the raw score as its progress.
	 */
	private void updateMyLevel(int levelScore){
		mMyLevel.setText(CharismaLevel.getName(CharismaLevel.score2Level(levelScore)));
		mMyLevelSeekBar.setMax(CharismaLevel.getMinScore(CharismaLevel.nextLevel(levelScore)));
		mMyLevelSeekBar.setProgress(levelScore);
	}

	/**
	 * Each switch builds a new fragment with the userId as its argument and replaces user_page
	 * without a back-stack entry. commitAllowingStateLoss does not throw when the commit comes
	 * after the activity state has been saved, for example from a network callback. Only TAB_STATE
	 * and TAB_INFO pick a fragment.
	 */
	private void updateHomeInfoFragment() {
		switch (mCurrTab) {
			case TAB_STATE:
				mCurrFragment = new UserStateFragment2();
				break;
			case TAB_INFO:
				mCurrFragment = new UserInfoFragement();
				break;
		}
		Bundle args = new Bundle();
		args.putLong("userId", mUserId);
		mCurrFragment.setArguments(args);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.user_page, mCurrFragment);
		ft.commitAllowingStateLoss();
		updateSelectBg();
	}

	@Override
	public void onClick(View v) {
		// Until a profile response has set mUserObj, every button, including back, only shows this
		// toast.
		if(mUserObj == null){
			Toast.makeText(this, "个人资料下载失败", Toast.LENGTH_SHORT).show();
			return;
		}
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.hi_her_layout:
				hi();
				break;
			case R.id.follow_her_layout:
				follow();
				break;
			case R.id.chat_her_layout:
				try {
					// Chat opens only for other users; the head photo URL is "" when the profile
					// has none.
					if(mUserId != JApi.sharedAPI().getUserId()){
						String headPhotoUrl = "";
						if(mUserObj.has("headPhotoUrl"))
							headPhotoUrl = mUserObj.getString("headPhotoUrl");
						ChatActivity.startMe(
								this,
								mUserId,
								mUserObj.getString("username"),
								headPhotoUrl);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					MobclickAgent.reportError(this, "会员个人资料数据出错! Id:" + mUserId);
				}
				break;
			case R.id.state_tab_layout:
				if(mUserObj != null){
					if(mCurrTab != TAB_STATE) {
						mCurrTab = TAB_STATE;
						updateHomeInfoFragment();
					}
				}
				break;
			case R.id.info_tab_layout:
				if(mUserObj != null){
					if(mCurrTab != TAB_INFO) {
						mCurrTab = TAB_INFO;
						updateHomeInfoFragment();
					}
				}
				break;
		}
	}

	/**
	 * A greeting is sent only to another user of a different gender, and only when the viewer's
	 * head-photo pass value is at least 2; otherwise the head-photo prompt is shown. On success
	 * the hi icon and text change. Failures other than ERR_INFO_RATE show nothing.
	 */
	private void hi() {
		if(mUserId != JApi.sharedAPI().getUserId()){
			if(mUserGender == JApi.sharedAPI().getMyGender()){
				Toast.makeText(this, "暂不支持同性互相打招呼哦！", Toast.LENGTH_SHORT).show();
			} else{
				if(SettingUtils.getInstance().getHeadPhotoPass() < 2){
					Utils.promptHeadphoto(this);
				}
				else{
					JApi.sharedAPI().hi(this, mUserId, new JApi.JApiResponse() {

						@Override
						public void onHit(String jsonReply) {

						}

						@Override
						public void onResponseSuccess(String jsonReply) {
							Toast.makeText(UserInfoActivity.this, "打招呼成功",
									Toast.LENGTH_SHORT).show();
							mHi.setBackgroundResource(R.drawable.brilarix_user_info_hi_true);
							mHiTv.setTextColor(Color
									.parseColor("#252525"));
						}

						@Override
						public void onResponseFail(String jsonReply, int ret,
												   String errorMessage) {
							if (ret == HttpCode.ERR_INFO_RATE) {
								Toast.makeText(UserInfoActivity.this,
										"您的资料不全，请确保头像和基本资料填写完全。", Toast.LENGTH_SHORT)
										.show();
							}
						}

						@Override
						public void onRequestFailed(String jsonReply) {
						}
					});
				}
			}
		}
	}

	/**
	 * Applies the same three checks as hi(). mIsMyFollow then decides between follow and defollow,
	 * and both requests report to mChangeFollowResponse.
	 */
	private void follow() {
		if(mUserId != JApi.sharedAPI().getUserId()){
			if(mUserGender == JApi.sharedAPI().getMyGender()){
				Toast.makeText(this, "暂不支持同性互相关注哦！", Toast.LENGTH_SHORT).show();
			} else{
				if(SettingUtils.getInstance().getHeadPhotoPass() < 2){
					Utils.promptHeadphoto(this);
				}
				else if (mIsMyFollow == 0) {
					JApi.sharedAPI().follow(this, mUserId, mChangeFollowResponse);
				} else {
					JApi.sharedAPI().defollow(this, mUserId, mChangeFollowResponse);
				}
			}
		}
	}

	/**
	 * One callback handles both follow and unfollow. Success flips mIsMyFollow, so 0 becomes 1 and
	 * shows "关注成功". On failure the flag is unchanged, so 0 still means a follow attempt failed.
	 */
	JApi.JApiResponse mChangeFollowResponse = new JApi.JApiResponse() {

		@Override
		public void onResponseSuccess(String jsonReply) {
			Log.d(TAG, jsonReply);
			mIsMyFollow = 1 - mIsMyFollow;
			updateFollowIcon();
			if (mIsMyFollow == 1) {
				Toast.makeText(UserInfoActivity.this, "关注成功",
						Toast.LENGTH_SHORT).show();
				mFollowTv.setTextColor(Color
						.parseColor("#252525"));
				mFollowTv.setText("已关注");
			} else {
				Toast.makeText(UserInfoActivity.this, "取消关注成功",
						Toast.LENGTH_SHORT).show();
				mFollowTv.setTextColor(Color
						.parseColor("#ffffff"));
				mFollowTv.setText("未关注");
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret,
								   String errorMessage) {
			if(ret == HttpCode.ERR_INFO_RATE){
				Toast.makeText(UserInfoActivity.this, "您的资料不全，请确保头像和基本资料填写完全。",
						Toast.LENGTH_SHORT).show();
			}
			else{
				if (mIsMyFollow == 0) {
					Toast.makeText(UserInfoActivity.this, "关注失败",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(UserInfoActivity.this, "取消关注失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onRequestFailed(String jsonReply) {
		}

		@Override
		public void onHit(String jsonReply) {

		}
	};

	/**
	 * Sets the follow icon, text and colour from mIsMyFollow: 1 means followed and any other value
	 * means not followed.
	 */
	private void updateFollowIcon() {
		if (mIsMyFollow == 1) {
			mFollow.setImageResource(R.drawable.brilarix_user_info_follow_true);
			mFollowTv.setTextColor(Color
					.parseColor("#252525"));
			mFollowTv.setText("已关注");
		} else {
			mFollow.setImageResource(R.drawable.brilarix_user_info_follow_false);
			mFollowTv.setTextColor(Color
					.parseColor("#ffffff"));
			mFollowTv.setText("未关注");
		}
	}

	/**
	 * Status 0 and 1 both show the online label; any other value shows offline.
	 */
	private void updateOnlineIcon(int online) {
		if (online == 0) {
			mOnlineLabel
					.setText("(在线)");
		} else if (online == 1) {
			mOnlineLabel.setText("(在线)");
		} else {
			mOnlineLabel
					.setText("(离线)");
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if(bNeedRefreshUserInfo)
			getUserInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	/**
	 * The selected tab gets white text and a visible index marker, and the other tab gets dark
	 * text. With mCurrTab at -1, nothing changes.
	 */
	private void updateSelectBg() {
		if (mCurrTab == TAB_INFO) {
			mInfoTabIndexIv.setVisibility(View.VISIBLE);
			mStateTabIndexIv.setVisibility(View.INVISIBLE);

			mInfoTab.setTextColor(Color
					.parseColor("#ffffff"));
			mStateTab.setTextColor(Color
					.parseColor("#252525"));

		} else if(mCurrTab == TAB_STATE) {
			mInfoTabIndexIv.setVisibility(View.INVISIBLE);
			mStateTabIndexIv.setVisibility(View.VISIBLE);

			mStateTab.setTextColor(Color
					.parseColor("#ffffff"));
			mInfoTab.setTextColor(Color
					.parseColor("#252525"));
		}
	}

	/**
	 * Returns null until a profile response has been parsed.
	 */
	public final JSONObject getUserObject(){
		return mUserObj;
	}

	private void showReportDialog() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		View mView = LayoutInflater.from(this).inflate(
				R.layout.brilarix_dialog_pingbi, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(mView);
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.DialogStyle);
		window.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Returns 0 when the response carried no lastLoginTime.
	 */
	public final long getUserLastLoginTime(){
		return mLastLoginTime;
	}

	/**
	 * The constellation label only becomes visible once this is called.
	 */
	public final void setConstellation(String constellation){
		mConstellation.setVisibility(View.VISIBLE);
		mConstellation.setText(constellation);
	}
	
	/**
	 * Scrolls to the top one last time, then stops the layout listener from forcing further
	 * scrolls.
	 */
	public void removeGlobalOnLayoutListener(){
		mScrollView.fullScroll(View.FOCUS_UP);
		mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
	}
	
	/**
	 * Registered in initView(), so every layout change pulls the scroll view to the top until it
	 * is removed.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){

		@Override
		public void onGlobalLayout() {
			mScrollView.fullScroll(View.FOCUS_UP);
		}
	};

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
}

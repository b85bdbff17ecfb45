/*
 * Hosts the main screen's bottom tab bar and swaps one content fragment per tab into the
 * home_fragments container. Startup runs in a fixed order: push setup, the restored or default
 * tab, the exit receiver, the profile fetch, the update check, the recommendation screen or the
 * daily dialog, and a one-shot location fix that is then reported to the server. While resumed, a
 * high-priority ordered broadcast receiver takes push messages, raises notifications when the chat
 * tab is not shown, and refreshes the unread badges from the chat history database. The current
 * tab number and the mFragment reference are the shared state most methods check.
 */
package com.brilarix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.igexin.sdk.PushManager;
import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.receiver.ActivityExitBroadcastReceiver;
import com.brilarix.ui.Fragment.ChatFragment2;
import com.brilarix.ui.Fragment.HotMemberFragment;
import com.brilarix.ui.Fragment.MatchFragment;
import com.brilarix.ui.Fragment.MyFragment;
import com.brilarix.ui.Fragment.QuanFragment;
import com.brilarix.utils.DateUtils;
import com.brilarix.utils.GeoPoint;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab clicks, the back key, push broadcasts and activity results all arrive here and act on the
 * current tab and fragment.
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = HomeActivity.class.getSimpleName();

	/**
	 * Tab ids start at 1 so that the initial mCurrTab of 0 matches none of them, and the first
	 * click always switches.
	 */
	private static final int TAB_CHAT = 1;
	private static final int TAB_RECOMMEND = 2;
	private static final int TAB_JIAGNAI = 3;
	private static final int TAB_QUAN = 4;
	private static final int TAB_MY = 5;

	/**
	 * Zero means no tab chosen yet; onSaveInstanceState stores it under "curr_tab" so a recreated
	 * screen can restore it.
	 */
	private int mCurrTab = 0;
	/**
	 * Set by the first back press and cleared by handler message 1 two seconds later; a second
	 * press while it is true leaves for the home screen.
	 */
	private boolean bQuit = false;

	private ActivityExitBroadcastReceiver mActivityExitReceiver;

	private FragmentManager mFm;
	/**
	 * Whatever fragment was last put into home_fragments; the badge and broadcast code use
	 * isInstance on it to decide whether the chat or quan fragment is showing.
	 */
	private Fragment mFragment;

	/**
	 * Only one listener is held; registering another replaces the first.
	 */
	private OnActivityResultListener mActivityResultListener;

	private ImageView mChatIv, mRecommendIv, mMyIv, mSearchIv, mForumIv;
	private TextView mChatTv, mRecommendTv, mMyTv, mSearchTv, mForumTv;
	private ProgressDialog mProgressBar;
	private ImageView mUnreadMsgIv, mUnreadQuanIv;
	private RelativeLayout mChat, mRecommend, mBrilaRix, mQuan, mMy;

	/**
	 * Cleared when the recommendation screen is launched at startup, so the daily dialog waits
	 * until that screen returns with request code 2.
	 */
	private boolean isNeedCheckFirstLogin = true;
	private String msg;
	private LocationManagerProxy mLocationManagerProxy;

	/**
	 * Held so that handler message 2 can close it three seconds after it is shown.
	 */
	private AlertDialog aiBiAutoDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "HomeActivity launched.");
		setContentView(R.layout.brilarix_activity_home);
		exitPreviousActivity();
		PushManager.getInstance().initialize(this);
		PushManager.getInstance().turnOnPush(this);
		mFm = getSupportFragmentManager();
		initView();
		// A recreated screen keeps the tab and fragment that the fragment manager restored.
		mFragment = savedInstanceState != null ? mFm.findFragmentById(R.id.home_fragments) : null;
		if (mFragment != null) {
			// The tab is read back only when a fragment was restored, so the highlight matches the
			// fragment already on screen.
			mCurrTab = savedInstanceState.getInt("curr_tab");
			updateViewBgColor();
		} else {
			// mCurrTab is still 0 here, so the click passes the same-tab check in onClick and both
			// highlights the tab and creates its fragment.
			mBrilaRix.performClick();
		}
		mActivityExitReceiver = new ActivityExitBroadcastReceiver(this)
				.register();
		mActivityExitReceiver.register();
		// The profile fetch and the update check run asynchronously; their callbacks arrive later
		// on the activity.
		getMyUserInfo();
		checkNewVersion();

		Intent intent = getIntent();
		// Thirty days in milliseconds, 2,592,000,000, which is larger than the int maximum of
		// 2,147,483,647, so the 1000L literal keeps the product in long arithmetic.
		long oneMon = 1000L * 60 * 60 * 24 * 30;
		long interval = Calendar.getInstance().getTimeInMillis()
				- SettingUtils.getInstance().getLastQunHiTime();
		Log.d(TAG, "oneMon:" + oneMon + ",interval:" + interval);
		// The recommendation screen opens after a fresh registration or when more than thirty days
		// have passed since it was last opened; the time saved afterwards restarts that thirty-day
		// count.
		if (intent.hasExtra("register_success") || interval > oneMon) {
			isNeedCheckFirstLogin = false;
			Intent i = new Intent(this, RecommendActivity.class);
			// Request code 2 is matched in onActivityResult, which then runs the daily-dialog
			// check.
			startActivityForResult(i, 2);
			SettingUtils.getInstance().saveLastQunHiTime(Calendar.getInstance().getTimeInMillis());
		}

		if (isNeedCheckFirstLogin)
			showGiftDialogIfFirstLoginOfDay();

		SettingUtils.getInstance().setNotFirstIn();
		if (intent.hasExtra("register_success")) {
			umengRegister();
		}

		// The stored last location is synced first, then a new fix is requested; that fix goes
		// through notifyLocation to the report callback.
		JApplication.mApp.syncLastUserLocation(this);
		startLocationUpdate();

	}

	

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only intents marked as coming from the notification bar change the tab; a stored user id
		// of 0 sends the user to login instead and closes this screen.
		if (intent.hasExtra("fromNotificationBar")) {
			if(SettingUtils.getInstance().getMyUserId() == 0){
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
				finish();
				return;
			}
			mChat.performClick();
		}
	}

	/**
	 * Compares the stored login day with today's formatted date, so the dialog appears at most
	 * once per calendar day as DateUtils formats it; the day is saved before the dialog is shown.
	 */
	private void showGiftDialogIfFirstLoginOfDay() {
		String lastLoginDay = SettingUtils.getInstance().getLoginDay();
		String nowLoginDay = DateUtils.formatDate(System
				.currentTimeMillis());
		if (lastLoginDay == null || !nowLoginDay.equals(lastLoginDay)) {// 当天第一次登录
																		// 赠送ai币
			SettingUtils.getInstance().setLoginDay(nowLoginDay);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			View mView = LayoutInflater.from(this).inflate(
					R.layout.brilarix_auto_present_aibi_dialog, null);
			aiBiAutoDialog = new AlertDialog.Builder(this).create();
			// The custom layout is put on the window only after show(), replacing the builder's
			// empty content.
			aiBiAutoDialog.show();
			Window window = aiBiAutoDialog.getWindow();
			window.setContentView(mView);
			window.setGravity(Gravity.CENTER);
			window.setWindowAnimations(R.style.dialog);
			// Handler message 2 closes the dialog after 3000 ms if it is still showing.
			mHandler.sendEmptyMessageDelayed(2, 3000);
		}
	}

	/**
	 * The proxy is kept in a field because the listener removes itself from it and onDestroy
	 * releases it.
	 */
	public void startLocationUpdate() {
		Log.d(TAG, "startLocationUpdate");
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.requestLocationData(
				"lbs", -1, 200, amapLocationListener);
	}

	private AMapLocationListener amapLocationListener = new AMapLocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {

		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			// Only a fix with error code 0 is passed on; after the first such fix the listener
			// unregisters itself, so one good fix is reported per start.
			if (location != null
					&& location.getAMapException().getErrorCode() == 0) {

				notifyLocation(location);

				mLocationManagerProxy.removeUpdates(this);
			}
		}
	};

	/**
	 * Hands the fix to the report callback first, then stores it on the application as the last
	 * known location.
	 */
	private void notifyLocation(AMapLocation location) {
		if (location != null) {
			locationChageCallback.update(location);
			JApplication.mApp.setLastLocation(location);
		}
	}

	/**
	 * Message 1 ends the two-second back-key window; message 2 closes the daily dialog.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.d(TAG, "back key not pressed within 2 seconds.");
				bQuit = false;
				break;
			case 2:
				if (aiBiAutoDialog != null && aiBiAutoDialog.isShowing()) {
					aiBiAutoDialog.dismiss();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Reads the UMENG_CHANNEL meta-data entry and logs an analytics event whose name ends with
	 * that channel.
	 */
	public void umengRegister() {
		// 注册
	
		try {
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			msg = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		MobclickAgent.onEvent(this, "register_new_user_" + msg);
	}

	/**
	 * The red dot on the chat tab follows the boolean alone; counts are passed to the chat
	 * fragment separately.
	 */
	public void updateUnreadMsg(boolean hasUnreadMessage) {
		Log.d(TAG, "updateUnreadMsg() " + hasUnreadMessage);
		if (hasUnreadMessage) {
			mUnreadMsgIv.setVisibility(View.VISIBLE);
		} else {
			mUnreadMsgIv.setVisibility(View.GONE);
		}
	}

	public void updateUnreadQuan(boolean hasUnreadQuan) {
		Log.d(TAG, "updateUnreadQuan() " + hasUnreadQuan);
		if (hasUnreadQuan) {
			mUnreadQuanIv.setVisibility(View.VISIBLE);
		} else {
			mUnreadQuanIv.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the server's profile into SettingUtils; username, age and gender must be present,
	 * while the other fields are read only when present.
	 */
	private void getMyUserInfo() {
		JApi.sharedAPI().getUserInfo(this, JApi.sharedAPI().getUserId(),
				new JApi.JApiResponse() {

					@Override
					public void onResponseSuccess(String jsonReply) {
						Log.d(TAG, jsonReply);
						try {
							JSONObject response = new JSONObject(jsonReply);
							JSONObject userObj = response.getJSONObject("user");
							SettingUtils.getInstance().saveMyUsename(
									userObj.getString("username"));
							SettingUtils.getInstance().saveMyAge(
									userObj.getInt("age"));
							SettingUtils.getInstance().saveMyGender(
									userObj.getInt("gender"));
							if (userObj.has("currProvince"))
								SettingUtils.getInstance().saveMyCurrProvince(
										(Integer) userObj.get("currProvince"));
							if (userObj.has("currCity"))
								SettingUtils.getInstance().saveMyCurrCity(
										(Integer) userObj.get("currCity"));
							if (userObj.has("personalId"))
								SettingUtils.getInstance().saveMyPersonalId(
										(String) userObj.get("personalId"));
							// A missing svip field is stored as 0 rather than left at the old
							// value.
							if (userObj.has("svip"))
								SettingUtils.getInstance().saveMySVip(
										((Integer) userObj.get("svip"))
												.byteValue());
							else
								SettingUtils.getInstance().saveMySVip(
										(byte) 0);
							// Two checks pick one of four photo states: whether a processed
							// headPhotoUrl exists, and whether a rawHeadPhotoUrl exists without
							// the audit-fail prefix. For example, a user with headPhotoUrl set and
							// a raw URL lacking the prefix is saved as 3.
							if (!userObj.has("headPhotoUrl")) {
								SettingUtils.getInstance().saveMyHeaderUrl(null);
								if (userObj.has("rawHeadPhotoUrl")
										&& !userObj.getString(
												"rawHeadPhotoUrl")
												.startsWith(
														Constants.AUDIT_FAIL_PREFIX)) {
									SettingUtils.getInstance()
											.saveHeadPhotoPass(2);// 2
																	// 审核中
								} else {
									SettingUtils.getInstance()
											.saveHeadPhotoPass(0);// 0 未上传
								}
							} else {
								SettingUtils.getInstance().saveMyHeaderUrl(
										userObj.getString("headPhotoUrl"));
								if (userObj.has("rawHeadPhotoUrl")
										&& !userObj.getString(
												"rawHeadPhotoUrl")
												.startsWith(
														Constants.AUDIT_FAIL_PREFIX)) {
									SettingUtils.getInstance()
											.saveHeadPhotoPass(3);// 3
																	// 审核过了
								} else {
									SettingUtils.getInstance()
											.saveHeadPhotoPass(4);// 4
																	// 以前过了现在审核中
								}
							}
						} catch (JSONException e) {
							// A malformed reply is logged and reported with the user id; settings
							// saved before the failing field keep their new values.
							e.printStackTrace();
							MobclickAgent
									.reportError(
											HomeActivity.this,
											"Home个人基本资料数据格式出错! Id:"
													+ JApi.sharedAPI()
															.getUserId());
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

	/**
	 * Registers a download listener that shows a progress dialog when a download starts and closes
	 * it when the download ends.
	 */
	private void checkNewVersion() {
		autoUpdate();
		UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
			@Override
			public void OnDownloadEnd(int resultCode, String filePath) {
				Log.d(TAG, "OnDownloadEnd");
				if (mProgressBar.isShowing())
					mProgressBar.dismiss();
			}

			@Override
			public void OnDownloadStart() {
				Log.d(TAG, "OnDownloadStart");
				mProgressBar = ProgressDialog.show(HomeActivity.this, "提示",
						"正在下载将爱新版本", true, true);
			}

			@Override
			public void OnDownloadUpdate(int progress) {
				Log.d(TAG, "OnDownloadUpdate");
			}
		});
	}

	/**
	 * Updates are checked on any network, and the automatic popup is turned off, so the listener
	 * decides what to show; only status 0 leads to the update dialog.
	 */
	private void autoUpdate() {
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					Log.d(TAG, "发现将爱新版本");
					showUpdate(updateInfo);
					break;
				case 1: // has no update
					Log.d(TAG, "没有更新");
					break;
				case 2: // none wifi
					Log.d(TAG, "没有wifi连接， 只在wifi下更新");
					break;
				case 3: // time out
					Log.d(TAG, "超时");
					break;
				}
			}
		});
		UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {

			@Override
			public void onClick(int status) {

			}
		});

	}

	/**
	 * Shows the update dialog built from the response the update listener received.
	 */
	private void showUpdate(UpdateResponse updateInfo) {
		Log.d(TAG, "showUpdate()");
		UmengUpdateAgent.showUpdateDialog(this, updateInfo);
	}

	/**
	 * Sends the exit action so that screens listening for it can close; it is sent before this
	 * activity registers its own exit receiver.
	 */
	private void exitPreviousActivity() {
		Intent intent = new Intent();
		intent.setAction("com.brilarix.exit");
		sendBroadcast(intent);
	}

	/**
	 * Unregisters the exit receiver, cancels the API requests made with this activity, and
	 * releases the location proxy.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		mActivityExitReceiver.unregister();
		JApi.sharedAPI().cancelRequests(this);
		mLocationManagerProxy.destroy();
	}

	/**
	 * Mind the pairing of views with tabs: mMyIv and mMyTv light up for TAB_JIAGNAI, mSearchIv and
	 * mSearchTv for TAB_QUAN, and mForumIv and mForumTv for TAB_MY.
	 */
	private void initView() {
		mChat = (RelativeLayout) findViewById(R.id.home_chat);
		mRecommend = (RelativeLayout) findViewById(R.id.home_recommend);
		mBrilaRix = (RelativeLayout) findViewById(R.id.home_brilarix);
		mQuan = (RelativeLayout) findViewById(R.id.home_quan);
		mMy = (RelativeLayout) findViewById(R.id.home_my);
		mChatIv = (ImageView) findViewById(R.id.home_chat_iv);
		mUnreadMsgIv = (ImageView) findViewById(R.id.home_unread_iv);
		mUnreadQuanIv = (ImageView) findViewById(R.id.quan_unread_iv);
		mRecommendIv = (ImageView) findViewById(R.id.home_recommend_iv);
		mMyIv = (ImageView) findViewById(R.id.home_brilarix_iv);
		mSearchIv = (ImageView) findViewById(R.id.home_search_iv);
		mForumIv = (ImageView) findViewById(R.id.home_my_iv);
		mChatTv = (TextView) findViewById(R.id.home_chat_tv);
		mRecommendTv = (TextView) findViewById(R.id.home_recommend_tv);
		mMyTv = (TextView) findViewById(R.id.home_brilarix_tv);
		mSearchTv = (TextView) findViewById(R.id.home_search_tv);
		mForumTv = (TextView) findViewById(R.id.home_my_tv);
		mChat.setOnClickListener(this);
		mRecommend.setOnClickListener(this);
		mBrilaRix.setOnClickListener(this);
		mQuan.setOnClickListener(this);
		mMy.setOnClickListener(this);
	}

	/**
	 * The push receiver is registered here and unregistered in onPause, so messages are handled
	 * only while this screen is in the foreground; badges are recomputed on each resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		MobclickAgent.onResume(this);
		registerMsgBroadcast(broadcastRec);

		checkUnreadMessage();
		checkUnreadQuan();

		if(SettingUtils.getInstance().hasIncomingMatcher()){
			getAllMatchingUsers();
		}
	}

	/**
	 * Unread chat messages and unread notices of types 105, 101 and 108 are counted separately.
	 * With 0 messages and 2 notices the tab dot still shows, because it uses the sum.
	 */
	public void checkUnreadMessage() {
		// 更新未读消息标志
		int unreadMsgNumber = ChatHistoryDbManager.getInstance(this)
				.findUnreadMsgNumber();
		
		int unreadNotifyNumber = ChatHistoryDbManager.getInstance(this)
				.findUnreadNotify(105);
		unreadNotifyNumber += ChatHistoryDbManager.getInstance(this)
				.findUnreadNotify(101);
		unreadNotifyNumber += ChatHistoryDbManager.getInstance(this)
				.findUnreadNotify(108);

		updateUnreadMsg((unreadMsgNumber + unreadNotifyNumber) > 0);

		// Only the chat fragment receives the separate counts; other tabs see just the dot.
		if (ChatFragment2.class.isInstance(mFragment)) {
			((ChatFragment2) mFragment).setUnreadMsgFlag(unreadMsgNumber);
			((ChatFragment2) mFragment).setUnreadNoticeFlag(unreadNotifyNumber);
		}
	}

	/**
	 * Sums unread notices of types 110, 114 and 113 for the quan tab dot; inside the quan
	 * fragment, 110 and 114 share one flag and 113 has its own.
	 */
	public void checkUnreadQuan() {
		int unreadAibaNumber = ChatHistoryDbManager.getInstance(this)
				.findUnreadNotify(110);

		int unreadReplyNumber = ChatHistoryDbManager.getInstance(this)
				.findUnreadNotify(114);

		int unreadYueNumber = ChatHistoryDbManager.getInstance(this)
				.findUnreadNotify(113);

		updateUnreadQuan((unreadAibaNumber + unreadYueNumber + unreadReplyNumber) > 0);

		if (QuanFragment.class.isInstance(mFragment)) {
			((QuanFragment) mFragment).setUnreadAibaFlag((unreadAibaNumber + unreadReplyNumber) > 0);
			((QuanFragment) mFragment).setUnreadYueFlag(unreadYueNumber > 0);
		}
	}

	/**
	 * Must mirror onResume: the receiver registered there is removed here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		MobclickAgent.onPause(this);
		unregisterReceiver(broadcastRec);
	}

	/**
	 * Tapping the tab that is already current does nothing, so its fragment is not rebuilt.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.home_chat:
			if (mCurrTab != TAB_CHAT) {
				mCurrTab = TAB_CHAT;
				updateViewBgColor();
				updateHomeInfoFragment();
			}
			break;
		case R.id.home_recommend:
			if (mCurrTab != TAB_RECOMMEND) {
				mCurrTab = TAB_RECOMMEND;
				updateViewBgColor();
				updateHomeInfoFragment();
			}
			break;
		case R.id.home_brilarix:
			if (mCurrTab != TAB_JIAGNAI) {
				mCurrTab = TAB_JIAGNAI;
				updateViewBgColor();
				updateHomeInfoFragment();
			}
			break;
		case R.id.home_quan:
			if (mCurrTab != TAB_QUAN) {
				mCurrTab = TAB_QUAN;
				updateViewBgColor();
				updateHomeInfoFragment();
			}
			break;
		case R.id.home_my:
			if (mCurrTab != TAB_MY) {
				mCurrTab = TAB_MY;
				updateViewBgColor();
				updateHomeInfoFragment();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Only the tab number is saved; the fragment itself is restored by the fragment manager.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curr_tab", mCurrTab);
	}

	/**
	 * Each switch creates a new fragment and replaces the container's content. No back-stack entry
	 * is kept, and commitAllowingStateLoss lets the switch go through even after the state has
	 * been saved.
	 */
	private void updateHomeInfoFragment() {
		Log.d(TAG, "updateHomeInfoFragment " + mCurrTab);
		switch (mCurrTab) {
		case TAB_CHAT:
			mFragment = new ChatFragment2();
			break;

		case TAB_RECOMMEND:
			mFragment = new MatchFragment();
			break;
		case TAB_JIAGNAI:
			mFragment = new HotMemberFragment();
			break;
		case TAB_QUAN:
			mFragment = new QuanFragment();
			break;
		case TAB_MY:
			mFragment = new MyFragment();
			break;
		default:
			break;
		}
		FragmentTransaction ft = mFm.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.home_fragments, mFragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * The first back press sets bQuit, shows a toast and posts message 1 for 2000 ms later. A
	 * press at 1.5 s therefore clears the image cache and brings up the launcher without finishing
	 * this activity; a press at 2.5 s starts the cycle again. Other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		Log.d(TAG, "onKeyDown " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "onKeyDown BACK");
			if (bQuit) {
				JApplication.mApp.getCacheManager().clearImageCache();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			} else {
				bQuit = true;
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(1, 2000);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	
	/**
	 * Registered with priority 1000, it aborts the ordered broadcast so receivers of lower
	 * priority do not get the push message.
	 */
	private final BroadcastReceiver broadcastRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			if (intent.getAction().equals("com.brilarix.intent.action.push_message")) {
				String message = intent.getStringExtra("extra.message");
				String senderName = intent.getStringExtra("extra.user.name");
				long senderId = intent.getLongExtra("extra.user.id", 0);
				intent.getLongExtra("extra.message.time", 0);
				int admin = intent.getIntExtra("extra.admin", 0);
				int len = intent.getIntExtra("extra.voice.len", 0);
				// For admin values below 100 the text depends on the voice length: positive for
				// voice, -1 for a picture, -2 for a gift, otherwise the message itself.
				if (admin < 100) {
					String showMsg = message;
					if (len > 0) {
						showMsg = "发来一段语音";
					} else if (len == -1) {
						showMsg = "发来一张图片";
					} else if (len == -2){
						showMsg = "送你一个礼物";
					}
					// A system notification is raised only when the chat fragment is not shown,
					// since that fragment displays the message itself.
					if (!ChatFragment2.class.isInstance(mFragment)) {
						JApplication.mApp.showNotification(senderId,
								senderName, showMsg);
					}
				} else {
					// For admin 100 an empty sender name is replaced by a placeholder chosen by
					// this user's gender.
					if (admin == 100 && !ChatFragment2.class.isInstance(mFragment)) {
						if(TextUtils.isEmpty(senderName)){
							senderName = "有个帅哥";
							if (JApi.sharedAPI().getMyGender() == 1) {
								senderName = "有个美女";
							}
						}
						String[] hi = {"觉得你很赞，和你打了个招呼","好有眼光，和你打了个招呼","觉得你很可爱，和你打了个招呼"};
						// The greeting is picked by current time in ms modulo 3; for example, a
						// time ending in 1001 gives index 2, because 1001 % 3 = 2.
						int count = (int)(Calendar.getInstance().getTimeInMillis()%hi.length);
						JApplication.mApp.showNotification(senderId,
								"客服小艾", senderName + hi[count]);
					}
				}

				//匹配通知处理
				if(admin == 12){
					// Admin value 12 triggers the matching fetch at once, not only on the next
					// resume.
					getAllMatchingUsers();
				}
				
				// The chat fragment receives only messages with admin up to 100, and admin 100 is
				// included.
				if (mFragment != null
						&& ChatFragment2.class.isInstance(mFragment)) {
					if(admin <= 100)
						((ChatFragment2) mFragment).messageIncoming(senderId,
							senderName, len, message);
				} 
				
				// Badges are recomputed from the database after every push, whatever its admin
				// value.
				checkUnreadMessage();
				checkUnreadQuan();
			}
		}
	};

	/**
	 * Receives the push-message action with priority 1000, which lets broadcastRec abort it for
	 * lower receivers.
	 */
	public void registerMsgBroadcast(BroadcastReceiver callback) {
		IntentFilter intentFilter = new IntentFilter("com.brilarix.intent.action.push_message");
		intentFilter.setPriority(1000);
		registerReceiver(callback, intentFilter);
	}

	/**
	 * Return true when the result was consumed; the activity's default handling then is skipped.
	 */
	public interface OnActivityResultListener {
		boolean onResult(int requestCode, int resultCode, Intent data);
	}

	public void registerOnActivityResultListener(OnActivityResultListener l) {
		mActivityResultListener = l;
	}

	public void unregisterOnActivityResultListener() {
		mActivityResultListener = null;
	}

	/**
	 * The (short) cast keeps only the low 16 bits of the code passed on, so 0x10002 becomes 2. The
	 * check for code 2 further down uses the value as it was received.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		boolean handled = false;
		if (mActivityResultListener != null) {
			handled = mActivityResultListener.onResult((short) requestCode,
					resultCode, data);
		}

		if (!handled) {
			super.onActivityResult((short) requestCode, resultCode, data);
		}
		// Code 2 is the recommendation screen launched in onCreate; once it returns, the
		// daily-dialog check runs.
		if(requestCode == 2  ){
			showGiftDialogIfFirstLoginOfDay();
		}
	}
	
	
    /**
     * Shows a cancellable progress dialog while fetching. MatchActivity opens only for a positive
     * userId, and the reply's "more" flag is stored so that onResume fetches again. A parse error
     * or server failure clears the flag; a failed request leaves it, so the fetch is retried on
     * the next resume.
     */
    private void getAllMatchingUsers() {
		final ProgressDialog dialog = ProgressDialog.show(this, null, "请稍后...", true, true);
		JApi.sharedAPI().getAllMatchings(this, true, 1, new JApi.JApiResponse() {
			
			@Override
			public void onResponseSuccess(String jsonReply) {
				dialog.dismiss();
				try {
					JSONObject response = new JSONObject(jsonReply);
					if (response.has("matchings")) {
						JSONObject m = response.getJSONObject("matchings");
						Intent i = new Intent(HomeActivity.this, MatchActivity.class);
						if (m.has("userId") && m.getLong("userId") > 0) {
							i.putExtra("userId", m.getLong("userId"));
							i.putExtra("username", m.getString("username"));
							i.putExtra("url", m.getString("headphotoUrl"));
							startActivity(i);
						}
					}
					if (response.getBoolean("more")) {
						SettingUtils.getInstance().saveIncomingMatcher(true);
					}else{
						SettingUtils.getInstance().saveIncomingMatcher(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SettingUtils.getInstance().saveIncomingMatcher(false);
				} 
			}
			
			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				dialog.dismiss();
				SettingUtils.getInstance().saveIncomingMatcher(false);
			}
			
			@Override
			public void onRequestFailed(String jsonReply) {
				dialog.dismiss();
			}

			@Override
			public void onHit(String jsonReply) {
				
			}
		});
	}

    /**
     * Converts the fix into a GeoPoint and reports it only when Utils.checkReportStatus allows.
     * After a successful report, the point and the time are saved so that later checks can compare
     * with them.
     */
    private JApplication.LocationUpdateCallback locationChageCallback = new JApplication.LocationUpdateCallback() {
		
		@Override
		public void update(AMapLocation location) {
			Log.d(TAG, "locationChageCallback:update");
			if (null == location) {
				Log.d(TAG, "getLastLocationAsync:update null");
			} else {
				final GeoPoint p = Utils.fromLocation(location);
				if (Utils.checkReportStatus(HomeActivity.this, p)) {
					JApi.sharedAPI().reportLocation(HomeActivity.this, p, new JApi.JApiResponse() {
						
						@Override
						public void onResponseSuccess(String jsonReply) {
							Log.d(TAG, "report location success.");
							SettingUtils.getInstance().saveLastReportLocation(p);
							SettingUtils.getInstance().saveLastLocationReportTime(Calendar.getInstance().getTimeInMillis());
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
			}
		}

    };

    /**
     * Exactly one tab gets its down image and the highlight colour while the others get their up
     * images and grey; the default case leaves the bar as it was.
     */
    private void updateViewBgColor() {
    	switch (mCurrTab) {
		case TAB_CHAT:
			mChatIv.setBackgroundResource(R.drawable.brilarix_home_chat_down);
			mRecommendIv.setBackgroundResource(R.drawable.brilarix_home_recommend_up);
			mMyIv.setBackgroundResource(R.drawable.brilarix_home_brilarix_up);
			mSearchIv.setBackgroundResource(R.drawable.brilarix_home_circle_up);
			mForumIv.setBackgroundResource(R.drawable.brilarix_home_my_up);
			mChatTv.setTextColor(Color.parseColor("#ef2a6f"));
			mRecommendTv.setTextColor(Color.parseColor("#737373"));
			mMyTv.setTextColor(Color.parseColor("#737373"));
			mSearchTv.setTextColor(Color.parseColor("#737373"));
			mForumTv.setTextColor(Color.parseColor("#737373"));
			break;
			
		case TAB_JIAGNAI:
			mChatIv.setBackgroundResource(R.drawable.brilarix_home_chat_up);
			mRecommendIv.setBackgroundResource(R.drawable.brilarix_home_recommend_up);
			mMyIv.setBackgroundResource(R.drawable.brilarix_home_brilarix_down);
			mSearchIv.setBackgroundResource(R.drawable.brilarix_home_circle_up);
			mForumIv.setBackgroundResource(R.drawable.brilarix_home_my_up);
			mChatTv.setTextColor(Color.parseColor("#737373"));
			mRecommendTv.setTextColor(Color.parseColor("#737373"));
			mMyTv.setTextColor(Color.parseColor("#ef2a6f"));
			mSearchTv.setTextColor(Color.parseColor("#737373"));
			mForumTv.setTextColor(Color.parseColor("#737373"));
			break;
			
		case TAB_MY:
			mChatIv.setBackgroundResource(R.drawable.brilarix_home_chat_up);
			mRecommendIv.setBackgroundResource(R.drawable.brilarix_home_recommend_up);
			mMyIv.setBackgroundResource(R.drawable.brilarix_home_brilarix_up);
			mSearchIv.setBackgroundResource(R.drawable.brilarix_home_circle_up);
			mForumIv.setBackgroundResource(R.drawable.brilarix_home_my_down);
			mChatTv.setTextColor(Color.parseColor("#737373"));
			mRecommendTv.setTextColor(Color.parseColor("#737373"));
			mMyTv.setTextColor(Color.parseColor("#737373"));
			mSearchTv.setTextColor(Color.parseColor("#737373"));
			mForumTv.setTextColor(Color.parseColor("#ef2a6f"));
			break;
			
		case TAB_QUAN:
			mChatIv.setBackgroundResource(R.drawable.brilarix_home_chat_up);
			mRecommendIv.setBackgroundResource(R.drawable.brilarix_home_recommend_up);
			mMyIv.setBackgroundResource(R.drawable.brilarix_home_brilarix_up);
			mSearchIv.setBackgroundResource(R.drawable.brilarix_home_circle_down);
			mForumIv.setBackgroundResource(R.drawable.brilarix_home_my_up);
			mChatTv.setTextColor(Color.parseColor("#737373"));
			mRecommendTv.setTextColor(Color.parseColor("#737373"));
			mMyTv.setTextColor(Color.parseColor("#737373"));
			mSearchTv.setTextColor(Color.parseColor("#ef2a6f"));
			mForumTv.setTextColor(Color.parseColor("#737373"));
			break;
			
		case TAB_RECOMMEND:
			mChatIv.setBackgroundResource(R.drawable.brilarix_home_chat_up);
			mRecommendIv.setBackgroundResource(R.drawable.brilarix_home_recommend_down);
			mMyIv.setBackgroundResource(R.drawable.brilarix_home_brilarix_up);
			mSearchIv.setBackgroundResource(R.drawable.brilarix_home_circle_up);
			mForumIv.setBackgroundResource(R.drawable.brilarix_home_my_up);
			mChatTv.setTextColor(Color.parseColor("#737373"));
			mRecommendTv.setTextColor(Color.parseColor("#ef2a6f"));
			mMyTv.setTextColor(Color.parseColor("#737373"));
			mSearchTv.setTextColor(Color.parseColor("#737373"));
			mForumTv.setTextColor(Color.parseColor("#737373"));
			break;	

		default:
			break;
		}
	}
}

/*
 * Lists nearby restaurants or cinemas and returns the one the user taps as the activity result.
 * The activity first finds a location: a cached one, then the network or GPS provider, else after
 * 15 seconds a dialog offers a map screen whose result supplies coordinates. Once a location is
 * known, refresh() starts paging at page 1. findBizness fetches one page on a worker thread and
 * posts the JSON string to mHandler. handleBizness parses it on the main thread, appends the
 * entries and advances mCurrentPage. Reaching the bottom of the scroll view loads the next page
 * until an empty page sets end.
 */
package com.brilarix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.brilarix.Constants;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.adapter.BiznessAdapter;
import com.brilarix.msg.BiznessInfoObj;
import com.brilarix.utils.DianpinUtils;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.BorderScrollView;
import com.brilarix.view.ForumReplyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DianPinActivity extends BaseFragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = DianPinActivity.class.getSimpleName();

	private ForumReplyListView mBiznessList;

	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Null until a location arrives. While null, findBizness takes the city from the saved
	 * province and city settings instead.
	 */
	private AMapLocation mMyLocation;
	private static final int RQF_LOCATING = 2;

	/**
	 * Next page to request. It starts at 1 and rises only after a non-empty page is parsed.
	 */
	private int mCurrentPage = 1;

	/**
	 * Set when the server returns an empty page. findBizness does nothing while it is set;
	 * refresh() clears it.
	 */
	private boolean end = false;
	/** The newest findBizness request; a reply to an older one is dropped. */
	private int mRequest;
	private static final int RQF_CANTIN = 1;
	private ArrayList<BiznessInfoObj> mBizArray = new ArrayList<BiznessInfoObj>();
	private BiznessAdapter mBiznessAdapter;
	private ProgressDialog mDialog;
	private LinearLayout localRest;
	private LinearLayout localFilm;

	private BorderScrollView mScrollView;
	private LinearLayout mDataSourceLayout;
	private static final int TAB_FOOD = 0;
	private static final int TAB_CINEMA = 1;
	private int mCurrTab = TAB_FOOD;
	private static final int REQ_MAP = 3;
	private ProgressDialog mSearchLocationDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_buziness_list);

		initView();

		end = false;
		mBiznessAdapter = new BiznessAdapter(this);
		mBiznessList.setAdapter(mBiznessAdapter);
		mBiznessList.setOnItemClickListener(this);
		locating();
	}

	private void initView() {
		mBiznessList = (ForumReplyListView) findViewById(R.id.biz_list);
		mBiznessList.setSelector(new ColorDrawable(0));

		localRest = (LinearLayout) findViewById(R.id.restaurant);
		localFilm = (LinearLayout) findViewById(R.id.film);
		mDataSourceLayout = (LinearLayout) findViewById(R.id.data_from_layout);

		mScrollView = (BorderScrollView) findViewById(R.id.scroll);

		// Scrolls to the top after the first layout pass, then unregisters. Later layouts, such as
		// the list growing, therefore keep the user's scroll position.
		ViewTreeObserver observer = mScrollView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mScrollView.fullScroll(View.FOCUS_UP);
				mScrollView.getViewTreeObserver()
						.removeOnGlobalLayoutListener(this);
			}
		});

		findViewById(R.id.back).setOnClickListener(this);
		localRest.setOnClickListener(this);
		localFilm.setOnClickListener(this);
	}

	/**
	 * A cached location triggers an immediate refresh. Otherwise a cancelable dialog is shown,
	 * updates are requested from network or else GPS, and RQF_LOCATING is scheduled for 15 seconds
	 * later. If neither provider is enabled, only that timeout can end the wait and it opens
	 * locatingFail.
	 */
	private void locating() {
		mMyLocation = JApplication.mApp.getLastLocation();
		if (mMyLocation != null) {
			refresh();
		} else {
			mSearchLocationDialog = ProgressDialog.show(this, "", "正在确定您的当前位置",
					true, true);
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
			String provider = "network";
			if (mLocationManagerProxy.isProviderEnabled(provider)) {
				updateLocationFromProvider(provider);
			} else {
				provider = "gps";
				if (mLocationManagerProxy.isProviderEnabled(provider)) {
					updateLocationFromProvider(provider);
				}
			}
			mHandler.removeMessages(RQF_LOCATING);
			mHandler.sendEmptyMessageDelayed(RQF_LOCATING, 15 * 1000);
		}
	}

	/**
	 * A last-known fix, if present, is applied at once. Live updates are still requested so a
	 * later fix also reaches notifyLocation.
	 */
	private void updateLocationFromProvider(String provider) {
		AMapLocation lastLocation = mLocationManagerProxy
				.getLastKnownLocation(provider);
		if (lastLocation != null) {
			notifyLocation(lastLocation);
		}
		mLocationManagerProxy.requestLocationUpdates(provider, -1L, 200,
				amapLocationListener);
	}

	/**
	 * Cancels the pending RQF_LOCATING timeout before it fires, closes the locating dialog and
	 * caches the point app-wide. It then restarts the list at page 1, and each later fix does the
	 * same.
	 */
	private void notifyLocation(AMapLocation point) {
		if (point != null) {
			mHandler.removeMessages(RQF_LOCATING);
			if (mSearchLocationDialog != null && mSearchLocationDialog.isShowing()) {
				mSearchLocationDialog.dismiss();
			}
			mMyLocation = point;
			JApplication.mApp.setLastLocation(point);
			refresh();

		}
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
		public void onLocationChanged(AMapLocation amapLocation) {
			if (amapLocation != null)
				if (amapLocation.getAMapException().getErrorCode() == 0) {
					notifyLocation(amapLocation);
				}
		}
	};


	public void refresh() {
		Log.d(TAG, "refresh");
		end = false;
		mCurrentPage = 1;
		findBizness(mCurrentPage);
	}

	public void nextPage() {
		findBizness(mCurrentPage);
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
		// Stops the location timeout and updates, so neither can call back into a destroyed
		// activity.
		mHandler.removeMessages(RQF_LOCATING);
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(amapLocationListener);
		}
	}

	/**
	 * The request runs on a worker thread. Its result goes back through mHandler as RQF_CANTIN, so
	 * parsing and view updates happen on the main thread. A new request replaces one in flight:
	 * its dialog closes and its reply is dropped.
	 */
	private void findBizness(final int i) {
		// Once an empty page has been seen, paging stops without showing a dialog.
		if (end)
			return;
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = ProgressDialog.show(this, null, "请稍候...", true, true);
		// Each call takes a new number. mHandler passes a reply on only if its arg1 still equals
		// mRequest. Example: page 2 is in flight (request 4) when the tab changes and refresh
		// sends request 5; the reply for 4 is then discarded.
		final int request = ++mRequest;
		Thread t = new Thread() {
			@Override
			public void run() {
				String city;
				// Without a location, the city comes from the settings arrays. When the saved
				// province name contains one of the four listed municipality names, that name is
				// used as the city.
				if (mMyLocation == null) {
					city = Constants.cities[SettingUtils.getInstance()
							.getCurrProvince()][SettingUtils.getInstance()
							.getCurrCity()];
					if (Constants.provinces[SettingUtils.getInstance()
							.getCurrProvince()].contains("北京")) {
						city = "北京";
					} else if (Constants.provinces[SettingUtils.getInstance()
							.getCurrProvince()].contains("天津")) {
						city = "天津";
					} else if (Constants.provinces[SettingUtils.getInstance()
							.getCurrProvince()].contains("上海")) {
						city = "上海";
					} else if (Constants.provinces[SettingUtils.getInstance()
							.getCurrProvince()].contains("重庆")) {
						city = "重庆";
					}
				} else {
					city = mMyLocation.getCity();
				}
				// Cuts the name at the first province, city or county suffix character found, in
				// that order. Example: 北京市 becomes 北京.
				if (city != null) {
					int cutIndex = city.indexOf("省");
					if (cutIndex >= 0) {
						city = city.substring(0, cutIndex);
					}
					cutIndex = city.indexOf("市");
					if (cutIndex >= 0) {
						city = city.substring(0, cutIndex);
					}
					cutIndex = city.indexOf("县");
					if (cutIndex >= 0) {
						city = city.substring(0, cutIndex);
					}
				}
				// Runs on the worker thread. It passes the tab as a food flag, the location
				// (possibly null) and the page number.
				String result = DianpinUtils.findBuziness(city,
						mCurrTab == TAB_FOOD, mMyLocation, i);

				Log.i(TAG, "result = " + result);
				Message msg = new Message();
				msg.what = RQF_CANTIN;
				msg.arg1 = request;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		t.start();
	}

	/**
	 * Shown when no fix arrives in time. Confirming opens the map screen with REQ_MAP;
	 * onActivityResult handles its reply.
	 */
	private void locatingFail() {
		if (mSearchLocationDialog != null && mSearchLocationDialog.isShowing()) {
			mSearchLocationDialog.dismiss();
		}
		AlertDialog.Builder locationFailDialog = new AlertDialog.Builder(this);
		locationFailDialog.setTitle("位置未知");
		locationFailDialog.setMessage("请打开地图，选择您您的当前位置");
		locationFailDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(DianPinActivity.this,
								GdMapActivity.class);
						startActivityForResult(i, REQ_MAP);
					}
				});
		locationFailDialog.setNegativeButton("放弃", null);
		locationFailDialog.create().show();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg == null)
				return;
			switch (msg.what) {
			case RQF_CANTIN:
				String result = (String) msg.obj;
				if (msg.arg1 == mRequest) {
					handleBizness(result);
				}
				break;
			case RQF_LOCATING:
				locatingFail();
				break;
			default:
				break;
			}
		}
	};
	private Handler mTimeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				nextPage();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Parses one page reply. An ERROR status is reported to analytics but parsing continues. On
	 * page 1 the list is cleared first, so a refresh replaces rather than appends. A missing
	 * "businesses" key, or a JSONException, leaves the list and the page number unchanged.
	 */
	private void handleBizness(String obj) {
		try {
			JSONObject response = new JSONObject(obj);
			if(response.has("status") && response.getString("status").equalsIgnoreCase("ERROR")) {
				MobclickAgent.reportError(JApplication.mContext, obj);
			}
			if (response.has("businesses")) {
				JSONArray bizarr = response.getJSONArray("businesses");
				// An empty page ends paging. On page 1 it also clears the shown list, so switching
				// to a tab with no results empties the display.
				if (bizarr == null || bizarr.length() <= 0) {
					if (mCurrentPage == 1) {
						mBizArray.clear();
						mBiznessAdapter.setData(mBizArray);
						Utils.setListViewHeightBasedOnChildren(mBiznessList);
					}
					end = true;
					return;
				}
				if (mCurrentPage == 1) {
					mBizArray.clear();
					// The border listener is set again on each first page, replacing any earlier
					// one on the scroll view.
					addScrollViewListener();
				}
				for (int i = 0; i < bizarr.length(); i++) {
					JSONObject bizJson = bizarr.getJSONObject(i);
					BiznessInfoObj bizObj = new BiznessInfoObj(bizJson);
					mBizArray.add(bizObj);
				}
				// Advanced only after entries were added, so nextPage() asks for the page after
				// the last one received.
				mCurrentPage++;
				mBiznessAdapter.setData(mBizArray);
				Utils.setListViewHeightBasedOnChildren(mBiznessList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// Runs even when parsing fails: the progress dialog always closes, and the data-source
			// footer shows only while entries are listed.
			if (mBizArray.size() > 0) {
				mDataSourceLayout.setVisibility(View.VISIBLE);
			} else {
				mDataSourceLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			setResult(RESULT_CANCELED);
			break;

		case R.id.restaurant:
			// Tapping the active tab does nothing. Switching tabs updates the highlight and
			// reloads from page 1.
			if (mCurrTab == TAB_FOOD)
				return;
			mCurrTab = TAB_FOOD;
			localRest.setBackgroundColor(Color.parseColor("#F3F3F3"));
			localFilm.setBackgroundColor(Color.parseColor("white"));
			refresh();
			break;
		case R.id.film:
			if (mCurrTab == TAB_CINEMA)
				return;
			mCurrTab = TAB_CINEMA;
			localFilm.setBackgroundColor(Color.parseColor("#F3F3F3"));
			localRest.setBackgroundColor(Color.parseColor("white"));
			refresh();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
	}

	public void addScrollViewListener() {
		mScrollView
				.setOnBorderListener(new BorderScrollView.OnBorderListener() {

					@Override
					public void onTop() {
					}

					@Override
					public void onBottom() {
						// Debounces bottom hits. Each hit cancels the pending message and
						// reschedules it 200 ms later, so a burst of hits loads only one page.
						mTimeoutHandler.removeMessages(0);
						mTimeoutHandler.sendEmptyMessageDelayed(0, 200);
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + "," + resultCode);
		// Only successful results carrying data are handled here. Others go to the superclass.
		if (resultCode != RESULT_OK || data == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
		case REQ_MAP:
			double lat1E6 = data.getExtras().getDouble("lat1E6");
			double lon1E6 = data.getExtras().getDouble("lon1E6");
			// The map result is ignored if a location already exists or either coordinate is 0.
			if (mMyLocation != null || lat1E6 == 0 || lon1E6 == 0) {
				return;
			}
			mMyLocation = new AMapLocation("gps");
			// Coordinates arrive scaled by a million. Example: 39904200 becomes 39.9042 degrees.
			mMyLocation.setLatitude(lat1E6 / 1e6);
			mMyLocation.setLongitude(lon1E6 / 1e6);

			refresh();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Converts the list position to a data index by subtracting header rows. Example: with one
		// header, position 3 is entry 2. Taps outside the data range are ignored.
		int i = position - mBiznessList.getHeaderViewsCount();
		if (i < 0 || i >= mBizArray.size())
			return;
		BiznessInfoObj biz = mBizArray.get(i);
		Intent data = new Intent();
		data.putExtra("BusinessName", biz.getBusinessName());
		data.putExtra("BusinessAddress", biz.getBusinessAddress());
		data.putExtra("BusinessAvg_rating", biz.getBusinessAvg_rating());
		data.putExtra("BusinessAvgPrice", biz.getBusinessAvgPrice());
		data.putExtra("BusinessDecorationScore",
				biz.getBusinessDecorationScore());
		data.putExtra("BusinessId", biz.getBusinessId());
		data.putExtra("BusinessPictureUrl", biz.getBusinessPictureUrl());
		data.putExtra("BusinessProductScore", biz.getBusinessProductScore());
		data.putExtra("BusinessRatingImgUrl", biz.getBusinessRatingImgUrl());
		data.putExtra("BusinessServerScore", biz.getBusinessServerScore());
		data.putExtra("BusinesssLongitude", biz.getLongitude());
		data.putExtra("BusinesssLatitude", biz.getLatitude());
		data.putExtra("BusinesssUrl", biz.getBusinessUrl());
		data.putExtra("food", mCurrTab);

		setResult(RESULT_OK, data);
		finish();

	}
}

/*
 * Shows a grid of gifts loaded from the server together with the user's current balance, and lets
 * the user buy gifts for the target user named by the "userName" and "userId" extras. Tapping a
 * gift calls buyGift. On success the balance is refreshed and SendGiftDialogActivity opens. On a
 * failure reply a dialog offers a recharge through BuyIBActivity. Each gift the send dialog
 * confirms with RESULT_OK is appended to mGiftUrls. back() returns that text to the caller as
 * "giftUrls" with RESULT_OK, or RESULT_CANCELED if nothing was sent during this visit.
 */
package com.brilarix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.adapter.GiftAdapter;
import com.brilarix.entity.Gift;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 送礼物
 * 
 */
public class GiftActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private final String TAG = GiftActivity.class.getSimpleName();
	/**
	 * Request codes that let onActivityResult tell a returning send dialog from a returning
	 * recharge screen.
	 */
	private final int REQ_SEND_GIFT = 10;
	private final int REQ_BUY_IB = 11;
	private ImageView mBack;
	private TextView mBalance;
	private GridView mGridView;

	/**
	 * Grid positions index into this list; it is filled only by the getGifts reply in initData,
	 * and the same list is handed to the adapter.
	 */
	private ArrayList<Gift> mGiftList = new ArrayList<Gift>();
	private GiftAdapter giftAdapter;
	private String mUserName;
	private long mUserId;

	/**
	 * Accumulates one "url:name:price," entry per confirmed gift, e.g. two gifts give
	 * "a:Rose:5,b:Car:100," with a trailing comma.
	 */
	private StringBuffer mGiftUrls = new StringBuffer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_gift);

		Intent intent = getIntent();
		// The launching intent must carry extras; both values are only forwarded to the send
		// dialog.
		mUserName = intent.getExtras().getString("userName");
		mUserId = intent.getExtras().getLong("userId");
		
		initView();
		initData();
	}
	private void initView() {
		mBalance = (TextView) findViewById(R.id.balance_tv);
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(this);
		mGridView = (GridView) findViewById(R.id.giftGridView);
		giftAdapter = new GiftAdapter(this);
		mGridView.setAdapter(giftAdapter);
		// A fully transparent selector removes the grid's default pressed highlight.
		mGridView.setSelector(new ColorDrawable(0));
		mGridView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		switch (i) {

		case R.id.back:
			// back() must run before finish() so the result is set while the activity is still
			// open.
			back();
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Valid only because the adapter shows the same list in the same order, so position maps
		// directly to a Gift.
		final Gift gift = mGiftList.get(position);
		JApi.sharedAPI().buyGift(GiftActivity.this, gift.getGiftUrl(),
				new JApi.JApiResponse() {

					@Override
					public void onResponseSuccess(String jsonReply) {
						// The purchase spent balance, so it is reloaded while the send dialog
						// opens.
						getIbCount();
						// 弹出送礼对话框
						Intent intent = new Intent(GiftActivity.this,
								SendGiftDialogActivity.class);
						intent.putExtra("giftUrl", gift.getGiftUrl());
						intent.putExtra("giftName", gift.getGiftName());
						intent.putExtra("giftPrice", gift.getGiftPrice());
						intent.putExtra("userName", mUserName);
						intent.putExtra("userId", mUserId);
						startActivityForResult(intent, REQ_SEND_GIFT);
					}

					// Every failure reply, whatever ret is, leads to the recharge dialog;
					// transport failures below are ignored without feedback.
					@Override
					public void onResponseFail(String jsonReply, final int ret,
							final String errorMessage) {
						// can't buy because of ib lost !
						showItemDialog();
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
	 * 显示充值爱币对话框
	 */
	private void showItemDialog() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		LayoutInflater inflater = LayoutInflater.from(this);
		View mView = inflater.inflate(R.layout.brilarix_fragment_chat_dialog,
				null);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// AlertDialog installs its own content when first shown, so the custom view is set on the
		// window only after show(); setting it earlier would be replaced.
		dialog.show();
		Window window = dialog.getWindow();
		/**
		 * 设置窗口显示风格
		 */
		window.setContentView(mView);
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.DialogStyle);

		TextView mTitle = (TextView) window.findViewById(R.id.dialog_uername);
		TextView mButIbTv = (TextView) window.findViewById(R.id.set_top_tv);
		TextView mCancelTv = (TextView) window.findViewById(R.id.dilog_item2);

		RelativeLayout mButIbLayout = (RelativeLayout) window
				.findViewById(R.id.set_Top);
		RelativeLayout mCancelLayout = (RelativeLayout) window
				.findViewById(R.id.delete_session);

		mTitle.setText("爱币不足");
		mButIbTv.setText("充值爱币");
		mCancelTv.setText("放弃送礼");

		// The recharge screen is started for a result so that a RESULT_OK return reloads the
		// balance in onActivityResult.
		mButIbLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GiftActivity.this,
						BuyIBActivity.class);
				startActivityForResult(intent, REQ_BUY_IB);
				dialog.dismiss();

			}
		});
		mCancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	@Override
	public void onBackPressed() {
		// The result is set before super finishes the activity, matching the back button in
		// onClick.
		back();
		super.onBackPressed();
	}

	private void back(){
		// An empty buffer means no gift was confirmed during this visit.
		if (mGiftUrls.length() == 0) {
			setResult(RESULT_CANCELED, null);
		} else {
			Intent data = new Intent();
			data.putExtra("giftUrls", mGiftUrls.toString());
			setResult(RESULT_OK, data);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + "," + resultCode );
		// Any result other than RESULT_OK, such as a cancelled send dialog or recharge, is passed
		// to super and otherwise ignored.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
		case REQ_SEND_GIFT:
			String giftUrl = data.getStringExtra("giftUrl");
			// The returned url is matched case-insensitively against the loaded list; the first
			// match is recorded, and an unmatched url adds nothing.
			for(Gift gift:mGiftList){
				if (gift.getGiftUrl().equalsIgnoreCase(giftUrl)) {
					mGiftUrls.append(giftUrl + ":" + gift.getGiftName() + ":" + gift.getGiftPrice() + ",");
					break;
				}
			}
			break;
		case REQ_BUY_IB:
			getIbCount();
			break;
		}
	}
	/**
	 * 初始化数据
	 */
	public void initData() {
		// 获取爱币数、
		getIbCount();
		// 获取礼品列表
		JApi.sharedAPI().getGifts(this, new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					// A reply without a "gifts" array throws JSONException, which is only printed,
					// leaving the grid empty.
					JSONObject rootObject = new JSONObject(jsonReply);
					JSONArray mGiftArray = rootObject.getJSONArray("gifts");
					if (mGiftArray != null) {
						for (int i = 0; i < mGiftArray.length(); i++) {
							JSONObject obj = mGiftArray.getJSONObject(i);
							Gift gift = new Gift(obj);
							// Entries are appended to the existing list rather than replacing it.
							mGiftList.add(gift);
						}
						giftAdapter.setData(mGiftList);

					} else {
						Toast.makeText(GiftActivity.this, "礼物列表获取失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onResponseFail(String jsonReply, final int ret,
					final String errorMessage) {
				Toast.makeText(GiftActivity.this, "礼物列表获取失败",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				Toast.makeText(GiftActivity.this, "礼物列表获取失败",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onHit(String jsonReply) {
			}
		});

	}

	/**
	 * Runs at startup, after a recharge succeeds and after a gift is bought.
	 */
	private void getIbCount() {
		// 获取爱币数、
		JApi.sharedAPI().getMyAccount(GiftActivity.this, new JApi.JApiResponse() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject response = new JSONObject(jsonReply);
					// The balance is shown as the integer followed by "个"; a reply without "ib"
					// leaves the previous text unchanged.
					if (response != null && response.has("ib")){
						mBalance.setText(response.getInt("ib")
								+ "个");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onResponseFail(String jsonReply, final int ret,
					final String errorMessage) {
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
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}

/*
 * Collects the details of an appointment and publishes it. onCreate sets a default time, and each
 * click in onClick updates one choice: gender, payment mode, price, date, time, or a business
 * picked in DianPinActivity and returned through onActivityResult. Publishing runs validateYue,
 * then veriAibi asks the server what it will cost. If the answer is 0, publishYue runs at once;
 * otherwise shouConfirmDialog asks the user first. The publish button stays disabled through this
 * chain, and failure callbacks or closing the dialog turn it back on.
 */
package com.brilarix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.JApi.JApiResponse;
import com.brilarix.R;
import com.brilarix.dialog.DateDialog;
import com.brilarix.dialog.DateDialog.PickerCallback;
import com.brilarix.dialog.TimeDialog;
import com.brilarix.dialog.TimeDialog.TimeCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishYueActivity extends BaseActivity implements
		OnClickListener {

	private TextView chooseData, chooseTime, chooseFilm, chooseMale,
			chooseFeMale, chooseBoth, chooseMe, chooseYou;

	private Button publish;

	/**
	 * Up is the unselected radio image and Down the selected one; each option group gives Down to
	 * the tapped option and Up to its siblings.
	 */
	private Drawable drawableLeftUp,drawableLeftDown;

	/**
	 * -1 means no gender chosen yet. The male, female and both options set 1, 0 or 2, and validateYue
	 * refuses to continue while this is still -1.
	 */
	private byte mCurrGender= -1;

	private EditText eatText;

	/**
	 * Set only by onActivityResult, so they are null or 0.0 until a business is picked; the
	 * yueType check in validateYue stops publishing before that.
	 */
	private String mBusinessName,mBusinessAddress,mBusinessAvgPrice,mBusinessPictureUrl,mBusinessProductScore,
	mBusinessDecorationScore,mBusinessServerScore,mBusinessRatingImgUrl,mBusinessUrl;

	private double mBusinesssLongitude,mBusinesssLatitude;

	/**
	 * mCommitTv and mCancelTv point at the buttons of the most recently shown confirm dialog and
	 * are null before the first one, hence the null checks in publishYue.
	 */
	private TextView chooseAA,mCancelTv,mCommitTv;

	/**
	 * The one Calendar that the date and time dialogs edit and that validateYue and publishYue
	 * read.
	 */
	private Calendar appointTime;

	private ImageView mBack;

	private TextView priceMin, priceMax, priceText;


	/**
	 * -1 until a payment option sets 0 (me), 1 (you) or 2 (AA). validateYue checks it.
	 */
	private byte mPayMode= -1;

	/**
	 * Moves in steps of 10 starting at 0, and the minus button stops at 0, so it stays a
	 * non-negative multiple of 10; it is sent to veriAibi, while publishYue reads priceText
	 * instead.
	 */
	private int price = 0;

	/**
	 * -1 until the business picker returns; then it holds the picker's "food" extra, which is 0 if
	 * that extra is absent.
	 */
	private int yueType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_eat_detaile);
		initView();

		// Before 11:00 the default is 11:00 today; otherwise it is one hour from now, so at 14:25
		// it becomes 15:25, and after 23:00 it rolls into the next day.
		appointTime = Calendar.getInstance();
		if (appointTime.get(Calendar.HOUR_OF_DAY) < 11){
			appointTime.set(Calendar.HOUR_OF_DAY, 11);
			appointTime.set(Calendar.MINUTE, 0);
		}else{
			appointTime.add(Calendar.HOUR_OF_DAY, 1);
		}
		appointTime.set(Calendar.SECOND, 0);
		// Calendar months are 0-based, hence the + 1 for display.
		chooseData.setText(appointTime.get(Calendar.YEAR) + "年"
				+ (appointTime.get(Calendar.MONTH) + 1) + "月"
				+ +appointTime.get(Calendar.DATE) + "日");
		// Minutes are not zero-padded, so 11:00 shows as "11时 0分".
		chooseTime.setText(appointTime.get(Calendar.HOUR_OF_DAY) + "时 "
				+ appointTime.get(Calendar.MINUTE) + "分");
		
	}

	/**
	 * Needs setContentView to have run first, because every lookup reads the inflated layout.
	 */
	private void initView() {
		mBack = (ImageView) findViewById(R.id.back);
		chooseData = (TextView) findViewById(R.id.chooseData);
		chooseTime = (TextView) findViewById(R.id.chooseTime);
		chooseMale = (TextView) findViewById(R.id.male);
		chooseFeMale = (TextView) findViewById(R.id.female);
		chooseBoth = (TextView) findViewById(R.id.both);
		chooseFilm = (TextView) findViewById(R.id.choose_film);
		chooseMe = (TextView) findViewById(R.id.me);
		chooseYou = (TextView) findViewById(R.id.you);
		chooseAA = (TextView) findViewById(R.id.aa);
		priceMin = (TextView) findViewById(R.id.price_min);
		priceText = (TextView) findViewById(R.id.price_text);
		priceMax = (TextView) findViewById(R.id.price_max);
		eatText = (EditText) findViewById(R.id.eat_text);
		publish = (Button) findViewById(R.id.publish);
		
		mBack.setOnClickListener(this);
		chooseData.setOnClickListener(this);
		chooseTime.setOnClickListener(this);
		chooseFilm.setOnClickListener(this);
		priceMin.setOnClickListener(this);
		priceMax.setOnClickListener(this);
		publish.setOnClickListener(this);
		chooseMale.setOnClickListener(this);
		chooseFeMale.setOnClickListener(this);
		chooseBoth.setOnClickListener(this);
		chooseMe.setOnClickListener(this);
		chooseYou.setOnClickListener(this);
		chooseAA.setOnClickListener(this);

		drawableLeftUp = getResources().getDrawable(
				R.drawable.brilarix_radiobutton_eat_false);
		drawableLeftDown = getResources().getDrawable(
				R.drawable.brilarix_radiobutton_eat_true);

	}

	@Override
	public void onClick(View v) {
		// Every view registered in initView sends its click here; each case either changes one
		// selection or starts a dialog, the picker or validation.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.chooseData:
			setData();
			break;
		case R.id.chooseTime:
			setTime();
			break;
		// Gender options are mutually exclusive: male is 1, female 0 and both 2, and each case
		// redraws all three.
		case R.id.male:
			chooseFeMale.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftUp, null, null, null);
			chooseMale.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftDown, null, null, null);
			chooseBoth.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftUp, null, null, null);
			mCurrGender= 1;
			break;
		case R.id.female:
			chooseFeMale.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftDown, null, null, null);
			chooseMale.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftUp, null, null, null);
			chooseBoth.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftUp, null, null, null);
			mCurrGender= 0;
			break;
		case R.id.both:
			chooseFeMale.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftUp, null, null, null);
			chooseMale.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftUp, null, null, null);
			chooseBoth.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftDown, null, null, null);
			mCurrGender= 2;
			break;
		// Request code 1 is the case onActivityResult handles.
		case R.id.choose_film:
			Intent intent = new Intent(this, DianPinActivity.class);
			startActivityForResult(intent, 1);
			break;
		// Payment options are mutually exclusive: me is 0, you 1 and AA 2.
		case R.id.me:
			chooseMe.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftDown, null, null, null);
			chooseYou.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftUp, null, null, null);
			chooseAA.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftUp, null, null, null);
			mPayMode= 0;
			break;
		case R.id.you:
			chooseMe.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftUp, null, null, null);
			chooseYou.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftDown, null, null, null);
			chooseAA.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftUp, null, null, null);
			mPayMode= 1;
			break;
		case R.id.aa:
			chooseMe.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftUp, null, null, null);
			chooseYou.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftUp, null, null, null);
			chooseAA.setCompoundDrawablesWithIntrinsicBounds(
					drawableLeftDown, null, null, null);
			mPayMode= 2;
			break;
		// From 10 a tap gives 0, and at 0 nothing changes, so the price cannot go negative.
		case R.id.price_min:
			if (price != 0) {
				priceText.setText(price - 10 + "");
				price = price - 10;
			}
			break;
		// No upper limit is applied here.
		case R.id.price_max:
			priceText.setText(price + 10 + "");
			price = price + 10;
			break;

		case R.id.publish:
			validateYue();
			break;
		}
	}
	
	/**
	 * 验证约会内容
	 */
	private void validateYue(){
		// Checks run in a fixed order. The first failure shows its toast and returns, and only
		// when all pass does veriAibi run.
		long curtime = System.currentTimeMillis();
		if (curtime > appointTime.getTimeInMillis()) {
			Toast.makeText(PublishYueActivity.this, "您的预约时间已经过去", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Calendar c = Calendar.getInstance();
		// Calendar clamps the day when the target month is shorter, so two months after the 31st
		// of December is the last day of February.
		c.add(Calendar.MONTH, 2);
		if (appointTime.getTimeInMillis() > c.getTimeInMillis()) {
			Toast.makeText(PublishYueActivity.this, "您只能预约在2个月以内",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (mCurrGender== -1) {
			Toast.makeText(PublishYueActivity.this, "请选择约会对象性别",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (yueType == -1) {
			Toast.makeText(PublishYueActivity.this, "请选择约会内容",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (mPayMode== -1) {
			Toast.makeText(PublishYueActivity.this, "请选买单方式",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Any non-empty text passes, including spaces only.
		if (eatText.getText().length() == 0) {
			Toast.makeText(PublishYueActivity.this, "请填写备注",
					Toast.LENGTH_SHORT).show();
			return;
		}
		veriAibi();
	}
	
	/**
	 * 验证诚信度
	 */
	private void veriAibi(){
		// Disabled while the balance check is in flight so repeated taps do not send several
		// requests. The failure callbacks and closing the confirm dialog unpublished turn it back on.
		publish.setEnabled(false);
		// The reply's "honesty" value is the amount to deduct. A value of 0 publishes without
		// asking; any other value shows the confirm dialog in publish mode (tag 1).
		JApi.sharedAPI().veriAibi(this, price, new JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				
				try {
					JSONObject jObject = new JSONObject(jsonReply);
					int honesty = jObject.getInt("honesty");
					if (honesty == 0)
						publishYue();
					else
						shouConfirmDialog(honesty,1);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onResponseFail(String jsonReply, int ret,
					String errorMessage) {
				publish.setEnabled(true);
				// A ret of 1104 opens the dialog in recharge mode: honesty -1 selects the balance
				// text and tag 2 relabels the commit button. The failure toast is still shown.
				if (ret == 1104){
					shouConfirmDialog(-1,2);
				}
				Toast.makeText(PublishYueActivity.this, "发布失败", Toast.LENGTH_SHORT)
				.show();
				publish.setEnabled(true);
			}

			@Override
			public void onHit(String jsonReply) {

			}

			@Override
			public void onRequestFailed(String jsonReply) {
				Toast.makeText(PublishYueActivity.this, "发布失败", Toast.LENGTH_SHORT)
						.show();
				publish.setEnabled(true);
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	private void publishYue() {
		// Stops a second tap on the dialog's commit while the request is running.
		if (mCommitTv != null)
			mCommitTv.setEnabled(false);
		// The time is turned into a 14-digit number, year first down to seconds, so a later time
		// always gives a larger value.
		SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");
		String startTimeStr = ft.format(appointTime.getTimeInMillis());
		Long startTime = Long.valueOf(startTimeStr);
		// Reads the displayed price. It always matches the field, because both change together in
		// onClick.
		short price = Short.valueOf(priceText.getText().toString());
		String xuanyan = eatText.getText().toString();

		// Coordinates are sent as whole millionths of a degree: 31.2304 becomes 31230400, and the
		// cast truncates toward zero.
		JApi.sharedAPI().publishYuehui(this, startTime, price, mBusinessName, mBusinessAddress,
									   mPayMode, mCurrGender, mBusinessPictureUrl,
									   mBusinessAvgPrice, mBusinessProductScore,mBusinessDecorationScore,mBusinessServerScore,
									   mBusinessRatingImgUrl, xuanyan, (int)(mBusinesssLatitude * 1e6),
									   (int)(mBusinesssLongitude * 1e6),mBusinessUrl, new JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				Toast.makeText(PublishYueActivity.this, "发布成功", Toast.LENGTH_SHORT)
						.show();
				// The caller receives RESULT_OK with no data.
				setResult(RESULT_OK, null);
				finish();
			}

			@Override
			public void onResponseFail(String jsonReply, int ret,
					String errorMessage) {
				Toast.makeText(PublishYueActivity.this, "发布失败", Toast.LENGTH_SHORT)
						.show();
				// Both the dialog's commit and the main publish button are re-enabled so the user
				// can retry.
				if (mCommitTv != null)
					mCommitTv.setEnabled(true);
				publish.setEnabled(true);
			}

			@Override
			public void onHit(String jsonReply) {

			}

			@Override
			public void onRequestFailed(String jsonReply) {
				Toast.makeText(PublishYueActivity.this, "发布失败", Toast.LENGTH_SHORT)
						.show();
				if (mCommitTv != null)
					mCommitTv.setEnabled(true);
				publish.setEnabled(true);
			}
		});

	}
	
	/**
	 * 是否提交约会查看对话框
	 */
	private void shouConfirmDialog(int honesty,int tag) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		View mView = LayoutInflater.from(this).inflate(
				R.layout.brilarix_yuehui_warn_dialog, null);

		// Cancelling with back or an outside tap gets no button click, so this listener is what
		// re-enables publish in that case.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface d) {
				publish.setEnabled(true);
			}
		});
		dialog.show();
		Window window = dialog.getWindow();
		// The window's content is set after show(), replacing the dialog's default layout with the
		// warning layout.
		window.setContentView(mView);
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.DialogStyle);

		TextView mWarnContext = (TextView) window
				.findViewById(R.id.warnContext);
		// Kept in a field so publishYue can disable it while its request runs.
		mCommitTv = (TextView) window.findViewById(R.id.bt_commit);
		mCancelTv = (TextView) window.findViewById(R.id.bt_cancel);
		// tag 1 means confirm and publish, tag 2 means go and recharge. honesty -1 selects the
		// low-balance text; any other value is shown as the cost.
		if (tag == 2)
			mCommitTv.setText("充值爱币");
		if (honesty == -1)
			mWarnContext.setText("您账户余额不足,请充值爱币");
		else
			mWarnContext.setText("发布当前约会,需要扣除您" + honesty + "爱币");

		mCommitTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In publish mode the dialog closes and the request runs. On success the
				// whole activity finishes.
				if(tag == 1) {
					dialog.dismiss();
					publishYue();
				} else{
					// Recharge opens BuyIBActivity and re-enables publish, so after returning the
					// user can tap publish again and repeat the check.
					Intent intent = new Intent(PublishYueActivity.this, BuyIBActivity.class);
					startActivity(intent);
					publish.setEnabled(true);
					dialog.dismiss();
				}
					
			}
		});

		mCancelTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				publish.setEnabled(true);
				dialog.dismiss();
			}
		});

	}

	/**
	 * The dialog opens at the current hour and minute; its callback changes only those, so the
	 * chosen date is kept.
	 */
	private void setTime() {
		int h = appointTime.get(Calendar.HOUR_OF_DAY);
		int m = appointTime.get(Calendar.MINUTE);
		TimeDialog timeDialog = new TimeDialog(PublishYueActivity.this,
				new TimeCallback(){
						@Override
						public void select(int h, int m) {
							appointTime.set(Calendar.HOUR_OF_DAY, h);
							appointTime.set(Calendar.MINUTE, m);
							chooseTime.setText(appointTime.get(Calendar.HOUR_OF_DAY)
									+ "时 " + appointTime.get(Calendar.MINUTE) + "分");
						}
				}
				);
		timeDialog.show();
		timeDialog.setDefault(h,m);
	}

	/**
	 * The callback's month is taken as 1-based and converted with m - 1, while setDefault receives
	 * the Calendar's 0-based month and the day minus one.
	 */
	public void setData() {
		
	    int y = appointTime.get(Calendar.YEAR);
	    int m = appointTime.get(Calendar.MONTH);
	    int d = appointTime.get(Calendar.DATE);
	    DateDialog datePicker = new DateDialog(PublishYueActivity.this,
	    		new PickerCallback(){

					@Override
					public void select(int y, int m, int d) {
						appointTime.set(Calendar.YEAR, y);
						appointTime.set(Calendar.MONTH, m -1 );
						appointTime.set(Calendar.DATE, d);
						chooseData.setText(appointTime.get(Calendar.YEAR) + "年"
								+ (appointTime.get(Calendar.MONTH) + 1) + "月"
								+ +appointTime.get(Calendar.DATE) + "日");
					}
        });
	    int thisYear = Calendar.getInstance().get(Calendar.YEAR);
	    // Only this year and next can be picked. validateYue still enforces the two-month limit.
	    datePicker.setYearRange(thisYear, thisYear + 1);
	    datePicker.show();
	    datePicker.setTitelName("约会日期");
	    datePicker.setDefault(y, m, d -1);
	}

	/**
	 * Only request 1 with RESULT_OK is handled; any other result keeps the earlier selection.
	 * Absent extras come back as null, 0.0 or 0 from the Bundle.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				mBusinessName = data.getExtras().getString("BusinessName");
				mBusinessAddress = data.getExtras().getString("BusinessAddress");
				mBusinessAvgPrice = data.getExtras().getString("BusinessAvgPrice");
				mBusinessPictureUrl = data.getExtras().getString("BusinessPictureUrl");
				mBusinessProductScore = data.getExtras().getString("BusinessProductScore");
				mBusinessDecorationScore = data.getExtras().getString("BusinessDecorationScore");
				mBusinessRatingImgUrl = data.getExtras().getString("BusinessRatingImgUrl");
				mBusinessServerScore = data.getExtras().getString("BusinessServerScore");
				mBusinesssLongitude = data.getExtras().getDouble("BusinesssLongitude");
				mBusinesssLatitude = data.getExtras().getDouble("BusinesssLatitude");
				mBusinessUrl = data.getExtras().getString("BusinesssUrl");
				yueType = data.getExtras().getInt("food");
				chooseFilm.setText(mBusinessName);
			}
			break;

		}
	}

}

/*
 * Coin purchase screen. onCreate wires the four package views and both pay buttons to onClick,
 * selects the first package and asks the server for the balance. select keeps mSelected and the
 * price text in step, and a pay button sends the selected package's product code and fen price to
 * PayActivity.pay.
 */
package com.brilarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brilarix.JApi;
import com.brilarix.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值爱币：shows the balance, lets one of four coin packages be chosen and pays for it through
 * the payment service (see PayActivity.pay). RESULT_OK only after a paid purchase the server
 * granted.
 */
public class BuyIBActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The three arrays are read by the same index, so they must keep the same length and order.
	 */
	private static final int[] PACKAGES = { R.id.ib_package_1, R.id.ib_package_2, R.id.ib_package_3,
			R.id.ib_package_4 };
	/** Coins and price in fen of each package: 9, 8.5 and 8 折 for the bigger ones. */
	private static final int[] COINS = { 100, 300, 500, 1000 };
	/**
	 * E.g. 300 coins at 9 折 cost 2700 fen, that is 27 yuan instead of 30.
	 */
	private static final int[] PRICE_FEN = { 1000, 2700, 4250, 8000 };

	/**
	 * Index of the chosen package, 0..3; select keeps it inside the arrays.
	 */
	private int mSelected;
	private TextView mPriceTv;

	public static void startMe(Context ctx) {
		ctx.startActivity(new Intent(ctx, BuyIBActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_buy_ib);
		mPriceTv = (TextView) findViewById(R.id.price);
		for (int id : PACKAGES) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.alipay).setOnClickListener(this);
		findViewById(R.id.upmp).setOnClickListener(this);
		// Selects a package before any click, so paying without touching a package buys the
		// 100-coin one.
		select(0);
		showBalance();
	}

	private void select(int index) {
		mSelected = index;
		for (int i = 0; i < PACKAGES.length; i++) {
			// Highlights only the chosen package and resets the other three to white.
			findViewById(PACKAGES[i]).setBackgroundColor(i == index ? 0xFFFCE4EC : 0xFFFFFFFF);
		}
		mPriceTv.setText(COINS[index] + "爱币，需支付" + PayActivity.yuan(PRICE_FEN[index]) + "元");
	}

	private void showBalance() {
		// Asynchronous; on any failure the balance view keeps its layout text.
		JApi.sharedAPI().getMyAccount(this, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String json) {
				try {
					((TextView) findViewById(R.id.balance_tv)).setText("余额："
							+ new JSONObject(json).getInt("ib") + "爱币");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onResponseFail(String json, int ret, String message) {
			}

			@Override
			public void onRequestFailed(String json) {
			}

			@Override
			public void onHit(String json) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		} else if (id == R.id.alipay || id == R.id.upmp) {
			// The product code is 1-based, e.g. index 2 sends "ib3" with 4250 fen.
			PayActivity.pay(this, id == R.id.alipay ? "alipay" : "upmp", "ib" + (mSelected + 1),
					PRICE_FEN[mSelected]);
		} else {
			// Views that are neither back nor a pay button are matched against the package ids; an
			// unmatched id does nothing.
			for (int i = 0; i < PACKAGES.length; i++) {
				if (PACKAGES[i] == id) {
					select(i);
				}
			}
		}
	}
}

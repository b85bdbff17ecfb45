package com.brilarix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.R;

import standin.Billing;

/**
 * 开通会员：pays for the membership MySpecialActivity asks for ("mVipLevel" 10, 11, 12 = VIP for 1,
 * 3, 6 months, 20 = 钻石会员) through the payment service, then has the server grant it.
 * RESULT_OK only after a paid purchase the server accepted.
 */
public class PayActivity extends BaseActivity implements View.OnClickListener {

	private String mProduct;
	private int mPriceFen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_pay);
		int level = getIntent().getIntExtra("mVipLevel", 10);
		String name;
		switch (level) {
		case 20:
			name = "钻石会员 1个月";
			mPriceFen = 5000;
			break;
		case 12:
			name = "VIP会员 6个月";
			mPriceFen = 15000;
			break;
		case 11:
			name = "VIP会员 3个月";
			mPriceFen = 8000;
			break;
		default:
			level = 10;
			name = "VIP会员 1个月";
			mPriceFen = 3000;
			break;
		}
		mProduct = "vip" + level;
		((TextView) findViewById(R.id.product_name)).setText(name);
		((TextView) findViewById(R.id.pay_price)).setText("价格：" + yuan(mPriceFen) + "元");
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.alipay).setOnClickListener(this);
		findViewById(R.id.upmp).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.alipay:
			pay(this, "alipay", mProduct, mPriceFen);
			break;
		case R.id.upmp:
			pay(this, "upmp", mProduct, mPriceFen);
			break;
		}
	}

	static String yuan(int fen) {
		return fen % 100 == 0 ? String.valueOf(fen / 100) : String.format("%.2f", fen / 100.0);
	}

	/**
	 * Pays for product (BuyIBActivity pays for coins the same way); a paid one goes to the server
	 * with its receipt, and once the server granted it the screen closes with RESULT_OK. Nothing
	 * else changes the result.
	 */
	static void pay(final Activity a, String channel, final String product, int priceFen) {
		Billing.pay(channel, product, priceFen, new Billing.Callback() {
			@Override
			public void onResult(int result, String receipt) {
				if (result != Billing.PAID) {
					Toast.makeText(a, "支付未完成", Toast.LENGTH_SHORT).show();
					return;
				}
				JApi.sharedAPI().payOrder(a, product, receipt, new JApi.JApiResponse() {
					@Override
					public void onResponseSuccess(String json) {
						Toast.makeText(a, "支付成功", Toast.LENGTH_SHORT).show();
						a.setResult(RESULT_OK);
						a.finish();
					}

					@Override
					public void onResponseFail(String json, int ret, String message) {
							Toast.makeText(a, "支付失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onRequestFailed(String json) {
							Toast.makeText(a, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onHit(String json) {
					}
				});
			}
		});
	}
}

/*
 * Screen for a Weibo-binding promotion: it shows the rules, lets the user bind Weibo through
 * VerificationActivity, and lets a bound user make one red-packet draw. On creation it fetches the
 * current user's record. If that record has a weibo key, or the bind activity returns RESULT_OK
 * for REQ_BIND_WEIBO, the bind button and its label are hidden and the lucky button is enabled.
 * The draw is gated by a timestamp kept in SettingUtils, which is saved once the server answers
 * either way.
 */
package com.brilarix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.utils.SettingUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @info 微博绑定
 */
public class BindWeiBoActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = BindWeiBoActivity.class.getSimpleName();
	/**
	 * Request code passed to startActivityForResult for the bind flow and matched again in
	 * onActivityResult.
	 */
	private static final int REQ_BIND_WEIBO = 18;
	
	private ImageView mBack;
	private ImageView mLuckyBtn;
	private ImageView mBindBtn;
	private TextView mRuleTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_fragment_square);
		
		getMyUserInfo();

		RelativeLayout mBg = (RelativeLayout) findViewById(R.id.bg);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		// The background is as wide as the screen, and its height is the width divided by 1.215,
		// truncated: a 1080-pixel-wide screen gives 1080/1.215 = 888.9, so 888 pixels.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, (int)(w/1.215));
		mBg.setLayoutParams(layoutParams);
		
		mBack = (ImageView) findViewById(R.id.back);
		mLuckyBtn = (ImageView) findViewById(R.id.lucky_btn);
		mLuckyBtn.setEnabled(false); // until the user's record shows Weibo bound
		mBindBtn = (ImageView) findViewById(R.id.bind_btn);
		mRuleTv = (TextView) findViewById(R.id.rules);
		mBack.setOnClickListener(this);
		mLuckyBtn.setOnClickListener(this);
		mBindBtn.setOnClickListener(this);
		mRuleTv.setText("因“微博”可以了解个体生活的氛围、环境、及交往圈，所以“乐缘”鼓励绑定“微博”作为个人认证的有效手段。在此推出捆绑“微博”抢红包活动，活动规则如下：\n" +
				"1、需要绑定自己的“微博”后，方可具有抢红包的权利\n" + 
				"2、绑定“微博”后，当“抢红包”按钮点亮时，点击即可参与到抢红包活动中\n" + 
				"3、本活动中奖机率及奖项为每日随机获取，最低中奖率为40%\n" + 
				"4、绑定“微博”的用户只有一次抢红包的机会，无法连续参加本次活动\n" + 
				"5、各奖项VIP体验服务与原有服务体验时间累积不冲突\n" + 
				"6、绑定“微博”用户将在推荐及首页等稀缺位置优先考虑\n\n" + 
				"本活动最终解释权归“乐缘”所有，参加活动即认可本条款。");
	}
	
	/**
	 * Fetches the signed-in user's record and sets the bind and lucky buttons from it. Only the
	 * success callback acts. On a failed request or unparsable JSON, the bind button keeps its
	 * layout visibility and the lucky button stays disabled.
	 */
	private void getMyUserInfo(){
		
		JApi.sharedAPI().getUserInfo(this, JApi.sharedAPI().getUserId(), 
				new JApi.JApiResponse() {
			
			@Override
            public void onResponseSuccess(String jsonReply) {
				
				Log.d(TAG, jsonReply);
				try {
					JSONObject jo = new JSONObject(jsonReply);
					JSONObject joUser = jo.getJSONObject("user");
					
					// Only the presence of the weibo key counts, whatever its value.
					if(joUser.has("weibo")){
						mBindBtn.setVisibility(View.INVISIBLE);
						findViewById(R.id.bind_btn_tv).setVisibility(View.INVISIBLE);
						
						mLuckyBtn.setBackgroundResource(R.drawable.brilarix_hongbao_btn_enable);
						mLuckyBtn.setEnabled(true);
						
					}else {
						mBindBtn.setVisibility(View.VISIBLE);
						findViewById(R.id.bind_btn_tv).setVisibility(View.VISIBLE);
						
						// Only the drawable changes here; the lucky button is already disabled
						// from onCreate.
						mLuckyBtn.setBackgroundResource(R.drawable.brilarix_hongbao_btn_disable);
					}
					
				} catch (JSONException e) {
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
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result, whatever its request code, shows the bind-failure toast and returns
		// before the switch.
		if (resultCode != RESULT_OK) {
			Toast.makeText(this, "微博绑定失敗！", Toast.LENGTH_SHORT).show();
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
	
		switch (requestCode) {
		case REQ_BIND_WEIBO:
			Toast.makeText(this, "微博绑定成功！", Toast.LENGTH_SHORT).show();
			
			// Same UI switch as for a user record that has the weibo key, so the record is not
			// fetched again.
			mBindBtn.setVisibility(View.INVISIBLE);
			findViewById(R.id.bind_btn_tv).setVisibility(View.INVISIBLE);
			mLuckyBtn.setBackgroundResource(R.drawable.brilarix_hongbao_btn_enable);
			mLuckyBtn.setEnabled(true);
			
			break;
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The lifecycle hooks here only log.
	 */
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
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
			
		case R.id.lucky_btn:
			// A stored draw time above zero means a draw was already recorded, so the click is
			// refused.
			if(SettingUtils.getInstance().getTryLuckyTime() > 0){
				Toast.makeText(this, "用户只有一次抢红包的机会。", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Indeterminate dialog that the user can cancel; every callback except onHit dismisses
			// it.
			final ProgressDialog dialog = ProgressDialog.show(this, null, "开始抢...", true, true);
			JApi.sharedAPI().tryLucky(this, new JApi.JApiResponse() {
				
				@Override
				public void onResponseSuccess(String jsonReply) {
					dialog.dismiss();
					// A win and a loss both save the current time, so the check above blocks any
					// later draw.
					SettingUtils.getInstance().saveTryLuckyTime(System.currentTimeMillis());
					Toast.makeText(BindWeiBoActivity.this, "恭喜您抢到红包，请注意查收消息", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					dialog.dismiss();
					SettingUtils.getInstance().saveTryLuckyTime(System.currentTimeMillis());
					Toast.makeText(BindWeiBoActivity.this, "很遗憾，您没抢到红包", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onRequestFailed(String jsonReply) {
					dialog.dismiss();
				}
				
				@Override
				public void onHit(String jsonReply) {
				}
			});
			break;
			
		case R.id.bind_btn:
			Intent intent = new Intent(this, VerificationActivity.class);
			// Asks the verification screen to bind Weibo straight away; its result comes back
			// under REQ_BIND_WEIBO.
			intent.putExtra("bindWeiboAtonce", true);
			startActivityForResult(intent, REQ_BIND_WEIBO);
			break;
			
		default:
			break;
		}
	}
}

/*
 * Confirms sending a bought gift to one user. The OK tap sends it through JApi.sendGift. Only on
 * success is the gift recorded in the local chat history and the screen closed with the gift URL;
 * a failure re-enables OK for another try. The extras giftUrl, userName and userId decide what is
 * sent and recorded, while giftName and giftPrice are only shown.
 */
package com.brilarix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.entity.ChatHistory;
import com.brilarix.utils.SettingUtils;

import org.json.JSONObject;

/**
 * 送礼确认：GiftActivity 买下礼物后打开，确认后把这件礼物送给对方，作为一条礼物消息
 * （voiceLen -2，内容为礼物图片）记入私聊，返回 RESULT_OK 与 "giftUrl"。取消时礼物仍留在
 * 自己名下，再点同一礼物不再扣爱币。
 */
public class SendGiftDialogActivity extends BaseActivity implements View.OnClickListener {

	private String mGiftUrl;
	private String mUserName;
	private long mUserId;
	private View mOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_gift_shop_send_dialog);

		Intent intent = getIntent();
		mGiftUrl = intent.getStringExtra("giftUrl");
		mUserName = intent.getStringExtra("userName");
		// 0 when the extra is absent.
		mUserId = intent.getLongExtra("userId", 0);

		((TextView) findViewById(R.id.gift_Name)).setText(intent.getStringExtra("giftName"));
		((TextView) findViewById(R.id.gift_userName)).setText("送给 " + mUserName);
		((TextView) findViewById(R.id.gift_Price)).setText(intent.getIntExtra("giftPrice", 0) + "爱币");
		JApplication.mApp.displayImageBig(mGiftUrl, (ImageView) findViewById(R.id.gift_big));

		mOk = findViewById(R.id.gift_ok);
		mOk.setOnClickListener(this);
		findViewById(R.id.gift_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gift_cancel) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// 等回复期间不能再点，免得送出两次
		mOk.setEnabled(false);
		JApi.sharedAPI().sendGift(this, mUserId, mGiftUrl, new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				// The server timestamp is used for the message when the reply has one. Otherwise,
				// or on a parse error, the local time is kept.
				long time = System.currentTimeMillis();
				try {
					time = new JSONObject(jsonReply).optLong("timestamp", time);
				} catch (Exception e) {
					e.printStackTrace();
				}
				saveGiftMessage(time);
				Intent data = new Intent();
				data.putExtra("giftUrl", mGiftUrl);
				setResult(RESULT_OK, data);
				finish();
			}

			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				mOk.setEnabled(true);
				Toast.makeText(SendGiftDialogActivity.this, "送礼失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				mOk.setEnabled(true);
				Toast.makeText(SendGiftDialogActivity.this, "送礼失败，请检查网络连接是否正常.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onHit(String jsonReply) {
			}
		});
	}

	private void saveGiftMessage(long time) {
		ChatHistory h = new ChatHistory();
		h.setUserId(mUserId);
		h.setUserName(mUserName);
		// My head URL as MyInfoActivity saved it when my profile loaded.
		h.setMyHeadUrl(SettingUtils.getInstance().getMyHeaderUrl());
		// The message body is the gift image URL rather than text.
		h.setMessage(mGiftUrl);
		h.setVoiceLen(-2);
		h.setMessageTime(time);
		h.setIsCome(0);
		// Stored already read, with isCome 0.
		h.setIsRead(1);
		ChatHistoryDbManager.getInstance(this).save(h);
	}
}

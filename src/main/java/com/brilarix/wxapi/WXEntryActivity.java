/*
 * Screen with a task-reward panel and a share panel. It asks the server whether the user has bound
 * Weibo and may claim a reward, lets the user claim it, and shares one promotional message to a
 * WeChat chat or timeline, Weibo or QQ. Each share goes out through the matching SDK, and the
 * result comes back through onResp (WeChat), onResponse (Weibo) or an inline listener (QQ). A
 * successful share is reported to the server through shareTaskURL with the channel name. WeChat is
 * registered in onCreate, while Weibo and the activity-bound QQ instance are set up lazily on the
 * first tap of their buttons.
 */
package com.brilarix.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.msg.HttpCode;
import com.brilarix.ui.BindWeiBoActivity;
import com.brilarix.utils.ImageUtils;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements View.OnClickListener, IWeiboHandler.Response,IWXAPIEventHandler{

	/**
	 * Arguments to showHideLayout that select which panel to toggle.
	 */
	private final int SHOW_HIDE_LAYOUT_REWARD =1,SHOW_HIDE_LAYOUT_SHARE=2;

	private RelativeLayout mWeiboLayout,mReardLayout,mShareLayout;
	private LinearLayout mShareInfoLayout; // 分享内容，微信，微博，qq，qZone
	private LinearLayout mRewardInfoLayout; // 奖励内容
	
	private TextView mWeiboTV,mGetReward;

	private IWeiboShareAPI mWeiboShareAPI;
	private IWXAPI api;
	private Tencent mTencent;
	private ProgressDialog mProgressDialog;
	private TextView persentTv;
	private String uid;
	/**
	 * Track which panel is expanded; showHideLayout reads them to choose between opening and
	 * collapsing and keeps at most one of them true.
	 */
	private boolean isShareOpen = false,isRewardOpen = false;

	protected String mTransNumber;
	
	private TextView shareWechat,shareFriend,shareWeibo,shareQzone;
	
	String appId = "YOUR_ALT_WX_APP_ID";
	/**
	 * These guards make the first tap of a share button register the Weibo API, or recreate QQ
	 * with the activity context, and later taps skip that step.
	 */
	private boolean mWeiboInited = false;
	private boolean mQQInited = false;
	private boolean mWeChatInited = false;
	private static String shareDescription = "免费私聊约会神器！我在用#心悦APP#在线发起约会，你也来试试！"; //微信，微博，qq空间统一使用这个分享文字
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_task_reward);
		// Registered first so that a launch carrying a WeChat callback is dispatched to onResp,
		// which shows a toast and finishes.
		registerWeChat();
		// Created with the application context; the first Qzone tap replaces it with an instance
		// bound to this activity.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		initView();
		getMyUserInfo();
		if(savedInstanceState != null){
			if (mWeiboShareAPI != null) {
				mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
			}
		}
		// Must run after initView, because a share extra clicks mShareLayout.
		handleIntent();
	}
	
	private void initView() {
		mWeiboLayout = (RelativeLayout)findViewById(R.id.bind_weibo_layout);
		mReardLayout = (RelativeLayout)findViewById(R.id.reward_layout);
		mShareLayout = (RelativeLayout)findViewById(R.id.share_layout);
		mShareInfoLayout  = (LinearLayout)findViewById(R.id.share_info_layout);
		mRewardInfoLayout = (LinearLayout)findViewById(R.id.reward_info_layout);
		mWeiboTV = (TextView)findViewById(R.id.weibo_text);
		mGetReward = (TextView)findViewById(R.id.getReward);
		// Stays disabled until the isGetReward reply reports that the reward can be received.
		mGetReward.setEnabled(false);
		persentTv = (TextView) findViewById(R.id.vipText);
		
		shareWechat = (TextView)findViewById(R.id.share_wechat);
		shareFriend = (TextView)findViewById(R.id.share_friend);
		shareWeibo = (TextView)findViewById(R.id.share_weibo);
		shareQzone = (TextView)findViewById(R.id.share_qzone);
		
		shareWechat.setOnClickListener(this);
		shareFriend.setOnClickListener(this);
		shareWeibo.setOnClickListener(this);
		shareQzone.setOnClickListener(this);
		
		mWeiboLayout.setOnClickListener(this);
		mReardLayout.setOnClickListener(this);
		mShareLayout.setOnClickListener(this);
		mGetReward.setOnClickListener(this);
	}
	
	/**
	 * Only the first Weibo share tap calls this; until then mWeiboShareAPI is null and
	 * handleIntent skips Weibo responses.
	 */
	private void registerWeiBo() {
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this,"YOUR_SINA_APP_KEY");
		mWeiboShareAPI.registerApp();
	}
	
	private void registerWeChat() {
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");
		// Lets the SDK parse the launching intent and call onReq or onResp on this activity if the
		// intent carries a WeChat message.
		api.handleIntent(getIntent(), this);
	}
	
	/**
	 * Fires two independent requests whose replies update the view. The failure callbacks are
	 * empty, so on an error the Weibo label and the disabled reward button stay as laid out.
	 */
	private void getMyUserInfo() {
		JApi.sharedAPI().getUserInfo(this, JApi.sharedAPI().getUserId(), new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject jsonObj = new JSONObject(jsonReply);
					JSONObject userObj = jsonObj.getJSONObject("user");
					// Any user object with a weibo key counts as bound; the value of that key is
					// not read.
					if(userObj.has("weibo")){
						mWeiboTV.setText("已绑定微博");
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
		
		JApi.sharedAPI().isGetReward(this, new JApi.JApiResponse() {
			
			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
				JSONObject jsonObj = new JSONObject(jsonReply);
				// getBoolean throws JSONException if the key is missing or not a boolean. The
				// exception is caught below and leaves the button disabled.
				boolean isRecieved = jsonObj.getBoolean("isRecieved");
				if(!isRecieved){
					mGetReward.setText("不能领取奖励");
					// Same grey as the one getTask uses once the reward has been claimed.
					mGetReward.setBackgroundColor(Color.parseColor("#b9bdc3"));
					mGetReward.setEnabled(false);
				}else{
					mGetReward.setEnabled(true);
				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				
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
		// Each WeChat button stores its channel in mWXType before sending, because onResp later
		// reports that value to the server.
		switch (v.getId()) {
		case R.id.bind_weibo_layout:
		{
			startActivity(new Intent(this, BindWeiBoActivity.class));
		}
			break;
		case R.id.share_layout:
			showHideLayout(SHOW_HIDE_LAYOUT_SHARE);
			break;
		case R.id.share_wechat:
		{
			mWXType = "wechat";
			sendWeChatCata(mWXType);
		}
			break;
		case R.id.share_friend:
		{
			mWXType = "friend";
			sendWeChatCata(mWXType);
		}
			break;
		case R.id.share_weibo:
		{
			if (!mWeiboInited) {
				mWeiboInited = true;
				registerWeiBo();
			}
			shareSinaWeibo();
		}
			break;
		case R.id.share_qzone:
		{
			if(!mQQInited){
				mQQInited = true;
				mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
			}
			shareQzone();
		}
			break;
		case R.id.reward_layout:
			showHideLayout(SHOW_HIDE_LAYOUT_REWARD);
			break;
		case R.id.getReward:
			getTask();
			break;
		}
	}
	
	/**
	 * Accordion toggle: opening one panel hides the other, and tapping the open one collapses it.
	 * For example, with the share panel open, a reward tap shows the reward panel, hides the share
	 * panel and leaves isRewardOpen true and isShareOpen false.
	 */
	private void showHideLayout(int cata) {
		switch (cata) {
		case SHOW_HIDE_LAYOUT_REWARD:
			if(isRewardOpen){
				mRewardInfoLayout.setVisibility(View.GONE);
				isRewardOpen = false;
				isShareOpen = false;
			}else{
				mRewardInfoLayout.setVisibility(View.VISIBLE);
				mShareInfoLayout.setVisibility(View.GONE);
				isRewardOpen = true;
				isShareOpen = false;
			}
			break;
		case SHOW_HIDE_LAYOUT_SHARE:
			if(isShareOpen){
				mShareInfoLayout.setVisibility(View.GONE);
				isRewardOpen = false;
				isShareOpen = false;
			}else{
				mShareInfoLayout.setVisibility(View.VISIBLE);
				mRewardInfoLayout.setVisibility(View.GONE);
				isRewardOpen = false;
				isShareOpen = true;
			}
			break;
		}
	}
	
	/**
	 * Claims the reward. Only a reply whose ret equals HttpCode.SUCCESS locks the button as
	 * claimed; any other ret or a failed request leaves it enabled for another try.
	 */
	private void getTask() {
		JApi.sharedAPI().getUserReward(this, new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject recieveRewardJson = new JSONObject(jsonReply);
					int ret = recieveRewardJson.getInt("ret");
					if(ret == HttpCode.SUCCESS){
						mGetReward.setText("已领取奖励");
						mGetReward.setBackgroundColor(Color.parseColor("#b9bdc3"));
						mGetReward.setEnabled(false);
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

	/**
	 * Builds the QQ share bundle from the common description. Only onComplete reports the share to
	 * the server, under the channel name qzone; errors and cancels just show a toast.
	 */
	private void shareQzone() {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", "心悦约会");
		params.putString("summary", shareDescription);
		params.putString("targetUrl", "http://www.datingapp.example");
		params.putString("imageUrl", "http://img.datingapp.example/share_icon.png");
		params.putString("appName", "心悦约会");
		params.putInt("cflag", 1);
		mTencent.shareToQQ(this, params, new IUiListener() {
			
			@Override
			public void onError(UiError e) {
				Toast.makeText(WXEntryActivity.this, e.errorMessage, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onCancel() {
				Toast.makeText(WXEntryActivity.this, "取消分享", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onComplete(Object response) {
				Toast.makeText(WXEntryActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
				JApi.sharedAPI().shareTaskURL(WXEntryActivity.this, "qzone");
			}
		});
	}
	/**
	 * Sends a web page card with the app icon as its thumbnail; the result arrives later in
	 * onResp.
	 */
	private void sendWeChatCata(String cata) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://app.qq.com/#id=detail&appid=YOUR_APP_STORE_ID";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "心悦约会";
		msg.description = shareDescription;
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		// ImageUtils.Bitmap2Bytes turns the decoded icon into the byte array the message carries
		// as its thumbnail.
		msg.thumbData = ImageUtils.Bitmap2Bytes(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// "friend" selects the timeline scene and anything else a chat session; onClick passes the
		// same literals it stores in mWXType.
		req.scene = cata=="friend"?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
	
	private void shareSinaWeibo() {
		// 1. 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		// Only the text object is attached, so the post is the plain text built by getTextObj.
		weiboMessage.textObject = getTextObj();

		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		// 3. 发送请求消息到微博，唤起微博分享界面
		 mWeiboShareAPI.sendRequest(request);
	}
	
	/**
	 * Appends a source note and a download link to the shared description for the Weibo post.
	 */
	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		textObject.text = shareDescription+"(分享自 @心悦网 心悦约会 客户端。下载地址 http://www.datingapp.example )";
		return textObject;
	}
	
	/**
	 * Builds a Weibo web page object with a fresh GUID, the app icon and the shared description.
	 */
	private WebpageObject getWebpageObj() {
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = "心悦约会";
		mediaObject.description = shareDescription;
		mediaObject.setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
		mediaObject.actionUrl =  "http://www.datingapp.example";
		mediaObject.defaultText = "心悦约会";
		return mediaObject;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that handleIntent and the Weibo handler read the new
		// intent instead of the launch intent.
		setIntent(intent);
		if (api != null) {
			api.handleIntent(intent, this);
		}
		handleIntent();
	}

	/**
	 * Dispatches a Weibo result if the API exists, then clicks the share layout when the intent
	 * has a true share extra. Because that click toggles, it opens the panel only when the panel
	 * is closed.
	 */
	private void handleIntent() {
		Log.d("weixin", "handleIntent");
		Intent i = getIntent();
		if (mWeiboShareAPI != null) {
			mWeiboShareAPI.handleWeiboResponse(i, this);
		}
		boolean share = i.getBooleanExtra("share", false);
		if(share){
			mShareLayout.performClick();
		}
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes 0, 1 and 2 show success, cancel and failure toasts, and any other code is ignored.
		// Only success reports the weibo channel to the server.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(this, "微博成功分享", Toast.LENGTH_LONG).show();
			JApi.sharedAPI().shareTaskURL(this, "weibo");
			Toast.makeText(this, R.string.weibosdk_demo_toast_share_success, Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(this, R.string.weibosdk_demo_toast_share_canceled, Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(this, 
					getString(R.string.weibosdk_demo_toast_share_failed) + "Error Message: " + baseResp.errMsg, 
					Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	private String mWXType = null;
	
	@Override
	public void onResp(BaseResp resp) {
		// Every WeChat result, success or not, shows a toast and then closes the activity.
		int result = 0;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// mWXType holds the channel chosen in onClick or restored from saved state.
			JApi.sharedAPI().shareTaskURL(this, mWXType);
			result = R.string.errcode_success;
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			break;
		default:
			result = R.string.errcode_unknown;
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			break;
		}
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	private String buildTransaction(final String type) {
		// For example, type webpage at 1234 ms gives webpage1234, and a null type gives just the
		// millisecond count.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes the activity itself, and the default handling still runs afterwards.
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keeps the chosen WeChat channel in saved state so onResp can still report it if the
		// activity is recreated while a share is pending.
		if (mWXType != null) {
			savedInstanceState.putString("mWXType", mWXType);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores only when a value was saved, so a missing key leaves mWXType unchanged.
		if (savedInstanceState.getString("mWXType")!=null) {
			mWXType = savedInstanceState.getString("mWXType");
		}
	}
}

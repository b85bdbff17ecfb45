/*
 * Stand-in for the Sina Weibo SDK's WeiboShareSDK (com.sina.weibo.sdk.api.share). Not the real
 * SDK: there is no Weibo app. A registered app's share of a non-empty text is answered as Weibo
 * answers: by starting the sharing activity again (single top, so it gets onNewIntent) with the
 * response, which handleWeiboResponse hands to the IWeiboHandler.Response. The response is
 * ERR_OK, or ERR_CANCEL / ERR_FAIL when the system property "brilarix.sdk.outcome" is
 * "cancel" / "error".
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.weibo.sdk.constant.WBConstants;

import standin.StandIn;

public class WeiboShareSDK {
	private static final String EXTRA_ERR_CODE = "standin.weibo.errCode";
	private static final String EXTRA_ERR_MSG = "standin.weibo.errMsg";

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new Api(context);
	}

	private static class Api implements IWeiboShareAPI {
		private final Context context;
		private boolean registered;

		Api(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp() {
			registered = true;
			return true;
		}

		@Override
		public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
			if (!registered || !(context instanceof Activity) || request == null || request.multiMessage == null
					|| request.multiMessage.textObject == null || TextUtils.isEmpty(request.multiMessage.textObject.text)) {
				return false;
			}
			int outcome = StandIn.outcome();
			Intent result = new Intent(context, context.getClass());
			result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			result.putExtra(EXTRA_ERR_CODE, outcome == StandIn.OK ? WBConstants.ErrorCode.ERR_OK
					: outcome == StandIn.CANCEL ? WBConstants.ErrorCode.ERR_CANCEL : WBConstants.ErrorCode.ERR_FAIL);
			if (outcome == StandIn.ERROR) {
				result.putExtra(EXTRA_ERR_MSG, "分享失败");
			}
			context.startActivity(result);
			return true;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResponse resp = new BaseResponse();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, WBConstants.ErrorCode.ERR_OK);
			resp.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
			handler.onResponse(resp);
			return true;
		}
	}
}

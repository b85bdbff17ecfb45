/*
 * Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi). Not the real SDK: there
 * is no WeChat app. A share request with a web page is answered as WeChat answers: by starting the
 * app's <package>.wxapi.WXEntryActivity with the response, which handleIntent then hands to the
 * IWXAPIEventHandler's onResp. The response is ERR_OK, or ERR_USER_CANCEL / ERR_AUTH_DENIED when
 * the system property "brilarix.sdk.outcome" is "cancel" / "error".
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import standin.StandIn;

public class WXAPIFactory {
	private static final String EXTRA_ERR_CODE = "standin.wx.errCode";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new Api(context);
	}

	private static class Api implements IWXAPI {
		private final Context context;
		private String appId;

		Api(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
			handler.onResp(resp);
			return true;
		}

		/** Only a registered app's message with a web page address is sent. */
		@Override
		public boolean sendReq(BaseReq req) {
			if (appId == null || !(req instanceof SendMessageToWX.Req)) {
				return false;
			}
			WXMediaMessage message = ((SendMessageToWX.Req) req).message;
			if (message == null || message.mediaObject == null || message.mediaObject.webpageUrl == null) {
				return false;
			}
			int outcome = StandIn.outcome();
			int errCode = outcome == StandIn.OK ? BaseResp.ErrCode.ERR_OK
					: outcome == StandIn.CANCEL ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_AUTH_DENIED;
			String pkg = context.getPackageName();
			Intent result = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
			result.putExtra(EXTRA_ERR_CODE, errCode);
			result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (!(context instanceof Activity)) {
				result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(result);
			return true;
		}
	}
}

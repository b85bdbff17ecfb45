/*
 * Handles broadcasts from the push SDK, choosing a branch by the integer "action" extra. For 10001
 * the byte payload is parsed as JSON whose numeric-string keys carry the message (0), sender id
 * (1), sender name (2), voice length (3), admin code (4) and time (5). Admin codes first update
 * stored account state in handleAdmin. Then admin 0 and positive codes go to downloadMessage,
 * which syncs messages from the server and re-broadcasts them as an ordered push_message intent.
 * For 10002 the new client ID is forwarded in a package-local pushBinding broadcast.
 */
package com.brilarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.msg.HttpCode;
import com.brilarix.ui.LoginActivity;
import com.brilarix.utils.DeviceUuidFactory;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class GetuiMessageReceiver extends BroadcastReceiver {

	private final static String TAG = GetuiMessageReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Without extras there is no action code to dispatch on, so the broadcast is dropped.
		if (intent == null || intent.getExtras() == null) return;
        Bundle bundle = intent.getExtras();
		final String LOG_TAG = "GetuiSdkDemo";
		Log.d(LOG_TAG, "onReceive() action=" + bundle.getInt("action"));
		switch (bundle.getInt("action")) {
		case 10001: 
			// 获取透传数据	
			byte[] payload = bundle.getByteArray("payload");
			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");
			if (payload != null) {
                    // The bytes are decoded with the platform default charset, which is UTF-8 on
                    // Android.
                    String data = new String(payload);
                    Log.d(LOG_TAG, "Got Payload:" + data);
                    if (data != null && !"".equals(data)) {
                    	try {
        					JSONObject jsonObj = new JSONObject(data);
        					int admin = 0;
        					String message = null;
        					String senderName = null;
        					long senderId = 0;
        					int voiceLength = 0;
        					long messageTime = 0;
        					// A payload without key 4 leaves admin at 0 and is treated as an
        					// ordinary chat message below.
        					if (jsonObj.has("4")) {
        						admin = jsonObj.getInt("4");
        						// For positive codes the voice length stays 0. handleAdmin runs
        						// synchronously before the asynchronous sync starts.
        						if (admin > 0) {
									 if (jsonObj.has("5")) {
										 messageTime = jsonObj.getLong("5");
									 }
									 if (jsonObj.has("2")) {
										 senderName = jsonObj.getString("2");
									 }
									 if (jsonObj.has("1")) {
										 senderId = jsonObj.getLong("1");
									 }
        							 if (jsonObj.has("0")) {
            							message = jsonObj.getString("0");
            						 }
        							 handleAdmin(admin);
        							 downloadMessage(admin, message, senderName, senderId, voiceLength, messageTime);
        						}
        						// Code 8 carries a device UUID in key 0. When it differs from this
        						// device's UUID, the account is signed out locally and the login
        						// screen is opened. A matching UUID changes nothing here and is
        						// also skipped by downloadMessage, and a null message signs
        						// nothing out.
        						if (admin == 8) {
        							if (jsonObj.has("0")) {
            							message = jsonObj.getString("0");
            						}
        							if (message != null && !message.equalsIgnoreCase(DeviceUuidFactory.getDeviceUuid().toString())) {
            							SettingUtils.getInstance().saveMobile("");
            			        		SettingUtils.getInstance().deletePassword();
        								JApplication.mApp.cancelNotification();
        								Utils.autoSignOff(JApplication.mContext);
        								Intent mIntent = new Intent(JApplication.mContext, LoginActivity.class);
        								mIntent.putExtra("isAutoLogout", true);
        								// NEW_TASK is required because the activity is started
        								// from an application context rather than from an
        								// activity.
        								mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        								JApplication.mContext.startActivity(mIntent);
        							}
        						}
        					}
        					
        					// Chat messages need keys 0, 1 and 2, and a payload missing any of
        					// them is ignored. A negative admin code matches neither branch.
        					if (admin == 0) {
        						if (jsonObj.has("0") && jsonObj.has("2") && jsonObj.has("1")) {
            						message = jsonObj.getString("0");
            						senderName = jsonObj.getString("2");
            						senderId = jsonObj.getLong("1");
            						if (jsonObj.has("3")) {
            							voiceLength = jsonObj.getInt("3");
            						}
            						if (jsonObj.has("5")) {
   							 			 messageTime = jsonObj.getLong("5");
   							 		}
            						downloadMessage(admin, message, senderName, senderId, voiceLength, messageTime);
            					}
        					}
        					
        				} catch (JSONException e) {
        					// Malformed JSON or a wrongly typed field drops the message and
        					// reports an error to the analytics service.
        					e.printStackTrace();
        					MobclickAgent.reportError(JApplication.mContext, "服务器和客户端之间私聊接口发现错误。");
        				}
                    }
			}			
			break;
		// The client ID is passed on to PushBindingStateReceiver, and setPackage keeps the
		// broadcast inside this app.
		case 10002:
			// 获取ClientID(CID)			
			String cid = bundle.getString("clientid");
			Intent i = new Intent();
			i.setAction("com.brilarix.intent.action.pushBinding");
			i.setPackage(context.getPackageName());
			i.putExtra("clientId", cid);
			context.sendBroadcast(i);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Persists account-state changes for admin codes 1, 2, 3, 4, 5, 9 and 13. Any other code,
	 * including 8, changes nothing.
	 */
	private String handleAdmin(int admin) {
		String message = null;
		switch (admin) {
		case 4:/*用户头像审核不通过*/
			SettingUtils.getInstance().saveHeadPhotoPass(4);
			break;
		case 5:/*用户头像审核通过*/
			// Approval records 1 only when the stored state is 2 or lower. A higher stored value,
			// such as 3, is overwritten with 4 instead.
			if (SettingUtils.getInstance().getHeadPhotoPass() <= 2) {
				SettingUtils.getInstance().saveHeadPhotoPass(1);
			} else {
				SettingUtils.getInstance().saveHeadPhotoPass(4);
			}
			break;
		case 1:/*电话号码验证成功*/
			SettingUtils.getInstance().saveMobileVerified(true);
			if (SettingUtils.getInstance().getMyGender() == 0) {
				SettingUtils.getInstance().saveMySVip((byte) 1);
			}
			break;
		case 3:/*用户实名审核不通过*/
			SettingUtils.getInstance().saveMySVip((byte) 0);
			break;
		case 9:/*SVIP 成功*/
			SettingUtils.getInstance().saveMySVip((byte) 1);
			break;
		case 13:
			SettingUtils.getInstance().saveMySVip((byte) 1);
			break;
		case 2:/*用户被封禁*/
			Toast.makeText(JApplication.mContext, "您的设备和账号将被禁止登陆将爱!", Toast.LENGTH_SHORT).show();
			Utils.signOff(JApplication.mContext);
			SettingUtils.getInstance().saveMobile("");
    		SettingUtils.getInstance().deletePassword();
			break;
		}
		return message;
	}
	
	/**
	 * Fetches messages newer than the stored sync point and, on success, announces the push with
	 * the payload fields attached. The parameters are final so the callback can use them.
	 */
	private void downloadMessage(final int admin, final String message, final String senderName, final long senderId, final int voiceLength, final long time) {
		Log.d(TAG, "downloadMessage");	
		// Repeats the device UUID check from onReceive, so a code 8 naming this device triggers no
		// sync.
		if (admin == 8 && DeviceUuidFactory.getDeviceUuid().toString().equalsIgnoreCase(message)) {
			return;
		}
		// Read before the request so that the same value is passed to clearMyMessageSince after
		// the reply.
		final long lastMessageSince = SettingUtils.getInstance().getLastMessageSince();
		JApi.sharedAPI().syncMessage(JApplication.mContext, lastMessageSince, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(final String jsonReply) {
				JApplication.mApp.clearMyMessageSince(lastMessageSince);
				JApplication.mApp.handleSyncMessage(jsonReply);
				Intent i = new Intent("com.brilarix.intent.action.push_message");
				i.setPackage(JApplication.mContext.getPackageName());
				i.putExtra("extra.admin", admin);
				if (admin == 8) {
					i.putExtra("extra.message", "您的帐号已经在其他设备登录，请重新登录。如非本人操作，则密码可能泄漏，请及时修改密码。");
				} else {
					if (message != null) {
						i.putExtra("extra.message", message);
					}
				}
				if (senderName != null) {
					i.putExtra("extra.user.name", senderName);
				}
				i.putExtra("extra.user.id", senderId);
				i.putExtra("extra.voice.len", voiceLength);
				i.putExtra("extra.message.time", time);
				// The broadcast is ordered, so receivers such as PushOrderMessageReceiver run one
				// at a time in priority order and may abort it. The null permission means
				// receivers need no permission.
				JApplication.mContext.sendOrderedBroadcast(i, null);
			}

			@Override
			public void onResponseFail(final String jsonReply, final int ret, String errorMessage) {
				// Only a forbidden-login reply acts, signing out and clearing the stored mobile
				// and password the same way as admin code 2. Other failures and request errors are
				// ignored.
				switch (ret) {
					case HttpCode.FORBIDDEN_LOGIN:
						Toast.makeText(JApplication.mContext, "您的设备和账号已被禁止登陆!", Toast.LENGTH_SHORT).show();
						Utils.signOff(JApplication.mContext);
						SettingUtils.getInstance().saveMobile("");
						SettingUtils.getInstance().deletePassword();
						break;
					default:
						break;
				}
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				
			}

			@Override
			public void onHit(String jsonReply) {

			}
		});
	}
}

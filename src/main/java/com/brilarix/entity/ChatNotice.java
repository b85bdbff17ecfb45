/*
 * Wraps a chat notice JSON object and reads its fields on demand. Text fields return null and
 * numeric ones return 0 when a key is absent or the read throws JSONException.
 */
package com.brilarix.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatNotice {

	/**
	 * Must be non-null, since each getter calls has on it.
	 */
	private JSONObject mChatNotice;

	public ChatNotice(JSONObject chatNotice) {
		this.mChatNotice = chatNotice;
	}

	public CharSequence getUsername() {
		String username = null;
		if (mChatNotice.has("username")) {
			try {
				username = mChatNotice.getString("username");
			} catch (JSONException e) {
				// The exception is printed and swallowed, so the caller sees only the null
				// default.
				e.printStackTrace();
			}
		}
		return username;
	}

	public String getHeadPhotoUrl() {
		String headPhotoUrl = null;
		if (mChatNotice.has("url")) {
			try {
				headPhotoUrl = mChatNotice.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return headPhotoUrl;
	}

	public long getTime() {
		long time = 0L;
		if (mChatNotice.has("time")) {
			try {
				time = mChatNotice.getLong("time");
			} catch (JSONException e) {
				// On a failed read the method falls back to the initial 0.
				e.printStackTrace();
			}
		}
		return time;
	}
	
	public long getUserId() {
		long userId = 0L;
		if (mChatNotice.has("userId")) {
			try {
				userId = mChatNotice.getLong("userId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userId;
	}

	public String getContent() {
		String content = null;
		if (mChatNotice.has("message")) {
			try {
				content = mChatNotice.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return content;
	}

}

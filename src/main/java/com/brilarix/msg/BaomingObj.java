/*
 * Wraps one JSON object and exposes an applicant's user id, username and head photo URL. Each
 * getter first checks the key with has() and falls back to 0 or null when the key is absent or
 * unreadable.
 */
package com.brilarix.msg;

import com.brilarix.entity.ListBase;

import org.json.JSONException;
import org.json.JSONObject;

public class BaomingObj extends ListBase {
	private static final long serialVersionUID = 1L;
	private JSONObject mBaomingObj;


	public BaomingObj(JSONObject object) {
		mBaomingObj = object;
	}

	/**
	 * The id is read from "applyUserId", not from the "userId" key that the other user records in
	 * this package use.
	 */
	public long getUserId() {
		long userId = 0;
		if (mBaomingObj.has("applyUserId")) {
			try {
				userId = mBaomingObj.getLong("applyUserId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userId;
	}
	public String getUsername() {
		String username = null;
		if (mBaomingObj.has("username")) {
			try {
				username = mBaomingObj.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return username;
	}
	public String getHeadphotoUrl() {
		String headphotoUrl = null;
		if (mBaomingObj.has("headphoto")) {
			try {
				headphotoUrl = mBaomingObj.getString("headphoto");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return headphotoUrl;
	}
}

package com.brilarix.backend;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see Backend): one account. The profile fields the
 * app shows and edits (username, gender, year, month, day, currProvince, headPhotoUrl,
 * picturesUrl, and every key updateMyInfo sets) live in info; the rest are the account's own.
 */
public class User {
	public final long id;
	public final JSONObject info = new JSONObject();
	public String mobile, password; // plain, as the server keeps them
	public String qqOpenId, weiboUid;
	public String token, deviceId, pushClientId;
	public boolean blocked, forbidden, mobileVerified;
	/** The mobile an SMS code was last sent to for this user, until bindMobile. */
	public String pendingMobile;
	/** A head photo without a face found, waiting for review. */
	public String pendingHeadPhoto;
	public int latE6, lonE6;
	public long lastLoginTime, memberServiceExpire;
	public int ib, svip;
	/** Shares of the app reported (shareTaskURL); one opens chats beyond the free ones. */
	public int shares;
	public final Set<Long> follows = new HashSet<Long>();
	/** The fields changed once already (UserEndpoints.ONCE). */
	public final Set<String> changedOnce = new HashSet<String>();

	/** Coded profile fields the app reads as numbers: 0 is 未填 (ethic 0 is the first nation). */
	private static final String[] UNSET_ZERO = { "weight", "degree", "income", "marriage", "position",
			"company", "ethic", "business", "currCity", "systemLabelBit" };

	User(long id) {
		this.id = id;
	}

	public int gender() {
		return info.optInt("gender");
	}

	/** The profile as the app reads it (getUserInfo's "user"). */
	public JSONObject json() throws JSONException {
		JSONObject o = new JSONObject(info.toString());
		for (String k : UNSET_ZERO) {
			if (!o.has(k)) {
				o.put(k, 0);
			}
		}
		if (!o.has("heightcm")) {
			o.put("heightcm", -1);
		}
		o.put("id", id);
		o.put("userId", id);
		o.put("gender", gender());
		o.put("age", info.has("year") ? Calendar.getInstance().get(Calendar.YEAR) - info.getInt("year") : 0);
		o.put("svip", svip);
		o.put("mobileVerify", mobileVerified);
		if (weiboUid != null) {
			o.put("weibo", weiboUid);
		}
		return o;
	}
}

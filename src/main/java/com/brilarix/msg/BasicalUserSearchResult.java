/*
 * Holds one user search record as a JSONObject and reads basic profile fields from it on every
 * call, with no caching. A missing or unreadable key gives 0, false or null. Equality and hashing
 * both rest only on the user id, so two records for the same user count as one in hash-based
 * collections. The province and city setters write back into the same object that the getters and
 * subclasses read.
 */
package com.brilarix.msg;

import com.brilarix.entity.ListBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * contain user's account basical info.
 */
public class BasicalUserSearchResult extends ListBase {
	private static final long serialVersionUID = 1L;
	/**
	 * Protected so that subclasses can read their extra keys from the same object.
	 */
	protected JSONObject mUserSearchResultObject;

	public BasicalUserSearchResult(JSONObject object) {
		mUserSearchResultObject = object;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null, so equals(null) returns false.
		if (!(obj instanceof BasicalUserSearchResult)) {
			return false;
		}
		if (this != obj) {
			BasicalUserSearchResult that = (BasicalUserSearchResult) obj;
			// Only ids are compared, so two records that both lack "userId" read 0 and compare
			// equal.
			return this.getUserId() == that.getUserId();
		} else {
			return true;
		}
	}

	@Override
	public int hashCode() {
		Long userId = getUserId();
		// The id is boxed to Long and hashed as (int)(value ^ (value >>> 32)), so id 5 hashes to
		// 5, in step with equals.
		return userId.hashCode();
	}

	public String getUsername() {
		String username = null;
		if (mUserSearchResultObject.has("username")) {
			try {
				username = mUserSearchResultObject.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return username;
	}

	public long getUserId() {
		long userId = 0;
		if (mUserSearchResultObject.has("userId")) {
			try {
				userId = mUserSearchResultObject.getLong("userId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userId;
	}

	public String getHeadPhotoUrl() {
		String headPhotoUrl = null;
		if (mUserSearchResultObject.has("url")) {
			try {
				headPhotoUrl = mUserSearchResultObject.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return headPhotoUrl;
	}

	public int getAge() {
		int age = 0;
		if (mUserSearchResultObject.has("age")) {
			try {
				age = mUserSearchResultObject.getInt("age");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return age;
	}

	public int getIncome() {
		int income = 0;
		if (mUserSearchResultObject.has("income")) {
			try {
				income = mUserSearchResultObject.getInt("income");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return income;
	}

	public int getHeight() {
		int height = 0;
		if (mUserSearchResultObject.has("height")) {
			try {
				height = mUserSearchResultObject.getInt("height");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return height;
	}

	public int getCurrProvince() {
		int currProvince = 0;

		if (!mUserSearchResultObject.has("currProvince")) {

		} else {
			try {
				// This uses get() with an Integer cast rather than getInt(), so the stored value
				// must already be an Integer; setCurrProvince stores one.
				currProvince = (Integer) mUserSearchResultObject
						.get("currProvince");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return currProvince;
	}

	public int getCurrCity() {
		int currCity = 0;
		if (!mUserSearchResultObject.has("currCity")) {

		} else {
			try {
				currCity = (Integer) mUserSearchResultObject.get("currCity");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return currCity;
	}

	public void setCurrProvince(byte currProvince) {
		try {
			// The byte argument widens to int, which selects put(String, int), so the value is
			// stored as an Integer that the getter's cast accepts.
			mUserSearchResultObject.put("currProvince", currProvince);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setCurrCity(byte currCity) {
		try {
			mUserSearchResultObject.put("currCity", currCity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isOnline() {
		boolean isonline = false;
		if (mUserSearchResultObject.has("online")) {
			try {
				isonline = mUserSearchResultObject.getBoolean("online");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isonline;
	}
}

/*
 * Adds a mutual flag, a time value and an svip level to the basic user search record. All three
 * are read from, or written to, the inherited JSONObject, and a missing key gives false or 0.
 */
package com.brilarix.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteUserSearchResult extends BasicalUserSearchResult {
	public FavoriteUserSearchResult(JSONObject joUserSearchResult) {
		super(joUserSearchResult);
	}

	public boolean isMutual() {
		boolean isMutual = false;
		if (mUserSearchResultObject.has("mutual")) {
			try {
				isMutual = mUserSearchResultObject.getBoolean("mutual");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isMutual;
	}

	public void setMutual(boolean isMutual) {
		try {
			// Stores the flag in the shared object, so a later isMutual() returns it.
			mUserSearchResultObject.put("mutual", isMutual);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public long getTime() {
		long time = 0L;
		if (mUserSearchResultObject.has("time")) {
			try {
				time = mUserSearchResultObject.getLong("time");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return time;
	}

	public byte getSvip() {
		byte svip = 0;

		if (!mUserSearchResultObject.has("svip")) {

		} else {

			try {
				// The value is cast to Integer and then cut to a byte with byteValue.
				svip = ((Integer) mUserSearchResultObject.get("svip")).byteValue();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return svip;
	}

}

package com.brilarix.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only view over one gift of the shop list ("gifts"): its picture ("giftUrl"), which also
 * names the gift when it is bought and sent, its name ("giftName") and its price in coins
 * ("giftPrice"). Each getter returns null or 0 when the key is missing or can't be converted.
 */
public class Gift {

	private JSONObject mGift;

	public Gift(JSONObject gift) {
		this.mGift = gift;
	}

	public String getGiftUrl() {
		String giftUrl = null;
		if (mGift.has("giftUrl")) {
			try {
				giftUrl = mGift.getString("giftUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return giftUrl;
	}

	public String getGiftName() {
		String giftName = null;
		if (mGift.has("giftName")) {
			try {
				giftName = mGift.getString("giftName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return giftName;
	}

	public int getGiftPrice() {
		int giftPrice = 0;
		if (mGift.has("giftPrice")) {
			try {
				giftPrice = mGift.getInt("giftPrice");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return giftPrice;
	}

}

/*
 * Wraps a business record held as a JSONObject and reads its id, name, address, photo, rating,
 * score, price, location and link fields on demand. Every getter tests its key with has() first.
 * It returns null, or 0.0 for coordinates, when the key is absent or unreadable. getSubjectObj and
 * setSubjectObj read or replace the backing object, and a replacement changes what all later
 * getter calls see.
 */
package com.brilarix.msg;

import com.brilarix.entity.ListBase;

import org.json.JSONException;
import org.json.JSONObject;

public class BiznessInfoObj extends ListBase {
	private static final long serialVersionUID = 1L;
	/**
	 * The getters call has() on this field without a null check, so it must be non-null before any
	 * getter runs.
	 */
	private JSONObject mBiznessInfoObj;

	public JSONObject getSubjectObj() {
		return mBiznessInfoObj;
	}

	/**
	 * Only the reference is stored, so later changes made to the passed object show through every
	 * getter.
	 */
	public void setSubjectObj(JSONObject mBiznessInfoObj) {
		this.mBiznessInfoObj = mBiznessInfoObj;
	}

	public BiznessInfoObj(JSONObject object) {
		mBiznessInfoObj = object;
	}

	public String getBusinessId() {
		String businessId = null;
		// The business id is returned as a String, unlike the numeric user ids read elsewhere in
		// this package.
		if (mBiznessInfoObj.has("business_id")) {
			try {
				businessId = mBiznessInfoObj.getString("business_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return businessId;
	}
	
	public String getBusinessName() {
		String businessName = null;
		if (mBiznessInfoObj.has("name")) {
			try {
				businessName = mBiznessInfoObj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return businessName;
	}

	public String getBusinessPictureUrl() {
		String businessPictureUrl = null;
		// Reads the same "s_photo_url" key as getBusinesssPhotoUrl, so the two methods return the
		// same value.
		if (mBiznessInfoObj.has("s_photo_url")) {
			try {
				businessPictureUrl = mBiznessInfoObj.getString("s_photo_url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return businessPictureUrl;
	}

	public String getBusinessAddress() {
		String businessAddress=null;
		if (mBiznessInfoObj.has("address")) {
			try {
				businessAddress = mBiznessInfoObj.getString("address");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return businessAddress;
	}
	public String getBusinesssPhotoUrl() {
		String businessPhotoUrl=null;
		if (mBiznessInfoObj.has("s_photo_url")) {
			try {
				businessPhotoUrl = mBiznessInfoObj.getString("s_photo_url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return businessPhotoUrl;
	}
	/**
	 * The rating, the average price and the three scores are all returned as String, and the
	 * caller parses them.
	 */
	public String getBusinessAvg_rating() {
		String businessAvg_rating=null;
		if (mBiznessInfoObj.has("avg_rating")) {
			try {
				businessAvg_rating = mBiznessInfoObj.getString("avg_rating");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return businessAvg_rating;
	}
	public String getBusinessRatingImgUrl() {
		String businessRatingImgUrl=null;
		if (mBiznessInfoObj.has("rating_img_url")) {
			try {
				businessRatingImgUrl = mBiznessInfoObj.getString("rating_img_url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return businessRatingImgUrl;
	}
	public String getBusinessAvgPrice() {
		String businessAvgPrice=null;
		if (mBiznessInfoObj.has("avg_price")) {
			try {
				businessAvgPrice = mBiznessInfoObj.getString("avg_price");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return businessAvgPrice;
	}
	public String getBusinessDecorationScore() {
		String businessDecorationScore=null;
		if (mBiznessInfoObj.has("decoration_score")) {
			try {
				businessDecorationScore = mBiznessInfoObj.getString("decoration_score");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return businessDecorationScore;
	}
	public String getBusinessProductScore() {
		String businessProductScore=null;
		if (mBiznessInfoObj.has("product_score")) {
			try {
				businessProductScore = mBiznessInfoObj.getString("product_score");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return businessProductScore;
	}
	public String getBusinessServerScore() {
		String businessServerScore=null;
		if (mBiznessInfoObj.has("service_score")) {
			try {
				businessServerScore = mBiznessInfoObj.getString("service_score");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return businessServerScore;
	}
	public double getLongitude() {
		// 0.0 also serves as the missing value, so an absent longitude cannot be told apart from a
		// real 0.0.
		double longitude=0.0;
		if (mBiznessInfoObj.has("longitude")) {
			try {
				longitude = mBiznessInfoObj.getDouble("longitude");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return longitude;
	}
	public double getLatitude() {
		// Uses the same 0.0 fallback as getLongitude; check has("latitude") on getSubjectObj()
		// when absence matters.
		double latitude=0.0;
		if (mBiznessInfoObj.has("latitude")) {
			try {
				latitude = mBiznessInfoObj.getDouble("latitude");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return latitude;
	}

	/**
	 * Reads "business_url", a key separate from the photo and rating image URLs.
	 */
	public String getBusinessUrl(){
		String businessUrl=null;
		if (mBiznessInfoObj.has("business_url")) {
			try {
				businessUrl = mBiznessInfoObj.getString("business_url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return businessUrl;
	}
}

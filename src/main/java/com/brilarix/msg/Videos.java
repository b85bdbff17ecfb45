/*
 * Wraps one JSON object describing a video and exposes its fields through typed getters, plus a
 * few setters that write back into the same object. Each getter checks for its key, reads it, and
 * on a JSONException prints the stack trace and returns a default: 0, false, null, or -1 for from.
 * Identity comes from the videoId string, which equals compares without regard to case and
 * hashCode passes to Utils.caseFoldHash. The object is held by reference, so the setters change
 * what later getters return.
 */
package com.brilarix.msg;

import com.brilarix.entity.ListBase;
import com.brilarix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Videos extends ListBase {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Videos))
			return false;
		Videos other = (Videos) o;
		try {
			if (mVideoObj.getString("videoId").equalsIgnoreCase(other.mVideoObj.getString("videoId"))) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;

	}
	
	@Override
	public int hashCode() {
		int hash = 0;
		try {
			hash =  Utils.caseFoldHash(mVideoObj.getString("videoId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return hash;
	}

	/**
	 * Backing data for every getter and setter; the constructor assigns it and nothing replaces
	 * it.
	 */
	private JSONObject mVideoObj;
	private static final int FROM_SUBJECT = 1;
	private static final int FROM_USER_STATE = 0;

	public Videos(JSONObject obj) {
		mVideoObj = obj;
	}

	public CharSequence getUsername() {
		String username = null;
		if (mVideoObj.has("username")) {
			try {
				username = mVideoObj.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return username;
	}

	public long getUserId() {
		long userId = 0;
		if (mVideoObj.has("userId")) {
			try {
				userId = mVideoObj.getLong("userId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userId;
	}

	public int getGender() {
		// The cast requires the stored value to be an Integer, and only JSONException is caught; a
		// missing key returns 0 before any read. The age, province, city, degree and income
		// getters follow the same rule.
		int gender = 0;
		if (!mVideoObj.has("gender")) {
			return 0;
		} else {
			try {
				gender = (Integer) mVideoObj.get("gender");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return gender;
	}

	public int getAge() {
		int age = 0;
		if (!mVideoObj.has("age")) {
			return 0;
		} else {
			try {
				age = (Integer) mVideoObj.get("age");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return age;
	}

	public String getHeadPhotoUrl() {
		String headPhotoUrl = null;
		if (mVideoObj.has("headPhotoUrl")) {
			try {
				headPhotoUrl = mVideoObj.getString("headPhotoUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return headPhotoUrl;
	}

	public int getProvince() {
		int province = 0;
		if (!mVideoObj.has("province")) {
			return 0;
		} else {
			try {
				province = (Integer) mVideoObj.get("province");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return province;
	}

	public int getCity() {
		int city = 0;
		if (!mVideoObj.has("city")) {
			return 0;
		} else {
			try {
				city = (Integer) mVideoObj.get("city");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return city;
	}

	public int getDegree() {
		int degree = 0;
		if (!mVideoObj.has("degree")) {
			return 0;
		} else {
			try {
				degree = (Integer) mVideoObj.get("degree");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return degree;
	}

	public int getIncome() {
		int income = 0;
		if (!mVideoObj.has("income")) {
			return 0;
		} else {
			try {
				income = (Integer) mVideoObj.get("income");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return income;
	}

	public int getFrom() {
		// Returns -1 rather than 0 when the key is missing or unreadable, so 0 stays available as
		// a real value.
		if (!mVideoObj.has("from")) {
			return -1;
		} else {
			try {
				return (Integer) mVideoObj.get("from");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * The Integer is narrowed to a short: 175 stays 175, while values above 32767 wrap, e.g. 32768
	 * becomes -32768.
	 */
	public short getHeight() {
		short height = 0;
		if (!mVideoObj.has("height")) {
			return 0;
		} else {
			try {
				height = ((Integer) mVideoObj.get("height")).shortValue();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return height;
	}

	public String getVideoId() {
		String videoId = null;
		if (mVideoObj.has("videoId")) {
			try {
				videoId = mVideoObj.getString("videoId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return videoId;
	}
	
	public String getSourceContentId() {
		String videoId = null;
		if (mVideoObj.has("sourceContentId")) {
			try {
				videoId = mVideoObj.getString("sourceContentId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return videoId;
	}

	public long getTime() {
		long time = 0;
		if (mVideoObj.has("time")) {
			try {
				time = mVideoObj.getLong("time");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return time;
	}

	/**
	 * There is no has() check: a missing svip key throws inside the try, and the caught exception
	 * leaves 0. byteValue keeps the low eight bits, so 1 stays 1 and 300 becomes 44.
	 */
	public byte getSVip(){
		byte retVal = 0;
		
		try {
			retVal = ((Integer)mVideoObj.get("svip")).byteValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	public boolean isBoundWeibo() {
		boolean isBound = false;
		if (mVideoObj.has("weibo")) {
			try {
				isBound = mVideoObj.getBoolean("weibo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isBound;
	}
	
	public boolean isPersonalIdVerified() {
		boolean isPersonalIdVerified = false;
		if (mVideoObj.has("personalId")) {
			try {
				isPersonalIdVerified = mVideoObj.getBoolean("personalId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isPersonalIdVerified;
	}
	
	public boolean isMobileVerified() {
		boolean isMobileVerified = false;
		if (mVideoObj.has("mobile")) {
			try {
				isMobileVerified = mVideoObj.getBoolean("mobile");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isMobileVerified;
	}

	public boolean isZan() {
		boolean result = false;
		if (mVideoObj.has("zan")) {
			try {
				result = mVideoObj.getBoolean("zan");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Writes whether or not the key exists, so a later isZan returns this value.
	 */
	public void setZan(boolean zan) {
		try {
			mVideoObj.put("zan", zan);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only replaces an existing videoId; if the key is absent nothing is written. A new id changes
	 * both equality and the hash, so remove an instance from any hash-based collection before
	 * calling this.
	 */
	public void setVideoId(String videoId) {
		if (mVideoObj.has("videoId")) {
			try {
				mVideoObj.put("videoId",videoId);
			} catch (JSONException e) {
			}
		}
	}
	
	public int getZanNumber() {
		int result = 0;
		if (mVideoObj.has("zanNumber")) {
			try {
				result = mVideoObj.getInt("zanNumber");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Like setZan, this always writes, whereas setVideoId writes only over an existing key.
	 */
	public void setZanNumber(int number) {
		try {
			mVideoObj.put("zanNumber", number);
		} catch (JSONException e) {
		}
	}
}

/*
 * Wraps one user-posted state as a JSONObject. It reads the state's text, picture, voice and video
 * content, its author's profile fields and its like count, and it re-reads the object on every
 * call. Identity rests on the "id" key: equals compares it ignoring case and hashCode derives from
 * it. setLiked and setLikesNumber write back into the same object, which getStateObj exposes by
 * reference. Getters that skip has() rely on catching JSONException when a key is missing.
 */
package com.brilarix.msg;

import com.brilarix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User generated user state info.
 */
public class ExUserState {

	private static final long serialVersionUID = 1L;
	/**
	 * Every getter and setter uses this object; the constructor stores the caller's object as it
	 * is.
	 */
	private JSONObject mState;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExUserState)) {
			return false;
		}
		if (this != obj) {
			ExUserState that = (ExUserState) obj;
			try {
				// getString throws for a missing "id" on either side; the exception is caught
				// below and the method falls through to return false.
				return this.mState.getString("id").equalsIgnoreCase(
						that.mState.getString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			return true;
		}
		return false;
	}

	public JSONObject getStateObj() {
		return mState;
	}

	@Override
	public int hashCode() {
		try {
			// A missing "id" throws, is caught and yields 0, so all states without an id share one
			// hash bucket.
			return Utils.caseFoldHash(mState.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public ExUserState(JSONObject object) {
		mState = object;
	}

	public String getSubjectId() {
		String id = null;
		if (mState.has("subjectId")) {
			try {
				id = mState.getString("subjectId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return id;
	}

	public String getYueHuiId() {
		String id = null;
		if (mState.has("appointmentId")) {
			try {
				id = mState.getString("appointmentId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return id;
	}

	public long getTransId() {
		// Unlike most getters here, a failed read is dropped without a stack trace and gives 0.
		if (mState.has("transId")) {
			try {
				return mState.getLong("transId");
			} catch (JSONException e) {
			}
		}
		return 0;
	}

	public String getId() {
		String id = null;
		if (mState.has("id")) {
			try {
				id = mState.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return id;
	}

	public CharSequence getUsername() {
		String username = null;
		if (mState.has("username")) {
			try {
				username = mState.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return username;
	}

	public long getUserId() {
		long userId = 0;
		if (mState.has("userId")) {
			try {
				userId = mState.getLong("userId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userId;
	}

	public String getHeadPhotoUrl() {
		String headImgUrl = null;
		if (mState.has("headPhotoUrl")) {
			try {
				headImgUrl = mState.getString("headPhotoUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return headImgUrl;
	}

	public int getLikesNumber() {
		int likesNumber = 0;
		if (mState.has("likersNumber")) {
			try {
				likesNumber = mState.getInt("likersNumber");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return likesNumber;
	}

	public long getPublishTime() {
		long time = 0L;
		if (mState.has("time")) {
			try {
				time = mState.getLong("time");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return time;
	}

	public int getAge() {
		int age = 0;
		if (mState.has("age")) {
			try {
				age = mState.getInt("age");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return age;
	}

	public String[] getPicUrls() {
		// getPicUrls returns null, not an empty array, when "pictureUrls" is absent;
		// getPicUrls4String returns the same value unsplit.
		String[] urls = null;
		if (mState.has("pictureUrls")) {
			try {
				String temp = mState.getString("pictureUrls");
				if (temp != null) {
					// Splits on commas, so "a.jpg,b.jpg" gives two URLs. Java's split drops
					// trailing empty pieces, and an empty string gives one empty element.
					urls = temp.split(",");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return urls;
	}

	public String getPicUrls4String() {
		String urls = null;
		if (mState.has("pictureUrls")) {
			try {
				urls = mState.getString("pictureUrls");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return urls;
	}

	public String getVoiceUrl() {
		String voiceUrl = null;
		if (mState.has("voiceUrl")) {
			try {
				voiceUrl = mState.getString("voiceUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return voiceUrl;
	}

	public String getContent() {
		String content = null;
		if (mState.has("text")) {
			try {
				content = mState.getString("text");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	public boolean isLiked() {
		boolean isLiked = false;
		// There is no has() check here: a missing "mutual" key throws, the trace is printed and
		// the method returns false.
		try {
			isLiked = mState.getBoolean("mutual");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isLiked;
	}

	public void setLiked(boolean isLiked) {
		try {
			mState.put("mutual", isLiked);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public byte getVoiceLen() {
		byte voiceLen = 0;
		try {
			// Narrowing to byte keeps only -128..127 intact, so a stored 200 becomes -56.
			voiceLen = (byte) mState.getInt("voiceLength");
		} catch (JSONException e) {
		}
		return voiceLen;
	}

	public void setLikesNumber(int likesNumber) {
		// Writes the count back so that later getLikesNumber calls see it; a failed put is
		// ignored.
		try {
			mState.put("likersNumber", likesNumber);
		} catch (JSONException e) {
		}
	}

	public int getProvince() {
		byte provinceIndex = 0;
		try {
			// The value is narrowed through byte even though the method returns int, so the same
			// -128..127 range applies.
			provinceIndex = (byte) mState.getInt("province");
		} catch (JSONException e) {
		}
		return provinceIndex;
	}

	/**
	 * for watch video
	 * */
	public String getVideoId() {
		String Id = null;
		if (mState.has("videoId")) {
			try {
				Id = mState.getString("videoId");
			} catch (JSONException e) {
			}
		}
		return Id;
	}

	public short getHeight() {
		short height = 0;
		if (mState.has("heightcm")) {
			try {
				// Reads "heightcm" and narrows it to short, so only values in -32768..32767 come
				// through intact.
				height = (short) mState.getInt("heightcm");
			} catch (JSONException e) {
			}
		}
		return height;
	}

	public int getIncome() {
		int income = 0;
		if (mState.has("income")) {
			try {
				income = mState.getInt("income");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return income;
	}

	public byte getSVip() {
		byte svip = 0;
		try {
			// The raw value is cast to Integer and reduced with byteValue; a missing key throws
			// JSONException, and the method returns 0.
			svip = ((Integer) mState.get("svip")).byteValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return svip;
	}

	public boolean isMobileVerified() {
		boolean mobileVerified = false;
		try {
			mobileVerified = mState.getBoolean("mobileVerified");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mobileVerified;
	}

	public boolean isPersonIdVerified() {
		boolean personIdVerified = false;
		try {
			personIdVerified = mState.getBoolean("personalIdVerified");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return personIdVerified;
	}

	public boolean isWeibo() {
		boolean weibo = false;
		try {
			weibo = mState.getBoolean("weibo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return weibo;
	}

	public byte getCategory() {
		byte category = 0;
		try {
			// Follows the same Integer-then-byte path as getSVip and returns 0 when "category" is
			// missing.
			category = ((Integer) mState.get("category")).byteValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return category;
	}

	public int getUserLevel() {
		int userScore = 0;
		// The level is read straight from "charismaScore" with no conversion.
		if (mState.has("charismaScore")) {
			try {
				userScore = mState.getInt("charismaScore");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return userScore;
	}
}

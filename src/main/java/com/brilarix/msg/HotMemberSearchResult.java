/*
 * Adds the fields that describe a hot member's extra display content to the user search record: an
 * additional-info type, a content type and the content string. It also adds a user level read from
 * "charismaScore". The integer getters return -1 when their key is absent or unreadable, and the
 * first three getters drop read errors without logging them.
 */
package com.brilarix.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * contain hot member account basical info.
 */
public class HotMemberSearchResult extends UserSearchResult {

	public static final int CONTENT_TYPE_TEXT = 1;
	public static final int CONTENT_TYPE_PICTURE = 2;
	public static final int CONTENT_TYPE_VIDEO = 3;
	public static final int CONTENT_TYPE_AUDIO = 4;

	public static final int ADDITIONA_INFO_TYPE_LABELS = 1;
	public static final int ADDITIONA_INFO_TYPE_SHOW = 2;
	public static final int ADDITIONA_INFO_TYPE_USER_STATE = 3;
	public static final int ADDITIONA_INFO_TYPE_PICTURES = 4;
	public static final int ADDITIONA_INFO_TYPE_SIGNATURE = 5;

	public HotMemberSearchResult(JSONObject joUserSearchResult) {
		super(joUserSearchResult);
	}

	public int getAdditionalInfoType() {
		// -1 lies outside both 1..5 and 1..4, so it matches no ADDITIONA_INFO_TYPE_ or
		// CONTENT_TYPE_ constant.
		int additionalInfoType = -1;
		if (mUserSearchResultObject.has("additionalInfoType")) {
			try {
				additionalInfoType = mUserSearchResultObject
						.getInt("additionalInfoType");
			} catch (JSONException je) {
			}
		}
		return additionalInfoType;
	}

	public int getAdditionalInfoContentType() {
		int additionalInfoContentType = -1;
		if (mUserSearchResultObject.has("additionalInfoContentType")) {
			try {
				additionalInfoContentType = mUserSearchResultObject
						.getInt("additionalInfoContentType");
			} catch (JSONException e) {
			}
		}
		return additionalInfoContentType;
	}

	public String getAdditionalInfoContent() {
		String additionalInfoContentForDisplay = null;
		if (mUserSearchResultObject.has("additionalInfoContent")) {
			try {
				additionalInfoContentForDisplay = mUserSearchResultObject
						.getString("additionalInfoContent");
			} catch (JSONException e) {
			}
		}
		return additionalInfoContentForDisplay;
	}
	public int getUserLevel(){
		int userScore = 0;
		// There is no has() check here: a missing "charismaScore" throws JSONException, the trace
		// is printed and the method returns 0.
		try {
			userScore = (Integer)mUserSearchResultObject
					.get("charismaScore");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return userScore;
	}
}

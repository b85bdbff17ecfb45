/*
 * Adds one more getter over the same inherited JSON object that the user search result wraps.
 */
package com.brilarix.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRecommendResult extends UserSearchResult
{
	public UserRecommendResult(JSONObject o)
	{
		super(o);
	}
	
	public String getLivingPictureUrls()
	{
		// Returns null when "livingPictureUrls" is absent or unreadable, without printing the
		// exception.
		String ret = null;
		if (mUserSearchResultObject.has("livingPictureUrls"))
		{
			try
			{
				ret = mUserSearchResultObject.getString("livingPictureUrls");
			}
			catch (JSONException e1)
			{
				return null;
			}
		}
		return ret;
	}
}

/*
 * Adds typed getters and setters for a user in search results over the inherited JSON object. The
 * values covered include verification flags, label bits, degree, business, membership level and
 * follow, favorite and say-hi flags. Getters fall back to 0, false or null when a key is absent or
 * unreadable; some print the exception and some stay silent. Setters write the key whether or not
 * it exists, so later getters return the new value.
 */
package com.brilarix.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchResult extends BasicalUserSearchResult
{
	public UserSearchResult(JSONObject o)
	{
		super(o);
	}
	
	/**
	 * There is no has check here. A missing "svip" key throws JSONException, which is printed and
	 * gives 0. A value that is present must be an Integer for the cast.
	 */
	public byte getSVip()
	{
		byte ret = 0;
		try
		{
			ret = ((Integer)mUserSearchResultObject.get("svip")).byteValue();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean isMobileVerified()
	{
		boolean ret = false;
		if (mUserSearchResultObject.has("mobileVerified"))
		{
			try
			{
				ret = mUserSearchResultObject.getBoolean("mobileVerified");
			}
			catch (JSONException e1)
			{
				return false;
			}
		}
		return ret;
	}	
	
	public void setMobileVerified(boolean mVerified)
	{
		try {
			mUserSearchResultObject.put("mobileVerified", mVerified);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the "degree" value as a full int, with no narrowing.
	 */
	public int getDegree()
	{
		int degree = 0;
		if (mUserSearchResultObject.has("degree"))
		{
			try
			{
				degree = mUserSearchResultObject.getInt("degree");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return degree;
	}
	
	/**
	 * The cast to byte wraps values outside -128 to 127, so a stored 200 reads as -56.
	 */
	public byte getBusiness()
	{
		byte business = 0;
		if (mUserSearchResultObject.has("business"))
		{
			try
			{
				business = (byte)mUserSearchResultObject.getInt("business");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return business;
	}
	
	public boolean isPersonalIdVerified()
	{
		boolean ret = false;
		// Reads the "isPersonalIdVerified" key with the "is" prefix, as isWeiboBound does with
		// "isWeiboBound". A key named "personalIdVerified" is not read here.
		if (mUserSearchResultObject.has("isPersonalIdVerified"))
		{
			try
			{
				ret = mUserSearchResultObject.getBoolean("isPersonalIdVerified");
			}
			catch (JSONException e1)
			{
				return false;
			}
		}
		return ret;
	}
	
	public boolean isWeiboBound()
	{
		boolean ret = false;
		if (mUserSearchResultObject.has("isWeiboBound"))
		{
			try
			{
				ret = mUserSearchResultObject.getBoolean("isWeiboBound");
			}
			catch (JSONException e1)
			{
				return false;
			}
		}
		return ret;
	}
	
	public String getCustomLabelBit()
	{
		// Returns the label bits as a raw string, while getSystemLabelBit reads its bits as a
		// long. Neither value is decoded here.
		String ret = null;
		if (mUserSearchResultObject.has("customLabelBit"))
		{
			try
			{
				ret = mUserSearchResultObject.getString("customLabelBit");
			}
			catch (JSONException e1)
			{
				return null;
			}
		}
		return ret;
	}
	public long getSystemLabelBit()
	{
		long ret = 0;
		if (mUserSearchResultObject.has("systemLabelBit"))
		{
			try
			{
				ret = mUserSearchResultObject.getLong("systemLabelBit");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public boolean isHaveSayHi()
	{
		boolean ret = false;
		if (mUserSearchResultObject.has("isHaveSayHi"))
		{
			try
			{
				ret = mUserSearchResultObject.getBoolean("isHaveSayHi");
			}
			catch (JSONException e1)
			{
				return false;
			}
		}
		return ret;
	}
	
	public void setHaveSayHi(boolean havesayhi)
	{
		try {
			mUserSearchResultObject.put("isHaveSayHi", havesayhi);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isMyFollow()
	{
		boolean ret = false;
		if (mUserSearchResultObject.has("isMyFollow"))
		{
			try
			{
				ret = mUserSearchResultObject.getBoolean("isMyFollow");
			}
			catch (JSONException e1)
			{
				return false;
			}
		}
		return ret;
	}
	
	public void setMyFollow(boolean myFollow)
	{
		try {
			mUserSearchResultObject.put("isMyFollow", myFollow);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isMyFavorite()
	{
		boolean ret = false;
		if (mUserSearchResultObject.has("isMyFavorite"))
		{
			try
			{
				ret = mUserSearchResultObject.getBoolean("isMyFavorite");
			}
			catch (JSONException e1)
			{
				return false;
			}
		}
		return ret;
	}
	
	public void setMyFavorite(boolean myFavorite)
	{
		try {
			mUserSearchResultObject.put("isMyFavorite", myFavorite);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

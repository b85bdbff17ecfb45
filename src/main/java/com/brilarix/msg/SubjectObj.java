/*
 * Wraps one subject's JSON object and gives typed access to its keys, reading the live object on
 * every call. It falls back to null, 0 or false when a key is absent or unreadable, and only
 * prints the exception. Equality and hashing use the "subjectId" key, compared ignoring case.
 * Several setters write straight into the same object. The "top" key holds two packed values:
 * getTop and setTop use its upper four bits, while getZanNumber and setZanNumber use its lower
 * twelve. Each of those setters reads the current value first so the other half is preserved.
 */
package com.brilarix.msg;

import com.brilarix.entity.ListBase;
import com.brilarix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectObj extends ListBase
{
	/**
	 * Equal when the subjectId values match ignoring case. A subject without a subjectId equals
	 * only itself.
	 */
	@Override
	public boolean equals(Object o) 
	{ 
        if (this == o)
        {
            return true; 
        }
        
        if (!(o instanceof SubjectObj))
        {
            return false;
        }
        
        SubjectObj so = ((SubjectObj)o); 
        return (getSubjectId() != null && getSubjectId().equalsIgnoreCase(so.getSubjectId())); 
    } 
     
    /**
     * Returns -1 for a missing subjectId, otherwise Utils.caseFoldHash of it. Because equals
     * ignores case, that helper must hash ids that differ only in case to the same value.
     */
    @Override
    public int hashCode() 
    { 
    	return (getSubjectId() == null ? -1 : Utils.caseFoldHash(getSubjectId()));
    } 
    
	private static final long serialVersionUID = 1L;
	private JSONObject mSubjectObj;
	/**
	 * Keeps the object by reference. It must not be null, because every getter and setter calls
	 * into it.
	 */
	public SubjectObj(JSONObject o)
	{
		mSubjectObj = o;
	}
	
	public JSONObject getSubjectObj()
	{
		return mSubjectObj;
	}
	
	public void setSubjectObj(JSONObject o)
	{
		mSubjectObj = o;
	}
	
	
	public String getSubjectId()
	{
		String ret = null;
		if (mSubjectObj.has("subjectId"))
		{
			try
			{
				ret = mSubjectObj.getString("subjectId");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	public long getPublisherId()
	{
		long ret = 0;
		if (mSubjectObj.has("publisherId"))
		{
			try
			{
				ret = mSubjectObj.getLong("publisherId");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 * Byte getters narrow getInt with a cast, so a stored 200 reads as -56. An absent key gives 0.
	 */
	public byte getGender()
	{
		byte ret = 0;
		if (mSubjectObj.has("gender"))
		{
			try
			{
				ret = (byte) mSubjectObj.getInt("gender");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public String getName()
	{
		String ret = null;
		if (mSubjectObj.has("name"))
		{
			try
			{
				ret = mSubjectObj.getString("name");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public String getPublisherHeadPhotoUrl()
	{
		String ret = null;
		if (mSubjectObj.has("publisherHeadPhotoUrl"))
		{
			try
			{
				ret = mSubjectObj.getString("publisherHeadPhotoUrl");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public String getSubject()
	{
		String ret = null;
		if (mSubjectObj.has("subject"))
		{
			try
			{
				ret = mSubjectObj.getString("subject");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public short getVoiceLength()
	{
		short ret = 0;
		if (mSubjectObj.has("voiceLength"))
		{
			try
			{
				ret = (short) mSubjectObj.getInt("voiceLength");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public String getContent()
	{
		String ret = null;
		if (mSubjectObj.has("content"))
		{
			try
			{
				ret = mSubjectObj.getString("content");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public long getTime()
	{
		long ret = 0;
		if (mSubjectObj.has("time"))
		{
			try
			{
				ret = mSubjectObj.getLong("time");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}

	// "top" packs the top flag in the upper 4 bits and the zan count in the lower 12 bits
	public short getTop()
	{
		short ret = 0;
		if (mSubjectObj.has("top"))
		{
			try
			{
				short status = (short) mSubjectObj.getInt("top");
				// The shift works on a signed short. A stored 0x2005 gives 2. Flag values 8 to 15
				// come back negative: a stored 0x8005 narrows to -32763 and shifts to -8.
				ret = (short) (status >> 12);
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public void setTop(short top)
	{
		// With no "top" key, the packed value starts at 0, so the zan count becomes 0. Example:
		// with 0x2005 stored, setTop(1) masks to 0x005, then ORs in 1 << 12 to give 0x1005, so the
		// count of 5 is kept. Only four bits of top fit: 16 << 12 falls outside the short and is
		// dropped.
		short status = 0;
		try
		{
			if (mSubjectObj.has("top"))
			{
				status = (short) mSubjectObj.getInt("top");
			}
			
			status &= 0xfff;
			status |= ((top << 12));
			
			mSubjectObj.put("top", status);
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
	}
	
	public void setZanNumber(short zanNumber)
	{
		short status = 0;
		try
		{
			if (mSubjectObj.has("top"))
			{
				status = (short) mSubjectObj.getInt("top");
			}
			// Keeps the flag bits and replaces the count with the low twelve bits of zanNumber, so
			// counts above 4095 wrap. For example, 5000 is stored as 904 beside the flag.
			status = (short) (status & 0xF000);
			short top = (short) (status | (0x0FFF & zanNumber));
			
			mSubjectObj.put("top", top);
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
	}
	
	public short getZanNumber()
	{
		short ret = 0;
		if (mSubjectObj.has("top"))
		{
			try
			{
				short status = (short) mSubjectObj.getInt("top");
				// Masking with 0xFFF drops the flag bits, so a stored 0x1005 reads as 5. The
				// result is always between 0 and 4095.
				ret = (short) (status & 0xFFF);
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public short getReplyNumber()
	{
		short ret = 0;
		if (mSubjectObj.has("interActionNumber"))
		{
			try
			{
				ret = (short) mSubjectObj.getInt("interActionNumber");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public void setReplyNumber(short num)
	{
		// Writes only when "interActionNumber" already exists. On an object without that key, the
		// call does nothing and getReplyNumber keeps returning 0.
		if (mSubjectObj.has("interActionNumber"))
		{
			try
			{
				mSubjectObj.put("interActionNumber", num);
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
	}
	
	
	public long getReplyTime()
	{
		long ret = 0;
		// Reads the "replyTimie" key, which is separate from the "time" key that getTime reads.
		if (mSubjectObj.has("replyTimie"))
		{
			try
			{
				ret = mSubjectObj.getLong("replyTimie");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public String getImageUrl()
	{
		String ret = null;
		if (mSubjectObj.has("imageUrl"))
		{
			try
			{
				ret = mSubjectObj.getString("imageUrl");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public String getVoiceUrl()
	{
		String ret = null;
		if (mSubjectObj.has("voiceUrl"))
		{
			try
			{
				ret = mSubjectObj.getString("voiceUrl");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}

	public String getVideoId()
	{
		String ret = null;
		if (mSubjectObj.has("videoId"))
		{
			try
			{
				ret = mSubjectObj.getString("videoId");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public boolean isPersonalIdVerified()
	{
		boolean ret = false;
		if (mSubjectObj.has("personalIdVerified"))
		{
			try
			{
				ret = mSubjectObj.getBoolean("personalIdVerified");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public boolean isWeiboBound()
	{
		boolean ret = false;
		if (mSubjectObj.has("weiboBound"))
		{
			try
			{
				ret = mSubjectObj.getBoolean("weiboBound");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public byte getSVip()
	{
		byte ret = 0;
		// There is no has check here. A missing "svip" key throws JSONException, which is printed
		// and gives 0. A value that is present must be an Integer for the cast.
		try
		{
			ret = ((Integer)mSubjectObj.get("svip")).byteValue();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public byte getAge()
	{
		byte ret = 0;
		if (mSubjectObj.has("age"))
		{
			try
			{
				ret = (byte) mSubjectObj.getInt("age");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public byte getBusiness()
	{
		byte ret = 0;
		if (mSubjectObj.has("business"))
		{
			try
			{
				ret = (byte) mSubjectObj.getInt("business");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	
	public byte getCurrProvince()
	{
		byte ret = 0;
		if (mSubjectObj.has("currProvince"))
		{
			try
			{
				ret = (byte) mSubjectObj.getInt("currProvince");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Writes the key whether or not it exists. The byte widens to an int in the JSON, and
	 * getCurrProvince narrows it back, so any byte round-trips unchanged. The same holds for
	 * setCurrCity.
	 */
	public void setCurrProvince(byte province)
	{
		
		try
		{
			mSubjectObj.put("currProvince", province);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public byte getCurrCity()
	{
		byte ret = 0;
		if (mSubjectObj.has("currCity"))
		{
			try
			{
				ret = (byte) mSubjectObj.getInt("currCity");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public void setCurrCity(byte city)
	{
		try
		{
			mSubjectObj.put("currCity", city);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean isMobileVerified()
	{
		boolean ret = false;
		if (mSubjectObj.has("mobileVerified"))
		{
			try
			{
				ret = mSubjectObj.getBoolean("mobileVerified");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}

	
	public short getHeight()
	{
		short ret = 0;
		if (mSubjectObj.has("height"))
		{
			try
			{
				ret = (short) mSubjectObj.getInt("height");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public byte getIncome()
	{
		byte ret = 0;
		if (mSubjectObj.has("income"))
		{
			try
			{
				ret = (byte) mSubjectObj.getInt("income");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public byte getQuality()
	{
		byte ret = 0;
		// Reads the "highQuality" key.
		if (mSubjectObj.has("highQuality"))
		{
			try
			{
				ret = (byte) mSubjectObj.getInt("highQuality");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}

	public boolean isZan()
	{
		boolean ret = false;
		if (mSubjectObj.has("zan"))
		{
			try
			{
				ret = mSubjectObj.getBoolean("zan");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	/**
	 * Sets only the boolean flag. The zan count packed into "top" changes separately, through
	 * setZanNumber.
	 */
	public void setZan(boolean zan)
	{
		try
		{
			mSubjectObj.put("zan", zan);
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
	}
	
	public void setHi(boolean hi)
	{
		try
		{
			mSubjectObj.put("hi", hi);
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
	}
	
	public boolean isHi()
	{
		boolean ret = false;
		if (mSubjectObj.has("hi"))
		{
			try
			{
				ret = mSubjectObj.getBoolean("hi");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public String getAdUrl()
	{
		String ret = null;
		if (mSubjectObj.has("adUrl"))
		{
			try
			{
				ret = mSubjectObj.getString("adUrl");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Returns the "charismaScore" value as a full int, with no narrowing.
	 */
	public int getUserLevel(){
		int ret = 0;
		if (mSubjectObj.has("charismaScore"))
		{
			try
			{
				ret = mSubjectObj.getInt("charismaScore");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}

}

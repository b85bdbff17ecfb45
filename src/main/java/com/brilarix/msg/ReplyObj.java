/*
 * Wraps one reply's JSON object and gives typed access to its keys. Each getter reads the live
 * object on every call. When a key is absent or its value cannot be read as the wanted type, the
 * getter falls back to null, 0 or false, and the exception is only printed. Equality and hashing
 * use the "id" key, compared ignoring case. No setters write keys, but the getter pair can swap
 * the whole object.
 */
package com.brilarix.msg;

import com.brilarix.entity.ListBase;
import com.brilarix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyObj extends ListBase
{
	/**
	 * These status codes are compared against getStatus. A reply with no "status" key reads as 0,
	 * which is ST_NEW.
	 */
	public static final byte ST_NEW = 0;
	public static final byte ST_PASS = 1;
	public static final byte ST_FAIL = -1;
	public static final byte ST_BLOCK = 10;
	
	/**
	 * Two replies are equal when their "id" values match ignoring case. A reply whose id is null
	 * equals only itself, so two replies without an id are never equal, even when their JSON is
	 * identical.
	 */
	@Override
	public boolean equals(Object o)
	{ 
        if (this == o)
        {
            return true; 
        }
        
        if (!(o instanceof ReplyObj))
        {
            return false;
        }
        
        ReplyObj ro = ((ReplyObj)o); 
        return (getReplyId() != null && getReplyId().equalsIgnoreCase(ro.getReplyId())); 
    } 
     
    /**
     * Returns -1 when there is no id, otherwise Utils.caseFoldHash of the id. Because equals
     * ignores case, that helper must give the same hash for ids that differ only in case.
     */
    @Override
    public int hashCode()
    { 
    	return (getReplyId() == null ? -1 : Utils.caseFoldHash(getReplyId()));
    } 
    
	private static final long serialVersionUID = 1L;
	private JSONObject mReplyObj;
	/**
	 * Keeps the given object by reference. It must not be null, because every getter calls has or
	 * get on it.
	 */
	public ReplyObj(JSONObject o)
	{
		mReplyObj = o;
	}
	
	/**
	 * Returns the wrapped reply object itself, so a caller that edits it changes what every getter
	 * returns.
	 */
	public JSONObject getSubjectObj()
	{
		return mReplyObj;
	}
	
	public void setSubjectObj(JSONObject o)
	{
		mReplyObj = o;
	}
	
	/*
	 *  "subjectId"     : "主题ID 唯一" 
	 *	"replierId"     : "long p方id"
	 *	"replierHeadPhotoUrl"  : "回复者的头像"
	 *	"name"   : "回复者昵称"
	 *	"time"    : long
	 *	"personalIdVerified" : true/false
	 *	"mobileVerified ": true/false
	 *	"gender" : "p方性别"
	 *	"age"  : "年龄"
	 *  "content"  : "回复内容"
	 *  "imageUrl"  ：图片路径 
	 *  "voiceUrl"  语音路径
	 *  "voiceLength" ：数字 语音长度
	 */
	public String getReplyId()
	{
		// Reads the "id" key, which equals and hashCode depend on.
		String ret = null;
		if (mReplyObj.has("id"))
		{
			try
			{
				ret = mReplyObj.getString("id");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public long getReplierId()
	{
		long ret = 0;
		if (mReplyObj.has("replierId"))
		{
			try
			{
				ret = mReplyObj.getLong("replierId");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	public byte getGender()
	{
		// Each byte getter narrows getInt with a cast, so values outside -128 to 127 wrap. For
		// example, a stored 200 reads as -56.
		byte ret = 0;
		if (mReplyObj.has("gender"))
		{
			try
			{
				ret = (byte) mReplyObj.getInt("gender");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public byte getAge()
	{
		byte ret = 0;
		if (mReplyObj.has("age"))
		{
			try
			{
				ret = (byte) mReplyObj.getInt("age");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public byte getStatus()
	{
		byte ret = 0;
		if (mReplyObj.has("status"))
		{
			try
			{
				ret = (byte) mReplyObj.getInt("status");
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
		if (mReplyObj.has("currProvince"))
		{
			try
			{
				ret = (byte) mReplyObj.getInt("currProvince");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public byte getCurrCity()
	{
		byte ret = 0;
		if (mReplyObj.has("currCity"))
		{
			try
			{
				ret = (byte) mReplyObj.getInt("currCity");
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
		if (mReplyObj.has("name"))
		{
			try
			{
				ret = mReplyObj.getString("name");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public String getReplierHeadPhotoUrl()
	{
		String ret = null;
		if (mReplyObj.has("replierHeadPhotoUrl"))
		{
			try
			{
				ret = mReplyObj.getString("replierHeadPhotoUrl");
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
		if (mReplyObj.has("time"))
		{
			try
			{
				ret = mReplyObj.getLong("time");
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
		if (mReplyObj.has("personalIdVerified"))
		{
			try
			{
				ret = mReplyObj.getBoolean("personalIdVerified");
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
		if (mReplyObj.has("weiboBound"))
		{
			try
			{
				ret = mReplyObj.getBoolean("weiboBound");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	public boolean isMobileVerified()
	{
		boolean ret = false;
		if (mReplyObj.has("mobileVerified"))
		{
			try
			{
				ret = mReplyObj.getBoolean("mobileVerified");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}

	
	/**
	 * Unlike the other getters, there is no has check. A missing "svip" key makes get throw
	 * JSONException, which is printed and gives 0. A value that is present must be an Integer for
	 * the cast to succeed.
	 */
	public byte getSVip()
	{
		byte ret = 0;
		try
		{
			ret = ((Integer)mReplyObj.get("svip")).byteValue();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public String getContent()
	{
		String ret = null;
		if (mReplyObj.has("content"))
		{
			try
			{
				ret = mReplyObj.getString("content");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	
	/**
	 * Narrows to short, so lengths above 32767 wrap. For example, 40000 reads as -25536.
	 */
	public short getVoiceLength()
	{
		short ret = 0;
		if (mReplyObj.has("voiceLength"))
		{
			try
			{
				ret = (short) mReplyObj.getInt("voiceLength");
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
		if (mReplyObj.has("imageUrl"))
		{
			try
			{
				ret = mReplyObj.getString("imageUrl");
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
		if (mReplyObj.has("voiceUrl"))
		{
			try
			{
				ret = mReplyObj.getString("voiceUrl");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Reads "subjectId", which is a separate key from the "id" that identifies the reply in
	 * equals.
	 */
	public String getSubjectId()
	{
		String ret = null;
		if (mReplyObj.has("subjectId"))
		{
			try
			{
				ret = mReplyObj.getString("subjectId");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		return ret;
	}
}

/*
 * Wraps one JSON object for an appointment-style listing: its publisher, publish and appointment
 * times, a named place with address, coordinates and picture, payment details and verification
 * flags. Each getter checks its key, reads it, and on a JSONException prints the stack trace and
 * returns a default. Equality and hashing are keyed on the id string, and equals ignores case. The
 * wrapped object is shared by reference: getYueObj hands it out, and setBaoming and setReply write
 * into it, so changes from either side show up in later reads.
 */
package com.brilarix.msg;

import com.brilarix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class YueObj {
	private JSONObject mYueObj;
	private static final long serialVersionUID = 1L;
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof YueObj))
			return false;
		YueObj other = (YueObj) o;
		if (this.getId() != null && this.getId().equalsIgnoreCase(other.getId())) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		if(getId() == null) return -1;
		return Utils.caseFoldHash(getId());
	}

	public YueObj(JSONObject obj) {
		mYueObj = obj;
	}
	
	/**
	 * Returns the live backing object itself: a put through it changes what every getter here
	 * returns, and changing id alters equality and the hash.
	 */
	public JSONObject getYueObj() {
		return mYueObj;
	}
	
	public String getId() {
		String retVal = null;
		if (mYueObj.has("id")) {
			try {
				retVal = mYueObj.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}
			
	public String getUsername(){
		String retVal = null;
    	if(mYueObj.has("username")){
    		try {
				retVal = mYueObj.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    public long getUserId(){
		long retVal = 0;
    	if(mYueObj.has("userId")){
    		try {
				retVal = mYueObj.getLong("userId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    public String getHeadPhotoUrl(){
		String retVal = null;
    	if(mYueObj.has("headPhotoUrl")){
    		try {
				retVal = mYueObj.getString("headPhotoUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    /**
     * Publish time comes from the time key, which is separate from the appointmentTime key read by
     * getAppointTime; both default to 0.
     */
    public long getPublishTime(){
    	long retVal = 0;
    	if(mYueObj.has("time")){
    		try {
				retVal = mYueObj.getLong("time");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    public long getAppointTime(){
    	long retVal = 0;
    	if(mYueObj.has("appointmentTime")){
    		try {
				retVal = mYueObj.getLong("appointmentTime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    /**
     * Unlike the Integer cast used in getGender, getInt also accepts other numeric types and
     * numeric strings, so "25" yields 25.
     */
    public int getAge(){
    	int retVal = 0;
    	if(mYueObj.has("age")){
    		try {
				retVal = mYueObj.getInt("age");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    /**
     * There is no has() check: a missing svip key throws inside the try, and the caught exception
     * leaves 0. byteValue keeps the low eight bits, so 300 becomes 44.
     */
    public byte getSVip(){
		byte retVal = 0;
		
		try {
			retVal = ((Integer)mYueObj.get("svip")).byteValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retVal;
	}
    
    /**
     * The cast requires an Integer value, and only JSONException is caught. getPayType and getWho
     * read their keys the same way.
     */
    public int getGender(){
		int retVal = 0;
		if (!mYueObj.has("gender")) {
			return 0;
		} else {
			try {
				retVal = (Integer) mYueObj.get("gender");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retVal;
    }
    
    public int getHonesty(){
		int retVal = 0;
    	if(mYueObj.has("honesty")){
    		try {
				retVal = mYueObj.getInt("honesty");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    /**
     * Defaults to -1 so a missing key can be told apart from 0. The int is cast to byte, so 130
     * becomes -126.
     */
    public byte getConstellation(){
    	byte retVal = -1;
    	if(mYueObj.has("constellation")){
    		try {
				retVal = (byte)mYueObj.getInt("constellation");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    public String getCantingName(){
		String retVal = null;
    	if(mYueObj.has("cantingName")){
    		try {
				retVal = mYueObj.getString("cantingName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    /**
     * Read as a plain int that is 0 when absent, so a missing value cannot be told apart from 0;
     * getLat1E6 works the same way.
     */
    public int getLon1E6(){
		int retVal = 0;
    	if(mYueObj.has("lon1E6")){
    		try {
				retVal = mYueObj.getInt("lon1E6");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    public int getLat1E6(){
		int retVal = 0;
    	if(mYueObj.has("lat1E6")){
    		try {
				retVal = mYueObj.getInt("lat1E6");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    public String getCantingAddress(){
		String retVal = null;
    	if(mYueObj.has("cantingAddress")){
    		try {
				retVal = mYueObj.getString("cantingAddress");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    public int getPayType(){
		int retVal = 0;
		if (!mYueObj.has("payType")) {
			return 0;
		} else {
			try {
				retVal = (Integer) mYueObj.get("payType");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retVal;
    }
    
    public int getWho(){
		int retVal = 0;
		if (!mYueObj.has("who")) {
			return 0;
		} else {
			try {
				retVal = (Integer) mYueObj.get("who");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retVal;
    }
    
    /**
     * The value is read from the xuanyan key, which does not match the method name.
     */
    public String getBeizhu(){
		String retVal = null;
    	if(mYueObj.has("xuanyan")){
    		try {
				retVal = mYueObj.getString("xuanyan");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    public long getLabels(){
		long retVal = 0;
    	if(mYueObj.has("labels")){
    		try {
				retVal = mYueObj.getLong("labels");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    public int getBaoming(){
		int retVal = 0;
    	if(mYueObj.has("baoming")){
    		try {
				retVal = mYueObj.getInt("baoming");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    /**
     * Only updates a key that already exists; on an object without baoming the call does nothing
     * and getBaoming keeps returning 0. setReply follows the same rule for reply.
     */
    public void setBaoming(int baoming){
    	if(mYueObj.has("baoming")){
    		try {
				mYueObj.put("baoming", baoming);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
    public int getReply(){
		int retVal = 0;
    	if(mYueObj.has("reply")){
    		try {
				retVal = mYueObj.getInt("reply");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    public void setReply(int reply){
    	if(mYueObj.has("reply")){
    		try {
				mYueObj.put("reply", reply);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
    public String getCantingPictureUrl(){
		String retVal = null;
    	if(mYueObj.has("cantingPictureUrl")){
    		try {
				retVal = mYueObj.getString("cantingPictureUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    /**
     * Comes from the cost key and is returned as a String, or null when the key is absent.
     */
    public String getCostPer(){
		String retVal = null;
    	if(mYueObj.has("cost")){
    		try {
				retVal = mYueObj.getString("cost");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }

    public String getKouwei(){
		String retVal = null;
    	if(mYueObj.has("kouwei")){
    		try {
				retVal = mYueObj.getString("kouwei");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    public String getHuanjing(){
		String retVal = null;
    	if(mYueObj.has("huanjing")){
    		try {
				retVal = mYueObj.getString("huanjing");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    public String getService(){
		String retVal = null;
    	if(mYueObj.has("service")){
    		try {
				retVal = mYueObj.getString("service");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    /**
     * The key is rating_s_img_url, in snake case unlike the other keys read here.
     */
    public String getRatingUrl(){
		String retVal = null;
    	if(mYueObj.has("rating_s_img_url")){
    		try {
				retVal = mYueObj.getString("rating_s_img_url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
    
    /**
     * The keys here are mobileVerified, weiboBound and personalIdVerified, which differ from the
     * mobile, weibo and personalId keys that Videos reads for similar flags.
     */
    public boolean isMobileVerified() {
		boolean isMobileVerified = false;
		if (mYueObj.has("mobileVerified")) {
			try {
				isMobileVerified = mYueObj.getBoolean("mobileVerified");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isMobileVerified;
	}
    
    public boolean isWeiboBound() {
		boolean isBound = false;
		if (mYueObj.has("weiboBound")) {
			try {
				isBound = mYueObj.getBoolean("weiboBound");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isBound;
	}
    
    public boolean isPersonalIdVerified() {
		boolean isBound = false;
		if (mYueObj.has("personalIdVerified")) {
			try {
				isBound = mYueObj.getBoolean("personalIdVerified");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isBound;
	}
    
    /**
     * Returns false both when the key is missing and when its value cannot be read as a boolean.
     */
    public boolean isExpired(){
		boolean isExpired = false;
		if (mYueObj.has("isExpired")) {
			try {
				isExpired = mYueObj.getBoolean("isExpired");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isExpired;
    }
    
    public String getCantingUrl(){
		String retVal = null;
    	if(mYueObj.has("cantingUrl")){
    		try {
				retVal = mYueObj.getString("cantingUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return retVal;
    }
}

/*
 * Wraps one JSON object, reading username, age, current province and city and the head photo URL
 * from the top level, and issue number, user id, gender, content and subject from a nested sp
 * object. No getter checks has() first. A missing key or a missing sp therefore throws inside the
 * try, prints the stack trace and yields 0 or null.
 */
package com.brilarix.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class ZhuanKan {
	private static final long serialVersionUID = 1L;

	/**
	 * Public and mutable: callers may replace it after construction, and each getter reads
	 * whatever it holds at call time.
	 */
	public JSONObject obj;
	
	public String getHeadPhotoUrl(){
		String headPhotoUrl = null;
		try{
			headPhotoUrl = obj.getString("headPhotoUrl");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return headPhotoUrl;
	}
	
	public int getSerial(){
		int retVal = 0;
		try{
			retVal = obj.getJSONObject("sp").getInt("issue");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	public ZhuanKan(JSONObject obj) {
		this.obj = obj;
	}
	
	public long getUserId(){
		long userId = 0;
		try{
			userId = obj.getJSONObject("sp").getLong("userId");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return userId;
	}
	
	public long getUserGender(){
		long userId = 0;
		try{
			userId = obj.getJSONObject("sp").getLong("gender");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return userId;
	}
	
	public String getContent(){
		String content = null;
		try{
			content = obj.getJSONObject("sp").getString("content");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * The text comes from the subject key inside sp.
	 */
	public String getIntro(){
		String intro = null;
		try{
			intro = obj.getJSONObject("sp").getString("subject");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return intro;
	}
	
	public String getUsername(){
		String username = null;
		try{
			username = obj.getString("username");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return username;
	}
	
	public int getAge(){
		int age = 0;
		try{
			age = obj.getInt("age");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return age;
	}
	
	public int getProvince(){
		int province = 0;
		try{
			province = obj.getInt("currProvince");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return province;
	}
	
	public int getCity(){
		int city = 0;
		try{
			city = obj.getInt("currCity");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return city;
	}
}

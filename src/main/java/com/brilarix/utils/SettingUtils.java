/*
 * Stores app settings and per-user state as typed key/value pairs in the SharedPreferences object
 * that JApplication.mApp supplies, through one lazily created shared instance. Each save method
 * opens an editor, writes one or a few keys and calls commit. Each getter reads one key and
 * returns a default meaning "not set", such as null, 0, -1, true or false. The last location is
 * kept twice: once as the two ints the GeoPoint getters return, and once as decimal strings that
 * are rebuilt into an AMapLocation.
 */
package com.brilarix.utils;

import android.content.SharedPreferences;

import com.amap.api.location.AMapLocation;
import com.brilarix.JApplication;

public class SettingUtils {
	
	/**
	 * The preferences object is fetched once, when the single instance is built. If
	 * JApplication.mApp is still null at that point, the first getInstance call throws
	 * NullPointerException.
	 */
	private SharedPreferences settings = JApplication.mApp.getSharedPreferences();
	private static SettingUtils mSettingsUtls;

	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static SettingUtils getInstance() {
		if(mSettingsUtls==null){
			mSettingsUtls = new SettingUtils();
		}
		return mSettingsUtls;
	}

	public String getMobile(){		
		// Returns null until saveMobile has stored a value.
		return settings.getString("mobile", null);
	}
	
	public void saveMobile(String mobile){		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("mobile", mobile);
		// commit writes synchronously and returns a boolean that says whether the write succeeded;
		// this saver and every other saver in the class discard it.
		editor.commit();
	}
	
	/**
	 * 获得最后一次保存的自己头像url地址
	 * @return
	 */
	public String getMyHeaderUrl(){		
		// Returns null until saveMyHeaderUrl has run.
		return settings.getString("myHeadUrl", null);
	}
	
	public void saveMyHeaderUrl(String myHeadUrl){		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("myHeadUrl", myHeadUrl);
		editor.commit();
	}
	
	public String getPassword(){

		// Unlike most string getters here, this one defaults to the empty string rather than null.
		return settings.getString("password", "");
	}
	
	public void savePassword(String encryptPwd){
		// A null or empty argument writes nothing, so any stored password stays. deletePassword is
		// the only method that removes it.
		if(encryptPwd!=null && encryptPwd.length()>0){
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("password", encryptPwd);
			editor.commit();
		}

	}
	
	public void deletePassword(){
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("password");
		editor.commit();
	}
	
	/**
	 * 返回上次上报gps的时戳
	 * @return
	 */
	public long getLastLocationReportTime(){
		// Returns 0 when no report time has been saved.
		return settings.getLong("last_report_time", 0);
	}
	
	/**
	 * 更新上次上报gps时间
	 * @param reportTime
	 */
	public void saveLastLocationReportTime(long reportTime){
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("last_report_time", reportTime);
		editor.commit();
	}
	
	/**
	 * 返回上次上报的可显示小区中心点
	 * @return
	 */
	public GeoPoint getLastReportLocation(){
		int lat = settings.getInt("last_report_loc_lat", 0);
		int lon = settings.getInt("last_report_loc_lon", 0);
		
		// A stored 0 in either coordinate counts as unset. For example, a stored pair of 31230000
		// and 0 returns null, not a point.
		return lat==0||lon==0? null:new GeoPoint(lat, lon);
	}
	
	/**
	 * 更新上次上报可显示小区中心点
	 * @param loc
	 */
	public void saveLastReportLocation(GeoPoint loc){
		// loc must not be null, because both getters are called on it directly.
		SharedPreferences.Editor editor = settings.edit();
		// Both coordinates are stored as the ints the GeoPoint getters return.
		editor.putInt("last_report_loc_lat", loc.getLatitudeE6());
		editor.putInt("last_report_loc_lon", loc.getLongitudeE6());
		editor.commit();
	}
	
	public void clearLastReportLocation(){
		SharedPreferences.Editor editor = settings.edit();
		// Both keys are removed in one commit, so the next getLastReportLocation reads 0 for each
		// and returns null.
		editor.remove("last_report_loc_lat");
		editor.remove("last_report_loc_lon");
		editor.commit();
	}
	
	public String getDeviceId(){

		// Returns null until saveDeviceId has run.
		return settings.getString("device_uuid", null);
	}
	
	public void saveDeviceId(String uuid){
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("device_uuid", uuid);
		editor.commit();
	}
	
	/**
	 * 获取个推设备id
	 * @return
	 */
	public String getGetuiClientId(){
		// Returns null until saveGetuiClientId has run.
		return settings.getString("push_clientId", null);
	}
	
	public void saveGetuiClientId(String clientId){
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("push_clientId", clientId);
		editor.commit();
	}
	
	/**
	 * 可能有一个设备有多个用户登录的情况，通过推送来的消息中带有接收人userid，判断当前登录用户是否是接收人
	 * @param userId
	 */
	public void savePushCurrUser(Long userId){
		SharedPreferences.Editor editor = settings.edit();
		// The boxed Long is unboxed for putLong, so a null argument throws NullPointerException.
		editor.putLong("push_curr_userId", userId);
		editor.commit();
	}
	
	public long getPushCurrUser(){
		// Returns 0 when no user has been recorded.
		return settings.getLong("push_curr_userId", 0);
	}
	
	/**
	 * 最大请求接口返回时间
	 * @param timeInMills
	 */
	public synchronized void saveCacheResponseDate(long timeInMills){
		SharedPreferences.Editor editor = settings.edit();
		// The time is stored as decimal text, so 1700000000000 becomes "1700000000000", and
		// getCacheResponseDate returns a String. Of all the methods here, only this saver is
		// synchronized on the instance.
		editor.putString("cache_response_date", timeInMills+"");
		editor.commit();
	}
	
	public String getCacheResponseDate(){
		// The default "0" parses to the same 0 that the long getters use for "unset".
		return settings.getString("cache_response_date", "0");
	}
	
	public void saveCacheResponseOwner(Long userId){
		SharedPreferences.Editor editor = settings.edit();
		// As in savePushCurrUser, a null Long throws NullPointerException when it is unboxed.
		editor.putLong("cache_response_owner", userId);
		editor.commit();
	}
	
	public long getCacheResponseOwner(){
		return settings.getLong("cache_response_owner", 0);
	}
	
	/**
	 * @return 0 Mute; 1 ringing; 2 vibrating
	 */
	public int getVoiceSetting(){
		// Defaults to 1 (ringing) when nothing has been saved. saveVoiceSetting stores any int
		// without checking that it lies in 0..2.
		return settings.getInt("voice_setting", 1);
	}
	
	public void saveVoiceSetting(int value){
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("voice_setting", value);
		editor.commit();
	}

	/**
	 * 是否第一次进入app
	 * @return
	 */
	public boolean isFirstIn(){
		// Defaults to true, so a fresh install reports its first entry. setNotFirstIn only ever
		// writes false, and no method here writes true back.
		return settings.getBoolean("isFirstIn", true);
	}
	
	public void setNotFirstIn(){
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isFirstIn", false);
		editor.commit();
	}
	
	/**
	 * 我方拨打，还是接受到请求
	 * @return true 是我方拨打,false 被呼叫
	 */
	public boolean isCalledByMe(){
		// Defaults to true when setCalledByMe has never run.
		return settings.getBoolean("selfCalled", true);
	}
	
	public void setCalledByMe(boolean byMe){
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("selfCalled", byMe);
		editor.commit();
	}
	
	/**
	 * 获得自己的gender
	 * @return
	 */
	public int getMyGender(){
		return settings.getInt("myGender",0);
	}

	/**
	 * 保存自己的gender
	 */
	public void saveMyGender(int myGender){
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("myGender", myGender);
		editor.commit();
	}
	
	public void saveMyUserId(long userId){
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("myUserId",userId);
		editor.commit();
	}
	
	public long getMyUserId(){
		// The key myUserId is separate from lastUserId, which saveLastUserId and getLastUserId
		// keep.
		return settings.getLong("myUserId",0);
	}
	
	public void saveLastUserId(long userId){
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("lastUserId",userId);
		editor.commit();
	}
	
	public long getLastUserId(){
		return settings.getLong("lastUserId",0);
	}
	
	public void saveMyCurrProvince(int currProvince){
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("myCurrProvince", currProvince);
		editor.commit();
	}
	
	public void saveMyCurrCity(int currCity){
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("myCurrCity", currCity);
		editor.commit();
	}
	/**
	 *获得自己的curr_province
	 * @return
	 */
	public byte getCurrProvince(){
		// The value is saved as an int but returned as a byte, so anything outside -128..127
		// wraps; a saved 300 comes back as 44.
		return (byte) settings.getInt("myCurrProvince", 0);
	}
	
	public byte getCurrCity(){
		// The same int-to-byte narrowing applies to the city value.
		return (byte) settings.getInt("myCurrCity", 0);
	}
	
	/**
	 * 获得头像认证状态0：未上传，1：认证通过，2：审核中
	 * @return
	 */
	public int getHeadPhotoPass(){
		// The documented values are 0 not uploaded, 1 passed and 2 under review. saveHeadPhotoPass
		// stores any int without checking.
		return settings.getInt("HeadPhotoStatus",0);
	}
	
	public void saveHeadPhotoPass(int HeadPhotoStatus){
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("HeadPhotoStatus",HeadPhotoStatus);
		editor.commit();
	}
	
	public void saveMyPersonalId(String personalId){
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("myPersonalId", personalId);
		editor.commit();
	}
	
	public String getMyPersonalId(){
		return settings.getString("myPersonalId",null);
	}
	
	public void saveMyAuthToken(String myAuthToken){
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("myAuthToken",myAuthToken);
		editor.commit();
	}
	
	public String getMyAuthToken(){
		// Returns null until saveMyAuthToken has run.
		return settings.getString("myAuthToken", null);
	}
	
	public void saveMySVip(byte mySVip){
		SharedPreferences.Editor editor = settings.edit();
		// The byte widens to an int for storage, and getMySVip narrows it back, so any byte value
		// round-trips exactly.
		editor.putInt("mySVip",mySVip);
		editor.commit();
	}
	
	public byte getMySVip(){
		return (byte) settings.getInt("mySVip", 0);
	}
	
	/**
	 * 是否记住密码
	 */
	public boolean isRememberPwd(){
		// Defaults to false, so passwords are not remembered until setRememberPwd(true) is called.
		return settings.getBoolean("remember_pwd", false);
	}
	
	public void setRememberPwd(boolean remember){
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("remember_pwd", remember);
		editor.commit();
	}
	
	public void saveMyUsename(String username){
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", username);
		editor.commit();
	}
	
	public String getMyUsename(){
		return settings.getString("username",null);
	}
	
	public void saveMyAge(int age){
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("age", age);
		editor.commit();
	}
	
	public int getMyAge(){
		return settings.getInt("age",0);
	}

	public int getMyOnlineStatus() {
		return settings.getInt("OnlineStatus",0);
	}
	
	public void saveMyOnlineStatus(int online){
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putInt("OnlineStatus", online);
		 editor.commit();
	}

	public void saveTryLuckyTime(long currentTimeMillis) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("TryLuckyTime", currentTimeMillis);
		editor.commit();
	}
	
	public long getTryLuckyTime() {
		return  settings.getLong("TryLuckyTime", 0);
	}

	public void saveMobileVerified(boolean b) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("MobileVerified", b);
		editor.commit();
	}

	public boolean isMobileVerified() {
		return  settings.getBoolean("MobileVerified", false);
	}
	
	public long getLastMessageSince(){
		return settings.getLong("lastMessageSince", 0);
	}

	public void saveLastMessageSince(long t){
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("lastMessageSince", t);
		editor.commit();
	}

	public void saveMatchCompleteIndex(int i) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("MatchCompleteIndex", i);
		editor.commit();
	}

	public int getMatchCompleteIndex() {
		// Defaults to -1 rather than 0, so an unset index can be told apart from a stored 0.
		return  settings.getInt("MatchCompleteIndex",-1);
	}

	public long getMatchTimeInMills() {
		return  settings.getLong("MatchTimeInMills",0);
	}

	public void saveMatchTimeInMills(long mills) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("MatchTimeInMills", mills);
		editor.commit();
	}
	
	public long getLastQunHiTime() {
		return  settings.getLong("LastQunHiTime", 0);
	}

	public void saveLastQunHiTime(long timeInMillis) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("LastQunHiTime", timeInMillis);
		editor.commit();
	}

	public void saveIncomingMatcher(boolean b) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("incomingMatcher", b);
		editor.commit();
	}

	/**
	 * 是否准备好有人匹配我
	 * @return
	 */
	public boolean hasIncomingMatcher() {
		// Defaults to false until saveIncomingMatcher(true) has run.
		return settings.getBoolean("incomingMatcher", false);
	}

	public void savePromptMatchInfoRate(boolean b) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("promptMatchInfoRate", b);
		editor.commit();
	}

	public boolean hadPromptMatchInfoRate() {
		return settings.getBoolean("promptMatchInfoRate", false);
	}

	public void setVideoGuide(boolean b) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("shownVideoGuide", b);
		editor.commit();
	}
	
	public boolean shownVideoGuide() {
		// Defaults to false, so the guide counts as not shown until setVideoGuide(true) is called.
		return settings.getBoolean("shownVideoGuide", false);
	}

	public void saveMatchCompleteTimeInMills(long mills) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("matchCompleteTime", mills);
		editor.commit();
	}
	
	public long getMatchCompleteTimeInMills() {
		return settings.getLong("matchCompleteTime", 0);
	}

	public boolean isZuanshiPrompted() {
		return settings.getBoolean("isZuanshiPrompted", false);
	}

	/**
	 * This only ever writes true; nothing in this class sets the flag back to false.
	 */
	public void setZuanshiPrompted() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isZuanshiPrompted", true);
		editor.commit();		
	}

	public String getLoginDay() {
		return settings.getString("loginDay", null);
	}
	
	/**
	 * The day is stored exactly as the caller formats it; getLoginDay returns null until the first
	 * save.
	 */
	public void setLoginDay(String loginDay) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("loginDay", loginDay);
		editor.commit();		
	}
	
	/**
	 * SharedPreferences has no double type, so the coordinates are saved as decimal strings. The
	 * provider is written only when it is not null, so a save without one leaves the previously
	 * stored provider in place.
	 */
	public void saveLastLocation(double latitude, double longitude
			, String provider, long time) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("latitude", latitude+"");
		editor.putString("longitude", longitude+"");
		if(provider!=null)editor.putString("provider", provider);
		editor.putLong("time", time);
		editor.commit();
	}
	
	/**
	 * Returns null when either coordinate string is missing; otherwise it builds a location from
	 * the saved keys.
	 */
	public AMapLocation getLastLocation(){
		AMapLocation l = null;
		String lat = settings.getString("latitude",  null);
		String lon = settings.getString("longitude", null);
		String lastProvider = settings.getString("provider",  null);
		// The time defaults to 0 if no location has been saved.
		long time = settings.getLong("time", 0);
		if(lat!=null && lon!=null){
			// If no provider was ever stored, the provider name "gps" is used.
			if(lastProvider!=null){
				l = new AMapLocation(lastProvider);
			}else{
				l = new AMapLocation("gps");
			}			
			// A parse failure is caught, and the location already built is returned without
			// coordinates or time. If the latitude parses and the longitude fails, neither setter
			// has run yet, so both stay unset.
			try{
				double dlat = Double.valueOf(lat);
				double dlon = Double.valueOf(lon);
				l.setLatitude(dlat);
				l.setLongitude(dlon);
				l.setTime(time);				
			}catch(Exception e){
			}catch(Throwable e){}
		}
		return l;
	}
}

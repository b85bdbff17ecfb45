/*
 * Wraps each server action in a thin method that passes an action name, an optional upload and
 * name/value pairs to one private request method. request builds the form, adds identity fields
 * read from the default preferences, may first post a cached reply, then submits a job to a
 * four-thread pool that sends, reads ret and posts the outcome to the main thread. Running calls
 * are kept in a shared list so cancelRequests can flag and interrupt those of one screen, and the
 * reply cache is shared by all callers. The identity setters must run before the requests that
 * need them, because request reads the stored user id and token at call time.
 */
package com.brilarix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.brilarix.msg.HttpCode;
import com.brilarix.utils.GeoPoint;

/**
 * The client of the app's own server. Every request method hands an action name and its
 * parameters to {@link #request}: a POST to {@code <server>/<action>.action}, form-encoded, with my
 * user id, auth token and device id added (an upload sends the file's bytes as the body and the
 * parameters in the query string). The reply is JSON {"ret":..., "msg":..., fields...}; ret 200
 * calls onResponseSuccess, any other ret onResponseFail, an unreachable server onRequestFailed.
 * Callbacks run on the main thread. Requests marked cached first hand the last reply of the same
 * request to onHit.
 */
public class JApi {

	/** The server base address: the system property "brilarix.server", else the code's own host. */
	public static String server() {
		// The property is read on every call, so setting it later redirects every later request
		// and every address built by fileUrl.
		return System.getProperty("brilarix.server", "http://files.example/server");
	}

	/** The download address of a file the server stores. */
	public static String fileUrl(String fn) {
		// fn is appended as given, without URL encoding, so it must already be valid in a query
		// string.
		return server() + "/download_get.action?fn=" + fn;
	}

	/**
	 * The callbacks a caller implements; request runs them on the main thread and runs none of
	 * them once the call is cancelled or when the listener is null.
	 */
	public interface JApiResponse {
		/**
		 * Called when ret equals HttpCode.SUCCESS, with the raw reply text for the caller to
		 * parse.
		 */
		void onResponseSuccess(String json);

		/**
		 * Called for a parsed reply whose ret is not HttpCode.SUCCESS, with the raw reply, its ret
		 * (HttpCode.SYSTEM_ERROR when absent) and its msg (empty when absent).
		 */
		void onResponseFail(String json, int ret, String message);

		/**
		 * Called when sending, reading or JSON parsing throws; the argument is the exception's
		 * string form, not a server reply.
		 */
		void onRequestFailed(String json);

		/** A cached reply of the same request, before the fresh one. */
		void onHit(String json);
	}

	/**
	 * Created on first use by sharedAPI and kept for the life of the process.
	 */
	private static JApi sAPI;

	/**
	 * Synchronized so two threads calling at once cannot create two instances with separate pools,
	 * caches and pending lists.
	 */
	public static synchronized JApi sharedAPI() {
		if (sAPI == null) {
			sAPI = new JApi();
		}
		return sAPI;
	}

	/**
	 * At most four requests run at once and the rest wait in the pool's queue; daemon threads do
	 * not keep the process alive on their own.
	 */
	private final ExecutorService mPool = Executors.newFixedThreadPool(4, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "JApi");
			t.setDaemon(true);
			return t;
		}
	});
	/**
	 * Maps a cache key (user id, action and form) to the last successful reply; it is concurrent
	 * because pool threads write it while caller threads read it.
	 */
	private final Map<String, String> mCache = new ConcurrentHashMap<String, String>();
	/**
	 * Calls still pending, guarded by their own lock because pool threads remove entries while
	 * cancelRequests walks the list.
	 */
	private final List<Call> mCalls = new ArrayList<Call>();

	// ---- who I am: kept in the default preferences, under the keys SettingUtils reads

	private static SharedPreferences prefs() {
		try {
			// Reaches the application object through the framework's ActivityThread by reflection,
			// so these methods need no Context argument.
			Context app = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			return PreferenceManager.getDefaultSharedPreferences(app);
		} catch (Exception e) {
			// Any reflection failure surfaces as an unchecked IllegalStateException to every
			// caller, request included.
			throw new IllegalStateException("no application", e);
		}
	}

	public long getUserId() {
		// Returns 0 when no user id has been stored yet.
		return prefs().getLong("myUserId", 0);
	}

	/** Also keeps it as the last user id, which the user-changed checks compare with. */
	public void setMyUserId(long userId) {
		// commit writes synchronously, so a request started right after this sees the new id.
		prefs().edit().putLong("myUserId", userId).putLong("lastUserId", userId).commit();
	}

	public int getMyGender() {
		return prefs().getInt("myGender", 0);
	}

	public void setMyGender(int gender) {
		prefs().edit().putInt("myGender", gender).commit();
	}

	/**
	 * request reads this on every call and sends it as the token parameter; a null token is left
	 * out of the form.
	 */
	public void setMyAuthToken(String token) {
		prefs().edit().putString("myAuthToken", token).commit();
	}

	/** Drops the replies of the requests the given screen made that are still under way. */
	public void cancelRequests(Context ctx) {
		// Holding the lock means no call is added or removed while the flags are being set.
		synchronized (mCalls) {
			for (Call c : mCalls) {
				if (c.ctx == ctx) {
					// The flag is checked on the main thread just before each callback runs, so
					// even a reply that is already posted gets dropped.
					c.cancelled = true;
					// true interrupts the pool thread if the job has started; the cancelled flag
					// is what actually keeps the callbacks from running.
					c.future.cancel(true);
				}
			}
		}
	}

	// ---- accounts

	public void userLogin(Context ctx, String encMobile, String encPassword, JApiResponse r) {
		// The credentials arrive already encoded by the caller and are sent as given, only
		// URL-encoded in the form.
		request(ctx, "userLogin", null, false, r, "mobile", encMobile, "password", encPassword);
	}

	public void register3(Context ctx, byte gender, String encMobile, String encPassword, String year,
			String month, String day, String nick, String headUrl, int province, int city,
			String weiboUid, String qqOpenId, JApiResponse r) {
		// The byte and int arguments become decimal strings in the form; null arguments, such as a
		// missing weiboUid or qqOpenId, are left out of the form entirely.
		request(ctx, "register3", null, false, r, "gender", gender, "mobile", encMobile, "password",
				encPassword, "year", year, "month", month, "day", day, "username", nick, "headUrl",
				headUrl, "currProvince", province, "currCity", city, "weiboUid", weiboUid, "qqOpenId",
				qqOpenId);
	}

	public void verifyQQBindle(Context ctx, String openId, JApiResponse r) {
		request(ctx, "verifyQQBindle", null, false, r, "openId", openId);
	}

	public void verifySinaBindle(Context ctx, String uid, JApiResponse r) {
		request(ctx, "verifySinaBindle", null, false, r, "uid", uid);
	}

	public void bundSina(Context ctx, String type, String uid, JApiResponse r) {
		request(ctx, "bundSina", null, false, r, "type", type, "uid", uid);
	}

	public void getSinaInfo(Context ctx, String uid, String accessToken, JApiResponse r) {
		request(ctx, "getSinaInfo", null, false, r, "uid", uid, "accessToken", accessToken);
	}

	public void publishWeibo(Context ctx, String accessToken, JApiResponse r) {
		request(ctx, "publishWeibo", null, false, r, "accessToken", accessToken);
	}

	public void shareTaskURL(Context ctx, String channel) {
		// No listener is passed, so the reply, success or failure, is discarded because deliver
		// returns at once on null.
		request(ctx, "shareTaskURL", null, false, null, "channel", channel);
	}

	public void getVerifyCode(Context ctx, String mobile, long userId, JApiResponse r) {
		// userId travels as its own form field, next to the myUserId that request adds.
		request(ctx, "getVerifyCode", null, false, r, "mobile", mobile, "userId", userId);
	}

	public void bindMobile(Context ctx, String encPassword, String code, JApiResponse r) {
		request(ctx, "bindMobile", null, false, r, "password", encPassword, "code", code);
	}

	/** Sets a forgotten password anew; the server checks the SMS code sent to the mobile. */
	public void findPassword(Context ctx, String encMobile, String code, String encPassword, JApiResponse r) {
		request(ctx, "findPassword", null, false, r, "mobile", encMobile, "code", code, "password", encPassword);
	}

	public void getMyAccount(Context ctx, JApiResponse r) {
		// Sends only the identity fields that request adds.
		request(ctx, "getMyAccount", null, false, r);
	}

	/**
	 * A paid purchase (VIP or coins): the server checks the payment's receipt and grants the
	 * product.
	 */
	public void payOrder(Context ctx, String product, String receipt, JApiResponse r) {
		request(ctx, "payOrder", null, false, r, "product", product, "receipt", receipt);
	}

	public void updatePushInfo(Context ctx, String clientId, JApiResponse r) {
		request(ctx, "updatePushInfo", null, false, r, "clientId", clientId);
	}

	public void tryLucky(Context ctx, JApiResponse r) {
		request(ctx, "tryLucky", null, false, r);
	}

	public void isGetReward(Context ctx, JApiResponse r) {
		request(ctx, "isGetReward", null, false, r);
	}

	public void getUserReward(Context ctx, JApiResponse r) {
		request(ctx, "getUserReward", null, false, r);
	}

	public void veriAibi(Context ctx, int price, JApiResponse r) {
		request(ctx, "veriAibi", null, false, r, "price", price);
	}

	// ---- users and my profile

	public void getUserInfo(Context ctx, long userId, JApiResponse r) {
		request(ctx, "getUserInfo", null, false, r, "userId", userId);
	}

	/** keys and values are comma-separated and match one to one; null values clear the keys. */
	public void updateMyInfo(Context ctx, String keys, String values, JApiResponse r) {
		request(ctx, "updateMyInfo", null, false, r, "keys", keys, "values", values);
	}

	public void getUserAdditionalInfo(Context ctx, long userId, JApiResponse r) {
		request(ctx, "getUserAdditionalInfo", null, false, r, "userId", userId);
	}

	public void getUserMatchInfo(Context ctx, long userId, JApiResponse r) {
		// Cached: a second call with the same user id first gets the last successful reply through
		// onHit, then the fresh one.
		request(ctx, "getUserMatchInfo", null, true, r, "userId", userId);
	}

	public void getUserGift(Context ctx, long userId, JApiResponse r) {
		request(ctx, "getUserGift", null, true, r, "userId", userId);
	}

	public void getUserHeadphoto(Context ctx, long userId, JApiResponse r) {
		request(ctx, "getUserHeadphoto", null, false, r, "userId", userId);
	}

	public void getOnlineStatus(Context ctx, long userId, JApiResponse r) {
		request(ctx, "getOnlineStatus", null, false, r, "userId", userId);
	}

	public void recentVisit(Context ctx, long userId) {
		request(ctx, "recentVisit", null, false, null, "userId", userId);
	}

	public void reportLocation(Context ctx, GeoPoint p, JApiResponse r) {
		// The GeoPoint's E6 integers are sent as lat and lon.
		request(ctx, "reportLocation", null, false, r, "lat", p.getLatitudeE6(), "lon", p.getLongitudeE6());
	}

	public void getLastLocation(Context ctx, JApiResponse r) {
		request(ctx, "getLastLocation", null, false, r);
	}

	// ---- uploads: the file's bytes are the body

	public void uploadHeadphoto(Context ctx, File file, int firstCheck, JApiResponse r) {
		// The file's bytes form the body, while firstCheck, fileName and the identity fields go
		// into the query string.
		request(ctx, "uploadHeadphoto", file, false, r, "firstCheck", firstCheck);
	}

	public void uploadHeadPhotoRawPicture(Context ctx, String path, JApiResponse r) {
		// The path is not checked here; a missing file throws inside send and reaches
		// onRequestFailed.
		request(ctx, "uploadHeadPhotoRawPicture", new File(path), false, r);
	}

	public void uploadPicture(Context ctx, String path, JApiResponse r) {
		request(ctx, "uploadPicture", new File(path), false, r);
	}

	public void uploadLivingPicture(Context ctx, String path, JApiResponse r) {
		request(ctx, "uploadLivingPicture", new File(path), false, r);
	}

	public void removePicture(Context ctx, String url, JApiResponse r) {
		request(ctx, "removePicture", null, false, r, "url", url);
	}

	public void uploadVoice(Context ctx, File file, int seconds, JApiResponse r) {
		// seconds is sent as voiceLength in the query string, next to the file's name.
		request(ctx, "uploadVoice", file, false, r, "voiceLength", seconds);
	}

	// ---- member lists, search, follows

	public void getHotMembers(Context ctx, int page, JApiResponse r) {
		// Only page 1 is cached, so only the first page can get an onHit; later pages always wait
		// for the server.
		request(ctx, "getHotMembers", null, page == 1, r, "page", page);
	}

	public void getRecommendedMembers(Context ctx, Location loc, JApiResponse r) {
		// A null location sends 0 for both coordinates.
		request(ctx, "getRecommendedMembers", null, false, r, "lat", latE6(loc), "lon", lonE6(loc));
	}

	public void getGroupHiMember(Context ctx, JApiResponse r) {
		request(ctx, "getGroupHiMember", null, false, r);
	}

	/** path is the server's own action path, e.g. "/search_online.action". */
	public void search(Context ctx, String path, int page, JApiResponse r) {
		// action strips the leading slash and the .action suffix, so "/search_online.action"
		// becomes "search_online", and send adds both back.
		request(ctx, action(path), null, false, r, "page", page);
	}

	/** path is the server's own action path, e.g. "/favorite_getMyFollows.action". */
	public void sendFollowGetAction(Context ctx, String path, int page, JApiResponse r) {
		request(ctx, action(path), null, false, r, "page", page);
	}

	public void follow(Context ctx, long userId, JApiResponse r) {
		request(ctx, "follow", null, false, r, "userId", userId);
	}

	public void defollow(Context ctx, long userId, JApiResponse r) {
		request(ctx, "defollow", null, false, r, "userId", userId);
	}

	public void hi(Context ctx, long userId, JApiResponse r) {
		request(ctx, "hi", null, false, r, "userId", userId);
	}

	public void changeFavorite(Context ctx, long userId, int favorite, JApiResponse r) {
		request(ctx, "changeFavorite", null, false, r, "userId", userId, "favorite", favorite);
	}

	public void checkUserRelation(Context ctx, long userId, JApiResponse r) {
		request(ctx, "checkUserRelation", null, false, r, "userId", userId);
	}

	public void pingbiUser(Context ctx, long userId, JApiResponse r) {
		request(ctx, "pingbiUser", null, false, r, "userId", userId);
	}

	public void cancelPingbiUser(Context ctx, long userId, JApiResponse r) {
		request(ctx, "cancelPingbiUser", null, false, r, "userId", userId);
	}

	public void forbidViolationUser(Context ctx, long myId, long userId, String headUrl, JApiResponse r) {
		// myId is sent as reporterId, in addition to the myUserId that request adds.
		request(ctx, "forbidViolationUser", null, false, r, "reporterId", myId, "userId", userId,
				"headUrl", headUrl);
	}

	public void cancelFforbidViolationUser(Context ctx, long myId, long userId, String headUrl,
			JApiResponse r) {
		request(ctx, "cancelFforbidViolationUser", null, false, r, "reporterId", myId, "userId",
				userId, "headUrl", headUrl);
	}

	public void tipViolationUser(Context ctx, long myId, long userId, String headUrl, String reason,
			String snapUrl, JApiResponse r) {
		request(ctx, "tipViolationUser", null, false, r, "reporterId", myId, "userId", userId,
				"headUrl", headUrl, "reason", reason, "snapUrl", snapUrl);
	}

	// ---- matching

	public void getAllMatchings(Context ctx, boolean all, int page, JApiResponse r) {
		// all is sent as the text true or false.
		request(ctx, "getAllMatchings", null, false, r, "all", all, "page", page);
	}

	public void matchStale(Context ctx, JApiResponse r) {
		request(ctx, "matchStale", null, false, r);
	}

	public void sendDelayFakeMatcing(Context ctx) {
		// Sent with no parameters and no listener, so any result is dropped.
		request(ctx, "sendDelayFakeMatcing", null, false, null);
	}

	// ---- messages and gifts

	public void syncMessage(Context ctx, long since, JApiResponse r) {
		// since is sent as a decimal long.
		request(ctx, "syncMessage", null, false, r, "since", since);
	}

	public void sendPrivateTextMessage(Context ctx, long userId, String text, JApiResponse r) {
		request(ctx, "sendPrivateTextMessage", null, false, r, "userId", userId, "message", text);
	}

	/** seconds is the voice length; -1 sends a picture. The caller closes the stream. */
	public void sendVoiceMessage(Context ctx, long userId, InputStream in, String fileName,
			int seconds, final JApiResponse r) {
		// The whole stream is read into memory here, on the caller's thread, so the caller may
		// close it as soon as this returns, before the pool sends anything.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			copy(in, buf);
		} catch (final IOException e) {
			// A fresh Call that is not in the pending list, so cancelRequests cannot suppress this
			// failure; nothing is sent to the server in this case.
			deliver(new Call(ctx), r, new Runnable() {
				public void run() {
					r.onRequestFailed(String.valueOf(e));
				}
			});
			return;
		}
		// fileName goes as an ordinary parameter because request adds it only for File uploads.
		request(ctx, "sendVoiceMessage", new ByteArrayInputStream(buf.toByteArray()), false, r,
				"userId", userId, "fileName", fileName, "voiceLength", seconds);
	}

	public void clearUnReaderMsg(Context ctx, long userId) {
		request(ctx, "clearUnReaderMsg", null, false, null, "userId", userId);
	}

	public void getGifts(Context ctx, JApiResponse r) {
		request(ctx, "getGifts", null, false, r);
	}

	public void buyGift(Context ctx, String giftUrl, JApiResponse r) {
		request(ctx, "buyGift", null, false, r, "giftUrl", giftUrl);
	}

	/** Gives a gift I bought (buyGift) to the user; it reaches them as a gift message. */
	public void sendGift(Context ctx, long userId, String giftUrl, JApiResponse r) {
		request(ctx, "sendGift", null, false, r, "userId", userId, "giftUrl", giftUrl);
	}

	// ---- subjects, replies and likes

	public void getAllSubjects(Context ctx, int page, JApiResponse r) {
		request(ctx, "getAllSubjects", null, page == 1, r, "page", page);
	}

	public void getMySubjects(Context ctx, int page, JApiResponse r) {
		request(ctx, "getMySubjects", null, page == 1, r, "page", page);
	}

	public void getSubjectById(Context ctx, String subjectId, JApiResponse r) {
		request(ctx, "getSubjectById", null, false, r, "subjectId", subjectId);
	}

	public void publishSubject(Context ctx, String title, String content, String picUrls,
			String voiceUrl, short voiceLength, String videoId, JApiResponse r) {
		request(ctx, "publishSubject", null, false, r, "subject", title, "content", content,
				"imageUrl", picUrls, "voiceUrl", voiceUrl, "voiceLength", voiceLength, "videoId", videoId);
	}

	public void deleteSubject(Context ctx, String subjectId, JApiResponse r) {
		request(ctx, "deleteSubject", null, false, r, "subjectId", subjectId);
	}

	public void zanSubject(Context ctx, String subjectId, JApiResponse r) {
		request(ctx, "zanSubject", null, false, r, "subjectId", subjectId);
	}

	public void replySubject(Context ctx, String subjectId, String text, String picUrl,
			String voiceUrl, short voiceLength, long atUserId, JApiResponse r) {
		request(ctx, "replySubject", null, false, r, "subjectId", subjectId, "content", text,
				"imageUrl", picUrl, "voiceUrl", voiceUrl, "voiceLength", voiceLength, "atUserId", atUserId);
	}

	public void getSubjectReplies(Context ctx, boolean useCache, String subjectId, int page,
			JApiResponse r) {
		// The caller chooses whether to cache; the key holds subjectId and page, so each page of
		// each subject is cached on its own.
		request(ctx, "getSubjectReplies", null, useCache, r, "subjectId", subjectId, "page", page);
	}

	public void clearUnreadSubjectReplies(Context ctx, String subjectId, JApiResponse r) {
		request(ctx, "clearUnreadSubjectReplies", null, false, r, "subjectId", subjectId);
	}

	public void getSubjectZans(Context ctx, String subjectId, int page, JApiResponse r) {
		request(ctx, "getSubjectZans", null, false, r, "subjectId", subjectId, "page", page);
	}

	public void getReplyAtMe(Context ctx, int page, JApiResponse r) {
		request(ctx, "getReplyAtMe", null, page == 1, r, "page", page);
	}

	// ---- dates (yue) and sign-ups

	public void getNearbyYues(Context ctx, Location loc, int page, JApiResponse r) {
		// The key holds the truncated coordinates, so page 1 fetched from another position does
		// not hit an earlier reply.
		request(ctx, "getNearbyYues", null, page == 1, r, "lat", latE6(loc), "lon", lonE6(loc), "page",
				page);
	}

	public void getMyYues(Context ctx, int page, JApiResponse r) {
		request(ctx, "getMyYues", null, page == 1, r, "page", page);
	}

	public void getAppointmentById(Context ctx, String appointmentId, JApiResponse r) {
		request(ctx, "getAppointmentById", null, false, r, "appointmentId", appointmentId);
	}

	public void publishYuehui(Context ctx, long startTime, short price, String bizName,
			String bizAddress, byte payType, byte who, String pictureUrl, String avgPrice,
			String productScore, String decorationScore, String serviceScore, String ratingImgUrl,
			String xuanyan, int lat1E6, int lon1E6, String bizUrl, JApiResponse r) {
		// The form names differ from the argument names, for example startTime goes as
		// appointmentTime and price as honesty; null text fields are left out.
		request(ctx, "publishYuehui", null, false, r, "appointmentTime", startTime, "honesty", price,
				"cantingName", bizName, "cantingAddress", bizAddress, "payType", payType, "who", who,
				"cantingPictureUrl", pictureUrl, "cost", avgPrice, "kouwei", productScore, "huanjing",
				decorationScore, "service", serviceScore, "rating_s_img_url", ratingImgUrl, "xuanyan",
				xuanyan, "lat1E6", lat1E6, "lon1E6", lon1E6, "cantingUrl", bizUrl);
	}

	public void removeYue(Context ctx, String yueId, JApiResponse r) {
		request(ctx, "removeYue", null, false, r, "yueId", yueId);
	}

	public void replyYue(Context ctx, String yueId, String text, JApiResponse r) {
		request(ctx, "replyYue", null, false, r, "yueId", yueId, "content", text);
	}

	public void getYueReplies(Context ctx, boolean useCache, String yueId, int page, JApiResponse r) {
		request(ctx, "getYueReplies", null, useCache, r, "yueId", yueId, "page", page);
	}

	public void clearUnreadYueReplies(Context ctx, String yueId, JApiResponse r) {
		request(ctx, "clearUnreadYueReplies", null, false, r, "yueId", yueId);
	}

	public void baoming(Context ctx, String yueId, JApiResponse r) {
		request(ctx, "baoming", null, false, r, "yueId", yueId);
	}

	public void getYueBaomings(Context ctx, String yueId, int page, JApiResponse r) {
		request(ctx, "getYueBaomings", null, false, r, "yueId", yueId, "page", page);
	}

	// ---- states and videos

	public void getAllUserStates(Context ctx, int page, JApiResponse r) {
		request(ctx, "getAllUserStates", null, page == 1, r, "page", page);
	}

	public void getMyFollowStates(Context ctx, int page, JApiResponse r) {
		request(ctx, "getMyFollowStates", null, page == 1, r, "page", page);
	}

	public void getUserStates(Context ctx, long userId, int page, JApiResponse r) {
		request(ctx, "getUserStates", null, page == 1, r, "userId", userId, "page", page);
	}

	/** A state of my own: a text and pictures (comma-separated urls), either may be null. */
	public void publishUserState(Context ctx, int category, String text, String pictureUrls, JApiResponse r) {
		// A null text or pictureUrls is left out of the form rather than sent empty.
		request(ctx, "publishUserState", null, false, r, "category", category, "text", text, "pictureUrls",
				pictureUrls);
	}

	public void removeUserState(Context ctx, String stateId, JApiResponse r) {
		request(ctx, "removeUserState", null, false, r, "stateId", stateId);
	}

	public void zan(Context ctx, String stateId, JApiResponse r) {
		request(ctx, "zan", null, false, r, "stateId", stateId);
	}

	public void getUserStateZans(Context ctx, String stateId, int page, JApiResponse r) {
		request(ctx, "getUserStateZans", null, false, r, "stateId", stateId, "page", page);
	}

	public void getNewestVideo(Context ctx, int page, JApiResponse r) {
		request(ctx, "getNewestVideo", null, page == 1, r, "page", page);
	}

	public void zanVideo(Context ctx, int from, String sourceContentId, JApiResponse r) {
		request(ctx, "zanVideo", null, false, r, "from", from, "sourceContentId", sourceContentId);
	}

	// ---- the one request path

	private static String action(String path) {
		// Removes only a slash at the start and ".action" at the end; a path without them passes
		// through unchanged.
		return path.replaceAll("^/|\\.action$", "");
	}

	private static int latE6(Location loc) {
		// Degrees times a million, truncated toward zero: 31.2304167 gives 31230416, and
		// -0.5000009 gives -500000.
		return loc == null ? 0 : (int) (loc.getLatitude() * 1e6);
	}

	private static int lonE6(Location loc) {
		return loc == null ? 0 : (int) (loc.getLongitude() * 1e6);
	}

	/** One request under way; its callbacks are dropped once it is cancelled. */
	private static final class Call {
		/**
		 * cancelRequests compares this by identity to pick out one screen's calls.
		 */
		final Context ctx;
		/**
		 * Volatile because cancelRequests sets it on one thread while the main thread reads it in
		 * deliver.
		 */
		volatile boolean cancelled;
		/**
		 * Set under the mCalls lock at submit time, so cancelRequests never sees it unset for a
		 * listed call.
		 */
		Future<?> future;

		Call(Context ctx) {
			this.ctx = ctx;
		}
	}

	/**
	 * upload is null, a File or an InputStream; params are name, value pairs (null values are left
	 * out).
	 */
	private void request(Context ctx, final String action, final Object upload, boolean cached,
			final JApiResponse r, Object... params) {
		final StringBuilder form = new StringBuilder();
		// Pairs are read two at a time; a trailing name without a value is ignored, and each name
		// must be a String or the cast throws.
		for (int i = 0; i + 1 < params.length; i += 2) {
			add(form, (String) params[i], params[i + 1]);
		}
		SharedPreferences p = prefs();
		// The key is built before the identity fields are added, so the token and device id never
		// enter it; for example, user 42 asking getHotMembers page 1 gives
		// "42/getHotMembers?page=1".
		final String cacheKey = cached ? p.getLong("myUserId", 0) + "/" + action + "?" + form : null;
		// Every request carries these three fields; a missing token is left out because add skips
		// null values.
		add(form, "myUserId", p.getLong("myUserId", 0));
		add(form, "token", p.getString("myAuthToken", null));
		add(form, "deviceId", com.brilarix.utils.DeviceUuidFactory.getDeviceUuid().toString());
		if (upload instanceof File) {
			// Only a File upload names itself here; an InputStream upload has to pass fileName
			// among its params.
			add(form, "fileName", ((File) upload).getName());
		}
		final Call call = new Call(ctx);
		// The hit is posted before the job is submitted, so onHit reaches the main thread ahead of
		// the fresh reply's callback.
		if (cacheKey != null && mCache.containsKey(cacheKey)) {
			final String hit = mCache.get(cacheKey);
			deliver(call, r, new Runnable() {
				public void run() {
					r.onHit(hit);
				}
			});
		}
		// Adding and submitting under one lock keeps cancelRequests from seeing a listed call
		// whose future is still null.
		synchronized (mCalls) {
			mCalls.add(call);
			call.future = mPool.submit(new Runnable() {
				public void run() {
					try {
						// Runs on a pool thread; any exception from here on, including a reply
						// that is not JSON, ends in onRequestFailed.
						final String reply = send(action, form.toString(), upload);
						JSONObject json = new JSONObject(reply);
						// A reply without ret counts as HttpCode.SYSTEM_ERROR, so it goes to
						// onResponseFail.
						final int ret = json.optInt("ret", HttpCode.SYSTEM_ERROR);
						final String msg = json.optString("msg", "");
						// Only successes are cached, so a failed reply never comes back later
						// through onHit.
						if (ret == HttpCode.SUCCESS && cacheKey != null) {
							mCache.put(cacheKey, reply);
						}
						deliver(call, r, new Runnable() {
							public void run() {
								if (ret == HttpCode.SUCCESS) {
									r.onResponseSuccess(reply);
								} else {
									r.onResponseFail(reply, ret, msg);
								}
							}
						});
					} catch (final Exception e) {
						deliver(call, r, new Runnable() {
							public void run() {
								r.onRequestFailed(String.valueOf(e));
							}
						});
					} finally {
						// Taken off the pending list after the job has run, whatever its outcome.
						synchronized (mCalls) {
							mCalls.remove(call);
						}
					}
				}
			});
		}
	}

	private static void add(StringBuilder form, String name, Object value) {
		// Null values are left out entirely rather than sent as empty fields.
		if (value == null) {
			return;
		}
		try {
			// Only the value is URL-encoded as UTF-8; names are appended as written, and an
			// ampersand separates pairs after the first, so text "a b&c" becomes text=a+b%26c.
			form.append(form.length() > 0 ? "&" : "").append(name).append('=')
					.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	private static void deliver(final Call call, final JApiResponse r, final Runnable callback) {
		// Fire-and-forget requests pass a null listener, and nothing is posted for them.
		if (r == null) {
			return;
		}
		// Every callback goes through the main looper, so listeners can touch views directly.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Checked when the posted runnable runs, not when it is posted, so a cancel issued
				// in between still suppresses it.
				if (!call.cancelled) {
					callback.run();
				}
			}
		});
	}

	private static String send(String action, String form, Object upload) throws IOException {
		// The action name becomes the path, so "userLogin" is sent to the server's
		// /userLogin.action.
		String url = server() + "/" + action + ".action";
		if (upload != null) {
			// With an upload the body holds the raw bytes, so the parameters move into the query
			// string.
			url += "?" + form;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// 15 seconds to connect and 30 seconds to read; a timeout throws and reaches
			// onRequestFailed.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// The content type matches what the body carries: the encoded form, or raw bytes for
			// uploads.
			conn.setRequestProperty("Content-Type", upload == null
					? "application/x-www-form-urlencoded; charset=UTF-8" : "application/octet-stream");
			OutputStream out = conn.getOutputStream();
			try {
				if (upload == null) {
					out.write(form.getBytes("UTF-8"));
				} else if (upload instanceof File) {
					// Opened on the pool thread and closed here even if copying fails.
					InputStream in = new FileInputStream((File) upload);
					try {
						copy(in, out);
					} finally {
						in.close();
					}
				} else {
					// This stream is not closed here; closing it is left to whoever created it.
					copy((InputStream) upload, out);
				}
			} finally {
				out.close();
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			// For an HTTP error status HttpURLConnection throws here, so such replies reach
			// onRequestFailed rather than onResponseFail.
			InputStream in = conn.getInputStream();
			try {
				copy(in, reply);
			} finally {
				in.close();
			}
			// The reply is decoded as UTF-8, whatever charset the server declares.
			return reply.toString("UTF-8");
		} finally {
			// Runs after success or failure and releases the connection.
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// Stops when read returns -1 at the end of the stream; with the 8192-byte buffer, a
		// 20480-byte ByteArrayInputStream takes three writes of 8192, 8192 and 4096 bytes.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}
}

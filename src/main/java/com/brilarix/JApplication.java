/*
 * Application subclass that, in onCreate, sets the static mApp and mContext, loads default
 * preferences, picks a disk cache and initializes the shared image loader; the display and load
 * methods return early until that loader is inited. It also turns server sync replies into
 * ChatHistory rows saved through ChatHistoryDbManager, and posts and cancels one chat notification
 * keyed by the current user id. It watches the SMS provider to pass out digits-only verification
 * codes. The last location is stored and read through SettingUtils, and a server copy replaces it
 * only when none is saved or the saved one came from the server.
 */
package com.brilarix;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.brilarix.cache.CacheManager;
import com.brilarix.cache.InternalDiskCache;
import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.entity.ChatHistory;
import com.brilarix.ui.HomeActivity;
import com.brilarix.utils.Apn;
import com.brilarix.utils.SettingUtils;
import com.brilarix.view.SMSDBObserver;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;
import com.wole56.sdk.APP;

import java.io.File;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class JApplication extends Application {
	private static final String TAG = "JApplication";

	/**
	 * Set in onCreate and static so other classes and the anonymous listeners below can reach the
	 * instance; it stays null until onCreate runs.
	 */
	public static JApplication mApp = null;
	/**
	 * Chosen by startCacheManager; initImageLoader reads its base directory, so it must be set
	 * before the loader starts.
	 */
	private CacheManager mCacheManager;
	public static Context mContext;
	private SharedPreferences mPref;
	/**
	 * Non-null only between registerSMSDbObserver and unregisterSMSDbObserver, which keeps a
	 * second observer from being registered.
	 */
	private SMSDBObserver mSmsContentObserver = null;

	public final CacheManager getCacheManager() {
		return mCacheManager;
	}

	public JApplication() {
		Log.i(TAG, "JApplication c-tor");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");

		mApp = this;
		mContext = getApplicationContext();

		mPref = PreferenceManager.getDefaultSharedPreferences(this);

		Apn.reCheckInit(this);

		// Must run before initImageLoader, which builds its disk cache path from
		// getCacheManager().
		startCacheManager();
		initImageLoader(this);
		
		APP.init(mContext, "YOUR_APP_ID", "YOUR_APP_KEY");

		MobclickAgent.openActivityDurationTrack(false);
	}

	public SharedPreferences getSharedPreferences() {
		return mPref;
	}

	/**
	 * Removes every chat history row and every default shared preference, so nothing from the
	 * previous user remains.
	 */
	public void userChanged() {
		Log.d(TAG, "userChanged()");
		ChatHistoryDbManager.getInstance(this).cleanAll();
		// Clear all stored preferences
		SharedPreferences.Editor editor = mPref.edit();
		editor.clear();
		// commit writes synchronously, so the cleared preferences are on disk when this method
		// returns.
		editor.commit();
	}

	public void showNotification(long receiver, String username, String message) {
		// A null or empty name, or the literal text "null", falls back to a fixed sender label.
		if (TextUtils.isEmpty(username) || "null".equals(username)) {
			username = "客服小艾";
		}

		String tickerText = username + ":" + message;

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon_small, tickerText,
				System.currentTimeMillis());

		// Voice setting 0 gives lights only, 2 gives vibration only, and any other value, such as
		// 1, gives sound.
		int ringToneType = SettingUtils.getInstance().getVoiceSetting();
		if (ringToneType == 0) {
			notification.defaults = Notification.DEFAULT_LIGHTS;
		} else if (ringToneType == 2) {
			notification.defaults = Notification.DEFAULT_VIBRATE;
		} else {
			notification.defaults = Notification.DEFAULT_SOUND;
		}

		// Auto-cancel removes the notification once the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP brings an existing HomeActivity to the top instead of stacking another, and
		// the extra lets it tell a notification launch apart.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("fromNotificationBar", true);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		notification.setLatestEventInfo(this, username, message, pendingIntent);
		// The id is the current user id cast to int, so each new message replaces the previous
		// notification, and cancelNotification removes it using the same id.
		nm.notify((int) SettingUtils.getInstance().getMyUserId(), notification);
	}

	public void cancelNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel((int) SettingUtils.getInstance().getMyUserId());
	}

	/**
	 * Stores one received message with type 0 and isCome 1, a read flag taken from accepterStatus,
	 * and the current user's own head URL.
	 */
	public void syncIncomingMessage(long senderId, String userName, int svip, int voiceLen,
			String message, long time, int admin, boolean accepterStatus) {
		Log.d(TAG, "syncIncomingMessage()");
		ChatHistory ch = new ChatHistory();
		ch.setUserId(senderId);
		ch.setUserName(userName);
		ch.setMyHeadUrl(SettingUtils.getInstance().getMyHeaderUrl());
		ch.setMessageType(0);
		ch.setMessage(message);
		// Admin code 8 replaces the message body with a fixed notice text.
		if (admin == 8) {
			ch.setMessage("您的帐号已经在其他设备登录，请重新登录。如非本人操作，则密码可能泄漏，请及时修改密码。");
		}

		ch.setVoiceLen(voiceLen);
		ch.setMessageTime(time);
		ch.setIsCome(1);
		ch.setIsRead((accepterStatus) ? 1 : 0);
		ch.setAdmin(admin);
		ch.setSvip(svip);
		ChatHistoryDbManager.getInstance(this).save(ch);
	}

	public void clearMyMessageSince(long time) {
		Log.d(TAG, "clearMyMessageSince() " + time);
		ChatHistoryDbManager.getInstance(this).clearMyMessageSince(time);
	}

	@Override
	public void onTerminate() {
		Log.d(TAG, "onTerminate()");
		super.onTerminate();
		stopImageLoader();
	}

	/**
	 * new CacheManager(this) is tried first, as its log says for the SD card; any exception falls
	 * back to an InternalDiskCache-backed manager, so mCacheManager is set on both paths.
	 */
	public void startCacheManager() {
		Log.d(TAG, "Trying to start CacheManager");
		try {
			mCacheManager = new CacheManager(this);
			Log.d(TAG, "Use SD card for CacheManager");
		} catch (Exception e) {
			mCacheManager = new CacheManager(this, new InternalDiskCache());
			Log.d(TAG, "Use InternalDiskCache for CacheManager");
		}
	}

	private void initImageLoader(Context context) {
		Log.d(TAG, "init ImageLoader");
		// The isInited check keeps a second call from reinitializing the singleton loader.
		if (!ImageLoader.getInstance().isInited()) {
			File cacheDir = new File(mApp.getCacheManager().getCacheBaseDir(),
					"UniversalImageLoader");
			// Three worker threads below normal priority, a FIFO queue, a weak-reference memory
			// cache with 480x800 decode bounds, and an unbounded disk cache with MD5 file names
			// under the cache base dir.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
					.threadPriority(Thread.NORM_PRIORITY - 2).threadPoolSize(3)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.memoryCacheExtraOptions(480, 800)
					.tasksProcessingOrder(QueueProcessingType.FIFO).enableLogging()
					.enableLogging().memoryCache(new WeakMemoryCache())
					.discCache(new UnlimitedDiscCache(cacheDir)).build();
			ImageLoader.getInstance().init(config);
		}
	}

	private void stopImageLoader() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().destroy();
	}

	/**
	 * Loads the full-size image into imgView through callbacks: the placeholder on start, cancel
	 * and failure, and the bitmap on completion.
	 */
	public void displayImageBig(String url, final ImageView imgView) {
		if (url == null || "".equals(url) || !ImageLoader.getInstance().isInited()) {
			return;
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.brilarix_pic_place_holder)
				.showImageForEmptyUri(R.drawable.brilarix_pic_place_holder)
				.resetViewBeforeLoading(true).cacheOnDisc(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY)
				.build();

		try {
			// Anything not starting with http, such as a relative path, is resolved to a full URL
			// through JApi.fileUrl.
			if (!url.startsWith("http")) {
				url = JApi.fileUrl(url);
			}

			ImageLoader.getInstance().loadImage(url, options, new ImageLoadingListener() {

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					imgView.setImageResource(R.drawable.brilarix_pic_place_holder);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bm) {
					imgView.setImageBitmap(bm);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imgView.setImageResource(R.drawable.brilarix_pic_place_holder);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					imgView.setImageResource(R.drawable.brilarix_pic_place_holder);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Thumbnail variant of displayImageBig for an image view that may be asked for another URL
	 * before the first load finishes.
	 */
	public void displayImage(String url, final ImageView imgView) {
		if (url == null || "".equals(url) || !ImageLoader.getInstance().isInited()) {
			return;
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.brilarix_pic_place_holder)
				.showImageForEmptyUri(R.drawable.brilarix_pic_place_holder)
				.resetViewBeforeLoading(true).cacheOnDisc(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY)
				.build();

		try {
			if (!url.startsWith("http")) {
				// Inserts _thumb before the last dot, so pic/a.jpg becomes pic/a_thumb.jpg before
				// fileUrl; a path with no dot makes substring throw, the catch below swallows it,
				// and nothing loads.
				String stem = url.substring(0, url.lastIndexOf("."));
				String extension = url.substring(url.lastIndexOf("."));
				url = JApi.fileUrl(stem + "_thumb" + extension);
			}

			final String tag = url;
			// The tag records the latest request on this view, and the completion check compares
			// against it so an older load finishing late cannot overwrite a newer image.
			imgView.setTag(url);
			ImageLoader.getInstance().loadImage(url, options, new ImageLoadingListener() {

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					imgView.setImageResource(R.drawable.brilarix_pic_place_holder);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bm) {
					Object obj = imgView.getTag();
					if (obj instanceof String && obj != null) {
						String latestUrl = (String) obj;
						if (latestUrl.equalsIgnoreCase(tag)) {
							imgView.setImageBitmap(bm);
						}
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imgView.setImageResource(R.drawable.brilarix_pic_place_holder);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					imgView.setImageResource(R.drawable.brilarix_pic_place_holder);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the same URL rules as the display methods but hands results to the caller's
	 * listener; thumb picks the _thumb variant for relative paths only, while http URLs are used
	 * as given.
	 */
	public void loadImage(String url, boolean thumb, final ImageLoadingListener listener) {
		if (url == null || "".equals(url) || !ImageLoader.getInstance().isInited()) {
			return;
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.brilarix_pic_place_holder)
				.showImageForEmptyUri(R.drawable.brilarix_pic_place_holder)
				.resetViewBeforeLoading(true).cacheOnDisc(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY)
				.build();

		try {
			if (url.startsWith("http")) {
				ImageLoader.getInstance().loadImage(url, options, listener);
			} else {
				if (thumb) {
					String stem = url.substring(0, url.lastIndexOf("."));
					String extension = url.substring(url.lastIndexOf("."));
					url = JApi.fileUrl(stem + "_thumb" + extension);
					ImageLoader.getInstance().loadImage(url, options, listener);
				} else {
					url = JApi.fileUrl(url);
					ImageLoader.getInstance().loadImage(url, options, listener);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static interface SyncMessageCallback {
		void onSuccess(String reply);
	}

	/**
	 * Parses a reply whose message array entries need senderId, accepterId, time, accepterStatus,
	 * voiceLength and admin, with svip, both names and the text optional; synchronized makes
	 * concurrent replies run one at a time.
	 */
	public synchronized void handleSyncMessage(String reply) {
		Log.d(TAG, "handleSyncMessage " + reply);
		if (reply != null) {
			try {
				JSONObject obj = new JSONObject(reply);
				JSONArray messages = obj.getJSONArray("message");
				if (messages != null && messages.length() > 0) {
					long senderId;
					long accepterId;
					String senderName;
					String accepterName;

					long time;
					int svip;
					boolean accepterStatus;

					int voiceLength;
					int admin;
					String message;

					// An entry missing a required field throws, and the outer catch ends the whole
					// loop, so later entries are dropped and until is not saved.
					for (int i = 0; i < messages.length(); ++i) {
						JSONObject msg = messages.getJSONObject(i);
						senderId = msg.getLong("senderId");
						accepterId = msg.getLong("accepterId");
						time = msg.getLong("time");
						svip = 0;
						if (msg.has("svip")) {
							svip = msg.getInt("svip");
						}
						accepterStatus = msg.getBoolean("accepterStatus");
						voiceLength = msg.getInt("voiceLength");
						admin = msg.getInt("admin");
						senderName = null;
						if (msg.has("senderName")) {
							senderName = msg.getString("senderName");
						}

						accepterName = null;
						if (msg.has("accepterName")) {
							accepterName = msg.getString("accepterName");
						}

						message = null;
						if (msg.has("message")) {
							message = msg.getString("message");
						}

						// Admin code 12 sets the incoming-matcher flag in SettingUtils.
						if (admin == 12) {
							SettingUtils.getInstance().saveIncomingMatcher(true);
						}

						// Messages sent by the current user are stored as outgoing (isCome 0) and
						// already read, keyed by the accepter; all others go through
						// syncIncomingMessage keyed by the sender.
						if (senderId == SettingUtils.getInstance().getMyUserId()) {
							ChatHistory h = new ChatHistory();
							h.setUserId(accepterId);
							h.setUserName(accepterName);
							h.setMyHeadUrl(SettingUtils.getInstance().getMyHeaderUrl());
							h.setMessage(message);
							h.setVoiceLen(voiceLength);
							h.setMessageTime(time);
							h.setIsCome(0);
							h.setIsRead(1);
							h.setAdmin(admin);
							h.setSvip(svip);
							ChatHistoryDbManager.getInstance(mContext).save(h);
						} else {
							// Incoming message
							mApp.syncIncomingMessage(senderId, senderName, svip, voiceLength,
									message, time, admin, accepterStatus);
						}
					}

					long timestamp = obj.getLong("timestamp");
					if (timestamp > 0) {
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(timestamp);
					}

					// until is saved as the last-message mark only when positive, and it is read
					// only for a non-empty array, so an empty reply leaves the mark unchanged.
					long until = obj.getLong("until");
					if (until > 0) {
						SettingUtils.getInstance().saveLastMessageSince(until);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static interface UrlLoadingListener {
		void success(String url);

		void fail();
	}

	public static interface LocationUpdateCallback {
		void update(AMapLocation currentLocation);
	}

	/**
	 * Registers one observer on the whole SMS provider; later calls while one exists do nothing,
	 * even with a different callback.
	 */
	public synchronized void registerSMSDbObserver(Activity activity,
			final SMSDBObserver.VerifyCodeCallback cb) {
		Log.d(TAG, "registerSMSDbObserver");
		if (mSmsContentObserver == null) {
			mSmsContentObserver = new SMSDBObserver(activity, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// Message what 1 carries the SMS body in obj.
					case 1:
						String content = (String) msg.obj;
						Log.d(TAG, "verification SMS received");

						// Keep only the digits of the SMS as the verification code
						String regEx = "[^0-9]";
						Pattern p = Pattern.compile(regEx);
						// Strips every non-digit, so a body of abc 12 x 34 yields 1234; any other
						// digits in the text join the code too.
						String code = p.matcher(content).replaceAll("").trim();
						Log.d(TAG, "code extracted");
						cb.onSuccess(code);

						// Runs after the callback has received the code.
						JApplication.this.deleteSMS(content);

						break;
					default:
						break;
					}
				}
			});

			Uri smsUri = Uri.parse("content://sms");
			getContentResolver().registerContentObserver(smsUri, true, mSmsContentObserver);
		}
	}

	public synchronized void unregisterSMSDbObserver() {
		Log.d(TAG, "unregisterSMSDbObserver");
		if (mSmsContentObserver != null) {
			getContentResolver().unregisterContentObserver(mSmsContentObserver);
		}
		// Cleared even if nothing was registered, so a later register call creates a fresh
		// observer.
		mSmsContentObserver = null;
	}

	/**
	 * Scans every inbox row and deletes, by _id, each one whose trimmed body contains a fixed
	 * prefix text; any failure is printed and the cursor is still closed.
	 */
	private void deleteSMS(String content) {
		// 删除信息
		Cursor cursor = null;
		try {
			Uri uri = Uri.parse("content://sms/inbox");
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			while (cursor.moveToNext()) {
				String body = cursor.getString(cursor.getColumnIndex("body")).trim();
				String filter = "将爱网请您在将爱中认证自己的手机，验证码:";
				if (body.contains(filter)) {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					mContext.getContentResolver().delete(Uri.parse("content://sms"), "_id=" + id,
							null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Persists only latitude, longitude, provider and time; currentLocation must not be null.
	 */
	public void setLastLocation(AMapLocation currentLocation) {
		SettingUtils.getInstance().saveLastLocation(currentLocation.getLatitude(),
				currentLocation.getLongitude(), currentLocation.getProvider(),
				currentLocation.getTime());
	}

	public AMapLocation getLastLocation() {
		return SettingUtils.getInstance().getLastLocation();
	}
	
	/**
	 * 从服务器同步用户的经纬度
	 */
	public void syncLastUserLocation(Context context) {
		// Only the success callback acts; hits and failures are ignored.
		JApi.JApiResponse listener = new JApi.JApiResponse() {
			
			@Override
			public void onHit(String jsonReply) {
			}
			
			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject response = new JSONObject(jsonReply);
					int latE6 = response.getInt("lat");
					int lonE6 = response.getInt("lon");
					// The server sends coordinates as integers in millionths of a degree, so
					// 39904200 becomes 39.9042; only a pair with both values positive is used.
					if(latE6 > 0 && lonE6 > 0){
						AMapLocation myLoc = mApp.getLastLocation();
						// The server value is stored only when nothing is saved or the saved
						// provider is "ja", so a location from any other provider is never
						// overwritten.
						if(myLoc == null || myLoc.getProvider().equals("ja")){
							AMapLocation serverLoc = new AMapLocation("ja");
							serverLoc.setLatitude(latE6 / 1E6);
							serverLoc.setLongitude(lonE6 / 1E6);
							mApp.setLastLocation(serverLoc);
						}
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			}
			
			@Override
			public void onRequestFailed(String jsonReply) {
			}
		};
		
		JApi.sharedAPI().getLastLocation(context, listener);
	}
}

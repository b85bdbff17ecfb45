package com.brilarix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brilarix.entity.ChatHistory;
import com.brilarix.entity.ChatSession;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The local chat store: one SQLite table of ChatHistory rows, one row a message.
 *
 * userId is the other party and so the session key. Two sessions are the system's: 999, customer
 * service, and 0, which holds the greetings (admin 100) and the notices (admin above 100: 101,
 * 105 and 108 on the chat tab, 110, 113 and 114 on the quan tab). A chat session is made of its
 * rows with admin up to 100; notices are counted by kind and never listed as chats. A reply
 * notice (110, 113, 114) carries the subject's or date's id as its message.
 *
 * Times: the table keeps messageTime in the server's readable form (yyyyMMddHHmmss as a long),
 * which ChatSession.getLastMessageTime and clearMyMessageSince use too. save() takes either that
 * or milliseconds (what ChatActivity stores); rows read back as ChatHistory carry milliseconds.
 */
public class ChatHistoryDbManager {
	private static final String TAG = ChatHistoryDbManager.class.getSimpleName();

	private static final String DB_NAME = "chat_history.db";
	private static final String TABLE = "chat_history";
	private static final int PAGE_SIZE = 10;

	/**
	 * Rows with admin up to this value are chat messages; above it they are notices.
	 */
	private static final int MAX_CHAT_ADMIN = 100;

	/**
	 * Readable times are 14 digits, so anything below 10^13 is taken as milliseconds.
	 */
	private static final long MIN_READABLE_TIME = 10000000000000L;

	private static ChatHistoryDbManager mInstance = null;

	private DbHelper mHelper;

	private ChatHistoryDbManager(Context context) {
		mHelper = new DbHelper(context);
	}

	public static synchronized ChatHistoryDbManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ChatHistoryDbManager(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Stores a new row and gives the ChatHistory its local id. Its time may be readable or in
	 * milliseconds; the row keeps it readable.
	 */
	public void save(ChatHistory h) {
		ContentValues values = new ContentValues();
		values.put("userId", h.getUserId());
		values.put("userName", h.getUserName());
		values.put("userHeadUrl", h.getUserHeadUrl());
		values.put("myHeadUrl", h.getMyHeadUrl());
		values.put("messageType", h.getMessageType());
		values.put("message", h.getMessage());
		values.put("voiceLen", h.getVoiceLen());
		values.put("messageTime", toReadable(h.getMessageTime()));
		values.put("isCome", h.getIsCome());
		values.put("isRead", h.getIsRead());
		values.put("isTop", h.getIsTop());
		values.put("userNamePinyin", h.getUserNamePinyin());
		values.put("userNamePinyinFirstChar", h.getUserNamePinyinFirstChar());
		values.put("pushUserId", h.getPushUserId());
		values.put("pushChannelId", h.getPushChannelId());
		values.put("pushDevType", h.getPushDevType());
		values.put("svip", h.getSvip());
		values.put("admin", h.getAdmin());
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		if (id != -1) {
			h.setMessageId(id);
		} else {
			Log.e(TAG, "save failed for user " + h.getUserId());
		}
	}

	/**
	 * One page of a session, PAGE_SIZE rows: page 1 is the newest. The page comes oldest first.
	 */
	public ArrayList<ChatHistory> findBySession(long userId, int page) {
		return findPage("userId=?", new String[] { String.valueOf(userId) }, page);
	}

	/**
	 * Like findBySession, for the session's rows whose admin lies in [adminMin, adminMax].
	 */
	public ArrayList<ChatHistory> findSessionByAdmin(long userId, int adminMin, int adminMax, int page) {
		return findPage("userId=? AND admin BETWEEN ? AND ?", new String[] { String.valueOf(userId),
				String.valueOf(adminMin), String.valueOf(adminMax) }, page);
	}

	public void updateReadStateBySession(long userId) {
		ContentValues values = new ContentValues();
		values.put("isRead", 1);
		mHelper.getWritableDatabase().update(TABLE, values, "userId=? AND isRead=0",
				new String[] { String.valueOf(userId) });
	}

	/**
	 * Marks read the session's rows whose admin lies in [adminMin, adminMax].
	 */
	public void updateSystemReadStateBySession(long userId, int adminMin, int adminMax) {
		ContentValues values = new ContentValues();
		values.put("isRead", 1);
		mHelper.getWritableDatabase().update(TABLE, values,
				"userId=? AND admin BETWEEN ? AND ? AND isRead=0", new String[] {
						String.valueOf(userId), String.valueOf(adminMin), String.valueOf(adminMax) });
	}

	/**
	 * The ids of every chat session, newest first.
	 */
	public ArrayList<Long> findSessionIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor c = mHelper.getReadableDatabase().rawQuery(
				"SELECT userId FROM " + TABLE + " WHERE admin<=? GROUP BY userId"
						+ " ORDER BY MAX(messageTime) DESC",
				new String[] { String.valueOf(MAX_CHAT_ADMIN) });
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/**
	 * Sums up a session from its chat rows, or returns null when it has none. Name and head photo
	 * come from the newest row that has them; content, kind, time and svip from the newest row.
	 */
	public ChatSession findSession(long userId) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String[] args = new String[] { String.valueOf(userId), String.valueOf(MAX_CHAT_ADMIN) };
		ChatSession session = null;
		Cursor c = db.query(TABLE, null, "userId=? AND admin<=?", args, null, null,
				"messageTime DESC, messageId DESC", "1");
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			session = new ChatSession();
			session.setMemberId(userId);
			session.setContent(c.getString(c.getColumnIndex("message")));
			session.setVoiceLen(c.getInt(c.getColumnIndex("voiceLen")));
			session.setLastMessageTime(c.getLong(c.getColumnIndex("messageTime")));
			session.setSvip(c.getInt(c.getColumnIndex("svip")));
			session.setMemberNamePinyin(c.getString(c.getColumnIndex("userNamePinyin")));
			session.setMemberNamePinyinFirstChar(c.getString(c.getColumnIndex("userNamePinyinFirstChar")));
		} finally {
			c.close();
		}
		session.setMemberName(findNewest(db, "userName", args));
		session.setMemberUrl(findNewest(db, "userHeadUrl", args));
		session.setIsTop((int) count(db, "SELECT MAX(isTop) FROM " + TABLE + " WHERE userId=? AND admin<=?", args));
		session.setUnreadMsgCount((int) count(db, "SELECT COUNT(*) FROM " + TABLE
				+ " WHERE userId=? AND admin<=? AND isCome=1 AND isRead=0", args));
		return session;
	}

	/**
	 * Pins a session: it then sorts before the others in the recent list.
	 */
	public void changeTop(long userId) {
		setTop(userId, 1);
	}

	public void cancelTop(long userId) {
		setTop(userId, 0);
	}

	public void deleteSession(long userId) {
		mHelper.getWritableDatabase().delete(TABLE, "userId=?", new String[] { String.valueOf(userId) });
	}

	public void updateSvipBySession(long userId, int svip) {
		ContentValues values = new ContentValues();
		values.put("svip", svip);
		mHelper.getWritableDatabase().update(TABLE, values, "userId=?",
				new String[] { String.valueOf(userId) });
	}

	/**
	 * Unread incoming chat messages of every session, greetings included.
	 */
	public int findUnreadMsgNumber() {
		return (int) count(mHelper.getReadableDatabase(), "SELECT COUNT(*) FROM " + TABLE
				+ " WHERE admin<=? AND isCome=1 AND isRead=0",
				new String[] { String.valueOf(MAX_CHAT_ADMIN) });
	}

	/**
	 * Unread rows of one notice kind.
	 */
	public int findUnreadNotify(int admin) {
		return (int) count(mHelper.getReadableDatabase(), "SELECT COUNT(*) FROM " + TABLE
				+ " WHERE admin=? AND isRead=0", new String[] { String.valueOf(admin) });
	}

	/**
	 * Marks read the unread reply notices about one subject or date, whose message is its id.
	 *
	 * @return how many notices were marked
	 */
	public int clearUnreadSubjectReplies(String id) {
		if (id == null) {
			return 0;
		}
		ContentValues values = new ContentValues();
		values.put("isRead", 1);
		return mHelper.getWritableDatabase().update(TABLE, values,
				"admin>? AND message=? AND isRead=0", new String[] { String.valueOf(MAX_CHAT_ADMIN), id });
	}

	public void cleanAll() {
		mHelper.getWritableDatabase().delete(TABLE, null, null);
	}

	/**
	 * Drops my own sent messages from a readable time on. A sync from that time sends them again,
	 * with the server's times, so they are not stored twice.
	 */
	public void clearMyMessageSince(long time) {
		int n = mHelper.getWritableDatabase().delete(TABLE, "isCome=0 AND messageTime>=?",
				new String[] { String.valueOf(toReadable(time)) });
		Log.d(TAG, "clearMyMessageSince " + time + ": " + n);
	}

	private ArrayList<ChatHistory> findPage(String selection, String[] args, int page) {
		ArrayList<ChatHistory> list = new ArrayList<ChatHistory>();
		if (page < 1) {
			page = 1;
		}
		Cursor c = mHelper.getReadableDatabase().query(TABLE, null, selection, args, null, null,
				"messageTime DESC, messageId DESC", ((page - 1) * PAGE_SIZE) + "," + PAGE_SIZE);
		try {
			while (c.moveToNext()) {
				list.add(toChatHistory(c));
			}
		} finally {
			c.close();
		}
		Collections.reverse(list);
		return list;
	}

	private ChatHistory toChatHistory(Cursor c) {
		ChatHistory h = new ChatHistory();
		h.setMessageId(c.getLong(c.getColumnIndex("messageId")));
		h.setUserId(c.getLong(c.getColumnIndex("userId")));
		h.setUserName(c.getString(c.getColumnIndex("userName")));
		h.setUserHeadUrl(c.getString(c.getColumnIndex("userHeadUrl")));
		h.setMyHeadUrl(c.getString(c.getColumnIndex("myHeadUrl")));
		h.setMessageType(c.getInt(c.getColumnIndex("messageType")));
		h.setMessage(c.getString(c.getColumnIndex("message")));
		h.setVoiceLen(c.getInt(c.getColumnIndex("voiceLen")));
		h.setMessageTime(toMills(c.getLong(c.getColumnIndex("messageTime"))));
		h.setIsCome(c.getInt(c.getColumnIndex("isCome")));
		h.setIsRead(c.getInt(c.getColumnIndex("isRead")));
		h.setIsTop(c.getInt(c.getColumnIndex("isTop")));
		h.setUserNamePinyin(c.getString(c.getColumnIndex("userNamePinyin")));
		h.setUserNamePinyinFirstChar(c.getString(c.getColumnIndex("userNamePinyinFirstChar")));
		h.setPushUserId(c.getString(c.getColumnIndex("pushUserId")));
		h.setPushChannelId(c.getLong(c.getColumnIndex("pushChannelId")));
		h.setPushDevType(c.getInt(c.getColumnIndex("pushDevType")));
		h.setSvip(c.getInt(c.getColumnIndex("svip")));
		h.setAdmin(c.getInt(c.getColumnIndex("admin")));
		return h;
	}

	private void setTop(long userId, int top) {
		ContentValues values = new ContentValues();
		values.put("isTop", top);
		mHelper.getWritableDatabase().update(TABLE, values, "userId=?",
				new String[] { String.valueOf(userId) });
	}

	private String findNewest(SQLiteDatabase db, String column, String[] args) {
		Cursor c = db.query(TABLE, new String[] { column }, "userId=? AND admin<=? AND " + column
				+ " IS NOT NULL AND " + column + "!=''", args, null, null,
				"messageTime DESC, messageId DESC", "1");
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private long count(SQLiteDatabase db, String sql, String[] args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	private static long toReadable(long time) {
		if (time <= 0 || time >= MIN_READABLE_TIME) {
			return time;
		}
		return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time)));
	}

	private static long toMills(long readable) {
		if (readable < MIN_READABLE_TIME) {
			return readable;
		}
		try {
			return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(String.valueOf(readable)).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	private static class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			super(context, DB_NAME, null, ChatHistory.VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ "messageId INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "userId INTEGER NOT NULL, "
					+ "userName TEXT, "
					+ "userHeadUrl TEXT, "
					+ "myHeadUrl TEXT, "
					+ "messageType INTEGER DEFAULT 0, "
					+ "message TEXT, "
					+ "voiceLen INTEGER DEFAULT 0, "
					+ "messageTime INTEGER DEFAULT 0, "
					+ "isCome INTEGER DEFAULT 0, "
					+ "isRead INTEGER DEFAULT 0, "
					+ "isTop INTEGER DEFAULT 0, "
					+ "userNamePinyin TEXT, "
					+ "userNamePinyinFirstChar TEXT, "
					+ "pushUserId TEXT, "
					+ "pushChannelId INTEGER DEFAULT 0, "
					+ "pushDevType INTEGER DEFAULT 0, "
					+ "svip INTEGER DEFAULT 0, "
					+ "admin INTEGER DEFAULT 0)");
			db.execSQL("CREATE INDEX " + TABLE + "_user ON " + TABLE + " (userId, messageTime)");
		}

		/**
		 * An older schema is dropped and the table made anew.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}

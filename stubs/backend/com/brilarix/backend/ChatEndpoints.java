package com.brilarix.backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see Backend): private messages and their sync,
 * greetings and notices, block (拉黑), mute (屏蔽) and reports, and the gift shop.
 *
 * A message is stored once; the sender's and the accepter's syncMessage both return it. Times
 * are the server's readable form (yyyyMMddHHmmss as a long). Admin: 0 chat, 100 greeting, 101
 * 喜欢了你, 105 关注了你, 108 看过你 (notices, from the system id 0), 110, 113, 114 replies.
 * Other groups deliver their greetings and notices through {@link #deliver}.
 */
final class ChatEndpoints {
	/** The customer-service account: it takes messages though it is no user. */
	static final long SERVICE_ID = 999;
	/** Conversations a user may start before sharing the app once (or being VIP). */
	static final int FREE_CHATS = 3;

	private static final class Msg {
		long from, to, time;
		String fromName, toName, text;
		int voiceLength, admin, svip;
		boolean read, hidden;
		/** When a sync handed the message to its receiver; 0 before that. */
		long delivered;
	}

	private final Backend b;
	private final List<Msg> messages = new ArrayList<Msg>();
	private final Map<Long, Set<Long>> blocked = new HashMap<Long, Set<Long>>();
	private final Map<Long, Set<Long>> muted = new HashMap<Long, Set<Long>>();
	private final List<JSONObject> reports = new ArrayList<JSONObject>();
	/** The shop: picture file name → {giftUrl, giftName, giftPrice}. */
	private final Map<String, JSONObject> shop = new LinkedHashMap<String, JSONObject>();
	/** Gifts bought and not yet given, by buyer. */
	private final Map<Long, List<String>> held = new HashMap<Long, List<String>>();
	/** Gifts received, newest first, by receiver: {giftUrl, benefactorId}. */
	private final Map<Long, List<JSONObject>> received = new HashMap<Long, List<JSONObject>>();

	private ChatEndpoints(Backend b) {
		this.b = b;
	}

	static ChatEndpoints register(final Backend b) {
		final ChatEndpoints c = new ChatEndpoints(b);
		c.stock("棒棒糖", 5, Color.PINK);
		c.stock("玫瑰", 10, Color.RED);
		c.stock("巧克力", 20, new Color(0x6D4C41));
		c.stock("钻戒", 99, Color.CYAN);
		c.stock("跑车", 199, Color.ORANGE);

		b.register("sendPrivateTextMessage", q -> {
			String text = q.str("message");
			if (text == null || text.isEmpty()) {
				throw new Backend.Fail(400, "empty message");
			}
			return new JSONObject().put("timestamp", c.send(q, text, 0));
		});

		// voiceLength above 0: a voice clip of that many seconds; -1: a picture.
		b.register("sendVoiceMessage", q -> {
			int len = q.integer("voiceLength");
			if (len == 0 || len < -1 || q.body.length == 0) {
				throw new Backend.Fail(400, "no voice or picture");
			}
			c.check(q);
			String name = b.saveFile(len > 0 ? "voice" : "pic", q);
			return new JSONObject().put("url", name).put("voiceLength", len)
					.put("timestamp", c.send(q, name, len));
		});

		b.register("syncMessage", q -> c.sync(q.me(), q.num("since")));

		b.register("clearUnReaderMsg", q -> {
			User me = q.me();
			long from = q.num("userId");
			for (Msg m : c.messages) {
				if (m.to == me.id && m.from == from) {
					m.read = true;
				}
			}
			return new JSONObject();
		});

		b.register("checkUserRelation", q -> {
			User me = q.me();
			long id = q.user(q.num("userId")).id;
			return new JSONObject().put("isMyFollow", me.follows.contains(id) ? 1 : 0)
					.put("isBlock", set(c.blocked, me.id).contains(id) ? 1 : 0)
					.put("isScreened", set(c.muted, me.id).contains(id) ? 1 : 0);
		});

		b.register("forbidViolationUser", q -> {
			set(c.blocked, q.me().id).add(q.user(q.num("userId")).id);
			return new JSONObject();
		});
		b.register("cancelFforbidViolationUser", q -> {
			set(c.blocked, q.me().id).remove(q.num("userId"));
			return new JSONObject();
		});
		b.register("pingbiUser", q -> {
			set(c.muted, q.me().id).add(q.user(q.num("userId")).id);
			return new JSONObject();
		});
		b.register("cancelPingbiUser", q -> {
			set(c.muted, q.me().id).remove(q.num("userId"));
			return new JSONObject();
		});

		// A report names a user and a reason and carries an uploaded screenshot; it stays.
		b.register("tipViolationUser", q -> {
			User me = q.me();
			long id = q.user(q.num("userId")).id;
			String reason = q.str("reason");
			String snap = q.str("snapUrl");
			if (reason == null || reason.isEmpty() || snap == null || !b.files.containsKey(snap)) {
				throw new Backend.Fail(400, "a report needs a reason and a screenshot");
			}
			c.reports.add(new JSONObject().put("reporter", me.id).put("userId", id)
					.put("reason", reason).put("snapUrl", snap).put("time", now()));
			return new JSONObject();
		});

		b.register("getGifts", q -> {
			q.me();
			return new JSONObject().put("gifts", new JSONArray(c.shop.values()));
		});

		// A gift bought and not yet given is not paid for again.
		b.register("buyGift", q -> {
			User me = q.me();
			JSONObject gift = c.shop.get(q.str("giftUrl"));
			if (gift == null) {
				throw new Backend.Fail(404, "no such gift");
			}
			List<String> mine = list(c.held, me.id);
			if (!mine.contains(q.str("giftUrl"))) {
				int price = gift.getInt("giftPrice");
				if (me.ib < price) {
					throw new Backend.Fail(1104, "not enough ib");
				}
				me.ib -= price;
				mine.add(q.str("giftUrl"));
			}
			return new JSONObject().put("ib", me.ib);
		});

		b.register("sendGift", q -> {
			User me = q.me();
			String url = q.str("giftUrl");
			User to = q.user(q.num("userId"));
			if (!list(c.held, me.id).contains(url)) {
				throw new Backend.Fail(1104, "gift not bought");
			}
			long time = c.send(q, url, -2);
			list(c.held, me.id).remove(url);
			list(c.received, to.id).add(0, new JSONObject().put("giftUrl", url)
					.put("benefactorId", me.id).put("time", time));
			return new JSONObject().put("timestamp", time);
		});

		b.register("getUserGift", q -> {
			q.me();
			return new JSONObject().put("userGifts",
					new JSONArray(list(c.received, q.user(q.num("userId")).id)));
		});
		return c;
	}

	/**
	 * Stores a message for both sides and returns its time. from 0 is the system (greetings and
	 * notices, which the app files under session 0); fromName is shown as the sender's name.
	 */
	static long deliver(Backend b, long from, String fromName, long to, String text, int voiceLength,
			int admin) {
		ChatEndpoints c = b.chat;
		Msg m = new Msg();
		m.from = from;
		m.fromName = fromName;
		m.to = to;
		User accepter = b.users.get(to);
		m.toName = accepter == null ? null : accepter.info.optString("username", null);
		User sender = b.users.get(from);
		m.svip = sender == null ? 0 : sender.svip;
		m.text = text;
		m.voiceLength = voiceLength;
		m.admin = admin;
		m.time = now();
		m.hidden = set(c.muted, to).contains(from);
		c.messages.add(m);
		if (!m.hidden) {
			b.pushMessage(accepter, text, from, fromName, voiceLength, admin, m.time); // the push service tells the accepter's app
		}
		return m.time;
	}

	/** A chat message from the caller to "userId": refused when the accepter blocked the caller. */
	private long send(Request q, String text, int voiceLength) throws Exception {
		User me = check(q);
		return deliver(b, me.id, me.info.optString("username", null), q.num("userId"), text,
				voiceLength, 0);
	}

	/**
	 * 404 for a user that does not exist or blocked me; 1107 for a new conversation beyond the free
	 * ones of a user who neither shared nor is VIP.
	 */
	private User check(Request q) throws Exception {
		User me = q.me();
		long to = q.num("userId");
		if (to == SERVICE_ID) {
			return me;
		}
		User accepter = q.user(to);
		if (set(blocked, accepter.id).contains(me.id)) {
			throw new Backend.Fail(404, "blocked by the accepter");
		}
		boolean vip = me.svip > 0 || me.memberServiceExpire > System.currentTimeMillis();
		if (!vip && me.shares == 0 && !partners(me.id).contains(to) && partners(me.id).size() >= FREE_CHATS) {
			throw new Backend.Fail(1107, "share the app to chat with more users");
		}
		return me;
	}

	/** The users I exchanged chat messages with. */
	private Set<Long> partners(long me) {
		Set<Long> ids = new HashSet<Long>();
		for (Msg m : messages) {
			if (m.admin == 0 && (m.from == me || m.to == me) && m.from != m.to) {
				ids.add(m.from == me ? m.to : m.from);
			}
		}
		ids.remove(SERVICE_ID);
		return ids;
	}

	/**
	 * The messages from "since" on: those to me (not muted), and my own chat messages, which the
	 * app drops from "since" on before it stores the reply. A message to me goes to one sync only,
	 * but a sync from 0 (a store cleared for a new user) gets the whole history, less what an
	 * earlier sync since my last sign-in handed out. "until" is the newest time handed out.
	 */
	private JSONObject sync(User me, long since) throws Exception {
		JSONArray out = new JSONArray();
		long until = since;
		for (Msg m : messages) {
			boolean toMe = m.to == me.id && !m.hidden;
			boolean mine = m.from == me.id && m.admin <= 100;
			if ((!toMe && !mine) || m.time < since || (toMe && m.delivered > 0
					&& (since > 0 || m.delivered >= me.lastLoginTime))) {
				continue;
			}
			JSONObject o = new JSONObject().put("senderId", m.from).put("accepterId", m.to)
					.put("time", m.time).put("accepterStatus", m.read).put("voiceLength", m.voiceLength)
					.put("admin", m.admin).put("svip", m.svip).put("message", m.text);
			if (m.fromName != null) {
				o.put("senderName", m.fromName);
			}
			if (m.toName != null) {
				o.put("accepterName", m.toName);
			}
			out.put(o);
			if (toMe) {
				m.delivered = System.currentTimeMillis();
			}
			until = Math.max(until, m.time);
		}
		return new JSONObject().put("message", out).put("timestamp", System.currentTimeMillis())
				.put("until", until);
	}

	/** Puts a gift in the shop, its picture a square of one colour stored as a file. */
	private void stock(String name, int price, Color color) {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		String url = "gift_" + (shop.size() + 1) + ".png";
		b.files.put(url, png.toByteArray());
		try {
			shop.put(url, new JSONObject().put("giftUrl", url).put("giftName", name).put("giftPrice", price));
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether who has blocked (拉黑) or muted (屏蔽) whom: whom may not see who's profile (1007). */
	boolean shuts(long who, long whom) {
		return set(blocked, who).contains(whom) || set(muted, who).contains(whom);
	}

	static long now() {
		return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
	}

	private static <T> Set<T> set(Map<Long, Set<T>> map, long key) {
		Set<T> s = map.get(key);
		if (s == null) {
			map.put(key, s = new HashSet<T>());
		}
		return s;
	}

	private static <T> List<T> list(Map<Long, List<T>> map, long key) {
		List<T> l = map.get(key);
		if (l == null) {
			map.put(key, l = new ArrayList<T>());
		}
		return l;
	}
}

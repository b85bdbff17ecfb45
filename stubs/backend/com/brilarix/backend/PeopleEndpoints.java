package com.brilarix.backend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Billing;

/**
 * Part of the stand-in for the app's server (see Backend): people. Hot members, search, the
 * matching rounds (likes and passes, mutual likes, matchings), follows, greetings, visitors, the
 * user lists built from them, head photos, and the VIP and coin purchases.
 *
 * Only users of the other gender with a head photo are shown in the hot list, the search and the
 * matching; the matching takes those within NEARBY_KM of where I am. Lists are 20 a page. Times
 * in replies are the readable form (yyyyMMddHHmmss). Greetings (admin 100), likes (101), follows
 * (105) and visits (108) reach the other user as notices from the system id 0; a mutual like as
 * admin 12, which makes the app fetch its matchings.
 */
final class PeopleEndpoints {
	static final int PAGE = 20;
	/** Users in one matching round. */
	static final int ROUND = 10;
	/** A round lasts this long; after one ends a user below diamond (svip 2) waits as long. */
	static final long MATCH_INTERVAL = 5 * 60 * 1000L;
	static final long ONLINE_MILLS = 30 * 60 * 1000L;
	/** Matching looks this far (km) around the place the app sends. */
	static final double NEARBY_KM = 100;
	/** The profile fields the info rate counts. */
	private static final String[] INFO_FIELDS = { "username", "year", "currProvince", "headPhotoUrl",
			"heightcm", "weight", "degree", "income", "marriage", "position", "company", "ethic",
			"business", "signature", "university", "hobby", "systemLabelBit", "isDrink", "isSmoking",
			"isbuyCar" };
	/** What each product costs (fen) and grants: months of VIP, svip level, coins. */
	private static final Map<String, int[]> PRODUCTS = new HashMap<String, int[]>();
	static {
		PRODUCTS.put("vip10", new int[] { 3000, 1, 1, 0 });
		PRODUCTS.put("vip11", new int[] { 8000, 3, 1, 0 });
		PRODUCTS.put("vip12", new int[] { 15000, 6, 1, 0 });
		PRODUCTS.put("vip20", new int[] { 5000, 1, 2, 0 });
		PRODUCTS.put("ib1", new int[] { 1000, 0, 0, 100 });
		PRODUCTS.put("ib2", new int[] { 2700, 0, 0, 300 });
		PRODUCTS.put("ib3", new int[] { 4250, 0, 0, 500 });
		PRODUCTS.put("ib4", new int[] { 8000, 0, 0, 1000 });
	}

	/** One matching round: its users, when it began, whether it was marked stale and when. */
	private static final class Round {
		final List<Long> ids = new ArrayList<Long>();
		long start, staleAt;
		boolean stale;
	}

	private final Backend b;
	/** liker → (liked → time), in the order of the likes. */
	private final Map<Long, LinkedHashMap<Long, Long>> likes = new HashMap<Long, LinkedHashMap<Long, Long>>();
	/** user → the users passed. */
	private final Map<Long, Set<Long>> passes = new HashMap<Long, Set<Long>>();
	/** follower → (followed → time); User.follows holds the same ids. */
	private final Map<Long, LinkedHashMap<Long, Long>> follows = new HashMap<Long, LinkedHashMap<Long, Long>>();
	/** greeted → (greeter → time). */
	private final Map<Long, LinkedHashMap<Long, Long>> greetings = new HashMap<Long, LinkedHashMap<Long, Long>>();
	/** visited → (visitor → time of the last visit), the last visit last. */
	private final Map<Long, LinkedHashMap<Long, Long>> visits = new HashMap<Long, LinkedHashMap<Long, Long>>();
	/** Mutual likes not yet shown to the user, oldest first. */
	private final Map<Long, List<Long>> newMatchings = new HashMap<Long, List<Long>>();
	private final Map<Long, Round> rounds = new HashMap<Long, Round>();
	/** Users whose next round puts those who like them first (sendDelayFakeMatcing). */
	private final Set<Long> admirersFirst = new HashSet<Long>();

	private PeopleEndpoints(Backend b) {
		this.b = b;
	}

	/** Records my visit to u (viewing u's profile or content); not to myself. */
	void visit(User me, User u) throws Exception {
		if (u.id != me.id) {
			Long last = map(visits, u.id).remove(me.id);
			long now = ChatEndpoints.now();
			map(visits, u.id).put(me.id, now);
			if (last == null || last / 1000000 != now / 1000000) {
				notice(me, u, 108, "看过你");
			}
		}
	}

	static PeopleEndpoints register(final Backend b) {
		final PeopleEndpoints p = new PeopleEndpoints(b);

		b.register("getHotMembers", q -> {
			final User me = q.me();
			List<User> hot = p.shown(me);
			Collections.sort(hot, new Comparator<User>() {
				public int compare(User x, User y) {
					int c = Integer.compare(p.charisma(y), p.charisma(x));
					return c != 0 ? c : Long.compare(y.lastLoginTime, x.lastLoginTime);
				}
			});
			JSONArray usrs = new JSONArray();
			for (User u : page(hot, q.integer("page"))) {
				usrs.put(p.hotJson(me, u));
			}
			return new JSONObject().put("usrs", usrs);
		});

		b.register("search_bydefault", q -> {
			User me = q.me();
			List<User> found = p.shown(me);
			Collections.reverse(found); // the newest members first
			return p.list(me, page(found, q.integer("page")), null);
		});

		b.register("search_online", q -> {
			User me = q.me();
			List<User> found = p.shown(me);
			Collections.sort(found, new Comparator<User>() {
				public int compare(User x, User y) {
					return Long.compare(y.lastLoginTime, x.lastLoginTime);
				}
			});
			return p.list(me, page(found, q.integer("page")), null);
		});

		b.register("getGroupHiMember", q -> {
			User me = q.me();
			List<User> found = new ArrayList<User>();
			for (User u : p.shown(me)) {
				if (!map(p.greetings, u.id).containsKey(me.id) && found.size() < 9) {
					found.add(u);
				}
			}
			return p.list(me, found, null);
		});

		b.register("getUserHeadphoto", q -> {
			q.me();
			User u = q.user(q.num("userId"));
			JSONObject reply = new JSONObject();
			if (u.info.has("headPhotoUrl")) {
				reply.put("url", u.info.getString("headPhotoUrl"));
			}
			return reply;
		});

		// ---- matching

		b.register("getRecommendedMembers", q -> {
			User me = q.me();
			if (infoRate(me) < 20) {
				throw new Backend.Fail(1105, "fill at least 20% of the profile");
			}
			if (q.integer("lat") != 0 || q.integer("lon") != 0) {
				me.latE6 = q.integer("lat");
				me.lonE6 = q.integer("lon");
			}
			return p.recommend(me, me.latE6, me.lonE6);
		});

		// Only a round whose users were all liked or passed ends (a late call leaves a new round be).
		b.register("matchStale", q -> {
			User me = q.me();
			Round r = p.rounds.get(me.id);
			if (r != null && !r.stale && p.judgedAll(me, r)) {
				r.stale = true;
				r.staleAt = System.currentTimeMillis();
			}
			return new JSONObject();
		});

		b.register("sendDelayFakeMatcing", q -> {
			p.admirersFirst.add(q.me().id);
			return new JSONObject();
		});

		// favorite 1 likes, 0 passes; a like of someone who likes me is a matching for both.
		b.register("changeFavorite", q -> {
			User me = q.me();
			User u = q.user(q.num("userId"));
			boolean mutual = false;
			if (q.integer("favorite") == 1) {
				checkComplete(me);
				set(p.passes, me.id).remove(u.id);
				if (!map(p.likes, me.id).containsKey(u.id)) {
					map(p.likes, me.id).put(u.id, ChatEndpoints.now());
					mutual = map(p.likes, u.id).containsKey(me.id);
					p.notice(me, u, 101, "喜欢了你");
					if (mutual) {
						list(p.newMatchings, me.id).add(u.id);
						list(p.newMatchings, u.id).add(me.id);
						ChatEndpoints.deliver(b, 0, me.info.optString("username", null), u.id, "配对成功", 0, 12);
					}
				}
			} else {
				map(p.likes, me.id).remove(u.id);
				set(p.passes, me.id).add(u.id);
			}
			return new JSONObject().put("mutual", mutual);
		});

		// The oldest matching not yet shown; "more" tells whether others wait.
		b.register("getAllMatchings", q -> {
			User me = q.me();
			List<Long> waiting = list(p.newMatchings, me.id);
			JSONObject reply = new JSONObject();
			if (!waiting.isEmpty()) {
				User u = b.users.get(waiting.remove(0));
				reply.put("matchings", new JSONObject().put("userId", u.id)
						.put("username", u.info.optString("username", ""))
						.put("headphotoUrl", u.info.optString("headPhotoUrl", "")));
			}
			return reply.put("more", !waiting.isEmpty());
		});

		// ---- follows, greetings, visits

		b.register("follow", q -> {
			User me = q.me();
			User u = q.user(q.num("userId"));
			checkComplete(me);
			if (u.id != me.id && !me.follows.contains(u.id)) {
				me.follows.add(u.id);
				map(p.follows, me.id).put(u.id, ChatEndpoints.now());
				p.notice(me, u, 105, "关注了你");
			}
			return new JSONObject();
		});

		b.register("defollow", q -> {
			User me = q.me();
			long id = q.user(q.num("userId")).id;
			me.follows.remove(id);
			map(p.follows, me.id).remove(id);
			return new JSONObject();
		});

		// A second greeting to the same user is not sent again.
		b.register("hi", q -> {
			User me = q.me();
			User u = q.user(q.num("userId"));
			checkComplete(me);
			if (u.id != me.id && !map(p.greetings, u.id).containsKey(me.id)) {
				map(p.greetings, u.id).put(me.id, ChatEndpoints.now());
				p.notice(me, u, 100, "向你打了招呼");
			}
			return new JSONObject();
		});

		// A visit tells the visited user once a day.
		b.register("recentVisit", q -> {
			p.visit(q.me(), q.user(q.num("userId")));
			return new JSONObject();
		});

		// ---- the user lists: newest first, "time" when it happened, "mutual" when it goes both ways

		b.register("favorite_getMyFavoritors", q -> {
			User me = q.me();
			Map<Long, Long> them = new LinkedHashMap<Long, Long>();
			for (Map.Entry<Long, LinkedHashMap<Long, Long>> e : p.likes.entrySet()) {
				if (e.getValue().containsKey(me.id)) {
					them.put(e.getKey(), e.getValue().get(me.id));
				}
			}
			return p.relations(me, them, map(p.likes, me.id).keySet(), q.integer("page"));
		});
		b.register("favorite_getMyFavorites", q -> {
			User me = q.me();
			return p.relations(me, map(p.likes, me.id), p.inverse(p.likes, me.id), q.integer("page"));
		});
		b.register("favorite_getMyFollowers", q -> {
			User me = q.me();
			Map<Long, Long> them = new LinkedHashMap<Long, Long>();
			for (Map.Entry<Long, LinkedHashMap<Long, Long>> e : p.follows.entrySet()) {
				if (e.getValue().containsKey(me.id)) {
					them.put(e.getKey(), e.getValue().get(me.id));
				}
			}
			return p.relations(me, them, me.follows, q.integer("page"));
		});
		b.register("favorite_getMyFollows", q -> {
			User me = q.me();
			return p.relations(me, map(p.follows, me.id), p.inverse(p.follows, me.id), q.integer("page"));
		});
		b.register("favorite_getMyVisitors", q -> {
			User me = q.me();
			return p.relations(me, map(p.visits, me.id), Collections.<Long>emptySet(), q.integer("page"));
		});
		b.register("user_sayHi2Me", q -> {
			User me = q.me();
			return p.relations(me, map(p.greetings, me.id), Collections.<Long>emptySet(), q.integer("page"));
		});

		// ---- purchases: a payment's receipt is checked with the payment service before anything is granted

		b.register("payOrder", q -> {
			User me = q.me();
			String product = q.str("product");
			int[] item = PRODUCTS.get(product);
			if (item == null) {
				throw new Backend.Fail(404, "no such product");
			}
			if (!Billing.redeem(q.str("receipt"), product, item[0])) {
				throw new Backend.Fail(402, "not paid");
			}
			if (item[1] > 0) {
				Calendar expire = Calendar.getInstance();
				expire.setTimeInMillis(Math.max(System.currentTimeMillis(), me.memberServiceExpire));
				expire.add(Calendar.MONTH, item[1]);
				me.memberServiceExpire = expire.getTimeInMillis();
				me.svip = Math.max(me.svip, item[2]);
			}
			me.ib += item[3];
			return new JSONObject().put("svip", me.svip).put("ib", me.ib)
					.put("memberServiceExpire", me.memberServiceExpire);
		});
		return p;
	}

	// ---- matching rounds

	/**
	 * The current round while it lasts (fresh); a round whose users were all judged is stale. After a
	 * stale round, a user below diamond browses
	 * it again (not fresh) until MATCH_INTERVAL passed; else a new round of the nearest users nearby
	 * not yet liked or passed. With none left, the users judged last are browsed.
	 */
	private JSONObject recommend(final User me, final int lat, final int lon) throws Exception {
		long now = System.currentTimeMillis();
		Round r = rounds.get(me.id);
		if (r != null && !r.stale && judgedAll(me, r)) {
			r.stale = true;
			r.staleAt = now;
		}
		boolean fresh;
		if (r != null && !r.stale && now - r.start <= MATCH_INTERVAL) {
			fresh = true;
		} else if (r != null && r.stale && me.svip < 2 && now - r.staleAt < MATCH_INTERVAL) {
			fresh = false;
		} else {
			final Set<Long> admirers = admirersFirst.remove(me.id) ? likersOf(me.id) : new HashSet<Long>();
			List<User> left = new ArrayList<User>();
			for (User u : shown(me)) {
				if (!map(likes, me.id).containsKey(u.id) && !set(passes, me.id).contains(u.id)
						&& km(u, lat, lon) <= NEARBY_KM) {
					left.add(u);
				}
			}
			Collections.sort(left, new Comparator<User>() {
				public int compare(User x, User y) {
					int c = Boolean.compare(admirers.contains(y.id), admirers.contains(x.id));
					return c != 0 ? c : Double.compare(km(x, lat, lon), km(y, lat, lon));
				}
			});
			fresh = !left.isEmpty();
			if (fresh) {
				r = new Round();
				r.start = now;
				for (User u : left.subList(0, Math.min(ROUND, left.size()))) {
					r.ids.add(u.id);
				}
				rounds.put(me.id, r);
			}
		}
		JSONArray usrs = new JSONArray();
		List<Long> ids = r != null ? r.ids : new ArrayList<Long>(map(likes, me.id).keySet());
		for (Long id : ids) {
			usrs.put(userJson(me, b.users.get(id)).put("livingPictureUrls",
					b.users.get(id).info.optString("picturesUrl", "")));
		}
		return new JSONObject().put("fresh", fresh).put("usrs", usrs);
	}

	private boolean judgedAll(User me, Round r) {
		for (Long id : r.ids) {
			if (!map(likes, me.id).containsKey(id) && !set(passes, me.id).contains(id)) {
				return false;
			}
		}
		return true;
	}

	private Set<Long> likersOf(long id) {
		Set<Long> ids = new HashSet<Long>();
		for (Map.Entry<Long, LinkedHashMap<Long, Long>> e : likes.entrySet()) {
			if (e.getValue().containsKey(id)) {
				ids.add(e.getKey());
			}
		}
		return ids;
	}

	/** Roughly how far (km) the user is from the place; a user with no place is far. */
	private static double km(User u, int lat, int lon) {
		if (u.latE6 == 0 && u.lonE6 == 0) {
			return Double.MAX_VALUE;
		}
		double dLat = (u.latE6 - lat) / 1e6, dLon = (u.lonE6 - lon) / 1e6 * Math.cos(Math.toRadians(lat / 1e6));
		return Math.sqrt(dLat * dLat + dLon * dLon) * 111.2;
	}

	// ---- users as the lists show them

	/** The users of the other gender with a head photo, in the order they joined. */
	private List<User> shown(User me) {
		List<User> out = new ArrayList<User>();
		for (User u : b.users.values()) {
			if (u.id != me.id && u.gender() != me.gender() && !u.blocked && hasHead(u)) {
				out.add(u);
			}
		}
		return out;
	}

	private static boolean hasHead(User u) {
		String head = u.info.optString("headPhotoUrl", "");
		return !head.isEmpty() && !"checking".equals(head) && !head.startsWith("auditfail_");
	}

	/** Likes count most, then follows, greetings and visits. */
	int charisma(User u) {
		int score = 0;
		for (LinkedHashMap<Long, Long> m : likes.values()) {
			score += m.containsKey(u.id) ? 10 : 0;
		}
		for (LinkedHashMap<Long, Long> m : follows.values()) {
			score += m.containsKey(u.id) ? 5 : 0;
		}
		return score + 2 * map(greetings, u.id).size() + map(visits, u.id).size();
	}

	/** A user as the search results read one (BasicalUserSearchResult and UserSearchResult). */
	private JSONObject userJson(User me, User u) throws Exception {
		JSONObject i = u.info;
		JSONObject o = new JSONObject().put("userId", u.id).put("username", i.optString("username", ""))
				.put("age", i.has("year") ? Calendar.getInstance().get(Calendar.YEAR) - i.getInt("year") : 0)
				.put("income", i.optInt("income")).put("height", i.optInt("heightcm"))
				.put("currProvince", i.optInt("currProvince")).put("currCity", i.optInt("currCity"))
				.put("online", System.currentTimeMillis() - u.lastLoginTime < ONLINE_MILLS)
				.put("svip", u.svip).put("mobileVerified", u.mobileVerified).put("degree", i.optInt("degree"))
				.put("isPersonalIdVerified", !i.optString("personalId", "").isEmpty())
				.put("isWeiboBound", u.weiboUid != null).put("systemLabelBit", i.optLong("systemLabelBit"))
				.put("isHaveSayHi", map(greetings, u.id).containsKey(me.id))
				.put("isMyFollow", me.follows.contains(u.id))
				.put("isMyFavorite", map(likes, me.id).containsKey(u.id));
		if (hasHead(u)) {
			o.put("url", i.getString("headPhotoUrl"));
		}
		return o;
	}

	/** A hot member: the user, its charisma, and one more thing to show: labels, pictures or signature. */
	private JSONObject hotJson(User me, User u) throws Exception {
		JSONObject o = userJson(me, u).put("charismaScore", charisma(u));
		if (u.info.optLong("systemLabelBit") != 0) {
			o.put("additionalInfoType", 1);
		} else if (!u.info.optString("picturesUrl", "").isEmpty()) {
			o.put("additionalInfoType", 4).put("additionalInfoContent", u.info.getString("picturesUrl"));
		} else if (!u.info.optString("signature", "").isEmpty()) {
			o.put("additionalInfoType", 5).put("additionalInfoContent", u.info.getString("signature"));
		}
		return o;
	}

	/** {usrs:[...]} with "time" the readable last sign-in, or the time the map gives. */
	private JSONObject list(User me, List<User> users, Map<Long, Long> times) throws Exception {
		JSONArray usrs = new JSONArray();
		for (User u : users) {
			long time = times != null ? times.get(u.id) : u.lastLoginTime == 0 ? 0 : readable(u.lastLoginTime);
			usrs.put(userJson(me, u).put("time", time).put("mutual", false));
		}
		return new JSONObject().put("usrs", usrs);
	}

	/** A page of a relation list (user → time), newest first; mutual where the other side is in back. */
	private JSONObject relations(User me, Map<Long, Long> them, Set<Long> back, int page) throws Exception {
		List<User> users = new ArrayList<User>();
		for (Long id : them.keySet()) {
			users.add(0, b.users.get(id));
		}
		final Map<Long, Long> times = them;
		Collections.sort(users, new Comparator<User>() {
			public int compare(User x, User y) {
				return Long.compare(times.get(y.id), times.get(x.id));
			}
		});
		JSONObject reply = list(me, page(users, page), them);
		JSONArray usrs = reply.getJSONArray("usrs");
		for (int k = 0; k < usrs.length(); k++) {
			usrs.getJSONObject(k).put("mutual", back.contains(usrs.getJSONObject(k).getLong("userId")));
		}
		return reply;
	}

	/** The users whose relation map holds id. */
	private Set<Long> inverse(Map<Long, LinkedHashMap<Long, Long>> relation, long id) {
		Set<Long> ids = new HashSet<Long>();
		for (Map.Entry<Long, LinkedHashMap<Long, Long>> e : relation.entrySet()) {
			if (e.getValue().containsKey(id)) {
				ids.add(e.getKey());
			}
		}
		return ids;
	}

	/** A notice (admin 100 to 108) from me to u, filed under the system session 0. */
	private void notice(User me, User u, int admin, String text) {
		ChatEndpoints.deliver(b, 0, me.info.optString("username", null), u.id, text, 0, admin);
	}

	// ---- the rules the app handles

	/**
	 * How much of the profile is filled, in percent: a field counts when it is set and not 0 or
	 * empty (the province counts when set).
	 */
	static int infoRate(User u) {
		int filled = 0;
		for (String key : INFO_FIELDS) {
			Object v = u.info.opt(key);
			if (v != null && v != JSONObject.NULL && (key.equals("currProvince")
					|| !(v.toString().isEmpty() || v.toString().equals("0")))) {
				filled++;
			}
		}
		return filled * 100 / INFO_FIELDS.length;
	}

	/** 1101 when my head photo, nickname or birthday is missing. */
	static void checkComplete(User me) throws Backend.Fail {
		if (!hasHead(me) || me.info.optString("username", "").isEmpty() || me.info.optInt("year") == 0) {
			throw new Backend.Fail(1101, "head photo and basic profile first");
		}
	}

	// ---- small helpers

	private static long readable(long millis) {
		return Long.parseLong(new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date(millis)));
	}

	private static <T> List<T> page(List<T> all, int page) {
		int from = Math.max(0, (Math.max(page, 1) - 1) * PAGE);
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + PAGE));
	}

	private static <V> LinkedHashMap<Long, V> map(Map<Long, LinkedHashMap<Long, V>> m, long key) {
		LinkedHashMap<Long, V> v = m.get(key);
		if (v == null) {
			m.put(key, v = new LinkedHashMap<Long, V>());
		}
		return v;
	}

	private static Set<Long> set(Map<Long, Set<Long>> m, long key) {
		Set<Long> v = m.get(key);
		if (v == null) {
			m.put(key, v = new HashSet<Long>());
		}
		return v;
	}

	private static List<Long> list(Map<Long, List<Long>> m, long key) {
		List<Long> v = m.get(key);
		if (v == null) {
			m.put(key, v = new ArrayList<Long>());
		}
		return v;
	}
}

package com.brilarix.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see Backend): the state feed (动态). The states
 * themselves are kept by ProfileEndpoints (newest first); here a user publishes one of his own
 * (category 1: a text and pictures), everyone's states, one user's and those of the users I follow are listed
 * 10 a page, a state is liked once (not my own: its likers are listed instead), and I delete my
 * own. Each listed state carries its likers' count and "mutual" when I liked it.
 */
final class StateEndpoints {
	static final int LIKERS_PAGE = 20;

	private final Backend b;
	/** state id → (liker → time), in the order of the likes. */
	private final Map<String, LinkedHashMap<Long, Long>> likes = new HashMap<String, LinkedHashMap<Long, Long>>();

	private StateEndpoints(Backend b) {
		this.b = b;
	}

	static StateEndpoints register(final Backend b) {
		final StateEndpoints t = new StateEndpoints(b);

		b.register("publishUserState", q -> {
			User me = q.me();
			String text = q.str("text"), pics = q.str("pictureUrls");
			if (q.integer("category") != 1 || ((text == null || text.trim().isEmpty()) && pics == null)) {
				throw new Backend.Fail(400, "a text or pictures");
			}
			JSONObject s = b.profile.addState(me.id, 1, new JSONObject().put("text", text).put("pictureUrls", pics));
			return new JSONObject().put("stateId", s.getString("id"));
		});

		b.register("getAllUserStates", q -> {
			User me = q.me();
			return t.list(me, b.profile.states, q.integer("page"));
		});

		// One user's states; a page past the last is empty, which ends the app's paging.
		b.register("getUserStates", q -> {
			User me = q.me();
			return t.list(me, b.profile.statesOf(q.user(q.num("userId")).id), q.integer("page"));
		});

		b.register("getMyFollowStates", q -> {
			User me = q.me();
			List<JSONObject> theirs = new ArrayList<JSONObject>();
			for (JSONObject s : b.profile.states) {
				if (me.follows.contains(s.getLong("userId"))) {
					theirs.add(s);
				}
			}
			return t.list(me, theirs, q.integer("page"));
		});

		b.register("zan", q -> {
			User me = q.me();
			JSONObject s = t.state(q.str("stateId"));
			if (s.getLong("userId") == me.id) {
				throw new Backend.Fail(1000, "your own state");
			}
			LinkedHashMap<Long, Long> likers = t.likers(s.getString("id"));
			if (likers.containsKey(me.id)) {
				throw new Backend.Fail(1000, "liked already");
			}
			likers.put(me.id, ChatEndpoints.now());
			s.put("likersNumber", likers.size());
			return new JSONObject().put("likersNumber", likers.size());
		});

		b.register("removeUserState", q -> {
			User me = q.me();
			JSONObject s = t.state(q.str("stateId"));
			if (s.getLong("userId") != me.id) {
				throw new Backend.Fail(1000, "not your state");
			}
			b.profile.states.remove(s);
			t.likes.remove(s.getString("id"));
			return new JSONObject();
		});

		// The likers of a state, the latest first, as the user lists read them.
		b.register("getUserStateZans", q -> {
			q.me();
			String id = t.state(q.str("stateId")).getString("id");
			List<Long> ids = new ArrayList<Long>(t.likers(id).keySet());
			Collections.reverse(ids);
			JSONArray usrs = new JSONArray();
			for (Long liker : page(ids, q.integer("page"), LIKERS_PAGE)) {
				usrs.put(userJson(b.users.get(liker), t.likers(id).get(liker)));
			}
			return new JSONObject().put("usrs", usrs);
		});

		// Who liked my states: each liker once, at the latest like, the latest first.
		b.register("userstate_getZanMe", q -> {
			User me = q.me();
			final Map<Long, Long> last = new HashMap<Long, Long>();
			for (JSONObject s : b.profile.states) {
				if (s.getLong("userId") == me.id) {
					for (Map.Entry<Long, Long> e : t.likers(s.getString("id")).entrySet()) {
						last.put(e.getKey(), Math.max(e.getValue(), last.containsKey(e.getKey()) ? last.get(e.getKey()) : 0));
					}
				}
			}
			List<Long> ids = new ArrayList<Long>(last.keySet());
			Collections.sort(ids, new Comparator<Long>() {
				public int compare(Long x, Long y) {
					return Long.compare(last.get(y), last.get(x));
				}
			});
			JSONArray usrs = new JSONArray();
			for (Long liker : page(ids, q.integer("page"), LIKERS_PAGE)) {
				usrs.put(userJson(b.users.get(liker), last.get(liker)));
			}
			return new JSONObject().put("usrs", usrs);
		});
		return t;
	}

	/** The states' videos, as getNewestVideo lists them. */
	List<JSONObject> videos(User me) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject s : b.profile.states) {
			User u = b.users.get(s.getLong("userId"));
			if (s.has("videoId") && u != null) {
				LinkedHashMap<Long, Long> l = likers(s.getString("id"));
				out.add(ForumEndpoints.video(u, 0, s.getString("id"), s.getString("videoId"), s.getLong("time"),
						l.containsKey(me.id), l.size()));
			}
		}
		return out;
	}

	private JSONObject state(String id) throws Backend.Fail {
		for (JSONObject s : b.profile.states) {
			if (s.optString("id").equals(id)) {
				return s;
			}
		}
		throw new Backend.Fail(404, "no state " + id);
	}

	private LinkedHashMap<Long, Long> likers(String stateId) {
		LinkedHashMap<Long, Long> l = likes.get(stateId);
		if (l == null) {
			likes.put(stateId, l = new LinkedHashMap<Long, Long>());
		}
		return l;
	}

	/** {"states": [...]}: one page of the states, each as I see it. */
	private JSONObject list(User me, List<JSONObject> all, int page) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject s : page(all, page, ProfileEndpoints.STATES_PAGE)) {
			out.put(new JSONObject(s.toString()).put("mutual", likers(s.getString("id")).containsKey(me.id)));
		}
		return new JSONObject().put("states", out);
	}

	/** A liker as the user lists read one. */
	private static JSONObject userJson(User u, long time) throws Exception {
		JSONObject i = u.json();
		return new JSONObject().put("userId", u.id).put("username", i.optString("username", ""))
				.put("age", i.getInt("age")).put("height", i.optInt("heightcm")).put("income", i.optInt("income"))
				.put("currProvince", i.optInt("currProvince")).put("currCity", i.optInt("currCity"))
				.put("online", System.currentTimeMillis() - u.lastLoginTime < PeopleEndpoints.ONLINE_MILLS)
				.put("svip", u.svip).put("url", i.opt("headPhotoUrl")).put("time", time).put("mutual", false);
	}

	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.max(0, (Math.max(page, 1) - 1) * size);
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}
}

package com.brilarix.backend;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see Backend): reading a user, editing my profile,
 * and my location.
 */
final class UserEndpoints {
	/** Profile fields kept as text; every other field the app edits is a number. */
	private static final List<String> TEXT = Arrays.asList("username", "signature", "hobby", "university");

	/** Fields a user may change once after registering: the nickname and the birth date. */
	private static final List<String> ONCE = Arrays.asList("username", "year");

	static void register(final Backend b) {
		b.register("getUserInfo", q -> {
			User me = q.me();
			User u = q.user(q.num("userId"));
			if (u.id != me.id && b.chat.shuts(u.id, me.id)) {
				throw new Backend.Fail(1007, "screened by this user");
			}
			if (u.id != me.id && PeopleEndpoints.infoRate(me) < 20) {
				throw new Backend.Fail(1105, "fill at least 20% of the profile");
			}
			b.people.visit(me, u); // a profile view is a visit (the app sends no recentVisit for it)
			JSONObject reply = new JSONObject().put("user", u.json())
					.put("isMyFollow", me.follows.contains(u.id) ? 1 : 0);
			if (u.lastLoginTime > 0) {
				reply.put("lastLoginTime", u.lastLoginTime);
			}
			return reply;
		});

		// keys and values are comma-separated, one value a key (the last takes the rest, so a
		// single text may hold commas); no values clears the keys.
		b.register("updateMyInfo", q -> {
			User me = q.me();
			String[] keys = q.str("keys").split(",");
			String values = q.str("values");
			String[] vals = values == null ? new String[keys.length] : values.split(",", keys.length);
			if (vals.length != keys.length) {
				throw new Backend.Fail(400, "keys and values differ in number");
			}
			for (String k : keys) {
				if (ONCE.contains(k) && me.changedOnce.contains(k)) {
					throw new Backend.Fail(1000, k + " may be changed once only");
				}
			}
			for (int i = 0; i < keys.length; i++) {
				if (ONCE.contains(keys[i])) {
					me.changedOnce.add(keys[i]);
				}
				me.info.put(keys[i], vals[i] == null || TEXT.contains(keys[i]) ? vals[i] : number(vals[i]));
			}
			return new JSONObject();
		});

		b.register("reportLocation", q -> {
			User me = q.me();
			me.latE6 = q.integer("lat");
			me.lonE6 = q.integer("lon");
			return new JSONObject();
		});

		b.register("getLastLocation", q -> {
			User me = q.me();
			return new JSONObject().put("lat", me.latE6).put("lon", me.lonE6);
		});
	}

	private static Object number(String v) throws Backend.Fail {
		try {
			long n = Long.parseLong(v.trim());
			return n == (int) n ? (Object) (int) n : (Object) n;
		} catch (NumberFormatException e) {
			throw new Backend.Fail(400, "not a number: " + v);
		}
	}
}

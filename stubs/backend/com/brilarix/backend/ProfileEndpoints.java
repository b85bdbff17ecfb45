package com.brilarix.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see Backend): what a profile shows beyond the user
 * object: the additional details, the match conditions and labels (what updateMyInfo stored in
 * User.info; a field never set gets its unset value), the online status, and the users' states
 * (动态: category 1 a state of its own, 2 a subject, 3 a date), 10 a page, newest first.
 */
public final class ProfileEndpoints {
	static final int STATES_PAGE = 10;
	/** The last day of the first sign of each month, and the signs (Constants.constellation). */
	private static final int[] SIGN_CUTOFF = { 19, 18, 20, 19, 20, 21, 22, 22, 22, 23, 22, 21 };
	private static final int[] SIGN = { 0, 1, 2, 11, 10, 9, 8, 7, 6, 5, 4, 3 };

	private final Backend b;
	/** Every user's states, newest first. */
	final List<JSONObject> states = new ArrayList<JSONObject>();
	private long nextState = 1;

	private ProfileEndpoints(Backend b) {
		this.b = b;
	}

	/**
	 * Adds a state of the user: fields holds what it carries (text, pictureUrls, voiceUrl and
	 * voiceLength, videoId, subjectId or appointmentId); the publisher's details come from the user.
	 */
	public synchronized JSONObject addState(long userId, int category, JSONObject fields) throws Exception {
		User u = b.users.get(userId);
		JSONObject i = u.json();
		JSONObject s = new JSONObject(fields.toString()).put("id", "state" + (nextState++))
				.put("category", category).put("userId", u.id).put("username", i.optString("username"))
				.put("headPhotoUrl", i.opt("headPhotoUrl")).put("age", i.getInt("age"))
				.put("province", i.optInt("currProvince")).put("heightcm", i.getInt("heightcm"))
				.put("income", i.getInt("income")).put("svip", u.svip).put("mobileVerified", u.mobileVerified)
				.put("personalIdVerified", i.has("personalId")).put("weibo", u.weiboUid != null)
				.put("time", ChatEndpoints.now()).put("likersNumber", 0).put("mutual", false)
				.put("voiceLength", fields.optInt("voiceLength"));
		states.add(0, s);
		return s;
	}

	/** The user's states, newest first (StateEndpoints lists them as getUserStates). */
	List<JSONObject> statesOf(long userId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject s : states) {
			if (s.optLong("userId") == userId) {
				out.add(s);
			}
		}
		return out;
	}

	static ProfileEndpoints register(final Backend b) {
		final ProfileEndpoints p = new ProfileEndpoints(b);
		b.register("getUserAdditionalInfo", q -> {
			q.me();
			JSONObject i = q.user(q.num("userId")).info;
			JSONObject a = new JSONObject().put("isbuyCar", i.optInt("isbuyCar"))
					.put("isSmoking", i.optInt("isSmoking")).put("isDrink", i.optInt("isDrink"))
					.put("isbuyHouse", i.optInt("isbuyHouse")).put("orgProvince", i.optInt("orgProvince", -1))
					.put("orgCity", i.optInt("orgCity")).put("year", i.optInt("year", -1))
					.put("month", i.optInt("month", -1)).put("day", i.optInt("day", -1))
					.put("hobby", i.opt("hobby"));
			int m = i.optInt("month"), d = i.optInt("day");
			if (m >= 1 && m <= 12) {
				a.put("constellation", d <= SIGN_CUTOFF[m - 1] ? SIGN[m - 1] : SIGN[m % 12]);
			}
			return new JSONObject().put("userAdditional", a);
		});

		// A maximum of -1 is 不限. The match marriage and nation are stored as m_marriage and m_ethic
		// (marriage and ethic are the user's own).
		b.register("getUserMatchInfo", q -> {
			q.me();
			JSONObject i = q.user(q.num("userId")).info;
			JSONObject c = new JSONObject().put("minAge", i.optInt("minAge", 18))
					.put("maxAge", i.optInt("maxAge", -1)).put("minDegree", i.optInt("minDegree", 1))
					.put("maxDegree", i.optInt("maxDegree", -1)).put("minIncome", i.optInt("minIncome", 1))
					.put("maxIncome", i.optInt("maxIncome", -1)).put("minHeight", i.optInt("minHeight", 140))
					.put("maxHeight", i.optInt("maxHeight", -1)).put("minWeight", i.optInt("minWeight", 30))
					.put("maxWeight", i.optInt("maxWeight", -1)).put("marriage", i.optInt("m_marriage"))
					.put("ethic", i.optInt("m_ethic")).put("province", i.optInt("province", -1))
					.put("city", i.optInt("city")).put("matchLabelBit", i.optLong("matchLabelBit"));
			return new JSONObject().put("userMatchCondition", c);
		});

		// online: 1 when signed in within PeopleEndpoints.ONLINE_MILLS, else 2 (离线).
		b.register("getOnlineStatus", q -> {
			q.me();
			User u = q.user(q.num("userId"));
			boolean online = System.currentTimeMillis() - u.lastLoginTime < PeopleEndpoints.ONLINE_MILLS;
			return new JSONObject().put("online", online ? 1 : 2).put("states", p.statesOf(u.id).size());
		});
		return p;
	}
}

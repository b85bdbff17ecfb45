package com.brilarix.backend;

import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see Backend): what a profile shows beyond the user
 * object: the additional details, the match conditions and labels, and the online status. All
 * of it is what updateMyInfo stored in User.info; a field never set gets its unset value.
 */
final class ProfileEndpoints {
	/** The last day of the first sign of each month, and the signs (Constants.constellation). */
	private static final int[] SIGN_CUTOFF = { 19, 18, 20, 19, 20, 21, 22, 22, 22, 23, 22, 21 };
	private static final int[] SIGN = { 0, 1, 2, 11, 10, 9, 8, 7, 6, 5, 4, 3 };

	static void register(final Backend b) {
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
			return new JSONObject().put("online", online ? 1 : 2).put("states", 0);
		});
	}
}

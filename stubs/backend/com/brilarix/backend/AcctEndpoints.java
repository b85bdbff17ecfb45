package com.brilarix.backend;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see Backend): a forgotten password set anew with the
 * SMS code, the task rewards (bind Weibo and share the app once, then a VIP trial), the Weibo red
 * packet (one try for a user with Weibo bound) and the shares and Weibo posts the app reports.
 */
final class AcctEndpoints {
	private static final long DAY = 24L * 3600 * 1000;
	/** Days of VIP trial the task reward gives. */
	static final int REWARD_DAYS = 3;

	private final Set<Long> rewarded = new HashSet<Long>();
	private final Set<Long> triedLucky = new HashSet<Long>();
	/** Weibo posts made for each user through publishWeibo. */
	final Map<Long, Integer> weiboPosts = new HashMap<Long, Integer>();

	private final Backend b;

	private AcctEndpoints(Backend b) {
		this.b = b;
	}

	static AcctEndpoints register(final Backend b) {
		final AcctEndpoints a = new AcctEndpoints(b);
		b.register("findPassword", q -> {
			String mobile = Backend.decrypt(q.str("mobile"));
			User u = b.byMobile(mobile);
			if (u == null) {
				throw new Backend.Fail(404, "no such user");
			}
			String code = q.str("code");
			if (code == null || !code.equals(b.codes.get(mobile))) {
				throw new Backend.Fail(1000, "wrong code");
			}
			String password = Backend.decrypt(q.str("password"));
			if (password == null || password.isEmpty()) {
				throw new Backend.Fail(400, "no password");
			}
			b.codes.remove(mobile);
			u.password = password;
			u.token = null; // signed out everywhere
			return new JSONObject();
		});

		b.register("shareTaskURL", q -> {
			String channel = q.str("channel");
			if (channel == null || channel.isEmpty()) {
				throw new Backend.Fail(400, "no channel");
			}
			q.me().shares++;
			return new JSONObject();
		});

		b.register("publishWeibo", q -> {
			User me = q.me();
			if (me.weiboUid == null || q.str("accessToken") == null) {
				throw new Backend.Fail(400, "no weibo session");
			}
			Integer n = a.weiboPosts.get(me.id);
			a.weiboPosts.put(me.id, n == null ? 1 : n + 1);
			return new JSONObject();
		});

		b.register("isGetReward", q -> new JSONObject().put("isRecieved", a.canReward(q.me())));

		b.register("getUserReward", q -> {
			User me = q.me();
			if (!a.canReward(me)) {
				throw new Backend.Fail(1000, "tasks not done or reward taken");
			}
			a.rewarded.add(me.id);
			addVip(me, REWARD_DAYS);
			return new JSONObject().put("days", REWARD_DAYS);
		});

		// One try per user with Weibo bound; the chance (40% to 70%) and the prize are drawn daily.
		b.register("tryLucky", q -> {
			User me = q.me();
			if (me.weiboUid == null) {
				throw new Backend.Fail(1000, "bind weibo first");
			}
			if (!a.triedLucky.add(me.id)) {
				throw new Backend.Fail(1000, "only one try");
			}
			long day = System.currentTimeMillis() / DAY;
			Random today = new Random(day), mine = new Random(day * 31 + me.id);
			int chance = 40 + today.nextInt(31);
			if (mine.nextInt(100) >= chance) {
				throw new Backend.Fail(1000, "no red packet");
			}
			int days = new int[] { 1, 3, 7 }[mine.nextInt(3)];
			addVip(me, days);
			ChatEndpoints.deliver(b, ChatEndpoints.SERVICE_ID, "客服小艾", me.id, "恭喜您抢到红包：" + days + "天VIP体验", 0, 0);
			return new JSONObject().put("days", days);
		});
		return a;
	}

	/** Admin 5: the head photo passed review; admin 4: it failed (the raw picture is marked). */
	void review(User u, boolean pass) throws Exception {
		if (pass) {
			u.info.put("headPhotoUrl", u.pendingHeadPhoto != null ? u.pendingHeadPhoto : u.info.optString("headPhotoUrl"));
		} else if (u.info.has("rawHeadPhotoUrl")) {
			u.info.put("rawHeadPhotoUrl", "auditfail_" + u.info.optString("rawHeadPhotoUrl"));
		}
		u.pendingHeadPhoto = null;
		ChatEndpoints.deliver(b, 0, null, u.id, pass ? "您的头像审核通过了" : "您的头像没有通过审核，请上传本人清晰照片", 0, pass ? 5 : 4);
	}

	/** Admin 2: banned; signed out, and no sign-in is let through again. */
	void ban(User u) {
		u.blocked = true;
		u.token = null;
		ChatEndpoints.deliver(b, 0, null, u.id, "您的帐号因违反用户协议已被禁止使用", 0, 2);
	}

	private boolean canReward(User u) {
		return u.weiboUid != null && u.shares > 0 && !rewarded.contains(u.id);
	}

	/** VIP trial days add to what is left of the user's VIP time. */
	private static void addVip(User u, int days) {
		u.memberServiceExpire = Math.max(u.memberServiceExpire, System.currentTimeMillis()) + days * DAY;
	}
}

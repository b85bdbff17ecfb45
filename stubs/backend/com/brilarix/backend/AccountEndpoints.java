package com.brilarix.backend;

import java.util.Random;

import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see Backend): registration, sign-in by mobile, QQ
 * and Weibo, Weibo binding, the SMS code and phone binding, my account, push binding.
 */
final class AccountEndpoints {
	private static final Random RANDOM = new Random();
	/** The coins the first sign-in of each day gives. */
	static final int DAILY_IB = 5;

	static void register(final Backend b) {
		b.register("register3", q -> {
			String mobile = Backend.decrypt(q.str("mobile"));
			if (mobile != null && b.byMobile(mobile) != null) {
				throw new Backend.Fail(1003, "mobile already registered");
			}
			if (b.blockedDevices.contains(q.str("deviceId"))) {
				throw new Backend.Fail(1011, "device blocked");
			}
			if (byQQ(b, q.str("qqOpenId")) != null || byWeibo(b, q.str("weiboUid")) != null) {
				throw new Backend.Fail(405, "already registered");
			}
			User u = b.newUser();
			u.mobile = mobile;
			u.password = Backend.decrypt(q.str("password"));
			u.qqOpenId = q.str("qqOpenId");
			u.weiboUid = q.str("weiboUid");
			u.info.put("gender", q.integer("gender")).put("username", q.str("username"))
					.put("year", q.integer("year")).put("month", q.integer("month"))
					.put("day", q.integer("day")).put("currProvince", q.integer("currProvince"))
					.put("currCity", q.integer("currCity"));
			String head = q.str("headUrl");
			if (head != null && !head.isEmpty()) {
				u.info.put("headPhotoUrl", head);
			}
			signIn(u, q, true);
			return new JSONObject().put("userId", u.id).put("gender", u.gender()).put("token", u.token);
		});

		b.register("userLogin", q -> {
			User u = b.byMobile(Backend.decrypt(q.str("mobile")));
			if (u == null) {
				throw new Backend.Fail(404, "no such user");
			}
			String password = Backend.decrypt(q.str("password"));
			if (password == null || !password.equals(u.password)) {
				throw new Backend.Fail(401, "wrong password");
			}
			checkAllowed(b, u, q);
			signIn(u, q, true);
			JSONObject reply = new JSONObject().put("userId", u.id).put("gender", u.gender())
					.put("token", u.token);
			if (u.info.has("headPhotoUrl")) {
				reply.put("userHeaderUrl", u.info.getString("headPhotoUrl"));
			}
			return reply;
		});

		b.register("verifyQQBindle", q -> bindle(b, byQQ(b, q.str("openId")), q));
		b.register("verifySinaBindle", q -> bindle(b, byWeibo(b, q.str("uid")), q));

		b.register("bundSina", q -> {
			User me = q.me();
			User other = byWeibo(b, q.str("uid"));
			if (other != null && other != me) {
				throw new Backend.Fail(405, "weibo bound to another user");
			}
			me.weiboUid = q.str("uid");
			return new JSONObject();
		});

		// The server asks Weibo for the uid's profile; Weibo's part is this map.
		b.register("getSinaInfo", q -> {
			String uid = q.str("uid");
			if (uid == null || q.str("accessToken") == null) {
				throw new Backend.Fail(400, "no weibo session");
			}
			JSONObject profile = b.weiboProfiles.get(uid);
			if (profile == null) {
				profile = new JSONObject().put("screen_name", "weibo_" + uid).put("gender", "n")
						.put("avatar_large", "");
				b.weiboProfiles.put(uid, profile);
			}
			return new JSONObject(profile.toString());
		});

		b.register("getVerifyCode", q -> {
			String mobile = q.str("mobile");
			if (mobile == null || mobile.isEmpty()) {
				throw new Backend.Fail(400, "no mobile");
			}
			long userId = q.num("userId");
			User owner = b.byMobile(mobile);
			if (userId > 0 && owner != null && owner.id != userId) {
				throw new Backend.Fail(1003, "mobile bound to another user");
			}
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			b.codes.put(mobile, code);
			if (b.users.containsKey(userId)) {
				b.users.get(userId).pendingMobile = mobile;
			}
			return new JSONObject().put("code", Backend.encrypt(code));
		});

		b.register("bindMobile", q -> {
			User me = q.me();
			String mobile = me.pendingMobile;
			if (mobile == null || !b.codes.containsKey(mobile) || !b.codes.get(mobile).equals(q.str("code"))) {
				throw new Backend.Fail(1000, "wrong code");
			}
			User owner = b.byMobile(mobile);
			if (owner != null && owner != me) {
				throw new Backend.Fail(1003, "mobile bound to another user");
			}
			b.codes.remove(mobile);
			me.mobile = mobile;
			me.pendingMobile = null;
			me.mobileVerified = true;
			if (me.gender() == 0) {
				me.svip = 1; // a woman with a verified phone is svip (admin 1, as the app mirrors it)
			}
			ChatEndpoints.deliver(b, 0, null, me.id, "手机号码验证成功", 0, 1);
			String password = Backend.decrypt(q.str("password"));
			if (password != null) {
				me.password = password;
			}
			return new JSONObject();
		});

		b.register("getMyAccount", q -> {
			User me = q.me();
			JSONObject reply = new JSONObject().put("svip", me.svip)
					.put("weibo", me.weiboUid == null ? "" : me.weiboUid)
					.put("mobileVerify", me.mobileVerified).put("ib", me.ib)
					.put("memberServiceExpire", me.memberServiceExpire);
			if (me.mobile != null) {
				reply.put("encryptMobile", Backend.encrypt(me.mobile));
			}
			for (String key : new String[] { "headPhotoUrl", "personalId" }) {
				if (me.info.has(key)) {
					reply.put(key, me.info.get(key));
				}
			}
			return reply;
		});

		b.register("updatePushInfo", q -> {
			q.me().pushClientId = q.str("clientId");
			return new JSONObject();
		});
	}

	/** A QQ or Weibo sign-in: {user:{...}} when the identity is bound to a user, else {}. */
	private static JSONObject bindle(Backend b, User u, Request q) throws Exception {
		if (u == null) {
			return new JSONObject();
		}
		checkAllowed(b, u, q);
		signIn(u, q, u.token == null);
		JSONObject user = new JSONObject().put("id", u.id).put("gender", u.gender());
		if (u.info.has("headPhotoUrl")) {
			user.put("headPhotoUrl", u.info.getString("headPhotoUrl"));
		}
		if (u.mobile != null) {
			user.put("mobile", Backend.encrypt(u.mobile));
			if (u.password != null) {
				user.put("password", Backend.encrypt(u.password));
			}
		}
		return new JSONObject().put("user", user);
	}

	private static void checkAllowed(Backend b, User u, Request q) throws Backend.Fail {
		if (u.blocked) {
			throw new Backend.Fail(1010, "account blocked");
		}
		if (b.blockedDevices.contains(q.str("deviceId"))) {
			throw new Backend.Fail(1011, "device blocked");
		}
		if (u.forbidden) {
			throw new Backend.Fail(1012, "login forbidden");
		}
	}

	private static void signIn(User u, Request q, boolean newToken) throws Exception {
		if (newToken) {
			u.token = Backend.newToken();
		}
		String device = q.str("deviceId");
		if (u.token != null && u.deviceId != null && device != null && !device.equals(u.deviceId)) {
			// signed in on another device: the old one is told to sign out (admin 8, the new device)
			q.backend.push(u, new JSONObject().put("4", 8).put("0", device));
		}
		u.deviceId = device;
		long day = 24L * 3600 * 1000;
		if (u.lastLoginTime / day != System.currentTimeMillis() / day) {
			u.ib += DAILY_IB; // the first sign-in of a day gives coins (HomeActivity's daily dialog)
		}
		u.lastLoginTime = System.currentTimeMillis();
	}

	private static User byQQ(Backend b, String openId) {
		for (User u : b.users.values()) {
			if (openId != null && openId.equals(u.qqOpenId)) {
				return u;
			}
		}
		return null;
	}

	private static User byWeibo(Backend b, String uid) {
		for (User u : b.users.values()) {
			if (uid != null && uid.equals(u.weiboUid)) {
				return u;
			}
		}
		return null;
	}
}

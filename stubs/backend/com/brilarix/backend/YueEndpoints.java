package com.brilarix.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see Backend): dates (约会). A date is a venue (from
 * Dianping), a time, who pays (0 me, 1 you, 2 AA), the wanted gender (who: 0 female, 1 male, 2
 * either), a note (xuanyan) and the coins its publisher puts up to show sincerity (honesty), which
 * are taken from the publisher's coins when it is published (1104 when too few). Others sign up
 * (baoming: once, not for their own date, of the wanted gender, before it is due) and reply. A
 * reply or a sign-up tells the publisher (notice 113, from the system id 0, with the date's id as
 * the message). Publishing also adds a state of category 3 to the state feed.
 *
 * Nearby dates are those not yet due within PeopleEndpoints.NEARBY_KM of the place the app sends,
 * the nearest first; my dates are mine, the latest first; both 10 a page. A date can't be deleted
 * while it is not yet due and someone has signed up for it (1106). Times are the readable form
 * (yyyyMMddHHmmss); a date may be at most two months ahead.
 */
final class YueEndpoints {
	static final int PAGE = 10;
	static final int BAOMING_PAGE = 40;
	private static final int[] SIGN_CUTOFF = { 19, 18, 20, 19, 20, 21, 22, 22, 22, 23, 22, 21 };
	private static final int[] SIGN = { 0, 1, 2, 11, 10, 9, 8, 7, 6, 5, 4, 3 };
	/** What publishYuehui stores as the app sends it. */
	private static final String[] TEXT = { "cantingName", "cantingAddress", "cantingPictureUrl", "cost", "kouwei",
			"huanjing", "service", "rating_s_img_url", "xuanyan", "cantingUrl" };

	private static final class Yue {
		String id;
		long publisher, time, appointmentTime;
		int honesty, payType, who, lat1E6, lon1E6;
		final JSONObject venue = new JSONObject();
		/** applicant → time, in the order of the sign-ups. */
		final Map<Long, Long> baomings = new LinkedHashMap<Long, Long>();
		final List<JSONObject> replies = new ArrayList<JSONObject>();

		boolean expired() {
			return appointmentTime < ChatEndpoints.now();
		}
	}

	private final Backend b;
	private final List<Yue> yues = new ArrayList<Yue>();
	private long nextId = 1;

	private YueEndpoints(Backend b) {
		this.b = b;
	}

	static void register(final Backend b) {
		final YueEndpoints y = new YueEndpoints(b);

		b.register("getNearbyYues", q -> {
			User me = q.me();
			final double lat = q.integer("lat") / 1e6, lon = q.integer("lon") / 1e6;
			List<Yue> near = new ArrayList<Yue>();
			for (Yue d : y.yues) {
				if (!d.expired() && km(lat, lon, d) <= PeopleEndpoints.NEARBY_KM) {
					near.add(d);
				}
			}
			Collections.sort(near, new Comparator<Yue>() {
				public int compare(Yue x, Yue z) {
					return Double.compare(km(lat, lon, x), km(lat, lon, z));
				}
			});
			return y.list(me, page(near, q.integer("page")));
		});

		b.register("getMyYues", q -> {
			User me = q.me();
			List<Yue> mine = new ArrayList<Yue>();
			for (Yue d : y.yues) {
				if (d.publisher == me.id) {
					mine.add(0, d);
				}
			}
			return y.list(me, page(mine, q.integer("page")));
		});

		b.register("getAppointmentById", q -> {
			User me = q.me();
			List<Yue> one = new ArrayList<Yue>();
			one.add(y.yue(q.str("appointmentId")));
			return y.list(me, one);
		});

		// The coins publishing a date of this honesty takes.
		b.register("veriAibi", q -> {
			User me = q.me();
			int price = q.integer("price");
			if (price < 0) {
				throw new Backend.Fail(400, "bad price");
			}
			if (me.ib < price) {
				throw new Backend.Fail(1104, "not enough ib");
			}
			return new JSONObject().put("honesty", price);
		});

		b.register("publishYuehui", q -> {
			User me = q.me();
			Yue d = new Yue();
			d.appointmentTime = q.num("appointmentTime");
			long now = ChatEndpoints.now();
			Calendar limit = Calendar.getInstance();
			limit.add(Calendar.MONTH, 2);
			limit.add(Calendar.DATE, 1);
			if (d.appointmentTime <= now
					|| d.appointmentTime > Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(limit.getTime()))) {
				throw new Backend.Fail(400, "a time within two months");
			}
			d.honesty = q.integer("honesty");
			d.payType = q.integer("payType");
			d.who = q.integer("who");
			if (d.honesty < 0 || d.payType < 0 || d.payType > 2 || d.who < 0 || d.who > 2
					|| q.str("cantingName") == null) {
				throw new Backend.Fail(400, "a venue, who pays and who is wanted");
			}
			if (me.ib < d.honesty) {
				throw new Backend.Fail(1104, "not enough ib");
			}
			me.ib -= d.honesty;
			for (String k : TEXT) {
				d.venue.put(k, q.str(k));
			}
			d.lat1E6 = q.integer("lat1E6");
			d.lon1E6 = q.integer("lon1E6");
			d.id = "y" + y.nextId++;
			d.publisher = me.id;
			d.time = now;
			y.yues.add(d);
			b.profile.addState(me.id, 3, new JSONObject().put("appointmentId", d.id).put("text",
					"约会：" + d.venue.optString("cantingName") + " " + d.venue.optString("xuanyan")));
			return new JSONObject().put("appointmentId", d.id).put("ib", me.ib);
		});

		b.register("removeYue", q -> {
			User me = q.me();
			Yue d = y.yue(q.str("yueId"));
			if (d.publisher != me.id) {
				throw new Backend.Fail(1000, "not your date");
			}
			if (!d.expired() && !d.baomings.isEmpty()) {
				throw new Backend.Fail(1106, "not yet due");
			}
			y.yues.remove(d);
			for (JSONObject s : new ArrayList<JSONObject>(b.profile.states)) {
				if (d.id.equals(s.optString("appointmentId"))) {
					b.profile.states.remove(s);
				}
			}
			return new JSONObject();
		});

		b.register("replyYue", q -> {
			User me = q.me();
			Yue d = y.yue(q.str("yueId"));
			String content = q.str("content");
			if (content == null || content.trim().isEmpty()) {
				throw new Backend.Fail(400, "empty reply");
			}
			infoRate(me);
			JSONObject r = y.person(new JSONObject(), me).put("id", "yr" + y.nextId++).put("subjectId", d.id)
					.put("replierId", me.id).put("content", content).put("time", ChatEndpoints.now()).put("status", 1);
			r.put("replierHeadPhotoUrl", r.opt("headPhotoUrl")).remove("headPhotoUrl");
			d.replies.add(r);
			if (d.publisher != me.id) {
				ChatEndpoints.deliver(b, 0, me.info.optString("username", null), d.publisher, d.id, 0, 113);
			}
			return new JSONObject().put("replyId", r.getString("id"));
		});

		b.register("getYueReplies", q -> {
			q.me();
			Yue d = y.yue(q.str("yueId"));
			List<JSONObject> newest = new ArrayList<JSONObject>(d.replies);
			Collections.reverse(newest);
			return new JSONObject().put("replies", new JSONArray(page(newest, q.integer("page"))))
					.put("total", d.replies.size());
		});

		// The server keeps no read marks of its own: the notices were delivered once, by the sync.
		b.register("clearUnreadYueReplies", q -> {
			y.yue(q.str("yueId"));
			return new JSONObject();
		});

		b.register("baoming", q -> {
			User me = q.me();
			Yue d = y.yue(q.str("yueId"));
			if (d.publisher == me.id) {
				throw new Backend.Fail(1000, "your own date");
			}
			if (d.who != 2 && d.who != me.gender()) {
				throw new Backend.Fail(1000, "the gender does not match");
			}
			if (d.expired()) {
				throw new Backend.Fail(1000, "the date is due");
			}
			if (d.baomings.containsKey(me.id)) {
				throw new Backend.Fail(1000, "signed up already");
			}
			infoRate(me);
			d.baomings.put(me.id, ChatEndpoints.now());
			ChatEndpoints.deliver(b, 0, me.info.optString("username", null), d.publisher, d.id, 0, 113);
			return new JSONObject().put("baoming", d.baomings.size());
		});

		// The sign-ups, the first first; applied tells whether I signed up.
		b.register("getYueBaomings", q -> {
			User me = q.me();
			Yue d = y.yue(q.str("yueId"));
			JSONArray out = new JSONArray();
			for (Long id : page(new ArrayList<Long>(d.baomings.keySet()), q.integer("page"), BAOMING_PAGE)) {
				User u = b.users.get(id);
				out.put(new JSONObject().put("applyUserId", id).put("username", u.info.optString("username", ""))
						.put("headphoto", u.info.opt("headPhotoUrl")).put("time", d.baomings.get(id)));
			}
			return new JSONObject().put("total", d.baomings.size()).put("applied", d.baomings.containsKey(me.id))
					.put("baomings", out);
		});
	}

	private Yue yue(String id) throws Backend.Fail {
		for (Yue d : yues) {
			if (d.id.equals(id)) {
				return d;
			}
		}
		throw new Backend.Fail(404, "no date " + id);
	}

	/** {"appointmentInfos": [...]} as YueObj reads each. */
	private JSONObject list(User me, List<Yue> page) throws Exception {
		JSONArray out = new JSONArray();
		for (Yue d : page) {
			User u = b.users.get(d.publisher);
			JSONObject o = person(new JSONObject(d.venue.toString()), u).put("id", d.id).put("userId", d.publisher)
					.put("time", d.time).put("appointmentTime", d.appointmentTime).put("honesty", d.honesty)
					.put("payType", d.payType).put("who", d.who).put("lat1E6", d.lat1E6).put("lon1E6", d.lon1E6)
					.put("labels", u.info.optLong("systemLabelBit")).put("baoming", d.baomings.size())
					.put("reply", d.replies.size()).put("isExpired", d.expired());
			o.put("username", o.remove("name"));
			int m = u.info.optInt("month"), day = u.info.optInt("day");
			if (m >= 1 && m <= 12) {
				o.put("constellation", day <= SIGN_CUTOFF[m - 1] ? SIGN[m - 1] : SIGN[m % 12]);
			}
			out.put(o);
		}
		return new JSONObject().put("appointmentInfos", out);
	}

	/** Who published a date or wrote a reply. */
	private JSONObject person(JSONObject o, User u) throws Exception {
		JSONObject i = u.json();
		return o.put("name", i.optString("username", "")).put("gender", u.gender()).put("age", i.getInt("age"))
				.put("headPhotoUrl", i.opt("headPhotoUrl")).put("svip", u.svip)
				.put("currProvince", i.optInt("currProvince")).put("currCity", i.optInt("currCity"))
				.put("mobileVerified", u.mobileVerified)
				.put("personalIdVerified", !i.optString("personalId", "").isEmpty())
				.put("weiboBound", u.weiboUid != null);
	}

	/** 1105 while less than a fifth of the profile is filled. */
	private static void infoRate(User me) throws Backend.Fail {
		if (PeopleEndpoints.infoRate(me) < 20) {
			throw new Backend.Fail(1105, "fill at least 20% of the profile");
		}
	}

	private static double km(double lat, double lon, Yue d) {
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(d.lat1E6 / 1e6);
		double dLa = la2 - la1, dLo = Math.toRadians(d.lon1E6 / 1e6 - lon);
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return 2 * 6378.137 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static <T> List<T> page(List<T> all, int page) {
		return page(all, page, PAGE);
	}

	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.max(0, (Math.max(page, 1) - 1) * size);
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}
}

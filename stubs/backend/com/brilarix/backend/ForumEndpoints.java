package com.brilarix.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see Backend): the forum. Subjects (a title, text,
 * pictures or a GIF, a voice clip or a video), their replies (a reply may @-mention a user),
 * likes, my subjects and their deletion, the replies that mention me, and the newest videos.
 *
 * The forum manager (id 998, no user) holds the rules subject, pinned, and the activity ads an
 * operator posts (postAd), pinned too. The forum lists pinned subjects first, then the latest
 * replied (or published) first, 10 a page; replies are listed newest first, 10 a page. A reply
 * tells the subject's publisher (notice 110) and the mentioned user (114), from the system id 0,
 * with the subject's id as the message. The first reply of a user to a subject of the other gender
 * earns EARN_IB coins. Replying and publishing need 20% of the profile filled (1105).
 */
public final class ForumEndpoints {
	static final int PAGE = 10;
	static final int LIKERS_PAGE = 20;
	static final long MANAGER_ID = 998;
	static final int EARN_IB = 2;

	private static final class Subject {
		String id, title, content, imageUrl, voiceUrl, videoId, adUrl;
		long publisher, time, replyTime;
		/** The order of the last publish or reply: times within one second tie. */
		long bumped;
		int voiceLength;
		boolean top;
		/** liker → time, in the order of the likes. */
		final Map<Long, Long> likers = new LinkedHashMap<Long, Long>();
		final List<Reply> replies = new ArrayList<Reply>();
	}

	private static final class Reply {
		String id, content, imageUrl, voiceUrl;
		long replier, atUser, time;
		int voiceLength;
		Subject subject;
	}

	private final Backend b;
	private final List<Subject> subjects = new ArrayList<Subject>();
	private long nextId = 1, clock;

	private ForumEndpoints(Backend b) {
		this.b = b;
	}

	static ForumEndpoints register(final Backend b) {
		final ForumEndpoints f = new ForumEndpoints(b);
		f.manager("论坛版规", "1. 文明发言，不发广告、不留联系方式；2. 不发布色情、暴力、政治敏感内容；"
				+ "3. 违反版规的主题和回复将被屏蔽，情节严重者封号。", null);

		b.register("getAllSubjects", q -> {
			User me = q.me();
			List<Subject> all = new ArrayList<Subject>(f.subjects);
			Collections.sort(all, new Comparator<Subject>() {
				public int compare(Subject x, Subject y) {
					return x.top != y.top ? (x.top ? -1 : 1) : Long.compare(y.bumped, x.bumped);
				}
			});
			return f.list(me, page(all, q.integer("page"), PAGE));
		});

		b.register("getMySubjects", q -> {
			User me = q.me();
			List<Subject> mine = new ArrayList<Subject>();
			for (Subject s : f.subjects) {
				if (s.publisher == me.id) {
					mine.add(0, s);
				}
			}
			return f.list(me, page(mine, q.integer("page"), PAGE));
		});

		b.register("getSubjectById", q -> {
			User me = q.me();
			List<Subject> one = new ArrayList<Subject>();
			one.add(f.subject(q.str("subjectId")));
			return f.list(me, one);
		});

		b.register("publishSubject", q -> {
			User me = q.me();
			String title = q.str("subject"), content = q.str("content");
			if (content == null || content.trim().length() < 10
					|| (title != null && !title.isEmpty() && (title.length() < 5 || title.length() > 12))) {
				throw new Backend.Fail(400, "a title of 5 to 12 characters, a content of 10 at least");
			}
			checkInfoRate(me);
			Subject s = new Subject();
			s.id = "s" + f.nextId++;
			s.publisher = me.id;
			s.title = title == null || title.isEmpty() ? null : title;
			s.content = content;
			s.imageUrl = q.str("imageUrl");
			s.voiceUrl = q.str("voiceUrl");
			s.voiceLength = s.voiceUrl == null ? 0 : q.integer("voiceLength");
			s.videoId = q.str("videoId");
			s.time = s.replyTime = ChatEndpoints.now();
			s.bumped = ++f.clock;
			f.subjects.add(s);
			return new JSONObject().put("subjectId", s.id);
		});

		b.register("deleteSubject", q -> {
			User me = q.me();
			Subject s = f.subject(q.str("subjectId"));
			if (s.publisher != me.id) {
				throw new Backend.Fail(1000, "not your subject");
			}
			f.subjects.remove(s);
			return new JSONObject();
		});

		b.register("zanSubject", q -> {
			User me = q.me();
			Subject s = f.subject(q.str("subjectId"));
			User publisher = b.users.get(s.publisher);
			if (s.publisher == me.id) {
				throw new Backend.Fail(1000, "your own subject");
			}
			if (publisher != null && publisher.gender() == me.gender()) {
				throw new Backend.Fail(1000, "no likes between the same gender");
			}
			if (s.likers.containsKey(me.id)) {
				throw new Backend.Fail(1000, "liked already");
			}
			s.likers.put(me.id, ChatEndpoints.now());
			return new JSONObject().put("zanNumber", s.likers.size());
		});

		// The newest videos, published with subjects (from 1) or states (from 0), newest first,
		// 10 a page.
		b.register("getNewestVideo", q -> {
			User me = q.me();
			List<JSONObject> all = b.states.videos(me);
			List<Subject> newest = new ArrayList<Subject>(f.subjects);
			Collections.reverse(newest);
			for (Subject s : newest) {
				if (s.videoId != null && b.users.containsKey(s.publisher)) {
					all.add(video(b.users.get(s.publisher), 1, s.id, s.videoId, s.time, s.likers.containsKey(me.id),
							s.likers.size()));
				}
			}
			Collections.sort(all, new Comparator<JSONObject>() {
				public int compare(JSONObject x, JSONObject y) {
					return Long.compare(y.optLong("time"), x.optLong("time"));
				}
			});
			return new JSONObject().put("videos", new JSONArray(page(all, q.integer("page"), PAGE)));
		});

		// A video is liked as its subject (from 1) or its state (0) is.
		b.register("zanVideo", q -> {
			boolean subject = q.integer("from") == 1;
			q.params.put(subject ? "subjectId" : "stateId", q.str("sourceContentId"));
			return b.forward(subject ? "zanSubject" : "zan", q);
		});

		// The likers of a subject, the latest first, as the user lists read them.
		b.register("getSubjectZans", q -> {
			User me = q.me();
			Subject s = f.subject(q.str("subjectId"));
			List<Long> ids = new ArrayList<Long>(s.likers.keySet());
			Collections.reverse(ids);
			JSONArray usrs = new JSONArray();
			for (Long id : page(ids, q.integer("page"), LIKERS_PAGE)) {
				usrs.put(userJson(b.users.get(id)).put("time", s.likers.get(id)).put("mutual", false));
			}
			return new JSONObject().put("usrs", usrs);
		});

		b.register("replySubject", q -> {
			User me = q.me();
			Subject s = f.subject(q.str("subjectId"));
			String content = q.str("content");
			if (content == null || content.trim().isEmpty()) {
				throw new Backend.Fail(400, "empty reply");
			}
			checkInfoRate(me);
			User publisher = b.users.get(s.publisher);
			boolean first = true;
			for (Reply r : s.replies) {
				first &= r.replier != me.id;
			}
			Reply r = new Reply();
			r.id = "r" + f.nextId++;
			r.subject = s;
			r.replier = me.id;
			r.atUser = q.num("atUserId");
			r.content = content;
			r.imageUrl = q.str("imageUrl");
			r.voiceUrl = q.str("voiceUrl");
			r.voiceLength = r.voiceUrl == null ? 0 : q.integer("voiceLength");
			r.time = s.replyTime = ChatEndpoints.now();
			s.bumped = ++f.clock;
			s.replies.add(r);
			String name = me.info.optString("username", null);
			if (publisher != null && publisher != me) {
				ChatEndpoints.deliver(b, 0, name, publisher.id, s.id, 0, 110);
			}
			if (r.atUser != me.id && b.users.containsKey(r.atUser)) {
				ChatEndpoints.deliver(b, 0, name, r.atUser, s.id, 0, 114);
			}
			int earn = first && publisher != null && publisher.gender() != me.gender() ? EARN_IB : 0;
			me.ib += earn;
			return new JSONObject().put("replyId", r.id).put("earnIb", earn);
		});

		b.register("getSubjectReplies", q -> {
			Subject s = f.subject(q.str("subjectId"));
			List<Reply> newest = new ArrayList<Reply>(s.replies);
			Collections.reverse(newest);
			return f.replies(page(newest, q.integer("page"), PAGE)).put("total", s.replies.size());
		});

		// The server keeps no read marks of its own: the notices were delivered once, by the sync.
		b.register("clearUnreadSubjectReplies", q -> {
			f.subject(q.str("subjectId"));
			return new JSONObject();
		});

		// The replies that mention me, newest first, a page at a time.
		b.register("getReplyAtMe", q -> {
			User me = q.me();
			List<Reply> at = new ArrayList<Reply>();
			for (Subject s : f.subjects) {
				for (Reply r : s.replies) {
					if (r.atUser == me.id) {
						at.add(r);
					}
				}
			}
			Collections.sort(at, new Comparator<Reply>() {
				public int compare(Reply x, Reply y) {
					return Long.compare(y.time, x.time);
				}
			});
			return f.replies(page(at, q.integer("page"), PAGE));
		});
		return f;
	}

	/** An activity ad in the forum, as an operator posts it: a pinned row that opens adUrl. */
	public synchronized void postAd(String title, String adUrl) {
		manager(title, title, adUrl);
	}

	private void manager(String title, String content, String adUrl) {
		Subject s = new Subject();
		s.id = "s" + nextId++;
		s.publisher = MANAGER_ID;
		s.title = title;
		s.content = content;
		s.adUrl = adUrl;
		s.top = true;
		s.time = s.replyTime = ChatEndpoints.now();
		subjects.add(s);
	}

	private Subject subject(String id) throws Backend.Fail {
		for (Subject s : subjects) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		throw new Backend.Fail(404, "no subject " + id);
	}

	/** {"subjects": [...]} as SubjectObj reads each: the subject, its counts and its publisher. */
	private JSONObject list(User me, List<Subject> page) throws Exception {
		JSONArray out = new JSONArray();
		for (Subject s : page) {
			JSONObject o = publisher(new JSONObject(), s.publisher).put("subjectId", s.id)
					.put("publisherId", s.publisher).put("content", s.content).put("time", s.time)
					.put("replyTimie", s.replyTime).put("interActionNumber", s.replies.size())
					.put("top", (s.top ? 1 << 12 : 0) | (s.likers.size() & 0xFFF))
					.put("zan", s.likers.containsKey(me.id)).put("highQuality", 0)
					.put("subject", s.title).put("imageUrl", s.imageUrl).put("voiceUrl", s.voiceUrl)
					.put("videoId", s.videoId).put("adUrl", s.adUrl);
			if (s.voiceUrl != null) {
				o.put("voiceLength", s.voiceLength);
			}
			out.put(o);
		}
		return new JSONObject().put("subjects", out);
	}

	/** A video as Videos reads it: where it was published, its likes and its publisher. */
	static JSONObject video(User u, int from, String sourceId, String videoId, long time, boolean zan, int zans)
			throws Exception {
		JSONObject i = u.json();
		return new JSONObject().put("videoId", videoId).put("sourceContentId", sourceId).put("from", from)
				.put("time", time).put("zan", zan).put("zanNumber", zans).put("userId", u.id)
				.put("username", i.optString("username", "")).put("gender", u.gender()).put("age", i.getInt("age"))
				.put("headPhotoUrl", i.opt("headPhotoUrl")).put("province", i.optInt("currProvince"))
				.put("city", i.optInt("currCity")).put("degree", i.optInt("degree")).put("income", i.optInt("income"))
				.put("height", i.optInt("heightcm")).put("svip", u.svip).put("weibo", u.weiboUid != null)
				.put("personalId", !i.optString("personalId", "").isEmpty()).put("mobile", u.mobileVerified);
	}

	/** {"replies": [...]} as ReplyObj reads each. */
	private JSONObject replies(List<Reply> page) throws Exception {
		JSONArray out = new JSONArray();
		for (Reply r : page) {
			JSONObject o = publisher(new JSONObject(), r.replier).put("id", r.id).put("subjectId", r.subject.id)
					.put("replierId", r.replier).put("content", r.content).put("time", r.time)
					.put("status", 1).put("imageUrl", r.imageUrl).put("voiceUrl", r.voiceUrl);
			o.put("replierHeadPhotoUrl", o.opt("publisherHeadPhotoUrl")).remove("publisherHeadPhotoUrl");
			if (r.voiceUrl != null) {
				o.put("voiceLength", r.voiceLength);
			}
			out.put(o);
		}
		return new JSONObject().put("replies", out);
	}

	/** Who wrote a subject or reply: the fields both read the same way. */
	private JSONObject publisher(JSONObject o, long id) throws Exception {
		User u = b.users.get(id);
		if (u == null) {
			return o.put("name", "版主").put("gender", 1).put("svip", 0);
		}
		JSONObject i = u.json();
		return o.put("name", i.optString("username", "")).put("gender", u.gender()).put("age", i.getInt("age"))
				.put("publisherHeadPhotoUrl", i.opt("headPhotoUrl")).put("svip", u.svip)
				.put("currProvince", i.optInt("currProvince")).put("currCity", i.optInt("currCity"))
				.put("height", i.optInt("heightcm")).put("income", i.optInt("income"))
				.put("business", i.optInt("business")).put("mobileVerified", u.mobileVerified)
				.put("personalIdVerified", !i.optString("personalId", "").isEmpty())
				.put("weiboBound", u.weiboUid != null).put("charismaScore", b.people.charisma(u));
	}

	/** A liker as the user lists read one. */
	private static JSONObject userJson(User u) throws Exception {
		JSONObject i = u.json();
		return new JSONObject().put("userId", u.id).put("username", i.optString("username", ""))
				.put("age", i.getInt("age")).put("height", i.optInt("heightcm")).put("income", i.optInt("income"))
				.put("currProvince", i.optInt("currProvince")).put("currCity", i.optInt("currCity"))
				.put("online", System.currentTimeMillis() - u.lastLoginTime < PeopleEndpoints.ONLINE_MILLS).put("svip", u.svip).put("url", i.opt("headPhotoUrl"));
	}

	/** 1105 while less than a fifth of the profile is filled. */
	private static void checkInfoRate(User me) throws Backend.Fail {
		if (PeopleEndpoints.infoRate(me) < 20) {
			throw new Backend.Fail(1105, "fill at least 20% of the profile");
		}
	}

	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.max(0, (Math.max(page, 1) - 1) * size);
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
	}
}

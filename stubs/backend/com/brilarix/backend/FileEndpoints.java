package com.brilarix.backend;

import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (see Backend): uploads (pictures, head photo and its
 * raw picture, living pictures, voice) and the download of what was stored.
 */
final class FileEndpoints {

	static void register(final Backend b) {
		b.register("uploadPicture", q -> new JSONObject().put("url", b.saveFile("pic", q)));

		b.register("uploadVoice", q -> new JSONObject().put("url", b.saveFile("voice", q))
				.put("voiceLength", q.integer("voiceLength")));

		// firstCheck 1: a face was found, the photo is shown at once; else it waits for review.
		b.register("uploadHeadphoto", q -> {
			User me = q.me();
			String name = b.saveFile("head", q);
			if (q.integer("firstCheck") == 1) {
				me.info.put("headPhotoUrl", name);
			} else {
				me.pendingHeadPhoto = name;
			}
			return new JSONObject().put("url", name);
		});

		// The app finds the raw picture as Constants.HEADPHOTO_RAW_PREFIX + the head photo's name.
		b.register("uploadHeadPhotoRawPicture", q -> {
			User me = q.me();
			String head = me.pendingHeadPhoto != null ? me.pendingHeadPhoto : me.info.optString("headPhotoUrl", "");
			String name = "raw_" + head;
			b.files.put(name, q.body);
			me.info.put("rawHeadPhotoUrl", name);
			return new JSONObject().put("url", name);
		});

		// The newest living picture comes first in picturesUrl, as the app lists them.
		b.register("uploadLivingPicture", q -> {
			User me = q.me();
			String name = b.saveFile("living", q);
			String urls = me.info.optString("picturesUrl", "");
			me.info.put("picturesUrl", urls.isEmpty() ? name : name + "," + urls);
			return new JSONObject().put("url", name);
		});

		b.register("removePicture", q -> {
			User me = q.me();
			String url = q.str("url");
			StringBuilder kept = new StringBuilder();
			for (String u : me.info.optString("picturesUrl", "").split(",")) {
				if (!u.isEmpty() && !u.equals(url)) {
					kept.append(kept.length() > 0 ? "," : "").append(u);
				}
			}
			me.info.put("picturesUrl", kept.length() > 0 ? kept.toString() : null);
			return new JSONObject();
		});

		// A thumbnail ("a_thumb.jpg") that was never made is the picture itself.
		b.register("download_get", q -> {
			String fn = q.str("fn");
			byte[] data = fn == null ? null : b.files.get(fn);
			if (data == null && fn != null) {
				data = b.files.get(fn.replaceFirst("_thumb(\\.[^.]*)?$", "$1"));
			}
			if (data == null) {
				throw new Backend.Fail(404, "no file " + fn);
			}
			return data;
		});
	}
}

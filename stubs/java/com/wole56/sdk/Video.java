/*
 * Stand-in for the 56.com video SDK's Video (com.wole56.sdk). Not the real SDK: the address of a
 * video the Uploader stand-in stored is {"info": {"bimg": "" (no thumbnail is made), "rfiles":
 * [{"url"}, {"url"}]}}, both renditions the stored file's address; an unknown video id gives
 * {"err": ...}, as a video still being checked does. play opens the address in a video player.
 */
package com.wole56.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public class Video {

	static File store(Context context) {
		return new File(context.getFilesDir(), "wole56");
	}

	public static JSONObject getVideoAddress(Context context, String videoId) {
		try {
			File file = new File(store(context), videoId);
			if (videoId.contains("/") || !file.isFile()) {
				return new JSONObject().put("err", "video " + videoId + " not found");
			}
			String url = Uri.fromFile(file).toString();
			JSONArray rfiles = new JSONArray().put(new JSONObject().put("url", url)).put(new JSONObject().put("url", url));
			return new JSONObject().put("info", new JSONObject().put("bimg", "").put("rfiles", rfiles));
		} catch (Exception e) {
			return null;
		}
	}

	public static void play(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}

/*
 * Stand-in for the 56.com video SDK's Uploader (com.wole56.sdk). Not the real SDK: there is no
 * video host. An upload copies the file, on a worker thread, into the app's files folder
 * "wole56" under a new video id, telling onProgress as it goes, and ends with onSuccess
 * {"videoId": id} or onFail. The Video stand-in serves the stored copies.
 */
package com.wole56.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Uploader {
	public interface UploadCallback {
		void onSuccess(String info);

		void onProgress(int progress);

		void onFail(String info);
	}

	public static void uploadVideo(Context context, final String path, JSONObject info, final UploadCallback callback) {
		final File store = Video.store(context);
		new Thread() {
			@Override
			public void run() {
				File source = new File(path);
				if (APP.appId == null) {
					callback.onFail("APP.init was not called");
					return;
				}
				if (!source.isFile()) {
					callback.onFail("no file " + path);
					return;
				}
				String videoId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
				File target = new File(store, videoId);
				try {
					store.mkdirs();
					InputStream in = new FileInputStream(source);
					OutputStream out = new FileOutputStream(target);
					try {
						byte[] buf = new byte[64 * 1024];
						long total = Math.max(1, source.length()), done = 0;
						int n;
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
							done += n;
							callback.onProgress((int) (done * 100 / total));
						}
					} finally {
						in.close();
						out.close();
					}
					callback.onSuccess(new JSONObject().put("videoId", videoId).toString());
				} catch (Exception e) {
					target.delete();
					callback.onFail(String.valueOf(e.getMessage()));
				}
			}
		}.start();
	}
}

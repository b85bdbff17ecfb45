package com.brilarix.cache;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's cache folder, on the SD card or in internal storage, and the files fetched into it.
 * Under the base folder: image/ holds the pictures made for uploads (camera, crop, snapshots),
 * ChatVoice/ the recorded voice clips, voice/ the downloaded ones and gif/ the downloaded GIFs;
 * the image loader keeps its own folder there too. Downloads run off the main thread and report
 * back on it.
 */
public class CacheManager {
	private static final String TAG = CacheManager.class.getSimpleName();

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	private File mBaseDir;
	private File mImageDir;
	private File mVoiceDir;
	private File mGifDir;

	private ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public interface DownloadListener {
		void onComplete(byte[] data);

		void onFailure();
	}

	/**
	 * Uses the SD card. Throws IllegalStateException when no card is mounted or its folder can't
	 * be made, so the caller can fall back to internal storage.
	 */
	public CacheManager(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IllegalStateException("SD card not mounted");
		}
		File dir = context.getExternalCacheDir();
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			throw new IllegalStateException("SD card cache folder unavailable");
		}
		init(dir);
	}

	public CacheManager(Context context, InternalDiskCache internalDiskCache) {
		init(internalDiskCache.getCacheDir(context));
	}

	private void init(File baseDir) {
		mBaseDir = baseDir;
		mImageDir = new File(baseDir, "image");
		mVoiceDir = new File(baseDir, "voice");
		mGifDir = new File(baseDir, "gif");
		File[] dirs = { mBaseDir, mImageDir, new File(baseDir, "ChatVoice"), mVoiceDir, mGifDir };
		for (File dir : dirs) {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				Log.e(TAG, "can't make " + dir);
			}
		}
		Log.d(TAG, "cache base " + mBaseDir);
	}

	public File getCacheBaseDir() {
		return mBaseDir;
	}

	/**
	 * Where the voice clip of a key (a server file name) is kept once downloaded. The file may not
	 * exist yet.
	 */
	public File getCacheFile(String key) {
		if (key == null || key.length() == 0) {
			return null;
		}
		return new File(mVoiceDir, fileName(key));
	}

	/**
	 * Fetches a voice clip (a file name on the server, or a URL) into getCacheFile(key), unless it
	 * is there already, and hands its bytes to the listener.
	 */
	public void downloadVoice(Context context, final String key, final DownloadListener listener) {
		final File file = getCacheFile(key);
		if (file == null) {
			listener.onFailure();
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				byte[] data = null;
				try {
					if (!file.exists()) {
						fetch(key.startsWith("http") ? key : JApi.fileUrl(key), file);
					}
					data = readFile(file);
				} catch (IOException e) {
					Log.e(TAG, "voice download failed: " + key, e);
				}
				final byte[] result = data;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onComplete(result);
						} else {
							listener.onFailure();
						}
					}
				});
			}
		});
	}

	/**
	 * Fetches a GIF from its URL into the gif folder, unless it is there already, and hands the
	 * file's path to the listener.
	 */
	public void downloadGif(Context context, final String url,
			final JApplication.UrlLoadingListener listener) {
		if (url == null || url.length() == 0) {
			listener.fail();
			return;
		}
		final File file = new File(mGifDir, fileName(url));
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = file.exists();
				if (!ok) {
					try {
						fetch(url, file);
						ok = true;
					} catch (IOException e) {
						Log.e(TAG, "gif download failed: " + url, e);
					}
				}
				final boolean success = ok;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (success) {
							listener.success(file.getAbsolutePath());
						} else {
							listener.fail();
						}
					}
				});
			}
		});
	}

	/**
	 * Drops the pictures made for uploads and the downloaded GIFs, and the image loader's
	 * in-memory images. The loader's disc cache stays.
	 */
	public void clearImageCache() {
		deleteFiles(mImageDir);
		deleteFiles(mGifDir);
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
		}
	}

	private void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile() && !f.delete()) {
				Log.w(TAG, "can't delete " + f);
			}
		}
	}

	/**
	 * Downloads into a temporary file first, so a broken download never leaves a partial file
	 * under the final name.
	 */
	private void fetch(String url, File file) throws IOException {
		File tmp = new File(file.getParentFile(), file.getName() + "." + Thread.currentThread().getId() + ".tmp");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("can't store " + file);
			}
		} finally {
			conn.disconnect();
			if (tmp.exists()) {
				tmp.delete();
			}
		}
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * A plain file name is kept; anything else (a URL) becomes its MD5, with its extension.
	 */
	private static String fileName(String key) {
		if (key.matches("[A-Za-z0-9._-]+")) {
			return key;
		}
		String ext = "";
		int dot = key.lastIndexOf('.');
		if (dot > key.lastIndexOf('/') && key.length() - dot <= 5) {
			ext = key.substring(dot);
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(key.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString() + ext;
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode()) + ext;
		} catch (IOException e) {
			return String.valueOf(key.hashCode()) + ext;
		}
	}
}

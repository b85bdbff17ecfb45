package com.brilarix.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * 图片的读取、压缩、旋转与保存。
 */
public class ImageUtils {

	private static final String TAG = ImageUtils.class.getSimpleName();

	/** 上传图片的最长边（像素） */
	private static final int UPLOAD_MAX_SIDE = 1280;
	/** 头像的最长边（像素） */
	private static final int HEADPHOTO_MAX_SIDE = 640;
	/** 压缩后的头像不超过这么多字节 */
	private static final int HEADPHOTO_MAX_BYTES = 100 * 1024;
	/** 生活照的短边至少这么多像素 */
	private static final int MIN_PICTURE_SIDE = 100;

	/** 读资源图片；读不出时为 null */
	public static WeakReference<Bitmap> readBitMapFromResource(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
			return bitmap == null ? null : new WeakReference<Bitmap>(bitmap);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/** PNG 编码后的字节 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** 以 JPEG 写到 path（没有的上级目录会建出来），成功时返回 true */
	public static boolean bitmap2File(Bitmap bm, String path) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e(TAG, "bitmap2File " + path, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** 逐步降低 JPEG 质量，直到不超过 100K，返回解回来的图 */
	public static Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (out.size() > HEADPHOTO_MAX_BYTES && quality > 10) {
			out.reset();
			quality -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		Bitmap result = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
		return result == null ? image : result;
	}

	/** 按上传尺寸（最长边不超过 1280）读入；读不出时为 null */
	public static Bitmap getCompressImage(String path) {
		return decodeScaled(path, UPLOAD_MAX_SIDE);
	}

	/** 读入裁剪好的头像（最长边不超过 640）；读不出时为 null */
	public static Bitmap getHeadPhotoBitmapFromFile(String path) {
		return decodeScaled(path, HEADPHOTO_MAX_SIDE);
	}

	private static Bitmap decodeScaled(String path, int maxSide) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int side = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		while (side / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null) {
			return null;
		}
		side = Math.max(bm.getWidth(), bm.getHeight());
		if (side > maxSide) {
			float scale = (float) maxSide / side;
			Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale),
					Math.round(bm.getHeight() * scale), true);
			if (scaled != bm) {
				bm.recycle();
			}
			bm = scaled;
		}
		return bm;
	}

	/** 图库等返回的 Uri 对应的图片文件路径；找不到时为 null */
	public static String getRealPathFromUri(Context context, Uri uri) {
		return pathFromUri(context, uri, MediaStore.Images.Media.DATA);
	}

	/** 视频 Uri 对应的文件路径；找不到时为 null */
	public static String getVideoRealPathFromUri(Context context, Uri uri) {
		return pathFromUri(context, uri, MediaStore.Video.Media.DATA);
	}

	private static String pathFromUri(Context context, Uri uri, String column) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(column);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "pathFromUri " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/** 照片 EXIF 记录的旋转角度：0、90、180 或 270 */
	public static int getPictureOrientation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/** 顺时针转 degree 度（负数逆时针）；得到新图时原图被回收 */
	public static Bitmap rotate(Bitmap bm, int degree) {
		if (bm == null || degree % 360 == 0) {
			return bm;
		}
		Matrix m = new Matrix();
		m.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		if (rotated != bm) {
			bm.recycle();
		}
		return rotated;
	}

	/** 图片能读出、短边不小于 100 像素 */
	public static boolean validPicture(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return Math.min(opts.outWidth, opts.outHeight) >= MIN_PICTURE_SIDE;
	}

	/** 取图中央的正方形裁成圆形（其外透明），回收原图；bm 为 null 时返回 null */
	public static Bitmap convert2CircleAndRecycle(Bitmap bm) {
		if (bm == null) {
			return null;
		}
		int side = Math.min(bm.getWidth(), bm.getHeight());
		Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, (side - bm.getWidth()) / 2f, (side - bm.getHeight()) / 2f, paint);
		bm.recycle();
		return out;
	}
}

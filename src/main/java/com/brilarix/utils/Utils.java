package com.brilarix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.ui.LoginActivity;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * 各处共用的小工具。
 */
public class Utils {

	/** 1 开头的 11 位手机号 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/** 昵称：2 到 8 个汉字、数字、字母或下划线，不以下划线开头或结尾 */
	private static final Pattern NICKNAME = Pattern
			.compile("^(?!_)[\\u4e00-\\u9fa5A-Za-z0-9_]{2,8}(?<!_)$");

	/** 距上次上报超过这么久就再报一次位置 */
	private static final long REPORT_INTERVAL = 30 * 60 * 1000;
	/** 离上次上报的位置超过这么远就再报一次 */
	private static final int REPORT_DISTANCE = 1000;

	private static final double EARTH_RADIUS = 6378137.0;

	public static int getDisplayWidth() {
		DisplayMetrics dm = JApplication.mContext.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getDisplayHeight() {
		DisplayMetrics dm = JApplication.mContext.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	public static int dipToPixels(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	/** 四舍五入到 scale 位小数 */
	public static float round(float value, int scale) {
		return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP)
				.floatValue();
	}

	/** 去掉第一项（占位项）后的数组 */
	public static String[] skipFirstElement(String[] array) {
		return Arrays.copyOfRange(array, 1, array.length);
	}

	/** A hash that agrees with equalsIgnoreCase: each code point is folded as that compares it. */
	public static int caseFoldHash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
			i += Character.charCount(cp);
		}
		return h;
	}

	public static boolean isMobilePhoneNumber(String number) {
		return number != null && MOBILE.matcher(number).matches();
	}

	/** 昵称格式是否合法 */
	public static boolean valid(String nickname) {
		return nickname != null && NICKNAME.matcher(nickname).matches();
	}

	/** 昵称中不许用的词：会被当成系统帐号或官方人员的称呼 */
	public static String[] JianAiKeywords() {
		return new String[] { "小爱", "红娘", "官方", "客服", "管理员", "系统" };
	}

	/** 复制文件，没有的上级目录会建出来；失败时返回 false */
	public static boolean copyFile(String src, String dst) {
		File dstFile = new File(dst);
		File dir = dstFile.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dstFile);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	/** 让放在 ScrollView 里的 ListView 高度容下所有行 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
	}

	public static GeoPoint fromLocation(AMapLocation location) {
		if (location == null) {
			return null;
		}
		return new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
	}

	/** 两点间的球面距离（米） */
	public static int calDistanceBetweenInMeters(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2)
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (int) Math.round(2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))));
	}

	/**
	 * 是否该上报位置：从没报过、距上次上报超过 30 分钟，或离上次报的位置超过 1 公里。
	 */
	public static boolean checkReportStatus(Context context, GeoPoint p) {
		if (p == null) {
			return false;
		}
		GeoPoint last = SettingUtils.getInstance().getLastReportLocation();
		if (last == null) {
			return true;
		}
		long elapsed = Calendar.getInstance().getTimeInMillis()
				- SettingUtils.getInstance().getLastLocationReportTime();
		if (elapsed > REPORT_INTERVAL) {
			return true;
		}
		return calDistanceBetweenInMeters(last, p) > REPORT_DISTANCE;
	}

	/** 没有通过审核的头像时提示去上传 */
	public static void promptHeadphoto(final Context context) {
		prompt(context, "上传头像后才能使用这个功能，现在去上传头像吗？", "去上传",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyInfoActivity.startMe(context);
					}
				});
	}

	/** 服务器要求资料更完整时（1105）提示去完善资料 */
	public static void promptInfoRate(final Activity activity) {
		prompt(activity, "您的资料不全，完善资料后才能继续，现在去完善吗？", "去完善",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyInfoActivity.startMe(activity);
					}
				});
	}

	/** 私聊须先分享（1107）时提示去分享 */
	public static void promptShare4Chat(final Activity activity) {
		prompt(activity, "分享给好友后即可开通私聊，现在去分享吗？", "去分享",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, WXEntryActivity.class));
					}
				});
	}

	private static void prompt(Context context, String message, String ok,
			DialogInterface.OnClickListener onOk) {
		if (!(context instanceof Activity)) {
			// 没有界面可挂对话框时只提示文字
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(context).setTitle("提示").setIcon(R.drawable.icon_small)
				.setMessage(message).setPositiveButton(ok, onOk).setNegativeButton("取消", null)
				.create().show();
	}

	/**
	 * 帐号在别的设备登录时被动退出：清掉登录状态和通知，关闭所有界面（调用方随后打开登录页）。
	 */
	public static void autoSignOff(Context context) {
		clearSession();
		Intent intent = new Intent();
		intent.setAction("com.brilarix.exit");
		context.sendBroadcast(intent);
	}

	/** 退出登录：清掉登录状态和通知，只留下登录页 */
	public static void signOff(Context context) {
		clearSession();
		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	private static void clearSession() {
		SettingUtils.getInstance().saveMyAuthToken(null);
		JApplication.mApp.cancelNotification();
	}
}

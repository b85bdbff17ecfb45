package com.brilarix.utils;

import android.provider.Settings;

import com.brilarix.JApplication;

import java.util.UUID;

/**
 * 本机的设备标识。第一次取时由 ANDROID_ID 生成（没有 ANDROID_ID 时随机生成），
 * 存进设置（device_uuid），之后一直用同一个。
 */
public class DeviceUuidFactory {

	private static UUID sUuid;

	public static synchronized UUID getDeviceUuid() {
		if (sUuid != null) {
			return sUuid;
		}
		String saved = SettingUtils.getInstance().getDeviceId();
		if (saved != null) {
			try {
				sUuid = UUID.fromString(saved);
				return sUuid;
			} catch (IllegalArgumentException e) {
				// 存的不是 UUID，重新生成
			}
		}
		String androidId = Settings.Secure.getString(JApplication.mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId != null && androidId.length() > 0) {
			try {
				sUuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				sUuid = UUID.randomUUID();
			}
		} else {
			sUuid = UUID.randomUUID();
		}
		SettingUtils.getInstance().saveDeviceId(sUuid.toString());
		return sUuid;
	}
}

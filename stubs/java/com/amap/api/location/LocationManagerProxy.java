/*
 * Stand-in for the AMap location SDK's LocationManagerProxy (com.amap.api.location). Not the real
 * SDK: it hands every request on to the platform's android.location.LocationManager and gives each
 * platform fix to the AMapLocationListener as an AMapLocation, on the main thread. AMap's mixed
 * provider "lbs" is the network provider when that is on, else gps. Each getInstance makes a proxy
 * of its own; removeUpdates and destroy end only that proxy's requests.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private static final String TAG = "LocationManagerProxy";

	private final Context context;
	private final LocationManager manager;
	private final Map<AMapLocationListener, LocationListener> requests = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context;
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context.getApplicationContext());
	}

	public boolean isProviderEnabled(String provider) {
		try {
			return manager.isProviderEnabled(provider);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public AMapLocation getLastKnownLocation(String provider) {
		try {
			Location fix = manager.getLastKnownLocation(provider);
			return fix == null ? null : new AMapLocation(fix, context);
		} catch (RuntimeException e) {
			Log.w(TAG, "no last fix from " + provider + ": " + e);
			return null;
		}
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		if ("lbs".equals(provider)) {
			provider = isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
					: LocationManager.GPS_PROVIDER;
		}
		requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location fix) {
				listener.onLocationChanged(new AMapLocation(fix, context));
			}

			@Override
			public void onStatusChanged(String p, int status, Bundle extras) {
				listener.onStatusChanged(p, status, extras);
			}

			@Override
			public void onProviderEnabled(String p) {
				listener.onProviderEnabled(p);
			}

			@Override
			public void onProviderDisabled(String p) {
				listener.onProviderDisabled(p);
			}
		};
		try {
			// AMap takes -1 for "as often as there are fixes"; the platform takes 0.
			manager.requestLocationUpdates(provider, Math.max(0, minTime), Math.max(0, minDistance), forward,
					Looper.getMainLooper());
			requests.put(listener, forward);
		} catch (RuntimeException e) {
			Log.w(TAG, "no updates from " + provider + ": " + e);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = requests.remove(listener);
		if (forward != null) {
			manager.removeUpdates(forward);
		}
	}

	public void destroy() {
		for (LocationListener forward : requests.values()) {
			manager.removeUpdates(forward);
		}
		requests.clear();
	}
}

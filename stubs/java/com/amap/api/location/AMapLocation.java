/*
 * Stand-in for the AMap location SDK's AMapLocation (com.amap.api.location). Not the real SDK: an
 * android.location.Location. A fix handed on by the LocationManagerProxy stand-in names its city
 * through the platform's Geocoder, asked when getCity() is first called (off the main thread, as
 * its caller does); other locations have no city.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.List;
import java.util.Locale;

public class AMapLocation extends Location {
	private final AMapLocException exception = new AMapLocException(0);
	private Context context;
	private String city;

	public AMapLocation(String provider) {
		super(provider);
	}

	AMapLocation(Location fix, Context context) {
		super(fix);
		this.context = context;
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	public synchronized String getCity() {
		if (city == null && context != null && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(getLatitude(), getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					city = found.get(0).getLocality();
				}
			} catch (Exception e) {
				// No geocoder answer: the fix has no city.
			}
			context = null;
		}
		return city;
	}
}

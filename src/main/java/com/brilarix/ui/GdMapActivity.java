/*
 * Finds my current place and returns it to the caller as RESULT_OK with the doubles lat1E6 and
 * lon1E6. onCreate shows a last known fix at once, trying network first and then GPS, and then
 * asks the location proxy for fresh data. Each AMapLocation that arrives goes through show, which
 * keeps it in mPlace and prints it. The confirm button reads mPlace, so it returns a place only
 * after at least one fix. onDestroy releases the proxy.
 */
package com.brilarix.ui;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.brilarix.R;

/**
 * 地图选点：shows where the location service places me and returns that place, as RESULT_OK with
 * the doubles "lat1E6" and "lon1E6" (degrees × 1E6), once 确定 is tapped. The map itself is a plain
 * view that names the place.
 */
public class GdMapActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener {

	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Latest fix shown. It is null until the first one arrives, and while it is null the confirm
	 * button only shows a wait toast.
	 */
	private Location mPlace;
	private TextView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_map);
		mMapView = (TextView) findViewById(R.id.map);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);

		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// A cached fix lets the screen show a place before any new data arrives. The network fix
		// is tried first, and GPS only when that one is absent.
		AMapLocation last = mLocationManagerProxy.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (last == null) {
			last = mLocationManagerProxy.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (last != null) {
			show(last);
		}
		mLocationManagerProxy.requestLocationData("lbs", -1L, 0, this);
	}

	private void show(Location place) {
		mPlace = place;
		// Six decimals, so a latitude of 39.9088 prints as 39.908800.
		mMapView.setText(String.format("您在这里\n纬度 %.6f，经度 %.6f", place.getLatitude(), place.getLongitude()));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		} else if (mPlace == null) {
			Toast.makeText(this, "正在确定您的当前位置，请稍候", Toast.LENGTH_SHORT).show();
		} else {
			Intent data = new Intent();
			// Scaled but not rounded: a latitude of 39.908823 is sent as a double of about
			// 39908823.0.
			data.putExtra("lat1E6", mPlace.getLatitude() * 1E6);
			data.putExtra("lon1E6", mPlace.getLongitude() * 1E6);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			show(location);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the proxy's location work once the screen goes away.
		mLocationManagerProxy.destroy();
	}
}

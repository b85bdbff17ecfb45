package com.brilarix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.brilarix.Constants;
import com.brilarix.R;
import com.brilarix.adapter.ArrayAdapter;
import com.brilarix.view.WheelView;

/**
 * Picks a province and one of its cities from Constants. The callback gets the two indexes;
 * city 0 is the province as a whole.
 */
public class AreaDialog extends Dialog {

	private WheelView mProvinceWv;
	private WheelView mCityWv;

	private AreaSelectedCallback mCallback;

	public interface AreaSelectedCallback {
		public void select(int province, int city);
	}

	public AreaDialog(Context context, AreaSelectedCallback callback) {
		super(context, R.style.dialog);
		this.mCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_area_dialog_new);

		mProvinceWv = (WheelView) findViewById(R.id.wheel1);
		mProvinceWv.setAdapter(new ArrayAdapter<String>(Constants.provinces));
		mCityWv = (WheelView) findViewById(R.id.wheel2);
		updateCities(0);
		// Turning the province wheel lists that province's cities, starting again at city 0.
		mProvinceWv.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateCities(newVal);
			}
		});

		((Button) findViewById(R.id.bt_commit)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					mCallback.select(mProvinceWv.getCurrentItem(), mCityWv.getCurrentItem());
				}
				dismiss();
			}
		});
		((Button) findViewById(R.id.bt_cancel)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void updateCities(int province) {
		mCityWv.setAdapter(new ArrayAdapter<String>(Constants.cities[province]));
		mCityWv.setCurrentItem(0);
	}

	/**
	 * Only usable after show(). A province outside the table leaves the wheels as they are, and a
	 * city outside the province's list leaves city 0.
	 */
	public void setDefault(int province, int city) {
		if (province < 0 || province >= Constants.provinces.length) {
			return;
		}
		mProvinceWv.setCurrentItem(province);
		updateCities(province);
		if (city >= 0 && city < Constants.cities[province].length) {
			mCityWv.setCurrentItem(city);
		}
	}
}

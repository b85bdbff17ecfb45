package com.brilarix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilarix.R;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * Year, month and day wheels. The callback gets the year, the month from 1 and the day from 1;
 * setDefault takes the month and the day as item indexes, from 0. The day wheel follows the
 * month's length.
 */
public class DateDialog extends Dialog {

	private Context mContext;

	private TextView mNameTv;
	private TextView mInfoTv;
	private WheelView year;
	private WheelView month;
	private WheelView day;

	private PickerCallback mCallback;

	private int minYear = 1940;
	private int maxYear = Calendar.getInstance().get(Calendar.YEAR);

	public interface PickerCallback {
		public void select(int year, int month, int day);
	}

	public DateDialog(Context context, PickerCallback callback) {
		super(context, R.style.dialog);
		this.mContext = context;
		this.mCallback = callback;
	}

	/**
	 * Must come before show(), which builds the year wheel.
	 */
	public void setYearRange(int minYear, int maxYear) {
		this.minYear = minYear;
		this.maxYear = maxYear;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_date_dialog_new);

		mNameTv = (TextView) findViewById(R.id.name);
		mInfoTv = (TextView) findViewById(R.id.info);
		mInfoTv.setVisibility(View.GONE);

		year = (WheelView) findViewById(R.id.wheel1);
		year.setVisibleItems(3);
		year.setViewAdapter(new NumericAdapter(mContext, minYear, maxYear));

		month = (WheelView) findViewById(R.id.wheel2);
		month.setVisibleItems(3);
		month.setCyclic(true);
		month.setViewAdapter(new NumericAdapter(mContext, 1, 12));

		day = (WheelView) findViewById(R.id.wheel3);
		day.setVisibleItems(3);
		day.setCyclic(true);
		updateDays();

		OnWheelScrollListener daysFollow = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {
				updateDays();
			}
		};
		year.addScrollingListener(daysFollow);
		month.addScrollingListener(daysFollow);

		((Button) findViewById(R.id.bt_commit)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				update();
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

	/**
	 * Rebuilds the day wheel for the chosen year and month, keeping the chosen day where the month
	 * has it: 31 becomes 28 (or 29) in February. Returns the month's number of days.
	 */
	private int updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(minYear + year.getCurrentItem(), month.getCurrentItem(), 1);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int curr = day.getCurrentItem();
		day.setViewAdapter(new NumericAdapter(mContext, 1, days));
		day.setCurrentItem(Math.min(curr, days - 1));
		return days;
	}

	private void update() {
		if (mCallback != null) {
			mCallback.select(minYear + year.getCurrentItem(), month.getCurrentItem() + 1,
					day.getCurrentItem() + 1);
		}
	}

	/**
	 * Only usable after show(). month and day are indexes from 0, so 1992-07-05 is (1992, 6, 4).
	 * A year outside the range leaves the year wheel as it is; a day past the month's end gives
	 * its last day.
	 */
	public void setDefault(int y, int m, int d) {
		if (y >= minYear && y <= maxYear) {
			year.setCurrentItem(y - minYear);
		}
		month.setCurrentItem(m);
		day.setCurrentItem(Math.min(d, updateDays() - 1));
	}

	/**
	 * Only usable after show().
	 */
	public void setTitelName(String name) {
		mNameTv.setText(name);
	}

	/**
	 * Shows the note that the date can be changed only once. Only usable after show().
	 */
	public void setModifyOnce() {
		mInfoTv.setVisibility(View.VISIBLE);
	}
}

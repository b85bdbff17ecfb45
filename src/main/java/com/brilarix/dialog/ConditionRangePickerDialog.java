package com.brilarix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilarix.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * Picks a range of entries of a list of texts (degrees, incomes) with two wheels, like
 * NumericRangePickerDialog: the max wheel starts with "不限" and begins at the chosen minimum.
 * The callback gets the two indexes into the list, the max being -1 for "不限".
 */
public class ConditionRangePickerDialog extends Dialog {

	private Context mContext;

	private WheelView minWv;
	private WheelView maxWv;
	private NumericUnlimitedAdapter maxAdapter;

	private ConditionRangeCallback mCallback;
	private String mName;
	private String[] mItems;

	public interface ConditionRangeCallback {
		public void select(int min, int max);
	}

	public ConditionRangePickerDialog(Context context, String name, String[] items, ConditionRangeCallback callback) {
		super(context, R.style.dialog);
		this.mContext = context;
		this.mName = name;
		this.mItems = items;
		this.mCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_numeric_range);

		((TextView) findViewById(R.id.name)).setText(mName);
		findViewById(R.id.info).setVisibility(View.GONE);

		minWv = (WheelView) findViewById(R.id.wheel1);
		minWv.setVisibleItems(3);
		minWv.setViewAdapter(new NumericAdapter(mContext, 0, mItems.length - 1) {
			@Override
			protected String getData(int value) {
				return mItems[value];
			}
		});

		maxWv = (WheelView) findViewById(R.id.wheel2);
		maxWv.setVisibleItems(3);
		scrollUpdate(0);

		minWv.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {
				// A new minimum rebuilds the max wheel and resets it to "不限".
				scrollUpdate(0);
			}
		});

		((Button) findViewById(R.id.bt_commit)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					mCallback.select(minWv.getCurrentItem(), maxAdapter.getCurrentValue(maxWv.getCurrentItem()));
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

	/**
	 * The max wheel lists "不限" and then the entries from the chosen minimum on.
	 */
	private void scrollUpdate(int currMaxItem) {
		maxAdapter = new NumericUnlimitedAdapter(mContext, minWv.getCurrentItem(), mItems.length - 1) {
			@Override
			protected String getData(int value) {
				return mItems[value];
			}
		};
		maxWv.setViewAdapter(maxAdapter);
		maxWv.setCurrentItem(currMaxItem);
	}

	/**
	 * Only usable after show(). A max of -1 means "不限". A minimum outside the list leaves the
	 * first entry, and a maximum below the minimum or past the list leaves "不限".
	 */
	public void setDefault(int min, int max) {
		if (min < 0 || min >= mItems.length) {
			min = 0;
		}
		minWv.setCurrentItem(min);
		scrollUpdate(max < min || max >= mItems.length ? 0 : max - min + 1);
	}
}

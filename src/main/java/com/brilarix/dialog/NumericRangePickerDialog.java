/*
 * Shows a dialog with two wheels for picking a numeric range within the constructor's min and max,
 * where the upper wheel lists an unlimited entry before its numbers. Scrolling the lower wheel
 * rebuilds the upper wheel's adapter so that it starts at the chosen lower bound. Commit reads
 * both wheels and passes the lower value, and the upper value or -1 for unlimited, to the callback
 * before dismissing.
 */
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

public class NumericRangePickerDialog extends Dialog{

	private Context mContext;
	
	private TextView mNameTv;
	private WheelView minWv;
	private WheelView maxWv;
	private TextView mInfoTv;
	private Button btCommit;
	private Button btCancle;
	
	private NumericRangeCallback mCallback;
	private String mName;
	
	private int mSelectedMin;
	private int mSelectedMax;
	
	private int min;
	private int max;
	private String unit;
	private NumericAdapter minAdapter;
	/**
	 * Rebuilt by scrollUpdate so that its first number equals the chosen lower bound.
	 */
	private NumericUnlimitedAdapter maxAdapter;

	public interface NumericRangeCallback {
		public void select(int min, int max);
	}
	
	public NumericRangePickerDialog(Context context, String name, int min, int max, String unit, NumericRangeCallback callback) {
		super(context, R.style.dialog);
		this.mContext = context;
		this.mName = name;
		this.mCallback = callback;
		this.min = min;
		this.max = max;
		this.unit = unit;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_numeric_range);

		mNameTv = (TextView) findViewById(R.id.name);
        mNameTv.setText(mName);
        
        minWv = (WheelView) findViewById(R.id.wheel1);			
        minWv.setVisibleItems(3);
        minAdapter = new NumericAdapter(mContext, min, max, unit);
        minWv.setViewAdapter(minAdapter);
        
        maxWv = (WheelView) findViewById(R.id.wheel2);			
        maxWv.setVisibleItems(3);
        maxAdapter = new NumericUnlimitedAdapter(mContext, min, max, unit);
        maxWv.setViewAdapter(maxAdapter);
        
        mInfoTv = (TextView) findViewById(R.id.info);
		mInfoTv.setVisibility(View.GONE);

		btCommit = (Button) findViewById(R.id.bt_commit);
		btCommit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						update();
						dismiss();
					}
				});

		btCancle = (Button) findViewById(R.id.bt_cancel);
		btCancle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		minWv.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}
			public void onScrollingFinished(WheelView wheel) {
				// Passing 0 resets the upper wheel to unlimited, because its old index would mean
				// a different value in the rebuilt adapter.
				scrollUpdate(0);
			}
		});
		maxWv.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}
			public void onScrollingFinished(WheelView wheel) {
				mSelectedMax = maxAdapter.getCurrentValue(maxWv.getCurrentItem());
			}
		});
		setDefault(min, -1);
	}

	/**
	 * The lower value is min plus the wheel index, so min 18 and index 4 give 22; the upper wheel
	 * then selects currMaxItem in the new adapter.
	 */
	private void scrollUpdate(int currMaxItem) {
		mSelectedMin = min + minWv.getCurrentItem();
		maxAdapter = new NumericUnlimitedAdapter(mContext, mSelectedMin, max, unit);
		maxWv.setViewAdapter(maxAdapter);
		maxWv.setCurrentItem(currMaxItem);
	}
	
    private void update() {
    	if (mCallback != null) {
    		// Both wheels are read again here so the callback gets their current positions even if
    		// no scroll has finished.
    		mSelectedMin = min + minWv.getCurrentItem();
    		mSelectedMax = maxAdapter.getCurrentValue(maxWv.getCurrentItem());
            mCallback.select(mSelectedMin, mSelectedMax);
    	}
    }

    /**
     * Takes values, not indexes, with max -1 meaning unlimited; call it after onCreate. The upper
     * index is max - min + 1 because index 0 is unlimited and scrollUpdate restarts the list at
     * min: with min 20 and max 30, index 11 gives 20 + 11 - 1 = 30.
     */
    public void setDefault(int min, int max) {
    	minWv.setCurrentItem(min - this.min);
    	if (max == -1) {
    		scrollUpdate(0);
    	} else {
    		scrollUpdate(max - min + 1);
    	}
    }
    
    public void setModifyOnce() {
    	mInfoTv.setVisibility(View.VISIBLE);
    }
}

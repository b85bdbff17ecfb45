/*
 * Shows a dialog with an hour wheel for 0 to 23 and a cyclic minute wheel for 0 to 59, preset to
 * 18:30 when created. Commit reads both wheel positions and hands them to the callback as hour and
 * minute before dismissing, while cancel only dismisses.
 */
package com.brilarix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brilarix.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class TimeDialog extends Dialog{

	private Context mContext;
	
	private WheelView hour;
	private WheelView minute;
	private Button btCommit;
	private Button btCancle;
	
	private TimeCallback mCallback;
	
	/**
	 * The wheel index doubles as the value, since both adapters start at 0.
	 */
	private int mSelectedHour = 0;
	private int mSelectedMinute = 0;
	private NumericAdapter hourAdapter;
	private NumericAdapter minuteAdapter;

	private StringBuffer dateStr;
	
	public interface TimeCallback {
		public void select(int hour, int minute);
	}
	
	public TimeDialog(Context context, TimeCallback callback) {
		super(context, R.style.dialog);
		this.mContext = context;
		this.mCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_time_dialog);

        hour = (WheelView) findViewById(R.id.wheel1);			
        hour.setVisibleItems(3);
        hourAdapter = new NumericAdapter(mContext, 0, 23);
        hour.setViewAdapter(hourAdapter);
        
        minute = (WheelView) findViewById(R.id.wheel2);			
        minute.setVisibleItems(3);
        // Only the minute wheel wraps, so scrolling past 59 continues at 0.
        minute.setCyclic(true);
        minuteAdapter = new NumericAdapter(mContext, 0, 59);
        minute.setViewAdapter(minuteAdapter);
        
        dateStr = new StringBuffer();
        dateStr.append(hourAdapter.getItemText(0));
        dateStr.append("-").append(minuteAdapter.getItemText(0));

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
		hour.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}
			public void onScrollingFinished(WheelView wheel) {
				mSelectedHour = hour.getCurrentItem();
			}
		});
		minute.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}
			public void onScrollingFinished(WheelView wheel) {
				mSelectedMinute = minute.getCurrentItem();
			}
		});
		// Runs last, after both wheels have adapters, so indexes 18 and 30 land on those values.
		setDefault(18, 30);
	}

    /**
     * The arguments are wheel indexes, which equal the hour and minute because both ranges start
     * at 0; call this only after onCreate, when the wheels exist.
     */
    public void setDefault(int hour, int minute) {
    	this.hour.setCurrentItem(hour);
    	this.minute.setCurrentItem(minute);
    }
	
    /**
     * Reads both wheels again instead of relying on the scroll listeners, so a value set by
     * setDefault and never scrolled still reaches the callback.
     */
    private void update() {
    	mSelectedHour = hour.getCurrentItem();
    	mSelectedMinute = minute.getCurrentItem();
    	if (mCallback != null) {
            mCallback.select(mSelectedHour, mSelectedMinute);
    	}
    }

}

package com.brilarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A wheel of text items from a WheelAdapter, one of them chosen at a time. Android's
 * NumberPicker does the turning: item i of the adapter is its value i.
 */
public class WheelView extends NumberPicker {

	/**
	 * The items a wheel shows.
	 */
	public interface WheelAdapter {
		/**
		 * @return the number of items
		 */
		int getItemsCount();

		/**
		 * @return the text of the item at index
		 */
		String getItem(int index);

		/**
		 * @return the length of the longest item, or -1 when not known
		 */
		int getMaximumLength();
	}

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(WheelAdapter adapter) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		String[] items = new String[Math.max(count, 1)];
		items[0] = "";
		for (int i = 0; i < count; i++) {
			items[i] = adapter.getItem(i);
		}
		// the old texts go first, so that the range may shrink below them
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(items.length - 1);
		setDisplayedValues(items);
	}

	public int getCurrentItem() {
		return getValue();
	}

	public void setCurrentItem(int index) {
		setValue(index);
	}
}

package com.brilarix.dialog;

import android.content.Context;

import com.brilarix.R;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Numeric wheel adapter: item i shows minValue + i, followed by the unit when one is given.
 */
public class NumericAdapter extends AbstractWheelTextAdapter {

	private int minValue;
	private int maxValue;

	/**
	 * A suffix, such as "岁" or "cm"; null shows the bare number.
	 */
	private String format;

	public NumericAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericAdapter(Context context, int minValue, int maxValue, String format) {
		super(context, R.layout.brilarix_country_layout, NO_RESOURCE);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
		setItemTextResource(R.id.country_name);
	}

	/**
	 * Indexes outside 0..count-1 give null.
	 */
	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		String res = getData(minValue + index);
		if (format != null) {
			res += format;
		}
		return res;
	}

	/**
	 * The text of a value; a subclass can show other text for it.
	 */
	protected String getData(int value) {
		return "" + value;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}
}

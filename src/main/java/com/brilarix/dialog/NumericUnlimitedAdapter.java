package com.brilarix.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brilarix.R;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Numeric Wheel adapter. splice 不限
 */
public class NumericUnlimitedAdapter extends AbstractWheelTextAdapter {

	// Values
    public static final int DEFAULT_MAX_VALUE = 9;
	/**
	 * Item 0 is the "不限" entry and items 1.. map to minValue..maxValue, so every index is one
	 * ahead of its value's offset.
	 */
	private static final int DEFAULT_MIN_VALUE = 0;

    // Ranges
    private int minValue;
    private int maxValue;

    // Format
    private String format;

    /**
     * Constructor
     * @param context the current context
     */
    public NumericUnlimitedAdapter(Context context) {
        this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE, null);
    }

    /**
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public NumericUnlimitedAdapter(Context context, int minValue, int maxValue) {
        super(context, R.layout.brilarix_country_layout, NO_RESOURCE);

        this.minValue = minValue;
        this.maxValue = maxValue;
        
        setItemTextResource(R.id.country_name);
    }

    /**
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format the format string
     */
    public NumericUnlimitedAdapter(Context context, int minValue, int maxValue, String format) {
        super(context, R.layout.brilarix_country_layout, NO_RESOURCE);
	
	    this.minValue = minValue;
	    this.maxValue = maxValue;
        // A null format leaves the field null, so items show the bare number with no suffix.
        if (format != null) {
        	this.format = format;
        }
        
        setItemTextResource(R.id.country_name);
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        return super.getItem(index, cachedView, parent);
    }

    @Override
    public CharSequence getItemText(int index) {
        return getItem(index);
    }
    
	/**
	 * 不限=0, 20=1, 
	 */
    private String getItem(int index) {
        // Indexes outside 0..count-1 fall through and return null.
        String res = null;
        if (index == 0) {
        	res = "不限";
        } else if (index > 0 && index < getItemsCount()) {
        	res = getData(minValue + index - 1);
	        if (format != null)
	            res += format;
        }
        return res;
    }
    
    protected String getData(int value) {
        return "" + value;
    }

    @Override
    public int getItemsCount() {
        // One extra slot for the unlimited entry: 20..25 gives 7 items.
        return 1 + maxValue - minValue + 1;
    }
    
    /**
     * Returns -1 for the unlimited entry. Other indexes are not range-checked, e.g. index 3 over
     * minValue 20 gives 22.
     */
    public int getCurrentValue(int index) {
    	int value = 0;
    	if (index == 0) {
    		value = -1;
    	} else {
    		value = minValue + index - 1;
    	}
    	return value;
    }
}

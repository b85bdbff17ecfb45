package com.brilarix.adapter;

import com.brilarix.view.WheelView;

/**
 * Wheel adapter backed by an array.
 */
public class ArrayAdapter<T> implements WheelView.WheelAdapter {
	/**
	 * Passed by the one-argument constructor and returned by getMaximumLength.
	 */
	public static final int DEFAULT_LENGTH = -1;
	
	// Values
	private T[] items;
	private int length;
	
	/**
	 * Constructor
	 * @param items the wheel items
	 * @param length the maximum item length
	 */
	public ArrayAdapter(T[] items, int length) {
		this.items = items;
		this.length = length;
	}
	
	/**
	 * Constructor
	 * @param items the wheel items
	 */
	public ArrayAdapter(T[] items) {
		this(items, DEFAULT_LENGTH);
	}

	/**
	 * An out-of-range index gives null. An element inside the range must not be null, since
	 * toString is called on it.
	 */
	public String getItem(int index) {
		if(index < 0 || index >= items.length)
			return null;
		return items[index].toString();
	}

	public int getItemsCount() {
		return items.length;
	}

	public int getMaximumLength() {
		return length;
	}
}

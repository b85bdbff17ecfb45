package com.brilarix.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over an ArrayList of rows. Subclasses only draw the rows in getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	private ArrayList<T> mData;

	/**
	 * Keeps the caller's list itself, not a copy, and refreshes the view.
	 */
	public void setData(ArrayList<T> data) {
		mData = data;
		notifyDataSetChanged();
	}

	public ArrayList<T> getData() {
		return mData;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	/**
	 * A position outside the list, such as -1 for a header row, gives null.
	 */
	@Override
	public Object getItem(int position) {
		if (mData == null || position < 0 || position >= mData.size()) {
			return null;
		}
		return mData.get(position);
	}

	/**
	 * Drops the row at position (from the list given to setData) and refreshes the view.
	 */
	public void remove(int position) {
		if (mData != null && position >= 0 && position < mData.size()) {
			mData.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}

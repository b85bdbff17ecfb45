/*
 * Supplies a Gallery with one text label per string in data, adding a unit suffix and drawing the
 * selected position in black and the others in gray. setData and setSelectItem both refresh the
 * widget.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

public class BaseGalleryAdapter extends BaseAdapter {
	private Context context;
	private String[] data;
	private int selectItem;
	/**
	 * Suffix added after each value except the three placeholder literals checked in getView.
	 */
	private String unit = "";
	
	public BaseGalleryAdapter(Context context) {
		this.context = context;
		
		unit = "";
	}
	public BaseGalleryAdapter(Context context , String unit) {
		this.context = context;
		this.unit = unit;
	}
	
	public String[] getData() {
		return data;
	}

	public void setData(String[] data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; values are read through getData or getSelectItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Refreshes even when the selection is unchanged.
	 */
	public void setSelectItem(int selectItem) {
		if (this.selectItem != selectItem) {
			this.selectItem = selectItem;
		}
		notifyDataSetChanged();
	}

	public String getSelectItem() {
		// When data is set, selectItem must be a valid index into it; it starts at 0.
		return data == null ? null : data[selectItem];
	}
	
	public int getSelectItemPosition() {
		return selectItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is built on each call, and convertView is ignored.
		TextView tv = new TextView(context);
		
		if("空".equals(data[position]) || "无".equals(data[position])|| "不限".equals(data[position]))
			tv.setText(data[position]);
		else
			tv.setText(data[position] + unit);
		tv.setTextSize(16);

		if (selectItem == position) {
			tv.setTextColor(Color.BLACK);
		}else {
			
			tv.setTextColor(Color.GRAY);
		}
		tv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
			return tv;
}
}

/*
 * Supplies a Gallery with one label per integer from min to max inclusive, adding a unit suffix
 * and drawing the selected position in black. Overriding displayText changes a label without
 * changing the number behind it.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

public class BaseNumericArrayGalleryAdapter extends BaseAdapter {
	private Context context;
	private int min,max;
	private int selectItem;
	private String unit="";
	
	public BaseNumericArrayGalleryAdapter(Context context,int min,int max,String unit) {
		this.context = context;
		this.min = min;
		this.max = max;
		this.unit = unit;
	}
	
	protected Object displayText(int position) {
		return getItem(position);
	};
	
	public void setMin(int min) {
		this.min = min;
		this.notifyDataSetChanged();
	}
	
	public int getMin() {
		return min;
	}
	
	public void setMax(int max) {
		this.max = max;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The range is inclusive, so min 18 and max 60 give 43 items, and position 5 maps to 23 in
		// getItem.
		return max-min +1 ;
	}

	@Override
	public Object getItem(int position) {
		return min+position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Refreshes even when the selection is unchanged; the value is a position, not a number.
	 */
	public void setSelectItem(int selectItem) {
		if (this.selectItem != selectItem) {
			this.selectItem = selectItem;
		}
		notifyDataSetChanged();
	}

	public int getSelectItem() {
		return selectItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = new TextView(context);
		// Position 0, which holds min, is shown without the unit.
		if(position == 0)
			tv.setText(displayText(position).toString());
		else
			tv.setText(displayText(position).toString() + unit);
		tv.setTextSize(16);
		// Labels that are not selected keep the TextView's default color, since each call creates
		// a new view.
		if (selectItem == position) {
			tv.setTextColor(Color.BLACK);
		}
		tv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
			return tv;
}
}

/*
 * Stand-in for the android-wheel widget's AbstractWheelTextAdapter (kankan.wheel.widget.adapters).
 * Not the real library: a wheel adapter whose items are texts. An item view is the item layout
 * (or a plain TextView when there is none) with getItemText(index) in its text view (the view of
 * the item text id, or the item view itself when that id is NO_RESOURCE).
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	protected static final int NO_RESOURCE = 0;

	private final Context context;
	private final int itemResource;
	private int itemTextResource;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
	}

	public void setItemTextResource(int itemTextResource) {
		this.itemTextResource = itemTextResource;
	}

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		View view = convertView;
		if (view == null) {
			if (itemResource == NO_RESOURCE) {
				TextView plain = new TextView(context);
				plain.setGravity(Gravity.CENTER);
				plain.setPadding(0, 12, 0, 12);
				view = plain;
			} else {
				view = LayoutInflater.from(context).inflate(itemResource, parent, false);
			}
		}
		View text = itemTextResource == NO_RESOURCE ? view : view.findViewById(itemTextResource);
		if (text instanceof TextView) {
			CharSequence s = getItemText(index);
			((TextView) text).setText(s == null ? "" : s);
		}
		return view;
	}
}

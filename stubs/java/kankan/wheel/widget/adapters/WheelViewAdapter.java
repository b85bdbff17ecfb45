/*
 * Stand-in for the android-wheel widget's WheelViewAdapter (kankan.wheel.widget.adapters). Not the
 * real library: what WheelView shows, one item view per index.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	int getItemsCount();

	View getItem(int index, View convertView, ViewGroup parent);
}

/*
 * Stand-in for the android-wheel widget's WheelView (kankan.wheel.widget). Not the real library: a
 * small wheel of its own. It shows the visible-item count of the adapter's item views (5 unless
 * set), the current item in the middle at full strength; dragging turns it an item per item
 * height and a tap on a row turns that row to the middle. A cyclic wheel wraps round its ends;
 * otherwise rows past an end stay empty. Scroll listeners hear when a turn starts and ends; change
 * listeners hear every change of the current item, from the user or from setCurrentItem.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final int touchSlop;
	private WheelViewAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private int visibleItems = 5;
	private float downY, lastY;
	private boolean scrolling;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		// A current item past the new items' end moves to the last one.
		currentItem = Math.max(0, Math.min(currentItem, itemsCount() - 1));
		showItems();
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		showItems();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		showItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index outside the items is taken round the wheel when it is cyclic, else ignored. */
	public void setCurrentItem(int index) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			index = (index % count + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			showItems();
			for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				l.onChanged(this, old, index);
			}
		}
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/** Rows from visibleItems/2 above the current item to as many below it. */
	private void showItems() {
		removeAllViews();
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		int half = visibleItems / 2;
		for (int row = -half; row < visibleItems - half; row++) {
			int index = currentItem + row;
			if (cyclic) {
				index = (index % count + count) % count;
			}
			View item = index >= 0 && index < count ? adapter.getItem(index, null, this) : null;
			if (item == null) {
				// An empty row as high as an item.
				item = adapter.getItem(0, null, this);
				item.setVisibility(INVISIBLE);
			}
			item.setAlpha(row == 0 ? 1f : 0.4f);
			item.setSelected(row == 0);
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private float itemHeight() {
		return getHeight() > 0 ? (float) getHeight() / visibleItems : Math.max(1, getChildAt(0).getHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return itemsCount() > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (itemsCount() == 0) {
			return false;
		}
		float y = event.getY();
		float step = itemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = y;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling && Math.abs(y - downY) > touchSlop) {
				getParent().requestDisallowInterceptTouchEvent(true);
				startScrolling();
			}
			if (scrolling) {
				for (; y - lastY >= step; lastY += step) {
					turn(-1);
				}
				for (; lastY - y >= step; lastY -= step) {
					turn(1);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!scrolling) {
				int row = (int) (y / step) - visibleItems / 2;
				if (row != 0) {
					startScrolling();
					turn(row);
				}
				performClick();
			}
			finishScrolling();
			return true;
		case MotionEvent.ACTION_CANCEL:
			finishScrolling();
			return true;
		}
		return true;
	}

	private void turn(int rows) {
		int target = currentItem + rows;
		if (!cyclic) {
			target = Math.max(0, Math.min(itemsCount() - 1, target));
		}
		setCurrentItem(target);
	}

	private void startScrolling() {
		scrolling = true;
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			l.onScrollingStarted(this);
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				l.onScrollingFinished(this);
			}
		}
	}
}

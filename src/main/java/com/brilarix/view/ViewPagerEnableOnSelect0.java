package com.brilarix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that calls onPageSelected also when setCurrentItem names the page already shown,
 * such as page 0 before any paging; the plain ViewPager stays silent then.
 */
public class ViewPagerEnableOnSelect0 extends ViewPager {

	private OnPageChangeListener mOnPageChangeListener;

	public ViewPagerEnableOnSelect0(Context context) {
		super(context);
	}

	public ViewPagerEnableOnSelect0(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
		super.setOnPageChangeListener(listener);
	}

	@Override
	public void setCurrentItem(int item) {
		boolean same = item == getCurrentItem();
		super.setCurrentItem(item);
		if (same && mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageSelected(item);
		}
	}
}

/*
 * Shows each view of the caller's list as one pager page, in list order; pages are never built
 * here, only added to the pager's container when shown and removed when dropped.
 */
package com.brilarix.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.brilarix.view.JazzyViewPager;

import java.util.List;

/**
 * Pages a list of ready-made views (the face grids) in a JazzyViewPager, one view a page.
 */
public class FacePageAdeapter extends PagerAdapter {

	private List<View> mViews;

	public FacePageAdeapter(List<View> views, JazzyViewPager pager) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing the view lets the same instance be added again when the pager brings its page
		// back.
		container.removeView((View) object);
	}
}

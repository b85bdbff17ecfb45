package com.brilarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when the scroll reaches the top or the bottom of its
 * content. It reports on every scroll step that ends at a border, so a listener that loads more
 * should collapse repeated calls.
 */
public class BorderScrollView extends ScrollView {

	public interface OnBorderListener {
		void onTop();

		void onBottom();
	}

	private OnBorderListener mOnBorderListener;

	public BorderScrollView(Context context) {
		super(context);
	}

	public BorderScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BorderScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnBorderListener(OnBorderListener listener) {
		mOnBorderListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnBorderListener == null || getChildCount() == 0) {
			return;
		}
		View content = getChildAt(0);
		// the content's bottom is in sight once the scrolled offset plus the visible height covers it
		if (content.getMeasuredHeight() <= t + getHeight()) {
			mOnBorderListener.onBottom();
		} else if (t == 0) {
			mOnBorderListener.onTop();
		}
	}
}

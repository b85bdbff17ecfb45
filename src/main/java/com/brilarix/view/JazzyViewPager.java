package com.brilarix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager whose page change is drawn with a chosen transition effect.
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		/**
		 * Pages slide side by side, flat and whole: the pager's own slide, with no transformer.
		 */
		Standard(null);

		private final PageTransformer transformer;

		TransitionEffect(PageTransformer transformer) {
			this.transformer = transformer;
		}
	}

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		setPageTransformer(false, effect.transformer);
	}
}

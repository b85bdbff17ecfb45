package com.brilarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that lays out all its rows at full height, so it can sit inside a ScrollView, which
 * does the scrolling (replies, states and venues below a page's header).
 */
public class ForumReplyListView extends ListView {

	public ForumReplyListView(Context context) {
		super(context);
	}

	public ForumReplyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ForumReplyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with the largest size a spec can carry makes the list measure every row
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}

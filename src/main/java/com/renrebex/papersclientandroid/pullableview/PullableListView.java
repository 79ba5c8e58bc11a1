/*
 * Answers Pullable's two questions from the rows on screen: an empty list can be pulled either
 * way; otherwise row 0 must show with its top in view, or the last row with its bottom in view.
 */
package com.renrebex.papersclientandroid.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView for PullToRefreshLayout: it can be pulled down at its top and up at its end (both when
 * empty).
 */
public class PullableListView extends ListView implements Pullable {

	public PullableListView(Context context) {
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		if (getCount() == 0) {
			return true;
		}
		// 第一项完全显示在顶部
		View first = getChildAt(0);
		return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= 0;
	}

	@Override
	public boolean canPullUp() {
		if (getCount() == 0) {
			return true;
		}
		// 最后一项完全显示在底部
		View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
		// Children are indexed from the first visible row: with rows 3 to 9 visible, the last one
		// is child 6.
		return getLastVisiblePosition() == getCount() - 1 && last != null
				&& last.getBottom() <= getMeasuredHeight();
	}
}

/*
 * Wraps a ListView as the refreshable view of the pull-to-refresh base. createRefreshableView
 * builds the list and copies three attributes from this view's XML onto it: cache colour hint,
 * divider and divider height. The setters forward to that inner list. The two readiness checks
 * report whether the list sits exactly at its top or bottom edge, and a missing or empty adapter
 * counts as ready at both ends.
 */
package com.ralsarex.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可下拉刷新的ListView。
 * <p>
 * The loading layouts sit outside the inner ListView, so item positions in the click callback
 * and in {@link #setSel(int)} count the adapter rows from 0.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The list attributes set on this view in XML, passed on to the inner ListView (in ascending
	 * attribute id order, as obtainStyledAttributes needs).
	 */
	private static final int[] LIST_ATTRS = { android.R.attr.cacheColorHint, android.R.attr.divider,
			android.R.attr.dividerHeight };

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The list is built with no attribute set, so only the three LIST_ATTRS values are carried
		// over from XML.
		ListView listView = new ListView(context);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, LIST_ATTRS);
			// Indexes 0, 1 and 2 follow the order of LIST_ATTRS. Each value is applied only when
			// the XML set it, so the 0 fallbacks are never used and unset values keep the list's
			// defaults.
			if (a.hasValue(0)) {
				listView.setCacheColorHint(a.getColor(0, 0));
			}
			if (a.hasValue(1)) {
				listView.setDivider(a.getDrawable(1));
			}
			if (a.hasValue(2)) {
				listView.setDividerHeight(a.getDimensionPixelSize(2, 0));
			}
			// recycle returns the TypedArray to the system's pool, so it must come after every
			// read.
			a.recycle();
		}
		return listView;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setDivider(Drawable divider) {
		getRefreshableView().setDivider(divider);
	}

	/** 把第position行滚到列表顶部 */
	public void setSel(int position) {
		getRefreshableView().setSelection(position);
	}

	@Override
	protected boolean isReadyForPullStart() {
		// The list is ready only when its first adapter row is shown and that row's top edge is
		// not above the list's top padding. With 8 px of padding, a first child at top 8 is ready
		// and one scrolled to top 3 is not.
		ListView listView = getRefreshableView();
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (listView.getFirstVisiblePosition() <= 0) {
			// Before layout there is no child 0, and the method falls through to false.
			View first = listView.getChildAt(0);
			if (first != null) {
				return first.getTop() >= listView.getListPaddingTop();
			}
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView listView = getRefreshableView();
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// getCount includes header and footer rows. The child index is the visible position minus
		// the first visible one: last visible 19 with first visible 12 gives child 7.
		int lastItemPosition = listView.getCount() - 1;
		int lastVisiblePosition = listView.getLastVisiblePosition();
		if (lastVisiblePosition >= lastItemPosition) {
			View last = listView.getChildAt(lastVisiblePosition - listView.getFirstVisiblePosition());
			if (last != null) {
				// The last row must end at or above the inner bottom edge, which is the height
				// minus the bottom padding.
				return last.getBottom() <= listView.getHeight() - listView.getListPaddingBottom();
			}
		}
		return false;
	}
}

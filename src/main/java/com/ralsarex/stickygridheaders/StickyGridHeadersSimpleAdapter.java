package com.ralsarex.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A grid adapter whose items are grouped under headers: consecutive items with the same header
 * id share one header, made by {@link #getHeaderView}.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	/** The id of the header the item at position belongs to. */
	long getHeaderId(int position);

	/** The header view for the group of the item at position. */
	View getHeaderView(int position, View convertView, ViewGroup parent);
}

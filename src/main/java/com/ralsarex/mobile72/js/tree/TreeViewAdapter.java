/*
 * Binds each TreeElement in the list to a row built from tree_view_item_layout, and reuses rows
 * through a ViewHolder kept in the view's tag. Every bind resets the row's left padding from the
 * element's level, shows or removes the icon, and shows a rotated arrow only for elements with
 * children. The list is held by reference, so a caller that changes it and then calls
 * notifyDataSetChanged gets the new rows.
 */
package com.ralsarex.mobile72.js.tree;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.sz.R;

import java.util.List;

/**
 * Adapter over the visible nodes of a {@link TreeView}: the title indented by level, the node's
 * icon when it has one, and an arrow on nodes with children that points down while expanded.
 */
public class TreeViewAdapter extends BaseAdapter {

	/** indent per level below the first, in dp */
	private static final int INDENT_DP = 20;

	private LayoutInflater inflater;
	private List<TreeElement> elements;
	/**
	 * Pixels per level, rounded down; at density 2.0 this is 40.
	 */
	private int indent;

	public TreeViewAdapter(Context context, List<TreeElement> elements) {
		this.inflater = LayoutInflater.from(context);
		this.elements = elements;
		this.indent = (int) (INDENT_DP * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tree_view_item_layout, parent, false);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.ivArrow = (ImageView) convertView.findViewById(R.id.ivArrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TreeElement element = elements.get(position);
		// Padding is set on every bind because a recycled row still carries the previous element's
		// indent; level 1 gets 0, and level 3 at 40 px per level gets 80.
		convertView.setPadding((element.getLevel() - 1) * indent, convertView.getPaddingTop(),
				convertView.getPaddingRight(), convertView.getPaddingBottom());
		holder.tvName.setText(element.getTitle());
		if (TextUtils.isEmpty(element.getIcon())) {
			// GONE removes the icon's space, so the title moves left.
			holder.ivIcon.setVisibility(View.GONE);
		} else {
			holder.ivIcon.setVisibility(View.VISIBLE);
			BaseApplication.getInstance().imageLoader.displayImage(element.getIcon(), holder.ivIcon,
					BaseApplication.getInstance().defaultOptionsClass);
		}
		if (element.isHasChild()) {
			holder.ivArrow.setVisibility(View.VISIBLE);
			// isFold true gives rotation 0 and false gives -90 degrees.
			holder.ivArrow.setRotation(element.isFold() ? 0 : -90);
		} else {
			// INVISIBLE keeps the arrow's space, so leaf titles line up with the titles of
			// parents.
			holder.ivArrow.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		ImageView ivArrow;
	}
}
